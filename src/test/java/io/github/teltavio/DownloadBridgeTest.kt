/*
 * Drives the IMIAndroid bridge against a local HTTP server. The server logs each request's Cookie
 * header and answers by path: 404 for /missing…, a stalled body for /slow…, and otherwise the path
 * itself as the body, typed video/mp4 for .mp4 and image/jpeg for anything else. gallery() reads
 * the MediaStore rows back, so the tests check the album, the pending flag and the written bytes
 * next to the toasts.
 */
package io.github.teltavio

import android.content.ContentUris
import android.provider.MediaStore
import android.webkit.CookieManager
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadBridgeTest : AppTest() {
    /**
     * Port 0 takes a free port, and base reads it back once the server is bound.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val release = CountDownLatch(1)
    private val cookies = mutableListOf<String?>()
    private val base get() = "http://127.0.0.1:${server.address.port}"

    @Before
    fun serve() {
        server.createContext("/") { ex ->
            cookies.add(ex.requestHeaders.getFirst("Cookie"))
            val name = ex.requestURI.path
            val type = if (name.endsWith(".mp4")) "video/mp4" else "image/jpeg"
            if (name.startsWith("/missing")) { ex.sendResponseHeaders(404, -1); ex.close(); return@createContext }
            ex.responseHeaders.add("Content-Type", type)
            if (name.startsWith("/slow")) {
                // Announces 1 MiB but sends only 1000 bytes, then waits on the latch for up to 10
                // s. This holds the transfer open mid-copy so the test can abort it, and the
                // @After step releases the latch.
                ex.sendResponseHeaders(200, 1 shl 20)
                ex.responseBody.write(ByteArray(1000)); ex.responseBody.flush()
                release.await(10, TimeUnit.SECONDS)
            } else {
                val body = name.toByteArray()
                ex.sendResponseHeaders(200, body.size.toLong()); ex.responseBody.write(body)
            }
            ex.close()
        }
        // A cached pool keeps a stalled /slow handler from blocking other requests.
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    @After
    fun stopServer() { release.countDown(); server.stop(0) }

    /** The gallery's items: relative path, pending flag and content (once written) of each. */
    private fun gallery(): List<List<Any>> {
        val collection = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
        val columns = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.IS_PENDING)
        val rows = mutableListOf<List<Any>>()
        activity.contentResolver.query(collection, columns, null, null, null)!!.use { c ->
            while (c.moveToNext()) {
                val item = ContentUris.withAppendedId(collection, c.getLong(0))
                // Pending rows are not opened, so their content reads as "".
                val content = if (c.getInt(2) != 0) "" else activity.contentResolver.openInputStream(item)!!.use { String(it.readBytes()) }
                // The trailing slash is trimmed so that a stored path such as "Pictures/" compares
                // as "Pictures".
                rows.add(listOf(c.getString(1).trimEnd('/'), c.getInt(2), content))
            }
        }
        return rows
    }

    @Test
    fun imagesAndVideosLandInTheirAlbumsWithTheirToasts() {
        launch()
        CookieManager.getInstance().setCookie(base, "imi_app=abc")
        bridge("IMIAndroid", "download", "$base/snap.jpg", "snap.jpg")
        AndroidHost.runUntil(10_000) { ShadowToast.shownToastCount() == 1 }
        assertEquals("已保存到相册（Pictures）", ShadowToast.getTextOfLatestToast())
        bridge("IMIAndroid", "download", "$base/rec.mp4", "rec.mp4")
        AndroidHost.runUntil(10_000) { ShadowToast.shownToastCount() == 2 }
        assertEquals("已保存到相册（Movies）", ShadowToast.getTextOfLatestToast())

        // Each body equals its request path, so "/snap.jpg" proves that file was written in full
        // and is no longer pending.
        assertEquals(listOf(listOf("Pictures", 0, "/snap.jpg"), listOf("Movies", 0, "/rec.mp4")), gallery())
        assertEquals(listOf("imi_app=abc", "imi_app=abc"), cookies)
    }

    @Test
    fun aFailedUrlSaysSoAndAnAbortedTransferLeavesNothing() {
        launch()
        bridge("IMIAndroid", "download", "$base/missing.jpg", "missing.jpg")
        AndroidHost.runUntil(10_000) { ShadowToast.shownToastCount() == 1 }
        assertEquals(activity.getString(R.string.save_failed), ShadowToast.getTextOfLatestToast())
        assertTrue(gallery().isEmpty())

        bridge("IMIAndroid", "download", "$base/slow.mp4", "slow.mp4")
        // A row appears once the bridge has inserted its pending item, which means the copy has
        // started.
        AndroidHost.runUntil(10_000) { gallery().isNotEmpty() }
        // Starting a new page should abort the transfer. The pending row must then disappear, and
        // the toast count stays at 1, so no failure toast is shown.
        shadowOf(web).webViewClient.onPageStarted(web, "$base/next", null)
        AndroidHost.runUntil(10_000) { gallery().isEmpty() }
        idle()
        assertEquals(1, ShadowToast.shownToastCount())
    }
}
