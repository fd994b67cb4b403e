/*
 * The app's start here. Robolectric is the app's host, and this class does the host's part only:
 * it plays a phone whose user has already granted the app's permissions, with Bluetooth and
 * location on and the stand-in bar advertising nearby, sends the launcher intent and moves the
 * clock while the app runs its own flow. For each screen reached it prints the activity's name and
 * the texts it shows, and saves a PNG of it under target/screens/. It is kept out of the normal
 * test run: `mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false`.
 */
package standin

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.location.LocationManager
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowChoreographer
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart {

    private val app = RuntimeEnvironment.getApplication()
    private val screens = ArrayDeque<ActivityController<out Activity>>()
    private var shots = 0

    @Test
    fun start() {
        val requested = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        shadowOf(app).grantPermissions(*requested.orEmpty())
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true)
        shadowOf(app.getSystemService(LocationManager::class.java)).setProviderEnabled(LocationManager.GPS_PROVIDER, true)
        StandInBar().switchOn()
        ShadowChoreographer.setPaused(true)

        open(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)
        repeat((RUN_TIME.toMillis() / FRAME.toMillis()).toInt()) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(FRAME)
            shadowOf(app).nextStartedActivity?.let { open(it) }
            while (screens.lastOrNull()?.get()?.isFinishing == true) {
                screens.removeLast().pause().stop().destroy()
                screens.lastOrNull()?.start()?.resume()?.windowFocusChanged(true)
            }
        }
        screens.lastOrNull()?.let { show(it.get()) }
    }

    /** Starts the activity an intent names, on top of the one shown, as the system would. */
    private fun open(intent: Intent) {
        screens.lastOrNull()?.let {
            show(it.get())
            if (!it.get().isFinishing) it.pause().stop()
        }
        val component = intent.resolveActivity(app.packageManager)
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(component.className) as Class<out Activity>
        val controller = Robolectric.buildActivity(type, intent).setup()
        shadowOf(android.os.Looper.getMainLooper()).idleFor(FRAME)
        controller.windowFocusChanged(true)
        screens.addLast(controller)
    }

    /** Prints the screen's name and texts, and saves a PNG of it. */
    private fun show(activity: Activity) {
        val root = activity.window.decorView
        println("== ${activity.javaClass.simpleName}")
        texts(root).forEach { println("   $it") }
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/%02d-%s.png".format(++shots, activity.javaClass.simpleName))
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    private fun texts(view: View): List<String> = when {
        !view.isShown -> emptyList()
        view is TextView -> listOf(view.text.toString()).filter { it.isNotBlank() }
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    companion object {
        private val FRAME = Duration.ofMillis(16)
        private val RUN_TIME = Duration.ofSeconds(40)
    }
}
