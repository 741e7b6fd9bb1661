/*
 * Starts the app as Android would, under Robolectric (its host here): MainActivity with the
 * stand-in engines of stubs/, until Engine is READY or FAILED. It prints what the app shows and
 * fetches the page that the WebView loaded, then stops the engine. Not one of the suite's tests:
 * the README's start command runs it.
 */
package io.github.teltavio

import android.view.View
import android.webkit.CookieManager
import android.webkit.WebView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class Launcher {
    @Test
    fun launch() {
        val activity = AndroidHost.launch()
        try {
            AndroidHost.runUntil { Engine.state == Engine.State.READY || Engine.state == Engine.State.FAILED }
            val main = activity.get()
            val web = main.findViewById<WebView>(R.id.web)
            AndroidHost.runUntil { Engine.state != Engine.State.READY || shadowOf(web).lastLoadedUrl != null }
            println("engine: ${Engine.state} ${Engine.message}")
            println("status: ${main.findViewById<TextView>(R.id.status).text}")
            val url = shadowOf(web).lastLoadedUrl ?: return
            val cookie = CookieManager.getInstance().getCookie(url)
            println("webview loaded: $url")
            println("cookie: $cookie")
            val conn = URL(url).openConnection() as HttpURLConnection
            conn.setRequestProperty("Cookie", cookie)
            println("gateway: ${conn.getHeaderField(0)}")
            // The WebView runs no page here: it reports the page that the gateway served as finished.
            if (conn.responseCode == 200) shadowOf(web).webViewClient.onPageFinished(web, url)
            println("overlay: ${if (main.findViewById<View>(R.id.overlay).visibility == View.GONE) "hidden" else "shown"}")
        } finally {
            AndroidHost.shutdown(activity)
        }
    }
}
