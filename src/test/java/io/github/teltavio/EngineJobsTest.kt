/*
 * Runs the engine end to end under Robolectric with the stub binaries. The tests cover the start
 * to READY and the page load with its token cookie, the waiting screen's messages, failure and
 * Retry, Stop and Restart from the notification, config rendering with basic auth, and cleanup of
 * files and processes left by an earlier run. They also cover a restart on a DNS change. Each test
 * launches MainActivity, drives it with AndroidHost.runUntil, and inspects Engine, the views,
 * files under filesDir/engine and the "engine" preferences.
 */
package io.github.teltavio

import android.Manifest
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.view.View
import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowProcess
import java.io.File
import java.net.HttpURLConnection
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.URL
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class EngineJobsTest : AppTest() {
    private val work get() = File(AndroidHost.app.filesDir, "engine")
    private val config get() = File(work, "go2rtc.yaml")
    private val prefs get() = AndroidHost.app.getSharedPreferences("engine", Context.MODE_PRIVATE)

    /**
     * Returns the HTTP status of one request to the engine's API port. When auth is given, it is
     * sent as Basic auth, e.g. "imi:secret" encoded in base64.
     */
    private fun apiStatus(path: String, auth: String?): Int {
        val conn = URL("http://127.0.0.1:${Engine.apiPort}$path").openConnection() as HttpURLConnection
        auth?.let { conn.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(it.toByteArray())) }
        return conn.responseCode.also { conn.disconnect() }
    }

    @Test
    fun startRunsBothProcessesAndShowsThePageWithTheToken() {
        launch()
        untilPageLoaded()
        assertTrue(Engine.isReady())
        // The page's cookie carries the engine token under the name imi_app.
        assertEquals("imi_app=${Engine.token}", CookieManager.getInstance().getCookie(Engine.webUrl()))
        // Notification permission: asked on the first READY poll, and only once.
        assertTrue(shadowOf(activity).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.POST_NOTIFICATIONS))
        shadowOf(activity).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // Once the engine is READY the status text is empty, but the overlay stays until the
        // WebView reports that the page has finished loading.
        assertEquals("", status)
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.overlay).visibility)
        shadowOf(web).webViewClient.onPageFinished(web, Engine.webUrl())
        assertEquals(View.GONE, activity.findViewById<View>(R.id.overlay).visibility)
        assertEquals(View.VISIBLE, web.visibility)
    }

    @Test
    fun waitingScreenShowsTheEngineMessageThenTheSlowStartHint() {
        // A go2rtc that starts listening only after 11 s keeps the engine STARTING that long.
        val dir = File(AndroidHost.app.cacheDir, "slow").apply { mkdirs() }
        val stubs = File("stubs").absolutePath
        // Shell wrappers stand in as native libraries, and the sleep delays the real stub by 11 s.
        // The folder is switched after launch, and the start command is delivered only by runUntil
        // below.
        File(dir, "libgo2rtc.so").apply { writeText("#!/bin/sh\nsleep 11\nexec $stubs/libgo2rtc.so \"$@\"\n"); setExecutable(true) }
        File(dir, "libimi-gateway.so").apply { writeText("#!/bin/sh\nexec $stubs/libimi-gateway.so \"$@\"\n"); setExecutable(true) }
        launch()
        AndroidHost.app.applicationInfo.nativeLibraryDir = dir.absolutePath
        AndroidHost.runUntil { status == "正在启动视频引擎…" }
        // The slow-start hint follows the engine message on its own line.
        AndroidHost.runUntil { status.endsWith("\n" + activity.getString(R.string.slow_start_hint)) }
        assertEquals(Engine.State.STARTING, Engine.state)
        assertFalse(retryShown)
    }

    @Test
    fun missingBinaryFailsWithRetryAndRetryRecovers() {
        launch()
        // The cache folder holds no engine binaries, so the start fails with the missing-binary
        // message.
        AndroidHost.app.applicationInfo.nativeLibraryDir = AndroidHost.app.cacheDir.absolutePath
        AndroidHost.runUntil { Engine.state == Engine.State.FAILED }
        AndroidHost.runUntil { retryShown }
        assertEquals("缺少引擎二进制：libgo2rtc.so", status)
        AndroidHost.app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        activity.findViewById<View>(R.id.retry).performClick()
        // Retry hides immediately, before the new start has gone anywhere.
        assertFalse(retryShown)
        untilPageLoaded()
    }

    @Test
    fun notificationStopShowsStoppedAndRestartBringsThePageBack() {
        launch()
        untilPageLoaded()
        val notification = shadowOf(AndroidHost.service!!.get()).lastForegroundNotification
        assertEquals(activity.getString(R.string.notif_running), notification.extras.getString("android.text"))
        // The actions come in the order buildNotification adds them: Restart first, then Stop.
        val (restart, stop) = notification.actions.map { it.actionIntent }
        stop.send()
        AndroidHost.runUntil { retryShown }
        assertEquals(Engine.State.STOPPED, Engine.state)
        // Stop makes the service call stopSelf, so deliverServiceCommands destroys it and clears
        // AndroidHost.service.
        assertNull(AndroidHost.service)
        assertEquals(activity.getString(R.string.engine_stopped), status)
        restart.send()
        AndroidHost.runUntil { Engine.isReady() && !retryShown && status.isEmpty() }
    }

    @Test
    fun configIsRenderedOnceWithBasicAuthAndCredentialsSurviveARestart() {
        launch()
        untilPageLoaded()
        val first = config.readText()
        val pass = prefs.getString("apiPass", null)!!
        val token = Engine.token
        assertTrue(first.contains("listen: \"127.0.0.1:${Engine.apiPort}\""))
        assertTrue(Engine.apiPort in 20000..29999)
        // The API is rendered with local_auth, username imi and the password saved in the
        // preferences.
        assertTrue(first.contains("  local_auth: true\n  password: \"$pass\"") && first.contains("username: \"imi\""))
        assertEquals(401, apiStatus("/api/streams", null))
        assertEquals(200, apiStatus("/api/streams", "imi:$pass"))

        EngineService.restart(activity)
        // Waiting until the engine leaves READY keeps untilPageLoaded from passing on the old run.
        AndroidHost.runUntil { Engine.state != Engine.State.READY }
        untilPageLoaded()
        // The second start keeps the config text, the token and the password unchanged.
        assertEquals(first, config.readText())
        assertEquals(token, Engine.token)
        assertEquals(200, apiStatus("/api/streams", "imi:$pass"))
    }

    @Test
    fun legacyPortsMoveConflictsRetryLogsRotateAndOrphansAreKilled() {
        work.mkdirs()
        // The held socket occupies the port written into the old config, so the engine has to
        // choose another one.
        Socket().use { held ->
            held.bind(InetSocketAddress("127.0.0.1", 0))
            // An older config template with fixed RTSP and WebRTC ports, which the engine is
            // expected to remove.
            config.writeText("# IMI-LAN 安卓版配置模板\napi:\n  listen: \"127.0.0.1:${held.localPort}\"\n" +
                "rtsp:\n  listen: \"127.0.0.1:8554\"\nwebrtc:\n  listen: \"127.0.0.1:8555\"\n")
            // A log one byte over 4 MiB should be rotated, arriving whole as engine.log.1.
            File(work, "engine.log").writeBytes(ByteArray(4 * 1024 * 1024 + 1))
            // An idle process with libgo2rtc.so among its arguments, whose pid is stored under
            // "pids" as if an earlier run had left it. The engine is expected to kill it.
            val orphan = ProcessBuilder("python3", "-c", "import time; time.sleep(60)", "libgo2rtc.so").start()
            prefs.edit().putString("pids", orphan.pid().toString()).commit()
            try {
                launch()
                untilPageLoaded()
                assertTrue(ShadowProcess.wasKilled(orphan.pid().toInt()))
            } finally { orphan.destroy() }
            assertNotEquals(held.localPort, Engine.apiPort)
        }
        val text = config.readText()
        assertFalse(text.contains(":8554") || text.contains(":8555"))
        assertTrue(text.contains("listen: \"127.0.0.1:${Engine.apiPort}\""))
        assertEquals(4L * 1024 * 1024 + 1, File(work, "engine.log.1").length())
    }

    @Test
    fun aChangedDnsServerRestartsTheEngineAndReloadsThePage() {
        launch()
        untilPageLoaded()
        // No DNS server is in use until the link properties change.
        assertNull(Engine.usedDns)
        val cm = AndroidHost.app.getSystemService(ConnectivityManager::class.java)
        val lp = LinkProperties().apply { addDnsServer(InetAddress.getByName("127.0.0.53")) }
        shadowOf(cm).setLinkProperties(cm.activeNetwork, lp)
        // Every registered network callback hears that the network is available again, now with
        // the new DNS server.
        shadowOf(cm).networkCallbacks.forEach { it.onAvailable(cm.activeNetwork!!) }
        AndroidHost.runUntil { Engine.usedDns == "127.0.0.53" }
        untilPageLoaded()
    }
}
