/*
 * Robolectric tests of the update check at launch. `offer` makes the server announce version 98
 * with some file bytes, and makes the package manager report that file as signed like the
 * installed app under a chosen package name. Without an offer nothing is downloaded. A file for
 * another package is downloaded, then deleted without any install screen. This app's own file
 * leads first to the unknown-sources setting, and once installs are allowed, to an installer
 * intent through the FileProvider.
 */
package com.weltaro

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.provider.Settings
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class UpdateTest : AppTest() {
    private val apk get() = File(app.cacheDir, "weltaro-update.apk")

    private fun signedPackage(name: String) = PackageInfo().apply {
        packageName = name
        // Both packages get the same signature bytes, so only the package name differs between the
        // installed app and the file.
        signingInfo = SigningInfo().also { shadowOf(it).setSignatures(arrayOf(Signature("c0ffee"))) }
    }

    /** The server offers version 98, whose file declares this package name, signed like the installed app. */
    private fun offer(packageName: String) {
        val packages = shadowOf(app.packageManager)
        packages.getInternalMutablePackageInfo(app.packageName).signingInfo = signedPackage(app.packageName).signingInfo
        packages.setPackageArchiveInfo(apk.path, signedPackage(packageName))
        server.updateVersion = 98
        server.updateFile = "apk de $packageName".toByteArray()
    }

    private fun downloaded() = "/files/weltaro-update.apk" in server.requests

    @Test
    fun noNewerVersionDownloadsNothing() {
        launch()
        waitFor("the check") { "/app_api/check_update.php" in server.requests }
        // A short wait gives a download that would come after the check time to appear.
        Thread.sleep(300)
        assertFalse(downloaded())
    }

    @Test
    fun aNewerFileOfAnotherPackageIsDownloadedThenDeleted() {
        offer("com.otra.app")
        launch()
        waitFor("the download") { downloaded() }
        Thread.sleep(300)
        waitFor("the deletion") { !apk.exists() }
        // Drains every started activity and checks that none is the installer or the
        // unknown-sources setting.
        assertTrue(generateSequence { shadowOf(app).nextStartedActivity }.none { it.action == Intent.ACTION_VIEW || it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES })
    }

    @Test
    fun thisAppsNewerFileGoesToTheUnknownSourcesSettingOrTheInstaller() {
        offer(app.packageName)
        launch()
        // The app may not yet request installs, so the setting for this package opens and the file
        // is kept for the next launch.
        assertEquals("package:com.weltaro", started(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).dataString)
        assertTrue(apk.exists())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        launch()
        val install = started(Intent.ACTION_VIEW)
        // The file lies in the cache directory, under the provider's root named "cache".
        assertEquals("content://com.weltaro.fileprovider/cache/weltaro-update.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("apk de com.weltaro", app.contentResolver.openInputStream(install.data!!)!!.use { it.readBytes().decodeToString() })
    }
}
