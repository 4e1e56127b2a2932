// Stands in for the Android device that runs the app: Robolectric builds the real application,
// its activity and the services it starts, and runs the main looper for a given time.
package host

import android.app.Application
import android.app.Service
import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.dalvevel.templecast.MainActivity
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLog

/**
 * Opens the app as a person does and keeps it running for `-Dtemplecast.seconds` (default 60),
 * with the pairing link `-Dtemplecast.link` when given; the app's log goes to stdout. Not a test.
 */
@RunWith(RobolectricTestRunner::class)
class AppHost {
    @Test
    fun run() {
        ShadowLog.stream = System.out
        val seconds = System.getProperty("templecast.seconds", "60").toLong()
        val link = System.getProperty("templecast.link").orEmpty()
        val app = RuntimeEnvironment.getApplication()
        val intent = Intent(app, MainActivity::class.java)
        if (link.isNotBlank()) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

        val services = mutableMapOf<String, ServiceController<Service>>()
        val looper = shadowOf(Looper.getMainLooper())
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            runServices(app, services)
            Thread.sleep(STEP_MS)
            looper.idleFor(Duration.ofMillis(STEP_MS))
        }
    }

    /** Creates each newly started service and delivers its start, and destroys stopped ones. */
    private fun runServices(app: Application, services: MutableMap<String, ServiceController<Service>>) {
        val shadow = shadowOf(app)
        while (true) {
            val intent = shadow.nextStartedService ?: break
            val name = intent.component?.className ?: continue
            val running = services[name]
            if (running != null) {
                running.get().onStartCommand(intent, 0, ++startId)
                continue
            }
            println("AppHost: starting service $name")
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(name) as Class<Service>
            services[name] = Robolectric.buildService(cls, intent).create().startCommand(0, ++startId)
        }
        while (true) {
            val intent = shadow.nextStoppedService ?: break
            val name = intent.component?.className ?: continue
            services.remove(name)?.let { println("AppHost: stopping service $name"); it.destroy() }
        }
    }

    private var startId = 0

    companion object {
        private const val STEP_MS = 50L
    }
}
