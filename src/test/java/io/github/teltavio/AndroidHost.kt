/*
 * Android's part of running the app under Robolectric, shared by the launcher and the tests: the
 * stand-in engines from stubs/ as the native library folder, the activity's lifecycle, delivery of
 * the service commands that the app sends (Robolectric records them and runs none), and the main
 * looper turning while real threads and child processes do their work.
 */
package io.github.teltavio

import android.app.Application
import android.content.Intent
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

object AndroidHost {
    var service: ServiceController<EngineService>? = null

    val app: Application get() = RuntimeEnvironment.getApplication()

    /** Installs the stand-ins as the app's native libraries and creates MainActivity. */
    fun launch(): ActivityController<MainActivity> {
        service = null
        app.applicationInfo.nativeLibraryDir = File("stubs").absolutePath
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /** Hands every service command that the app sent to EngineService, as the system would. */
    fun deliverServiceCommands() {
        while (true) {
            val intent: Intent = shadowOf(app).nextStartedService ?: break
            val controller = service ?: Robolectric.buildService(EngineService::class.java, intent).create()
            service = controller
            controller.withIntent(intent).startCommand(0, 1)
            if (shadowOf(controller.get()).isStoppedBySelf) { controller.destroy(); service = null }
        }
    }

    /** Turns the main looper (and its clock) until [done] holds, or fails after [timeoutMs]. */
    fun runUntil(timeoutMs: Long = 60_000, done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            deliverServiceCommands()
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
            if (done()) return
            if (System.currentTimeMillis() > deadline) throw AssertionError("timed out; engine: ${Engine.state} ${Engine.message}")
            Thread.sleep(50)
        }
    }

    /** Stops the engine so that no child process outlives the run. */
    fun shutdown(activity: ActivityController<MainActivity>?) {
        service?.destroy(); service = null
        Engine.stop()
        activity?.pause()?.stop()?.destroy()
    }
}
