/*
 * Starts and supervises two native child processes: a go2rtc video engine on a random loopback API
 * port, and a web gateway on the fixed port 19841 that the browser opens. start first prepares a
 * working directory under filesDir holding the web assets, a CA bundle and a go2rtc.yaml rendered
 * from a template. It then forces Basic Auth into the config's api section, launches the engine
 * and waits for its port, and finally launches the gateway and waits until its health endpoint
 * reports this launch's instance id. The token, the API password and the child pids persist in the
 * "engine" SharedPreferences, so the next start can kill leftover processes. start and stop are
 * synchronized, and the volatile fields let other threads read progress.
 */
package io.github.teltavio

import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import java.io.File
import java.io.IOException
import java.net.Inet4Address
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom
import java.util.concurrent.TimeUnit

/**
 * go2rtc 进程管理。jniLibs 里的 libgo2rtc.so 与 libimi-gateway.so 位于 nativeLibraryDir，
 * 直接从那里 exec。
 */
object Engine {
    private const val TAG = "IMI-Engine"
    // 对浏览器的固定入口端口。
    private const val WEB_PORT = 19841
    // 上游 go2rtc 随机端口的取值区间。
    private const val API_MIN = 20000
    private const val API_MAX = 29999
    // 上游 API 的 Basic Auth 用户名（密码每次安装随机，见 ensureApiPass）。与 go2rtc.yaml 的 username 一致。
    private const val API_USER = "imi"
    private const val PREFS = "engine"

    /**
     * STARTING lasts for the whole of start, READY is set only after both children came up, and
     * FAILED follows any exception thrown during start.
     */
    enum class State { STOPPED, STARTING, READY, FAILED }

    @Volatile var state: State = State.STOPPED
        private set
    @Volatile var message: String = ""
        private set
    /** 配对令牌。首次随机生成，持久化复用。 */
    @Volatile var token: String = ""
        private set
    /** 实际使用的上游 API 端口。 */
    @Volatile var apiPort: Int = 0
        private set
    val webPort: Int get() = WEB_PORT

    /**
     * Both fields are replaced only inside the synchronized start and stop paths; null means that
     * process is not running.
     */
    private var engine: Process? = null
    private var gateway: Process? = null

    /** 引擎最近一次启动实际使用的 DNS 服务器。 */
    @Volatile var usedDns: String? = null
        private set

    /** 浏览器直接打开的地址：固定入口 + `app` 标记 + 版本号。 */
    fun webUrl(): String = "http://127.0.0.1:$WEB_PORT/?app&v=${BuildConfig.VERSION_CODE}"
    /**
     * A child that died after a successful start makes this false even while state still says
     * READY, so the next start relaunches both processes.
     */
    fun isReady(): Boolean {
        if (state != State.READY || engine?.isAlive != true) return false
        val g = gateway ?: return false
        return g.isAlive
    }

    @Synchronized
    fun start(ctx: Context): Boolean {
        if (isReady()) return true
        state = State.STARTING; message = "正在启动本机引擎…"
        // Leftover children are killed before relaunch so the random ports and 19841 are free
        // again.
        stopLocked()
        return try {
            message = "正在准备配置文件…"
            val work = prepare(ctx)
            val cfg = File(work, "go2rtc.yaml")
            // 上游 API 使用每次安装随机生成的 Basic Auth 密码。
            val apiPass = ensureApiPass(ctx)
            ensureApiAuth(cfg, apiPass)
            if (readApiPort(cfg) <= 0) throw IOException("go2rtc.yaml 里没有 api.listen")

            token = ensureToken(ctx)
            val env = buildEnv(ctx, work)
            val nativeDir = ctx.applicationInfo.nativeLibraryDir
            val go2rtcBin = File(nativeDir, "libgo2rtc.so")
            val gatewayBin = File(nativeDir, "libimi-gateway.so")
            if (!go2rtcBin.isFile) throw IOException("缺少引擎二进制：${go2rtcBin.name}")
            if (!gatewayBin.isFile) throw IOException("缺少网关二进制：${gatewayBin.name}")

            rotateLog(File(work, "engine.log"))
            rotateLog(File(work, "gateway.log"))
            // Runs after log rotation and before any spawn, so stale processes holding the ports
            // are already gone when go2rtc binds.
            killOrphans(ctx)   // 先清上次没收掉的孤儿，节省内存、释放端口

            // 首次启动未能监听（多为端口被占）时，换一组随机端口重试一次。
            message = "正在启动视频引擎…"
            // launch returns the listening port or -1; the single retry runs after rewritePorts
            // has written a fresh set of ports into the config.
            var up = launch(ctx, go2rtcBin, cfg, work, env, 20_000)
            if (up <= 0) {
                message = "端口被占用，正在更换端口重试…"
                rewritePorts(cfg)
                up = launch(ctx, go2rtcBin, cfg, work, env, 15_000)
            }
            if (up <= 0) throw IOException("go2rtc 未能在 20 秒内监听 127.0.0.1（端口可能被占用）")
            apiPort = up

            message = "正在启动网页网关…"
            // 8 random bytes give a 16-character id that health must echo back, so an older
            // gateway still answering on 19841 is not mistaken for this one.
            val inst = randomHex(8)
            gateway = spawn(gatewayBin, listOf(
                "-listen", "127.0.0.1:${WEB_PORT}", "-static", File(work, "web").absolutePath,
                "-go2rtc", "http://127.0.0.1:$up",
                // 上游 API 的 Basic Auth 凭据，与 go2rtc.yaml 的 username/password 一致。
                "-go2rtc-user", API_USER, "-go2rtc-pass", apiPass,
                "-no-auth",
                "-app-token", token, "-instance-id", inst, "-qr",
                "-config", cfg.absolutePath, "-log-dir", work.absolutePath), File(work, "gateway.log"), work, env)
            // Saved right after the gateway spawn so both pids are recorded before the wait, even
            // if the wait then fails.
            savePids(ctx)
            if (!waitGateway(inst, 15_000)) throw IOException("网页网关未能启动：19841 端口可能被其他应用占用，详见 gateway.log")

            state = State.READY; message = "引擎 ${BuildConfig.VERSION_NAME} 运行中"
            Log.i(TAG, message)
            true
        } catch (t: Throwable) {
            // Every failure kills both children, so FAILED never leaves a half-started pair
            // running.
            stopLocked(); state = State.FAILED
            message = t.message ?: t.javaClass.simpleName
            Log.e(TAG, "engine start failed", t)
            false
        }
    }

    @Synchronized
    fun stop() { stopLocked(); usedDns = null; state = State.STOPPED; message = "已停止" }

    private fun stopLocked() {
        // The gateway goes down before the engine it depends on.
        gateway?.let { kill(it) }; engine?.let { kill(it) }
        gateway = null; engine = null
    }

    private fun kill(p: Process) {
        // destroy, then up to 3 seconds of waiting, then a forced kill; exceptions are swallowed
        // so stopLocked always clears both fields.
        try { p.destroy(); if (!p.waitFor(3, TimeUnit.SECONDS)) p.destroyForcibly() } catch (_: Throwable) {}
    }

    /** 拉起 go2rtc 并确认它在从配置解析出的随机 API 端口上监听，返回该端口（失败 -1）。 */
    private fun launch(ctx: Context, bin: File, cfg: File, work: File, env: Map<String, String>, waitMs: Long): Int {
        // The port is re-read on every call, so the retry after rewritePorts waits on the new
        // port.
        val up = readApiPort(cfg); if (up <= 0) return -1
        engine = spawn(bin, listOf("-config", cfg.absolutePath), File(work, "engine.log"), work, env)
        savePids(ctx)
        // A connect can succeed against some other listener on that port, so the engine must also
        // still be alive; on failure the pid record is rewritten without it.
        if (!waitPort(up, waitMs) || engine?.isAlive != true) { engine?.let { kill(it) }; engine = null; savePids(ctx); return -1 }
        return up
    }

    private fun spawn(bin: File, args: List<String>, log: File, work: File, env: Map<String, String>): Process {
        val pb = ProcessBuilder(listOf(bin.absolutePath) + args)
        pb.directory(work); pb.redirectErrorStream(true)
        // stderr is merged into stdout and both are appended to the log, so output from several
        // launches accumulates in one file until rotateLog moves it aside.
        pb.redirectOutput(ProcessBuilder.Redirect.appendTo(log))
        // The given variables are added on top of the environment inherited from the app process.
        pb.environment().putAll(env)
        return pb.start()
    }

    /** 清理上次遗留的 go2rtc/网关子进程，避免重复拉起累积耗内存、占端口。 */
    private fun killOrphans(ctx: Context) {
        val me = android.os.Process.myPid()
        val pids = LinkedHashSet<Int>()
        // Pids are stored comma-separated; entries that do not parse as integers are skipped.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("pids", null)
            ?.split(',')?.forEach { it.trim().toIntOrNull()?.let(pids::add) }
        // 兜底：扫 /proc 找残留的 go2rtc/网关（覆盖 pids 记录之外的）
        File("/proc").list()?.forEach { it.toIntOrNull()?.let(pids::add) }
        for (p in pids) {
            if (p <= 0 || p == me) continue
            try {
                // A pid is killed only when its cmdline names one of the two binaries; the app's
                // own pid is skipped above.
                if (!isEngineProc(p)) continue
                android.os.Process.killProcess(p)
                Log.i(TAG, "killed orphan $p")
            } catch (_: Throwable) {}
        }
    }

    private fun isEngineProc(pid: Int): Boolean = try {
        // cmdline separates arguments with NUL bytes; a substring match on the binary file name
        // still works across them.
        val cmd = File("/proc/$pid/cmdline").readText().trimEnd('\u0000')
        cmd.contains("libgo2rtc.so") || cmd.contains("libimi-gateway.so")
    } catch (_: Throwable) { false }

    private fun savePids(ctx: Context) {
        // Processes whose pid cannot be read are left out; with neither known, an empty string is
        // stored.
        val s = listOfNotNull(pidOf(engine), pidOf(gateway)).joinToString(",")
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putString("pids", s).apply()
    }
    private fun pidOf(p: Process?): Int? = try {
        // pid() is called reflectively; a Long result is narrowed to Int, and any failure yields
        // null, so that process is not recorded.
        if (p == null) null else Process::class.java.getMethod("pid").invoke(p).let {
            if (it is Long) it.toInt() else if (it is Int) it else null
        }
    } catch (_: Throwable) { null }

    private fun buildEnv(ctx: Context, work: File): Map<String, String> {
        val env = HashMap<String, String>()
        env["HOME"] = work.absolutePath
        env["TMPDIR"] = ctx.cacheDir.absolutePath
        // Points at the ca.pem that prepare copies into the work directory.
        env["SSL_CERT_FILE"] = File(work, "ca.pem").absolutePath
        // 当前网络的系统 DNS 通过环境变量传给引擎。
        dnsServer(ctx)?.let { env["IMI_DNS"] = it; usedDns = it }
        return env
    }

    /** 取当前活动网络的 DNS 服务器。 */
    fun currentDns(ctx: Context): String? = dnsServer(ctx)

    /**
     * Prefers the first IPv4 server and otherwise takes the first of any family; null when there
     * is no active network or on any exception.
     */
    private fun dnsServer(ctx: Context): String? = try {
        val cm = ctx.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val net = cm.activeNetwork
        val lp = net?.let { cm.getLinkProperties(it) }
        val dns = lp?.dnsServers
        (dns?.firstOrNull { it is Inet4Address } ?: dns?.firstOrNull())?.hostAddress
    } catch (_: Throwable) { null }

    private fun waitPort(port: Int, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        // The deadline is checked only before each attempt, so the wait can overrun by one 300 ms
        // connect plus a 200 ms sleep.
        while (System.currentTimeMillis() < deadline) {
            try { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 300); return true } }
            catch (_: IOException) { }
            Thread.sleep(200)
        }
        return false
    }

    /** 网关被重新拉起时 instance 会变；等到 health 返回“本次”网关 instance。 */
    private fun waitGateway(instance: String, timeoutMs: Long): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        // Matches the compact JSON form with no spaces around the colon.
        val needle = "\"instance\":\"$instance\""
        while (System.currentTimeMillis() < deadline) {
            // Stops early once the gateway process has exited, instead of polling until the
            // deadline.
            if (gateway?.isAlive != true) break
            if (health()?.contains(needle) == true) return true
            Thread.sleep(200)
        }
        return false
    }

    /** 用原始 socket 发一次 HTTP/1.0 请求读取网关的 health 接口。 */
    private fun health(): String? {
        // HTTP/1.0 with Connection: close makes the server close the socket, which lets readText
        // finish; the string holds headers and body, and any error or 1 s timeout gives null.
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress("127.0.0.1", WEB_PORT), 1_000)
                socket.soTimeout = 1_000
                socket.getOutputStream().write(
                    "GET /__imi/health HTTP/1.0\r\nHost: 127.0.0.1\r\nConnection: close\r\n\r\n"
                        .toByteArray(Charsets.US_ASCII))
                socket.getOutputStream().flush()
                socket.getInputStream().reader(Charsets.US_ASCII).use { it.readText() }
            }
        } catch (_: Throwable) { null }
    }

    private fun randomHex(bytes: Int): String =
        ByteArray(bytes).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }

    /** 随机挑 n 个互不重复端口（在 [API_MIN, API_MAX) 内），进程只绑 127.0.0.1。 */
    private fun randomPorts(n: Int): List<Int> {
        val s = LinkedHashSet<Int>(); val r = SecureRandom()
        // The set rejects duplicates until n distinct ports exist; nextInt excludes its bound, so
        // ports fall in 20000..29998.
        while (s.size < n) s.add(API_MIN + r.nextInt(API_MAX - API_MIN))
        return s.toList()
    }

    // ---- 首次环境准备：把 go2rtc.yaml + 网页解到 files 目录 ----

    private fun prepare(ctx: Context): File {
        val work = File(ctx.filesDir, "engine")
        if (!work.isDirectory && !work.mkdirs()) throw IOException("无法创建 ${work.absolutePath}")

        // 网页：随 APK 版本（升级安装会刷新 lastUpdateTime）整体重同步一次
        val webDir = File(work, "web")
        val marker = File(work, ".web-version")
        val stamp = ctx.packageManager.getPackageInfo(ctx.packageName, 0).lastUpdateTime.toString()
        // The assets are re-copied when index.html is missing or the marker differs from the APK's
        // lastUpdateTime; the marker is written last, so an interrupted copy is redone.
        val fresh = webDir.isDirectory && File(webDir, "index.html").isFile && marker.isFile && marker.readText().trim() == stamp
        if (!fresh) { webDir.deleteRecursively(); copyAssetDir(ctx, "web", webDir); marker.writeText(stamp) }

        // 根 CA 证书（SSL_CERT_FILE 指向它）
        val ca = File(work, "ca.pem")
        // ca.pem is re-copied when it is missing or smaller than 4096 bytes.
        if (!ca.isFile || ca.length() < 4096) ctx.assets.open("ca.pem").use { i -> ca.outputStream().use { i.copyTo(it) } }

        // go2rtc.yaml：首次从模板 + 本机随机端口渲染一次，之后一直沿用
        val cfg = File(work, "go2rtc.yaml")
        // The config is rendered only when missing or shorter than 16 bytes; afterwards its ports
        // and edits persist across starts.
        if (!cfg.isFile || cfg.length() < 16) {
            val tpl = ctx.assets.open("go2rtc.yaml").reader().use { it.readText() }
            val p = randomPorts(3)   // API、RTSP、WebRTC 各取一个随机端口
            cfg.writeText(tpl.replace("__API_PORT__", p[0].toString())
                .replace("__RTSP_PORT__", p[1].toString())
                .replace("__WEBRTC_PORT__", p[2].toString()))
            cfg.setReadable(true, true); cfg.setWritable(true, true)
        }
        // Runs on every prepare, but it only changes files that begin with the legacy header.
        migratePorts(cfg)
        return work
    }

    /** 旧模板生成的 go2rtc.yaml 里 RTSP/WebRTC 还是固定端口（8554/8555），换成随机端口。
     *  只处理以旧模板头开头的配置；其他配置不动。 */
    private fun migratePorts(cfg: File) {
        try {
            val text = cfg.readText()
            if (!text.startsWith("# IMI-LAN 安卓版配置模板")) return
            val p = randomPorts(3)
            val t = text.replace("127.0.0.1:8554", "127.0.0.1:${p[1]}")
                .replace("127.0.0.1:8555", "127.0.0.1:${p[2]}")
            if (t != text) { cfg.writeText(t); cfg.setReadable(true, true); cfg.setWritable(true, true) }
        } catch (_: Throwable) {}
    }

    private fun copyAssetDir(ctx: Context, path: String, dst: File) {
        val kids = ctx.assets.list(path) ?: return
        // AssetManager.list returns an empty array for a file, which is how files are told apart
        // from directories here.
        if (kids.isEmpty()) {   // 是文件
            dst.parentFile?.mkdirs()
            ctx.assets.open(path).use { i -> dst.outputStream().use { o -> i.copyTo(o) } }
        } else {                // 是目录
            dst.mkdirs()
            for (k in kids) copyAssetDir(ctx, "$path/$k", File(dst, k))
        }
    }

    /** 单个日志封顶约 4MB；超则轮转为 .1 清空重写。 */
    private fun rotateLog(log: File) {
        // Above 4 MiB (4194304 bytes) the log is renamed to .1, replacing any previous .1, and the
        // next spawn starts a new file.
        try { if (log.isFile && log.length() > 4L * 1024 * 1024) {
            val old = File(log.parentFile, log.name + ".1"); old.delete(); log.renameTo(old)
        } } catch (_: Throwable) {}
    }

    private fun ensureToken(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // A stored non-empty token is reused; otherwise 16 random bytes give 32 hex characters,
        // saved asynchronously with apply.
        sp.getString("token", null)?.takeIf { it.isNotEmpty() }?.let { return it }
        val key = ByteArray(16).also { SecureRandom().nextBytes(it) }.joinToString("") { "%02x".format(it) }
        sp.edit().putString("token", key).apply(); return key
    }

    /** 每次安装一个随机的上游 API 密码。go2rtc 把它用作自己 API 的 Basic Auth 密码，
     *  同时 imi-gateway 用它作为上游 -go2rtc-pass，二者必须一致。 */
    private fun ensureApiPass(ctx: Context): String {
        val sp = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        sp.getString("apiPass", null)?.takeIf { it.isNotEmpty() }?.let { return it }
        // 12 random bytes give a 24-character password that stays stable across starts, because
        // go2rtc and the gateway must receive the same value.
        val v = randomHex(12)
        sp.edit().putString("apiPass", v).apply(); return v
    }

    /**
     * 保证 go2rtc.yaml 的 top-level `api:` 段开启 Basic Auth（与网关 -go2rtc-pass=[apiPass] 配对）。
     * 保留原有换行风格；逐行处理而非全局替换，不污染其他段的同名键。已正确则不产生任何写入。
     */
    private fun ensureApiAuth(cfg: File, pass: String) {
        try {
            val text = cfg.readText()
            // The file is split on \n with \r stripped, then rejoined with the detected separator,
            // keeping CRLF files as CRLF.
            val sep = if (text.contains("\r\n")) "\r\n" else "\n"
            val lines = text.split("\n").map { it.removeSuffix("\r") }.toMutableList()
            val secIdx = lines.indexOfFirst { Regex("^api:\\s*$").matches(it) }
            // Without a top-level api: line the file is left untouched.
            if (secIdx < 0) return
            var secEnd = lines.size
            for (i in secIdx + 1 until lines.size) {
                // The section ends at the first non-empty line that starts without whitespace,
                // matching YAML top-level keys.
                val l = lines[i]; if (l.isNotEmpty() && !l[0].isWhitespace()) { secEnd = i; break }
            }
            // Replaces the first indented line for the key, keeping its indent, or inserts a
            // two-space line at the section end and moves secEnd so later inserts follow it in
            // order.
            fun put(name: String, valRaw: String) {
                val re = Regex("^(\\s+)" + name + "\\s*:.*$")
                for (i in secIdx + 1 until secEnd) re.find(lines[i])?.let { m ->
                    lines[i] = m.groupValues[1] + name + ": " + valRaw; return
                }
                lines.add(secEnd, "  " + name + ": " + valRaw); secEnd++
            }
            put("local_auth", "true")
            put("username", "\"" + API_USER + "\"")
            put("password", "\"" + pass + "\"")
            val out = lines.joinToString(sep)
            // Comparing with the original text avoids rewriting a config that already has all
            // three keys set.
            if (out != text) writeConfigAtomic(cfg, out)   // 仅真正改动时原子落盘
        } catch (t: Throwable) { Log.w(TAG, "ensureApiAuth failed", t) }
    }

    /** 原子写配置：先写按进程命名的临时文件，再 rename 覆盖；rename 失败则直接覆盖并删掉临时文件。 */
    private fun writeConfigAtomic(cfg: File, text: String) {
        // The pid in the temp name keeps two processes from writing the same temp file.
        val tmp = File(cfg.parentFile, cfg.name + "." + android.os.Process.myPid() + ".tmp")
        tmp.writeText(text); tmp.setReadable(true, true); tmp.setWritable(true, true)
        if (!tmp.renameTo(cfg)) {
            cfg.writeText(text); tmp.delete(); cfg.setReadable(true, true); cfg.setWritable(true, true)
        }
    }

    /**
     * 端口冲突时原地换一组随机端口（只换数，不改写结构）。同时处理 api/rtsp/webrtc。
     * 某小节缺失则跳过该小节。
     */
    private fun rewritePorts(cfg: File) {
        try {
            val text = cfg.readText()
            // Three new ports are used in the order api, rtsp, webrtc; a missing section skips
            // without using one.
            val newPorts = randomPorts(3).iterator()
            var out = text
            for (sec in listOf("api", "rtsp", "webrtc")) {
                val old = readListenPort(text, sec) ?: continue
                if (!newPorts.hasNext()) break
                out = out.replace("127.0.0.1:$old", "127.0.0.1:${newPorts.next()}")
            }
            if (out != text) writeConfigAtomic(cfg, out)
        } catch (t: Throwable) { Log.w(TAG, "rewritePorts failed", t) }
    }

    /** 取某个顶级小节（api/rtsp/webrtc）下 `listen: "IP:PORT"` 的 PORT。 */
    private fun readListenPort(text: String, section: String): Int? {
        var inSec = false
        for (l in text.lineSequence()) {
            if (Regex("^" + Regex.escape(section) + ":\\s*$").matches(l)) { inSec = true; continue }
            if (inSec && l.isNotEmpty() && !l[0].isWhitespace()) return null   // 进入下一个顶级段
            if (inSec) Regex("^\\s+listen:\\s*\"[^\"]*:(\\d+)\"").find(l)?.let { return it.groupValues[1].toIntOrNull() }
        }
        return null
    }

    /** 读 config 里 top-level `api:` 下的 listen "IP:PORT" 端口（最小 yaml 逐行寻址，无依赖）。 */
    private fun readApiPort(cfg: File): Int {
        // A later listen line in the section overwrites an earlier one; 0 means none was found, or
        // reading failed before any match.
        var inApi = false; var port = 0
        try {
            cfg.forEachLine { line ->
                when {
                    Regex("^api:\\s*$").matches(line) -> inApi = true
                    inApi && line.isNotEmpty() && !line[0].isWhitespace() -> inApi = false
                    inApi -> Regex("^\\s+listen:\\s*\"[^\"]*:(\\d+)\"").find(line)
                        ?.let { port = it.groupValues[1].toInt() }
                }
            }
        } catch (_: Throwable) {}
        return port
    }
}
