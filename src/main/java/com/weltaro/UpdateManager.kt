/*
 * Checks a server for a newer build on a background thread, downloads the APK into the cache
 * directory, and hands it to the system installer. It does this only when the APK's package name
 * and signing certificates match the running app. check runs the steps in order: fetch the JSON,
 * compare version_code, download, verify, then post the install to the main looper. Any exception
 * on the background thread is swallowed by runCatching, so a failed check ends silently. install
 * either opens the unknown-sources settings screen or launches the installer through a
 * FileProvider content URI.
 */
package com.weltaro

import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

object UpdateManager {
    fun check(context: Context) {
        thread {
            // Network errors, bad JSON and a missing apk_url (getString throws) all end here
            // without any message to the user.
            runCatching {
                val connection = URL(ApiConfig.UPDATE_CHECK_URL)
                    .openConnection() as HttpURLConnection
                connection.connectTimeout = 10_000
                connection.readTimeout = 15_000
                connection.setRequestProperty(
                    "X-WELTARO-TOKEN",
                    "YOUR_UPDATE_TOKEN"
                )
                // Reading the stream sends the request. HttpURLConnection throws for error
                // statuses, which ends the check.
                val response = connection.inputStream.bufferedReader().use { it.readText() }
                val info = JSONObject(response)
                connection.disconnect()
                // Only a version_code above this build's continues. A missing field reads as 0 and
                // stops here.
                if (info.optInt("version_code") <= BuildConfig.VERSION_CODE) return@thread

                // The download blocks this background thread, never the UI thread.
                val file = download(context, info.getString("apk_url"))
                if (!matchesInstalledApp(context, file)) {
                    file.delete()
                    return@thread
                }
                // The installer intent is started on the main thread.
                Handler(Looper.getMainLooper()).post { install(context, file) }
            }
        }
    }

    /**
     * Always writes to the same cache file, overwriting any earlier download. A status outside
     * 200..299 throws, and the exception is caught by check. The read timeout is longer than in
     * check because a whole APK is streamed.
     */
    private fun download(context: Context, url: String): File {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 60_000
        connection.setRequestProperty(
            "X-WELTARO-TOKEN",
            "YOUR_UPDATE_TOKEN"
        )
        val code = connection.responseCode
        if (code !in 200..299) {
            throw IllegalStateException("Check failed.")
        }

        val file = File(context.cacheDir, "weltaro-update.apk")
        connection.inputStream.use { input ->
            FileOutputStream(file).use { output -> input.copyTo(output) }
        }
        connection.disconnect()
        return file
    }

    @Suppress("DEPRECATION")
    private fun matchesInstalledApp(context: Context, file: File): Boolean {
        val pm = context.packageManager
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // An archive the package manager cannot parse gives null, which returns false, and
            // check then deletes the file.
            val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNING_CERTIFICATES) ?: return false
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNING_CERTIFICATES)
            val archiveSigners = archive.signingInfo?.apkContentsSigners ?: return false
            val installedSigners = installed.signingInfo?.apkContentsSigners ?: return false
            // The package name must equal this app's, and the signer sets must be equal while
            // ignoring order. For example, {A} against {A} passes, but {A,B} against {A} fails.
            // isNotEmpty stops two empty sets from counting as a match.
            archive.packageName == context.packageName &&
                archiveSigners.isNotEmpty() &&
                archiveSigners.toSet() == installedSigners.toSet()
        } else {
            // This branch is for releases before API 28, which only expose the deprecated
            // signatures field, hence the suppression.
            val archive = pm.getPackageArchiveInfo(file.path, PackageManager.GET_SIGNATURES) ?: return false
            val installed = pm.getPackageInfo(context.packageName, PackageManager.GET_SIGNATURES)
            val archiveSigners = archive.signatures ?: return false
            val installedSigners = installed.signatures ?: return false
            archive.packageName == context.packageName &&
                archiveSigners.isNotEmpty() &&
                archiveSigners.toSet() == installedSigners.toSet()
        }
    }

    private fun install(context: Context, file: File) {
        // Without permission to install packages, the user is sent to this app's unknown-sources
        // setting and this run stops. A later check downloads the APK again.
        if (!context.packageManager.canRequestPackageInstalls()) {
            context.startActivity(
                Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    Uri.parse("package:${context.packageName}")
                ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }

        // The authority must belong to a declared FileProvider whose paths cover cacheDir,
        // otherwise getUriForFile throws.
        val uri = FileProvider.getUriForFile(
            context,
            "com.weltaro.fileprovider",
            file
        )
        val intent = Intent(Intent.ACTION_VIEW).apply {
            setDataAndType(uri, "application/vnd.android.package-archive")
            // NEW_TASK allows starting from a non-Activity context, and the read grant lets the
            // installer open the content URI.
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION or Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        context.startActivity(intent)
    }
}
