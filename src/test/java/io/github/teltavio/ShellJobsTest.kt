/*
 * Runs the app under Robolectric through AppTest's helpers and checks the shell around the
 * WebView: what the IMIShell bridge calls do to the window, orientation, root colour and
 * picture-in-picture, the back chain through custom views and the page, form-factor orientation,
 * link routing, renderer replacement, and pause and resume. Each test calls launch() and then acts
 * either on the bridge or on the clients that the activity installed on its WebView. Results are
 * read from Robolectric shadows, mostly the root background colour and the last script the shell
 * evaluated in the page. Where a touchscreen is added, before or after launch, decides which form
 * factor the app sees.
 */
package io.github.teltavio

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.hardware.input.InputManager
import android.net.Uri
import android.view.InputDevice
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.widget.FrameLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class ShellJobsTest : AppTest() {
    private val root: FrameLayout get() = activity.findViewById(R.id.root)
    /**
     * Casts the root background to ColorDrawable, so this getter throws if the shell ever sets
     * another kind of background.
     */
    private val rootColor get() = (root.background as ColorDrawable).color
    /**
     * The most recent evaluateJavascript string, or null if none was sent; each check reads it
     * right after the step that should have produced it.
     */
    private val lastScript: String? get() = shadowOf(web).lastEvaluatedJavascript

    private fun addTouchscreen() {
        // A device whose only source is a touchscreen; registering it with the shadow InputManager
        // is what moves the app off the tv form factor in the tests below.
        val device = InputDevice.Builder().setId(7).setName("touch").setSources(InputDevice.SOURCE_TOUCHSCREEN).build()
        shadowOf(AndroidHost.app.getSystemService(InputManager::class.java)).addInputDevice(device)
    }

    /**
     * A minimal main-frame GET request with a gesture and no headers; only the URL varies between
     * calls.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun shellBridgeDrivesBarsScreenOrientationColoursAndPip() {
        // The touchscreen goes in before launch so that isTv reports false further down.
        addTouchscreen()
        launch()
        // Fullscreen paints the root black and drops the top inset padding; leaving it restores
        // the light root colour.
        bridge("IMIShell", "setFullscreen", true)
        assertEquals(Color.BLACK, rootColor)
        assertEquals(0, root.paddingTop)
        bridge("IMIShell", "setFullscreen", false)
        assertEquals(Color.parseColor("#EDF2F7"), rootColor)

        bridge("IMIShell", "setKeepScreenOn", true)
        // The flag is tested bitwise because the window carries other flags at the same time.
        assertTrue(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        bridge("IMIShell", "setKeepScreenOn", false)
        assertFalse(activity.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)

        bridge("IMIShell", "setOrientation", "landscape")
        // Landscape maps to the sensor variant, which allows either landscape side, while portrait
        // maps to the fixed constant and free clears the request.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        bridge("IMIShell", "setOrientation", "portrait")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        bridge("IMIShell", "setOrientation", "free")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        assertEquals(false, bridge("IMIShell", "isNightMode"))
        assertEquals(false, bridge("IMIShell", "isTv"))

        // The page's dark chrome holds over a later system change to light.
        bridge("IMIShell", "setDarkChrome", true)
        assertEquals(Color.parseColor("#071018"), rootColor)
        // Replays an unchanged copy of the current configuration, so the colour must hold through
        // a configuration pass that re-evaluates the theme.
        controller!!.configurationChange(Configuration(activity.resources.configuration))
        assertEquals(Color.parseColor("#071018"), rootColor)

        bridge("IMIShell", "enterPip")
        // Without the PiP system feature the shell does not enter PiP; it tells the page by
        // dispatching this event instead.
        assertEquals("window.dispatchEvent(new Event('imi-pip-unavailable'))", lastScript)
        shadowOf(AndroidHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        bridge("IMIShell", "enterPip")
        assertTrue(activity.isInPictureInPictureMode)
    }

    @Test
    fun customViewCoversTheWindowAndBackLeavesItThenAsksThePage() {
        launch()
        val chrome = shadowOf(web).webChromeClient
        val custom = View(activity)
        var hidden = 0
        // The callback counts how many times the shell hides the custom view.
        chrome.onShowCustomView(custom, WebChromeClient.CustomViewCallback { hidden++ })
        // The custom view is attached to the decor view, above everything, while the WebView is
        // hidden and the root turns black.
        assertSame(activity.window.decorView, custom.parent)
        assertEquals(View.GONE, web.visibility)
        assertEquals(Color.BLACK, rootColor)
        var refused = false
        // A second custom view while one is showing is refused by calling its callback at once.
        chrome.onShowCustomView(View(activity), WebChromeClient.CustomViewCallback { refused = true })
        assertTrue(refused)

        // The first back press only leaves the custom view: one callback, the view detached and
        // the WebView visible again.
        activity.onBackPressed()
        assertEquals(1, hidden)
        assertEquals(null, custom.parent)
        assertEquals(View.VISIBLE, web.visibility)

        activity.onBackPressed()
        // The next back press asks the page first; the answer arrives through the evaluation
        // callback, and "true" means the page handled it, so there is no goBack and no move to the
        // background.
        assertEquals("(window.__imiBack && window.__imiBack()) === true", lastScript)
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("true")
        assertEquals(0, shadowOf(web).goBackInvocations)
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        shadowOf(web).setCanGoBack(true)
        activity.onBackPressed()
        // Once the page declines, WebView history is used if there is any, giving one goBack.
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        assertEquals(1, shadowOf(web).goBackInvocations)
        shadowOf(web).setCanGoBack(false)
        activity.onBackPressed()
        shadowOf(web).lastEvaluatedJavascriptCallback.onReceiveValue("false")
        // With no history left, the task is moved to the background instead of finishing.
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    @Config(qualifiers = "sw411dp")
    fun formFactorLocksOrientationAndNightModeReachesShellAndPage() {
        launch()
        // With sw411dp and no touchscreen the app locks landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.requestedOrientation) // no touchscreen: tv
        addTouchscreen()
        controller!!.configurationChange(Configuration(activity.resources.configuration))
        // After a touchscreen appears, a configuration change at 411dp re-evaluates to portrait,
        // and at 720dp it frees the orientation.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        RuntimeEnvironment.setQualifiers("sw720dp")
        controller!!.configurationChange(Configuration(activity.resources.configuration))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)

        // Once the page is shown, the shell still follows the system until the page chooses.
        untilPageLoaded()
        // Adding the night qualifier turns the root dark and sends the page a guarded call that
        // reports system dark.
        RuntimeEnvironment.setQualifiers("+night")
        controller!!.configurationChange(Configuration(activity.resources.configuration))
        assertEquals(Color.parseColor("#071018"), rootColor)
        assertTrue(lastScript!!.startsWith("window.__imiSetSystemDark && window.__imiSetSystemDark(true);"))
    }

    @Test
    fun loopbackLinksStayAndOtherHostsOpenOutside() {
        launch()
        val client = shadowOf(web).webViewClient
        // Loopback hosts, by address or by name, stay in the WebView, whatever the path.
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://127.0.0.1:19841/rec")))
        assertFalse(client.shouldOverrideUrlLoading(web, request("http://localhost:19841/")))
        // Any other host returns true, and the shell opens it with an ACTION_VIEW intent carrying
        // the same URL.
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://example.org/help")))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("https://example.org/help", intent.dataString)
    }

    @Test
    fun aDeadRendererIsReplacedInPlaceAndThePageLoadsAgain() {
        launch()
        untilPageLoaded()
        val old = web
        // The index is kept so that the replacement can be checked at the same position in the
        // root.
        val index = root.indexOfChild(old)
        // A detail that reports a crash with priority 0.
        shadowOf(old).webViewClient.onRenderProcessGone(old, object : RenderProcessGoneDetail() {
            override fun didCrash() = true
            override fun rendererPriorityAtExit() = 0
        })
        idle()
        val fresh = root.getChildAt(index) as WebView
        assertNotSame(old, fresh)
        assertTrue(shadowOf(old).wasDestroyCalled())
        // The fresh WebView must carry all three bridge interfaces again, then load the engine
        // URL.
        for (name in listOf("IMIAndroid", "IMIShell", "IMIUpdate")) assertNotNull(shadowOf(fresh).getJavascriptInterface(name))
        AndroidHost.runUntil { shadowOf(fresh).lastLoadedUrl == Engine.webUrl() }
        assertEquals(root, (fresh.parent as ViewGroup))
    }

    @Test
    fun resumeWakesTheLoadedPageAndPauseSleepsItOutsidePip() {
        launch()
        untilPageLoaded()
        shadowOf(AndroidHost.app.packageManager).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true)
        bridge("IMIShell", "enterPip")
        controller!!.pause()
        // In PiP, pause leaves the WebView running.
        assertFalse(shadowOf(web).wasOnPauseCalled())
        controller!!.resume()
        assertTrue(shadowOf(web).wasOnResumeCalled())
        // Resume wakes the WebView and dispatches imi-resume to the page.
        assertEquals("window.dispatchEvent(new Event('imi-resume'))", lastScript)
        // Leaves PiP by setting the shadow field directly, so the next pause does put the WebView
        // to sleep.
        ReflectionHelpers.setField(shadowOf(activity), "isInPictureInPictureMode", false)
        controller!!.pause()
        assertTrue(shadowOf(web).wasOnPauseCalled())
        // The engine restarts while the app is in the background: the page comes back awake.
        val (restart, stop) = shadowOf(AndroidHost.service!!.get()).lastForegroundNotification.actions.map { it.actionIntent }
        stop.send()
        AndroidHost.runUntil { retryShown }
        restart.send()
        // Clears the shadow flag so that the check below proves a new onResume after the restart.
        ReflectionHelpers.setField(shadowOf(web), "onResumeCalled", false)
        controller!!.resume()
        AndroidHost.runUntil { Engine.isReady() && status.isEmpty() }
        assertTrue(shadowOf(web).wasOnResumeCalled())
    }
}
