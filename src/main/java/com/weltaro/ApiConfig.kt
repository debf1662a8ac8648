package com.weltaro

object ApiConfig {
    /**
     * Every endpoint below is built by appending to this value, so it must keep its trailing
     * slash. The system property weltaro.api.base replaces it, e.g. with a local server.
     */
    val BASE_URL: String = System.getProperty("weltaro.api.base") ?: "https://sync-host.example/app_api/"
    const val API_TOKEN = "YOUR_API_TOKEN"
    val APP_OPEN_URL = BASE_URL + "app_open.php"
    val LOGIN_URL = BASE_URL + "mobile_login.php"
    val LOCATION_SETTINGS_URL = BASE_URL + "location_settings.php"
    val SYNC_LOCATION_URL = BASE_URL + "sync_location.php"
    val SYNC_SESSION_URL = BASE_URL + "sync_session.php"
    val DELETE_SESSION_URL = BASE_URL + "delete_session.php"
    val SYNC_CHANNELS_URL = BASE_URL + "sync_channels.php"
    val SYNC_PREFERENCES_URL = BASE_URL + "sync_preferences.php"
    val UPDATE_CHECK_URL = BASE_URL + "check_update.php"
}
