/*
 * The page's IMIAndroid bridge: saves a file that the page names by URL (a snapshot or a
 * recording from the gateway). Each transfer runs on its own thread with the page's cookies for
 * that URL; images go to Pictures and videos to Movies, through MediaStore into the gallery on
 * API 29 and later, or into the app's own external folder where the gallery can't be used. A
 * toast says where the file went, or that saving failed; a failed or aborted transfer leaves no
 * partial file behind.
 */
package io.github.teltavio

import android.app.Activity
import android.content.ContentValues
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.util.Log
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.widget.Toast
import java.io.File
import java.io.IOException
import java.io.OutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLConnection
import java.util.concurrent.ConcurrentHashMap

class DownloadBridge(private val activity: Activity) {

    /** 进行中的一次下载；abortAll 断开连接后，由下载线程自己删掉半成品。 */
    private class Transfer {
        @Volatile var conn: HttpURLConnection? = null
        @Volatile var aborted = false
    }

    private val running: MutableSet<Transfer> = ConcurrentHashMap.newKeySet()

    /** 页面调用：把 url 指向的文件以 fileName 保存到相册（图片/视频）或应用目录。 */
    @JavascriptInterface
    fun download(url: String, fileName: String) {
        val t = Transfer()
        running.add(t)
        Thread({
            try {
                val where = save(t, url, fileName)
                toast(activity.getString(R.string.saved_to, activity.getString(where)))
            } catch (e: Throwable) {
                Log.w("IMI-Download", "save failed: $url", e)
                if (!t.aborted) toast(activity.getString(R.string.save_failed))
            } finally {
                running.remove(t)
            }
        }, "imi-download").start()
    }

    /** 中止全部进行中的下载（页面跳转、WebView 重建、销毁时）。 */
    fun abortAll() {
        for (t in running) {
            t.aborted = true
            try { t.conn?.disconnect() } catch (_: Throwable) {}
        }
    }

    /** 下载并落盘，返回描述保存位置的字符串资源。 */
    private fun save(t: Transfer, url: String, name: String): Int {
        val conn = URL(url).openConnection() as HttpURLConnection
        t.conn = conn
        if (t.aborted) throw IOException("aborted")
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        CookieManager.getInstance().getCookie(url)?.let { conn.setRequestProperty("Cookie", it) }
        if (conn.responseCode !in 200..299) throw IOException("HTTP ${conn.responseCode}")
        val type = conn.contentType?.substringBefore(';')?.trim()?.takeIf { it.isNotEmpty() }
            ?: URLConnection.guessContentTypeFromName(name) ?: "application/octet-stream"
        val video = type.startsWith("video/")
        val dir = if (video) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val resolver = activity.contentResolver
            val collection = if (video) MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                else MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
            val values = ContentValues().apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                put(MediaStore.MediaColumns.MIME_TYPE, type)
                put(MediaStore.MediaColumns.RELATIVE_PATH, dir)
                put(MediaStore.MediaColumns.IS_PENDING, 1)
            }
            val item: Uri? = resolver.insert(collection, values)
            if (item != null) {
                try {
                    val out = resolver.openOutputStream(item) ?: throw IOException("no output for $item")
                    copy(t, conn, out)
                    resolver.update(item, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                } catch (e: Throwable) {
                    resolver.delete(item, null, null)
                    throw e
                }
                return if (video) R.string.saved_album_movies else R.string.saved_album_pictures
            }
        }

        val folder = activity.getExternalFilesDir(dir) ?: throw IOException("没有应用外部目录")
        val file = File(folder, name)
        try {
            copy(t, conn, file.outputStream())
        } catch (e: Throwable) {
            file.delete()
            throw e
        }
        return if (video) R.string.saved_app_dir_movies else R.string.saved_app_dir_pictures
    }

    private fun copy(t: Transfer, conn: HttpURLConnection, out: OutputStream) {
        try {
            out.use { o -> conn.inputStream.use { it.copyTo(o) } }
        } finally {
            conn.disconnect()
        }
        if (t.aborted) throw IOException("aborted")
    }

    private fun toast(text: String) {
        activity.runOnUiThread { Toast.makeText(activity, text, Toast.LENGTH_LONG).show() }
    }
}
