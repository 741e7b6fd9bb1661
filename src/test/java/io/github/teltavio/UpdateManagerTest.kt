/*
 * Serves a release feed and an APK from an in-process HttpServer on a loopback port, points the
 * app's update preferences at that feed, and drives the IMIUpdate bridge, reading its state from
 * the getStatus JSON. serve starts the server before each test and stopServer ends it after.
 * pointFeedAt must run before launch so that the app reads the new feed URL. One test follows an
 * offer through download to a committed installer session; the other covers a missing feed and the
 * unknown-sources permission.
 */
package io.github.teltavio

import android.content.Context
import android.content.pm.PackageInstaller
import android.provider.Settings
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File
import java.net.InetSocketAddress

@RunWith(RobolectricTestRunner::class)
class UpdateManagerTest : AppTest() {
    /**
     * Port 0 lets the system choose a free port; feedUrl reads back the one actually bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * Deterministic content, so the cached file can be compared byte for byte at the end.
     */
    private val apk = ByteArray(300_000) { (it % 251).toByte() }
    private val feedUrl get() = "http://127.0.0.1:${server.address.port}/releases/feed.json"
    /**
     * True only while the latest script is the update event; the empty evaluateJavascript before
     * the download clears it, so the second wait sees a new notification.
     */
    private val pageNotified get() = shadowOf(web).lastEvaluatedJavascript == "window.dispatchEvent(new Event('imi-native-update'))"

    @Before
    fun serve() {
        server.createContext("/releases/") { ex ->
            val body = when (ex.requestURI.path) {
                "/releases/feed.json" -> """{"versionCode":20200,"versionName":"2.2.0","url":"teltavio-2.2.0.apk","notes":"新版"}""".toByteArray()
                "/releases/teltavio-2.2.0.apk" -> apk
                else -> null
            }
            // Any other path gets 404 with -1, meaning no response body.
            if (body == null) ex.sendResponseHeaders(404, -1)
            else { ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body) }
            ex.close()
        }
        server.start()
    }

    @After
    fun stopServer() = server.stop(0)

    private fun status() = JSONObject(bridge("IMIUpdate", "getStatus") as String)

    /**
     * commit() writes synchronously, so the feed is stored before launch.
     */
    private fun pointFeedAt(url: String) = AndroidHost.app.getSharedPreferences("update", Context.MODE_PRIVATE)
        .edit().putString("feed", url).commit()

    @Test
    fun aNewerReleaseIsOfferedDownloadedAndCommittedToTheInstaller() {
        pointFeedAt(feedUrl)
        launch()
        untilPageLoaded()
        shadowOf(AndroidHost.app.packageManager).setCanRequestPackageInstalls(true)
        var finished: Boolean? = null
        AndroidHost.app.packageManager.packageInstaller.registerSessionCallback(object : PackageInstaller.SessionCallback() {
            override fun onCreated(sessionId: Int) {}
            override fun onBadgingChanged(sessionId: Int) {}
            override fun onActiveChanged(sessionId: Int, active: Boolean) {}
            override fun onProgressChanged(sessionId: Int, progress: Float) {}
            // Records the installer session's result; null means it has not finished yet.
            override fun onFinished(sessionId: Int, success: Boolean) { finished = success }
        })

        bridge("IMIUpdate", "check", true)
        AndroidHost.runUntil(10_000) { status().getString("state") == "available" && pageNotified }
        val offered = status()
        // The current version is the app's own; the offered version and notes come from the served
        // feed.
        assertEquals("2.1.7", offered.getString("currentVersion"))
        assertEquals("2.2.0", offered.getString("offeredVersion"))
        assertEquals("新版", offered.getString("notes"))

        web.evaluateJavascript("", null)
        bridge("IMIUpdate", "downloadAndInstall")
        AndroidHost.runUntil(10_000) { finished != null && pageNotified }
        assertEquals(true, finished)
        assertEquals("ready", status().getString("state"))
        assertEquals(100, status().getInt("progress"))
        // The download is kept under the cache as update/<versionCode>.apk, here 20200.apk.
        assertArrayEquals(apk, File(AndroidHost.app.cacheDir, "update/20200.apk").readBytes())
    }

    @Test
    fun anUnreadableFeedIsAnErrorOnlyWhenAskedForAndInstallsNeedPermission() {
        // The state is captured before launch; after launch with a missing feed it must settle
        // back to that value, so a failed background check shows no error.
        val before = JSONObject(UpdateManager.statusJson()).getString("state")
        pointFeedAt(feedUrl.replace("feed.json", "gone.json"))
        launch()
        AndroidHost.runUntil(10_000) { status().getString("state") == before }
        bridge("IMIUpdate", "check", true)
        // Only an explicit check surfaces the failure, with an error that begins with the HTTP
        // status.
        AndroidHost.runUntil(10_000) { status().getString("state") == "error" }
        assertTrue(status().getString("error").startsWith("HTTP 404"))

        shadowOf(AndroidHost.app.packageManager).setCanRequestPackageInstalls(false)
        assertFalse(status().getBoolean("canInstall"))
        // Without install permission, openUnknownSources opens the system's unknown-sources
        // settings for this package.
        bridge("IMIUpdate", "openUnknownSources")
        val settings = shadowOf(activity).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:io.github.teltavio", settings.dataString)
    }
}
