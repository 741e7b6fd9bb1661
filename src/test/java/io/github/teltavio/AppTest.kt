package io.github.teltavio

import android.content.Context
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import org.junit.After
import org.junit.Before
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Starts MainActivity through [AndroidHost] and stops the engine after each test. */
abstract class AppTest {
    protected var controller: ActivityController<MainActivity>? = null
    protected val activity: MainActivity get() = controller!!.get()
    protected val web: WebView get() = activity.findViewById(R.id.web)
    protected val status: String get() = activity.findViewById<TextView>(R.id.status).text.toString()
    protected val retryShown: Boolean get() = activity.findViewById<View>(R.id.retry).visibility == View.VISIBLE

    @Before
    fun pointUpdatesAtThisMachine() {
        // Nothing listens on port 9 here: the automatic update check fails quietly.
        AndroidHost.app.getSharedPreferences("update", Context.MODE_PRIVATE).edit()
            .putString("feed", "http://127.0.0.1:9/feed.json").commit()
    }

    @After
    fun stopEngine() = AndroidHost.shutdown(controller)

    protected fun launch(): MainActivity { controller = AndroidHost.launch(); return activity }

    protected fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Runs until the engine is READY and the current WebView has been given the page. */
    protected fun untilPageLoaded() = AndroidHost.runUntil {
        Engine.isReady() && shadowOf(web).lastLoadedUrl == Engine.webUrl()
    }

    /** Calls a method of a bridge that the activity registered on its WebView. */
    protected fun bridge(name: String, method: String, vararg args: Any): Any? {
        val bridge = shadowOf(web).getJavascriptInterface(name)
        val m = bridge.javaClass.methods.first { it.name == method }
        m.isAccessible = true
        return m.invoke(bridge, *args).also { idle() }
    }
}
