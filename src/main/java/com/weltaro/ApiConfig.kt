package com.weltaro

object ApiConfig {
    /**
     * Every endpoint below is built by appending to this value, so it must keep its trailing
     * slash.
     */
    const val BASE_URL = "https://sync-host.example/app_api/"
    const val API_TOKEN = "YOUR_API_TOKEN"
    const val APP_OPEN_URL = BASE_URL + "app_open.php"
    const val LOGIN_URL = BASE_URL + "mobile_login.php"
    const val LOCATION_SETTINGS_URL = BASE_URL + "location_settings.php"
    const val SYNC_LOCATION_URL = BASE_URL + "sync_location.php"
    const val SYNC_SESSION_URL = BASE_URL + "sync_session.php"
    const val DELETE_SESSION_URL = BASE_URL + "delete_session.php"
    const val SYNC_CHANNELS_URL = BASE_URL + "sync_channels.php"
    const val SYNC_PREFERENCES_URL = BASE_URL + "sync_preferences.php"
    const val UPDATE_CHECK_URL = BASE_URL + "check_update.php"
}
