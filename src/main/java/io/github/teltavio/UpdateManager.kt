/*
 * In-app updates behind the page's IMIUpdate bridge. A release feed is a small JSON document
 * ({"versionCode", "versionName", "url", "notes"}, url absolute or relative to the feed) read from
 * FEED_URL, or from the "feed" string of the "update" SharedPreferences when that is set. A newer
 * versionCode than BuildConfig's is offered; its APK is downloaded into the cache and installed
 * through a PackageInstaller session. All network and file work runs on one worker thread, and
 * every change of state calls onChanged.
 */
package io.github.teltavio

import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import android.util.Log
import org.json.JSONException
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

object UpdateManager {
    private const val TAG = "IMI-Update"
    /** 默认的发布信息地址；"update" 偏好里的 "feed" 可以替换它。 */
    private const val FEED_URL = "https://teltavio.github.io/update/latest.json"
    private const val PREFS = "update"
    private const val ACTION_INSTALL_STATUS = "io.github.teltavio.action.INSTALL_STATUS"

    enum class State { IDLE, CHECKING, LATEST, AVAILABLE, DOWNLOADING, READY, ERROR }

    /** 状态每次变化时回调（可能在任意线程）。 */
    @Volatile var onChanged: (() -> Unit)? = null

    @Volatile private var state = State.IDLE
    /**
     * Stays 0 until a feed or a restored download sets it, and 0 means no offer. Every action
     * compares this value with BuildConfig.VERSION_CODE before it downloads or installs.
     */
    @Volatile private var offeredCode = 0
    @Volatile private var offeredName: String? = null
    @Volatile private var notes: String? = null
    @Volatile private var apkUrl: String? = null
    /**
     * Percent from 0 to 100. It stays 0 while the download has no known length and becomes 100
     * once the APK is complete.
     */
    @Volatile private var progress = 0
    @Volatile private var error: String? = null
    @Volatile private var app: Context? = null
    private var receiverContext: Context? = null
    private val worker = Executors.newSingleThreadExecutor()

    /**
     * Can be called on every activity creation. The receiver registers once per application
     * context, and an APK left by an earlier run is restored as READY before the automatic check
     * starts. That check may then replace the offer with the feed's.
     */
    fun init(ctx: Context) {
        val c = ctx.applicationContext
        app = c
        registerInstallReceiver(c)
        // 取回此前已下载、且比当前版本新的安装包。
        val sp = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val code = sp.getInt("pendingCode", 0)
        // Example: running code 41, pendingCode 42, and cache/update/42.apk present gives READY at
        // 100%. Once 42 is installed, 42 is no longer greater than the running code, so the stale
        // entry is ignored.
        if (code > BuildConfig.VERSION_CODE && apkFile(c, code).isFile) {
            offeredCode = code
            offeredName = sp.getString("pendingName", null)
            notes = sp.getString("pendingNotes", null)
            progress = 100
            setState(State.READY)
        }
        check(c, false)
    }

    /**
     * Missing values go out as JSON null, and the state goes out in lowercase, e.g. "downloading".
     * canInstall reads false until init has stored a context.
     */
    @Throws(JSONException::class)
    fun statusJson(): String = JSONObject()
        .put("state", state.name.lowercase())
        .put("currentVersion", BuildConfig.VERSION_NAME)
        .put("currentCode", BuildConfig.VERSION_CODE)
        .put("offeredVersion", offeredName ?: JSONObject.NULL)
        .put("offeredCode", offeredCode)
        .put("notes", notes ?: JSONObject.NULL)
        .put("progress", progress)
        .put("error", error ?: JSONObject.NULL)
        .put("canInstall", app?.let { canInstall(it) } ?: false)
        .toString()

    /** 读发布信息并与当前版本比较；自动检查失败时保持原状态，手动检查失败时报错。 */
    fun check(ctx: Context, manual: Boolean) {
        val c = ctx.applicationContext
        // Calling this while a check or a download is in progress does nothing.
        if (state == State.CHECKING || state == State.DOWNLOADING) return
        // Kept so a failed automatic check can restore it. For example, a READY offer stays READY
        // when the device is offline.
        val before = state
        setState(State.CHECKING)
        worker.execute {
            try {
                // A missing or blank "feed" preference falls back to FEED_URL.
                val feed = c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("feed", null)
                    ?.takeIf { it.isNotBlank() } ?: FEED_URL
                val json = JSONObject(fetchText(feed))
                val code = json.getInt("versionCode")
                offeredCode = code
                offeredName = json.getString("versionName")
                notes = json.optString("notes").takeIf { it.isNotEmpty() }
                apkUrl = URL(URL(feed), json.getString("url")).toString()
                error = null
                // code at or below the running code gives LATEST. Otherwise, an APK already in the
                // cache gives READY, and anything else gives AVAILABLE.
                setState(if (code <= BuildConfig.VERSION_CODE) State.LATEST
                    else if (apkFile(c, code).isFile) State.READY else State.AVAILABLE)
            } catch (t: Throwable) {
                Log.w(TAG, "update check failed", t)
                if (manual) fail(t) else setState(before)
            }
        }
    }

    /** 下载所提供版本的安装包到缓存（带进度），完成后安装。 */
    fun downloadAndInstall(ctx: Context) {
        val c = ctx.applicationContext
        val url = apkUrl ?: return
        val code = offeredCode
        if (code <= BuildConfig.VERSION_CODE || state == State.DOWNLOADING || state == State.CHECKING) return
        // An APK that is already complete skips the download and goes straight to installation.
        if (apkFile(c, code).isFile) { installPending(c); return }
        progress = 0
        setState(State.DOWNLOADING)
        worker.execute {
            val apk = apkFile(c, code)
            // The data goes to a .part file, and the file is renamed only when the body is
            // complete. So an existing <code>.apk always means a finished download, and check,
            // init and installPending all rely on that.
            val part = File(apk.path + ".part")
            try {
                apk.parentFile?.mkdirs()
                val conn = open(url)
                try {
                    val total = conn.contentLengthLong
                    conn.inputStream.use { input -> part.outputStream().use { out ->
                        val buf = ByteArray(64 * 1024); var done = 0L
                        while (true) {
                            val n = input.read(buf); if (n < 0) break
                            out.write(buf, 0, n); done += n
                            // Example: total 2,000,000 and done 1,000,000 give 50. onChanged fires
                            // only when the percentage changes. Without a Content-Length, total is
                            // -1 and progress stays 0.
                            val p = if (total > 0) (done * 100 / total).toInt() else 0
                            if (p != progress) { progress = p; onChanged?.invoke() }
                        }
                    } }
                } finally { conn.disconnect() }
                if (!part.renameTo(apk)) throw IOException("无法保存安装包")
                // Saved so that init can offer the downloaded APK again after the app restarts.
                c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt("pendingCode", code).putString("pendingName", offeredName)
                    .putString("pendingNotes", notes).apply()
                progress = 100
                setState(State.READY)
                // Without the unknown-sources permission, install only notifies. The state then
                // stays READY until installPending is called later.
                install(c, apk)
            } catch (t: Throwable) {
                Log.w(TAG, "update download failed", t)
                // Only the partial file exists at this point, so deleting it leaves nothing
                // behind.
                part.delete()
                fail(t)
            }
        }
    }

    /** 安装已下载好的安装包。 */
    fun installPending(ctx: Context) {
        val c = ctx.applicationContext
        // The file is chosen from offeredCode at call time, and the worker checks offeredCode
        // again before it installs.
        val apk = apkFile(c, offeredCode)
        worker.execute {
            try {
                if (offeredCode <= BuildConfig.VERSION_CODE || !apk.isFile) throw IOException("没有已下载的更新")
                install(c, apk)
            } catch (t: Throwable) { fail(t) }
        }
    }

    /**
     * Opens the settings screen where the user grants this package permission to install APKs.
     */
    fun unknownSourcesIntent(ctx: Context): Intent =
        Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:" + ctx.packageName))

    /**
     * onChanged runs on whichever thread changed the state: the worker, the caller, or the
     * receiver's main thread.
     */
    private fun setState(s: State) { state = s; onChanged?.invoke() }

    private fun fail(t: Throwable) {
        // An exception without a message falls back to its class name, e.g.
        // "UnknownHostException".
        error = t.message ?: t.javaClass.simpleName
        setState(State.ERROR)
    }

    private fun apkFile(ctx: Context, code: Int) = File(File(ctx.cacheDir, "update"), "$code.apk")

    private fun canInstall(ctx: Context): Boolean = ctx.packageManager.canRequestPackageInstalls()

    private fun open(url: String): HttpURLConnection {
        val conn = URL(url).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        // Any status outside 2xx closes the connection and throws, with the URL included in the
        // message.
        if (conn.responseCode !in 200..299) {
            conn.disconnect(); throw IOException("HTTP ${conn.responseCode}: $url")
        }
        return conn
    }

    private fun fetchText(url: String): String {
        val conn = open(url)
        // Reads the whole body as text and disconnects in every case.
        try { return conn.inputStream.reader().use { it.readText() } } finally { conn.disconnect() }
    }

    /** 把安装包写入一个 PackageInstaller 会话并提交；需要用户确认时由回执拉起系统确认界面。 */
    private fun install(ctx: Context, apk: File) {
        // The state does not change here. The page learns from canInstall=false in statusJson that
        // it must send the user to settings.
        if (!canInstall(ctx)) {
            // 未获“安装未知应用”授权：状态里 canInstall=false，由页面引导去设置页。
            onChanged?.invoke(); return
        }
        val installer = ctx.packageManager.packageInstaller
        // Setting the package name limits the session to an update of this same app.
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        val id = installer.createSession(params)
        // The data is written in one stream sized by the file and synced before commit. use closes
        // this handle on the session once the commit has been sent.
        installer.openSession(id).use { session ->
            session.openWrite("update.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            val status = Intent(ACTION_INSTALL_STATUS).setPackage(ctx.packageName)
            // Using the session id as the request code gives each session its own PendingIntent.
            // MUTABLE lets the installer add its status extras to the intent.
            val pi = PendingIntent.getBroadcast(ctx, id, status,
                PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_MUTABLE)
            session.commit(pi.intentSender)
        }
    }

    @Synchronized
    private fun registerInstallReceiver(ctx: Context) {
        // Compared by identity. Since callers pass the application context, repeated init calls
        // register the receiver once.
        if (receiverContext === ctx) return
        receiverContext = ctx
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // An intent without a status is treated as success and is only logged.
                when (intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS)) {
                    PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                        @Suppress("DEPRECATION")
                        val confirm = intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT) ?: return
                        // The installer needs the user's confirmation, so its intent is started.
                        // NEW_TASK is needed because this is not an activity context.
                        context.startActivity(confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                    }
                    PackageInstaller.STATUS_SUCCESS -> Log.i(TAG, "update installed")
                    else -> fail(IOException(intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE) ?: "安装失败"))
                }
            }
        }
        val filter = IntentFilter(ACTION_INSTALL_STATUS)
        // From API 33 the export flag must be given. NOT_EXPORTED works because only this package
        // sends the status broadcast.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) ctx.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else ctx.registerReceiver(receiver, filter)
    }
}
