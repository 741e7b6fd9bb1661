/*
 * Hosts one WebView that shows the page served by a local engine, and drives the native window
 * around it. onCreate starts EngineService and posts pollState, which re-reads Engine.state every
 * one to five seconds. Depending on that state it shows the waiting overlay, the error and retry
 * view, or the page, using the loaded and wasReady flags so each switch happens once. Three
 * JavaScript bridges let the page control downloads, full screen, orientation, shell colours,
 * picture-in-picture and updates, and native events go back to it through evaluateJavascript. The
 * immersive, chromeDark and customView fields are shared by the bridges, the chrome client and the
 * lifecycle callbacks, and system bar padding and colours are always derived from them. A
 * default-network callback can restart the engine after a DNS change, and a dead renderer is
 * replaced by a fresh WebView in the same place.
 */
package io.github.teltavio

import android.Manifest
import android.app.Activity
import android.app.PictureInPictureParams
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.Rational
import android.view.InputDevice
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.webkit.CookieManager
import android.webkit.JavascriptInterface
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebChromeClient
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView

import org.json.JSONException

class MainActivity : Activity() {

    private lateinit var root: FrameLayout
    private lateinit var web: WebView
    private lateinit var overlay: View
    private lateinit var progress: ProgressBar
    private lateinit var status: TextView
    private lateinit var retry: Button
    private lateinit var downloads: DownloadBridge

    /**
     * All polling, WebView rebuilds and DNS checks are posted to this main-thread handler, so
     * onDestroy can cancel every one of them with a single call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Set by showWeb once loadUrl has been issued. It is cleared whenever the engine leaves READY
     * or the WebView is rebuilt, so the next READY poll loads the entry page again.
     */
    private var loaded = false
    /**
     * Volatile because posted runnables and callbacks that are not on the main thread read it to
     * bail out after teardown.
     */
    @Volatile private var destroyed = false
    /**
     * Ensures the notification permission is requested at most once per activity instance, on the
     * first READY poll.
     */
    private var askedNotif = false

    /**
     * This is the full-screen view that the chrome client attaches to the decor view; it is
     * non-null exactly while web full screen is shown. The back key and rebuildWebView check it
     * first.
     */
    private var customView: View? = null
    private var customCallback: WebChromeClient.CustomViewCallback? = null

    /** 是否处于"沉浸模式"：屏幕墙 / 全屏视频开启后把系统栏藏起来。 */
    private var immersive = false

    /** 当前生效的深色状态：来自 JS；null 代表还没收到 JS，跟随系统 night。 */
    @Volatile private var chromeDark: Boolean? = null

    /** 监听默认网络变化，触发重启引擎以重探测 DNS。 */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    /**
     * Generation counter for delayed DNS checks: each schedule increments it, and a delayed check
     * acts only if its captured value is still current. onDestroy increments it to invalidate
     * checks already in flight.
     */
    private var dnsCheckToken = 0

    /** 当前锁定方向所对应的形态 key：tv/tablet/phone；起始为 null，首次调用必定校正一次。 */
    private var formKey: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The views are looked up before setupEdgeToEdge and applyDarkChrome run, because
        // applyDarkChrome colours root, overlay, status and web once they are initialised.
        setContentView(R.layout.activity_main)

        root = findViewById(R.id.root)
        web = findViewById(R.id.web)
        downloads = DownloadBridge(this)
        // Posts to the main handler so that dispatchUpdatePing always runs on the UI thread. It is
        // assigned before init so that changes reported during init are also forwarded.
        UpdateManager.onChanged = { handler.post { dispatchUpdatePing() } }
        UpdateManager.init(this)
        overlay = findViewById(R.id.overlay)
        progress = findViewById(R.id.progress)
        status = findViewById(R.id.status)
        retry = findViewById(R.id.retry)

        setupEdgeToEdge()
        applySystemBarInsets()
        lockOrientationForFormFactor()
        applyDarkChrome(isNightMode())
        configureWebView(web)

        // A retry restarts the engine and resets pollStartedAt, so the slow-start hint counts from
        // the retry. removeCallbacks runs before post so that only one poll loop is ever queued.
        retry.setOnClickListener {
            progress.visibility = View.VISIBLE
            retry.visibility = View.GONE
            pollStartedAt = System.currentTimeMillis()
            status.text = getString(R.string.starting)
            EngineService.restart(this)
            handler.removeCallbacks(pollState)
            handler.post(pollState)
        }

        pollStartedAt = System.currentTimeMillis()
        EngineService.start(this)
        registerNetworkWatch()
        handler.post(pollState)
    }

    /**
     * Start time of the latest engine start or retry. updateStatus derives elapsed seconds from
     * it.
     */
    private var pollStartedAt = 0L

    /** 按形态锁定方向：TV 横屏，平板不限制，手机竖屏；形态未变时不重复设置。 */
    private fun lockOrientationForFormFactor() {
        // With no non-virtual touchscreen the device counts as tv; otherwise a smallest width of
        // 600dp or more counts as tablet. For example, a smallestScreenWidthDp of 411 gives phone,
        // which locks portrait.
        val key = if (isTvDevice()) "tv"
            else if (resources.configuration.smallestScreenWidthDp >= 600) "tablet"
            else "phone"
        // Returning when the form is unchanged means an orientation the page set through
        // setOrientation survives configuration changes until the form factor itself changes.
        if (key == formKey) return
        formKey = key
        requestedOrientation = when (key) {
            "tv" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
            "tablet" -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            else -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Re-deriving the form factor here picks up a new smallestScreenWidthDp or a change in
        // input devices.
        lockOrientationForFormFactor()
        val night = (newConfig.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES
        // JS 没给明确值时跟随系统；JS 给过则忽略系统切换，由 JS 单独驱动外壳色。
        applyDarkChrome(chromeDark ?: night)
        // 把系统深浅色同步给页面，并让页面重新同步主题
        if (::web.isInitialized) {
            // Each call is guarded with &&, so a page that lacks these functions turns this into a
            // no-op.
            web.evaluateJavascript(
                "window.__imiSetSystemDark && window.__imiSetSystemDark(${if (night) "true" else "false"});" +
                    "window.__imiResyncTheme && window.__imiResyncTheme()",
                null
            )
        }
    }

    /** edge-to-edge：把 WebView 加载面铺满全屏，状态栏/导航栏只在有 inset 时才给占位。 */
    private fun setupEdgeToEdge() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.setDecorFitsSystemWindows(false)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION)
        }
    }

    /**
     * In normal mode the root padding equals the union of the system bar, display cutout and IME
     * insets (on R and later), so the WebView stays clear of them. In immersive mode the padding
     * is zero so content runs under the hidden bars. The insets are returned unconsumed so that
     * children still receive them.
     */
    private fun applySystemBarInsets() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            root.setOnApplyWindowInsetsListener { v, insets ->
                if (immersive) {
                    v.setPadding(0, 0, 0, 0); insets
                } else {
                    val sb = insets.getInsets(
                        WindowInsets.Type.systemBars() or
                        WindowInsets.Type.displayCutout() or
                        WindowInsets.Type.ime()
                    )
                    v.setPadding(sb.left, sb.top, sb.right, sb.bottom); insets
                }
            }
        } else {
            @Suppress("DEPRECATION")
            (root.setOnApplyWindowInsetsListener { v, insets ->
                if (immersive) {
                    v.setPadding(0, 0, 0, 0)
                } else {
                    v.setPadding(
                        insets.systemWindowInsetLeft,
                        insets.systemWindowInsetTop,
                        insets.systemWindowInsetRight,
                        insets.systemWindowInsetBottom
                    )
                }
                insets
            })
        }
    }

    private fun isNightMode(): Boolean =
        (resources.configuration.uiMode and Configuration.UI_MODE_NIGHT_MASK) ==
            Configuration.UI_MODE_NIGHT_YES

    /** TV 判定：没有任何非虚拟的触屏输入设备即视为 TV；
     *  枚举输入设备失败时回退到 touchscreen 系统特征。 */
    private fun isTvDevice(): Boolean = !hasTouchscreen()

    /**
     * Any input device with the touchscreen source bit that is not virtual counts. A null device
     * for a stale id counts as having no touchscreen. If enumeration throws, the declared system
     * feature decides.
     */
    private fun hasTouchscreen(): Boolean =
        try {
            InputDevice.getDeviceIds().any { id ->
                InputDevice.getDevice(id)?.let {
                    !it.isVirtual && (it.sources and InputDevice.SOURCE_TOUCHSCREEN) != 0
                } ?: false
            }
        } catch (_: Throwable) {
            packageManager.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN)
        }

    /** 按深浅色给窗口、系统栏与覆盖层上色，并调整系统栏图标对比。 */
    private fun applyDarkChrome(dark: Boolean) {
        // Immersive mode forces black, so a colour change that arrives while the bars are hidden
        // does not tint the area around the content.
        val bg = if (immersive) Color.BLACK
                 else (if (dark) Color.parseColor("#071018") else Color.parseColor("#EDF2F7"))
        window.setBackgroundDrawable(ColorDrawable(bg))
        window.statusBarColor = bg
        window.navigationBarColor = bg
        // root, overlay and status are assigned together in onCreate, so checking root is enough
        // to guard all three.
        if (::root.isInitialized) {
            root.setBackgroundColor(bg)
            overlay.setBackgroundColor(bg)
            status.setTextColor(if (dark) Color.parseColor("#E6EEF8") else Color.parseColor("#162233"))
        }
        if (::web.isInitialized) {
            web.setBackgroundColor(bg)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // The mask covers both light-bar flags. Passing 0 clears both, giving light icons on
            // the dark background; passing the full value sets both for the light background.
            window.insetsController?.setSystemBarsAppearance(
                if (dark) 0 else WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,
                WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS or WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS
            )
        } else {
            @Suppress("DEPRECATION")
            val flags = window.decorView.systemUiVisibility
            // Below R only the light-status-bar flag is toggled, and all other visibility flags
            // are preserved.
            window.decorView.systemUiVisibility = if (dark)
                flags and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
                else flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        }
    }

    /** 供页面调用的外壳桥：全屏、常亮、方向、深色外壳与画中画。 */
    private inner class ShellBridge {
        /**
         * JavascriptInterface methods are called on a WebView background thread, so every window
         * change here is hopped onto the UI thread with runOnUiThread.
         */
        @JavascriptInterface fun setFullscreen(on: Boolean) {
            runOnUiThread { if (on) hideSystemBars() else showSystemBars() }
        }

        @JavascriptInterface fun setKeepScreenOn(on: Boolean) {
            runOnUiThread {
                if (on) window.addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                else window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            }
        }

        @JavascriptInterface fun setOrientation(mode: String) {
            runOnUiThread {
                // "landscape" allows either landscape direction from the sensor, and any
                // unrecognised string unlocks rotation. The value holds until
                // lockOrientationForFormFactor sees a new form.
                requestedOrientation = when (mode) {
                    "landscape" -> ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                    "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                    else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                }
            }
        }
        @JavascriptInterface fun isNightMode(): Boolean = this@MainActivity.isNightMode()
        @JavascriptInterface fun isTv(): Boolean = this@MainActivity.isTvDevice()
        @JavascriptInterface fun setDarkChrome(dark: Boolean) {
            // chromeDark is written immediately on the bridge thread, which is why it is volatile.
            // onConfigurationChanged and showSystemBars then keep using the page's choice over the
            // system night mode.
            chromeDark = dark
            runOnUiThread { applyDarkChrome(dark) }
        }
        // 画中画：由页面请求进入系统画中画。
        @JavascriptInterface fun enterPip() { requestPip() }
    }

    private inner class UpdateBridge {
        @JavascriptInterface @Throws(JSONException::class)
        fun getStatus(): String = UpdateManager.statusJson()
        @JavascriptInterface fun check(manual: Boolean) { UpdateManager.check(this@MainActivity, manual) }
        @JavascriptInterface fun downloadAndInstall() { UpdateManager.downloadAndInstall(this@MainActivity) }
        @JavascriptInterface fun installPending() { UpdateManager.installPending(this@MainActivity) }
        @JavascriptInterface fun openUnknownSources() {
            // The intent is built on the bridge thread but started on the UI thread. If no
            // activity can handle it, the failure is swallowed.
            val intent = UpdateManager.unknownSourcesIntent(this@MainActivity)
            runOnUiThread { try { startActivity(intent) } catch (_: Throwable) {} }
        }
    }

    /**
     * This runs for the first WebView and for every rebuilt one, so every setting, bridge and
     * client must be applied here. The bridge names must match the ones removed in rebuildWebView
     * and onDestroy.
     */
    private fun configureWebView(w: WebView) {
        WebView.setWebContentsDebuggingEnabled(false)
        w.setBackgroundColor(if (isNightMode()) Color.parseColor("#071018") else Color.parseColor("#EDF2F7"))
        val s = w.settings
        s.javaScriptEnabled = true
        s.domStorageEnabled = true
        s.databaseEnabled = true
        s.mediaPlaybackRequiresUserGesture = false
        s.cacheMode = WebSettings.LOAD_DEFAULT
        // Mixed content is never allowed, and file and content URL access are turned off, so the
        // page can only load over the network.
        s.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        s.allowFileAccess = false
        s.allowContentAccess = false
        s.setSupportZoom(false)
        s.builtInZoomControls = false
        s.displayZoomControls = false
        s.useWideViewPort = true
        s.loadWithOverviewMode = true
        // Appends an app marker to whatever user agent the platform reports.
        s.userAgentString = s.userAgentString + " IMI-LAN-Android/${BuildConfig.VERSION_NAME}"
        w.isFocusable = true
        w.isFocusableInTouchMode = true
        w.requestFocus()
        // 注入下载桥（JS 侧由 IMIAndroid.* 调用）。
        w.addJavascriptInterface(downloads, "IMIAndroid")
        // 注入外壳桥：JS 通过 IMIShell.setDarkChrome(dark) 驱动外壳色。
        w.addJavascriptInterface(ShellBridge(), "IMIShell")
        // 注入更新桥：JS 通过 IMIUpdate.check/downloadAndInstall 触发原生更新。
        w.addJavascriptInterface(UpdateBridge(), "IMIUpdate")

        w.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, req: WebResourceRequest): Boolean {
                // Only loopback hosts load inside the WebView, and URLs with no host also stay
                // here. Every other host goes to ACTION_VIEW. If no app handles it, the exception
                // is swallowed and true is still returned, so the navigation is dropped.
                val host = req.url.host ?: return false
                if (host == "127.0.0.1" || host == "localhost") return false
                try { startActivity(Intent(Intent.ACTION_VIEW, req.url)) } catch (_: Throwable) {}
                return true
            }
            override fun onPageStarted(view: WebView, url: String, favicon: Bitmap?) {
                // 页面跳转时中止所有进行中的下载
                downloads.abortAll()
            }
            override fun onPageFinished(view: WebView, url: String) {
                // The overlay stays up, with the spinner hidden, from showWeb until this callback,
                // so the user never sees a half-drawn page.
                overlay.visibility = View.GONE
                view.visibility = View.VISIBLE
                view.requestFocus()
            }
            override fun onReceivedError(view: WebView, req: WebResourceRequest, err: WebResourceError) {
                // Errors are reported only for the main frame. While the engine is READY or
                // STARTING, such errors are left to the poll loop.
                if (req.isForMainFrame && Engine.state != Engine.State.READY && Engine.state != Engine.State.STARTING) {
                    showError(err.description?.toString() ?: getString(R.string.page_load_failed))
                }
            }
            /**
             * WebView 渲染进程被系统回收（低内存/过载）时不再整个 App 跟着崩——
             * 重建一个 WebView 顶进原位，自动重连引擎即可。返回 true 表示我们已处理，App 不会被销毁。
             */
            override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
                Log.w("IMI-Main", "render process gone, crashed=${detail.didCrash()}")
                // The rebuild is posted rather than run inline, so the old view is detached and
                // destroyed only after this callback has returned.
                handler.post { rebuildWebView(view) }
                return true
            }
        }
        // The client is kept in a field so onBackPressed can call onHideCustomView directly.
        val chrome = ImiChromeClient()
        chromeClient = chrome
        w.webChromeClient = chrome
    }

    private lateinit var chromeClient: ImiChromeClient

    /** 用一个干净的新 WebView 替换崩溃/受损的旧 WebView，放回原位并重新加载。 */
    private fun rebuildWebView(old: WebView) {
        // The identity check makes repeated reports for a view that has already been replaced do
        // nothing, and the destroyed checks stop a rebuild during teardown.
        if (destroyed || isFinishing || isDestroyed) return
        if (!::web.isInitialized) return
        if (old !== web) return // 已被替换过，避免重复重建
        // 退出可能仍悬着的 web 全屏，免得旧 View 卡在窗口里
        customView?.let { (window.decorView as? FrameLayout)?.removeView(it) }
        // The old full-screen callback is told the view is hidden, and the bars come back, so no
        // stale immersive state carries over to the new WebView.
        customCallback?.onCustomViewHidden()
        customView = null
        customCallback = null
        showSystemBars()

        downloads.abortAll()
        // Clearing loaded makes the next READY poll call showWeb, which sets the cookie again and
        // loads the entry page in the fresh view.
        loaded = false

        val parent = old.parent as? ViewGroup
        // The old child index is reused, so views layered above the WebView, such as the overlay,
        // stay above the replacement.
        val index = parent?.indexOfChild(old) ?: -1
        parent?.removeView(old)
        try { old.removeJavascriptInterface("IMIAndroid"); old.removeJavascriptInterface("IMIShell"); old.removeJavascriptInterface("IMIUpdate") } catch (_: Throwable) {}
        try { old.destroy() } catch (_: Throwable) {}

        val fresh = WebView(this)
        // The fresh view stays hidden until its onPageFinished callback, while the overlay shows
        // the rebuild status.
        fresh.visibility = View.GONE
        web = fresh
        configureWebView(fresh)
        if (parent != null) {
            val lp = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT
            )
            if (index >= 0) parent.addView(fresh, index, lp) else parent.addView(fresh, lp)
        }

        overlay.visibility = View.VISIBLE
        progress.visibility = View.VISIBLE
        retry.visibility = View.GONE
        status.text = getString(R.string.viewer_rebuilt)
        handler.removeCallbacks(pollState)
        handler.post(pollState)
    }

    /** 页面入口地址，由引擎给出。 */
    private fun webEntryUrl(): String = Engine.webUrl()

    /**
     * loaded guards against a second load. The cookie is set and flushed before loadUrl, so the
     * very first request for the entry page already carries it.
     */
    private fun showWeb() {
        if (loaded || destroyed) return
        loaded = true

        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        // 以本机源站预埋应用身份 cookie；Path=/ 使随后的子资源请求自然携带。
        cookies.setCookie(
            "http://127.0.0.1:${Engine.webPort}/",
            "imi_app=${Engine.token}; Path=/; HttpOnly; SameSite=Lax"
        )
        cookies.flush()

        // 加载入口页
        web.loadUrl(webEntryUrl())
        progress.visibility = View.GONE
        retry.visibility = View.GONE
        status.text = ""
    }

    private fun showWaiting(text: String) {
        overlay.visibility = View.VISIBLE
        web.visibility = View.GONE
        progress.visibility = View.VISIBLE
        retry.visibility = View.GONE
        status.text = text
    }

    private fun updateStatus() {
        // Example: 12 seconds after pollStartedAt, while STARTING, the message gains the
        // slow-start hint on a second line. Integer division means the hint first appears on the
        // first poll at or after 10000 ms.
        val msg = Engine.message.ifBlank { getString(R.string.starting) }
        val elapsed = ((System.currentTimeMillis() - pollStartedAt) / 1000).toInt()
        status.text = if (Engine.state == Engine.State.STARTING && elapsed >= 10)
            "$msg\n${getString(R.string.slow_start_hint)}" else msg
    }

    private fun showError(detail: String) {
        overlay.visibility = View.VISIBLE
        web.visibility = View.GONE
        progress.visibility = View.GONE
        retry.visibility = View.VISIBLE
        // A blank detail, such as an empty Engine.message, falls back to the generic engine
        // failure text.
        status.text = detail.ifBlank { getString(R.string.engine_failed) }
        Log.w("IMI-Main", "engine error: $detail")
    }

    /**
     * The loop re-posts itself with a delay set by the state: READY every 4 s, STARTING every 1 s,
     * FAILED every 5 s, STOPPED every 1 s. It stops only after destroy or finish, so callers
     * always remove it before posting to avoid running two loops.
     */
    private val pollState = object : Runnable {
        override fun run() {
            if (destroyed || isFinishing || isDestroyed) return
            when (Engine.state) {
                Engine.State.READY -> {
                    wasReady = true
                    if (!loaded) showWeb()
                    // 就绪后首次请求通知权限；之后低频复查即可。
                    if (!askedNotif) { askedNotif = true; askNotificationPermission() }
                    handler.postDelayed(this, 4000)
                }
                Engine.State.STARTING -> {
                    // If the page was already shown, the engine has restarted, so the view drops
                    // back to the waiting screen. Otherwise only the status text is refreshed, and
                    // only while the overlay is up.
                    if (loaded) {
                        // 引擎重新启动中，页面已加载过 → 回到等待界面
                        loaded = false
                        showWaiting(Engine.message.ifBlank { getString(R.string.starting) })
                    } else if (overlay.visibility == View.VISIBLE) {
                        progress.visibility = View.VISIBLE
                        retry.visibility = View.GONE
                        updateStatus()
                    }
                    handler.postDelayed(this, 1000)
                }
                Engine.State.FAILED -> {
                    loaded = false
                    // The error view is reapplied on every FAILED poll. A later STARTING poll
                    // restores the spinner, because the overlay is still visible.
                    showError(Engine.message)
                    // 继续轮询：引擎恢复后由 STARTING→READY 自动回到页面
                    handler.postDelayed(this, 5000)
                }
                Engine.State.STOPPED -> {
                    // 从未就绪过的 STOPPED 视为冷启动瞬态（沿用 wasReady 判据）
                    if (wasReady || loaded) {
                        loaded = false
                        showError(getString(R.string.engine_stopped))
                    } else {
                        updateStatus()
                    }
                    handler.postDelayed(this, 1000)
                }
            }
        }
    }

    /** 引擎曾成功提供过页面（区分冷启动瞬态 STOPPED 与真实掉线）。 */
    private var wasReady = false

    /** 把原生更新状态变化通知给页面（派发 imi-native-update 事件）。
     *  经 UpdateManager.onChanged 在状态每次变化时回调；post 到主线程再执行。 */
    private fun dispatchUpdatePing() {
        // The event is sent only after the page has been loaded, because before that there is no
        // page script to receive it.
        if (destroyed || !loaded) return
        if (!::web.isInitialized) return
        web.evaluateJavascript(
            "window.dispatchEvent(new Event('imi-native-update'))",
            null
        )
    }

    private fun askNotificationPermission() {
        // Runtime notification permission exists only from API 33, so earlier versions skip the
        // request.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED
        ) {
            requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), 100)
        }
    }

    override fun onResume() {
        super.onResume()
        // onResume also runs right after onCreate. In that case loaded is false and the poll
        // already queued is replaced, not duplicated.
        if (loaded) {
            web.onResume()
            web.resumeTimers()
            web.requestFocus()
            // 回到前台时通知页面（已有页面才派发）
            if (!web.url.isNullOrEmpty()) web.evaluateJavascript("window.dispatchEvent(new Event('imi-resume'))", null)
        } else {
            web.onResume()
            handler.removeCallbacks(pollState)
            handler.post(pollState)
        }
    }

    override fun onPause() {
        // 进画中画时不能暂停 WebView（那正是要在画中画合成里画出来的视频），否则小窗黑屏
        if (!isInPictureInPictureMode) web.onPause()
        super.onPause()
    }

    override fun onDestroy() {
        // destroyed is set first, so any runnable or bridge call already on its way returns early.
        // The handler is then cleared and the DNS token invalidated before the WebView is torn
        // down.
        destroyed = true
        UpdateManager.onChanged = null
        handler.removeCallbacksAndMessages(null)
        dnsCheckToken++ // 失效所有在途 DNS 检测
        unregisterNetworkWatch()
        customView?.let { (window.decorView as? FrameLayout)?.removeView(it) }
        customView = null
        customCallback = null
        if (::web.isInitialized) {
            downloads.abortAll()
            // The bridges are removed and the view is detached before destroy, mirroring the order
            // used in rebuildWebView.
            try { web.removeJavascriptInterface("IMIAndroid"); web.removeJavascriptInterface("IMIShell"); web.removeJavascriptInterface("IMIUpdate") } catch (_: Throwable) {}
            (web.parent as? ViewGroup)?.removeView(web)
            try { web.destroy() } catch (_: Throwable) {}
        }
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // While web full screen is shown, Back asks the page to leave document full screen and
        // also hides the custom view natively, so both sides agree.
        if (customView != null) {
            // 先让页面退出全屏，再由原生退出
            web.evaluateJavascript("document.fullscreenElement && document.exitFullscreen()", null)
            chromeClient.onHideCustomView()
            return
        }
        // 先交给页面处理返回，否则按浏览器返回或退到后台
        web.evaluateJavascript("(window.__imiBack && window.__imiBack()) === true") { r ->
            if (r == "true") return@evaluateJavascript
            if (web.canGoBack()) web.goBack() else moveTaskToBack(true)
        }
    }

    /* ===================== 沉浸模式：屏幕墙/全屏视频 ===================== */

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        // When the window regains focus while immersive, the bars are hidden again, because they
        // can reappear during the lost focus or after a swipe.
        if (hasFocus && immersive) hideSystemBars()
    }

    private fun hideSystemBars() {
        // immersive is set before requestApplyInsets, so the inset listener sees it and applies
        // zero padding.
        immersive = true
        // 系统栏藏起了，整个窗口改成纯黑，状态栏/导航栏/全面屏圆角区
        // 就自然融入内容区的黑——任意时刻不露底板。
        val black = ColorDrawable(Color.BLACK)
        window.setBackgroundDrawable(black)
        if (::root.isInitialized) {
            root.setBackgroundColor(Color.BLACK)
            root.setPadding(0, 0, 0, 0)
            root.requestApplyInsets()
        }
        // web 背景也改黑：CSS 全屏元素通常只铺到 100vh，盖不住顶底那段圆角安全区，
        // 藏系统栏超量那一截会露出 web 背景；背景是黑就看不出来。
        if (::web.isInitialized) {
            web.setBackgroundColor(Color.BLACK)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.run {
                // With this behaviour a swipe shows the bars only temporarily, and the immersive
                // flag stays on.
                systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                hide(WindowInsets.Type.systemBars())
            }
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = (
                View.SYSTEM_UI_FLAG_LAYOUT_STABLE or
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
            )
        }
    }

    private fun showSystemBars() {
        // immersive is cleared before the insets are re-requested, so the listener restores full
        // padding. Colours are then recomputed from the page's choice, or from the system night
        // mode if the page has not chosen.
        immersive = false
        if (::root.isInitialized) {
            root.requestApplyInsets()
        }
        // If the page never called setDarkChrome, this follows the system night mode.
        val dark = chromeDark ?: isNightMode()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.show(WindowInsets.Type.systemBars())
            applyDarkChrome(dark)
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility =
                (View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN) or
                (if (dark) 0 else View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR)
            applyDarkChrome(dark)
        }
    }

    /** web 触发全屏视频/壁纸：铺满并藏系统栏。 */
    inner class ImiChromeClient : WebChromeClient() {
        /**
         * Only one custom view is kept at a time; a second request is refused at once through its
         * own callback. The new view covers the decor view while the WebView is hidden.
         */
        override fun onShowCustomView(view: View, callback: CustomViewCallback) {
            if (customView != null) { callback.onCustomViewHidden(); return }
            customView = view
            customCallback = callback
            (window.decorView as FrameLayout).addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            web.visibility = View.GONE
            hideSystemBars()
        }

        override fun onHideCustomView() {
            val v = customView ?: return
            (window.decorView as FrameLayout).removeView(v)
            customView = null
            customCallback?.onCustomViewHidden()
            customCallback = null
            web.visibility = View.VISIBLE
            showSystemBars()
            // 稍后核对页面是否仍处于屏幕墙（.app-shell.wall），据此重新设定全屏状态。
            handler.postDelayed({
                if (customView != null) return@postDelayed
                web.evaluateJavascript(
                    "(function(){var w=!!document.querySelector('.app-shell.wall');" +
                        "window.IMIShell&&window.IMIShell.setFullscreen(w)})()",
                    null
                )
            }, 150)
        }
    }

    /* ===================== 画中画 ===================== */

    private fun requestPip() {
        // The bridge calls this on a background thread, so the work hops to the UI thread. If PiP
        // cannot be entered, the page is told through imi-pip-unavailable.
        runOnUiThread {
            if (destroyed) return@runOnUiThread
            val entered = doEnterPip()
            if (!entered && !destroyed && ::web.isInitialized) {
                // 进入画中画失败时通知页面
                web.evaluateJavascript("window.dispatchEvent(new Event('imi-pip-unavailable'))", null)
            }
        }
    }

    /** 通知页面画中画状态变化。 */
    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        // The boolean is interpolated as the literal true or false into the event detail.
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
        if (destroyed) return
        if (!::web.isInitialized) return
        web.evaluateJavascript(
            "window.dispatchEvent(new CustomEvent('imi-pip',{detail:$isInPictureInPictureMode}))", null)
    }

    /** 进入系统画中画：真实 WebView 被挤成小窗，<video> 画面在系统合成层里继续播，无逐帧截图。 */
    private fun doEnterPip(): Boolean {
        // Returns false when the device lacks the PiP feature or when entering throws. The aspect
        // ratio is fixed at 16:9 whatever the video's real size.
        if (!packageManager.hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) return false
        return try {
            enterPictureInPictureMode(
                PictureInPictureParams.Builder().setAspectRatio(Rational(16, 9)).build()
            )
        } catch (t: Throwable) {
            Log.w("IMI-Main", "enterPip failed", t); false
        }
    }

    /**
     * 轻量「网络变化 → DNS 是否变 → 重启引擎」检测。
     * 只在系统报告默认网络变化时，延迟 ~2s（等 DHCP/路由稳定）后读一次有效 DNS；
     * 与上次有效 DNS 比对，不同才 restart。DNS 没变（绝大多数 WiFi 抖动）不重启。
     */
    private fun registerNetworkWatch() {
        // Both gaining and losing the default network schedule a check. If registration throws,
        // networkCallback stays null and unregisterNetworkWatch does nothing.
        try {
            val cm = getSystemService(ConnectivityManager::class.java) ?: return
            val cb = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) { scheduleDnsCheck() }
                override fun onLost(network: Network) { scheduleDnsCheck() }
            }
            cm.registerDefaultNetworkCallback(cb)
            networkCallback = cb
        } catch (_: Throwable) {}
    }

    private fun unregisterNetworkWatch() {
        val cb = networkCallback ?: return
        // The field is cleared before unregistering, so a second call returns early.
        networkCallback = null
        try {
            getSystemService(ConnectivityManager::class.java)?.unregisterNetworkCallback(cb)
        } catch (_: Throwable) {}
    }

    private fun scheduleDnsCheck() {
        if (destroyed || isFinishing || isDestroyed) return
        // Example: onLost takes token 5 and onAvailable takes token 6 within 2 s, so only the
        // check holding token 6 runs.
        val token = ++dnsCheckToken
        // 等 ~2s 让路由/DHCP 写完再读，避免读到瞬态空值
        handler.postDelayed({
            if (destroyed || token != dnsCheckToken) return@postDelayed
            // The engine is restarted only when it is ready, when the current DNS can be read and
            // is non-blank, and when it differs from Engine.usedDns.
            if (!Engine.isReady()) return@postDelayed
            val now = Engine.currentDns(applicationContext)
            if (now.isNullOrBlank() || now == Engine.usedDns) return@postDelayed
            Log.i("IMI-Main", "dns changed: $now, restart engine")
            try { EngineService.restart(this) } catch (t: Throwable) {
                Log.w("IMI-Main", "dns restart failed", t)
            }
            // 进入轮询，等引擎重新起来后由 READY 重新加载页面
            handler.removeCallbacks(pollState)
            handler.post(pollState)
        }, 2000)
    }

}
