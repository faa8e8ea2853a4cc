package cloud.zalvimex.adapter

import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Not a test: the README's start command. Starts the app as Android does from the launcher intent
 * (the manifest's VyrmApplication, then its launcher activity), waits for the catalog, prints what
 * the launcher shows and writes a picture of the screen to target/launcher.png.
 */
@RunWith(AppTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class StartApp {
    @Test
    fun start() {
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        val activityClass = Class.forName(launch.component!!.className).asSubclass(android.app.Activity::class.java)
        val launcher = Robolectric.buildActivity(activityClass, launch).setup().get()
        waitUntil { launcher.findViewById<View>(R.id.progress).visibility == View.GONE }
        val settle = System.currentTimeMillis() + 2_000
        waitUntil { System.currentTimeMillis() > settle }

        println("Launcher: ${launcher.title}")
        println("status: ${launcher.findViewById<TextView>(R.id.status).text}")
        launcher.findViewById<TextView>(R.id.error).takeIf { it.visibility == View.VISIBLE }?.let { println("error: ${it.text}") }
        val list = launcher.findViewById<ListView>(R.id.app_list)
        for (position in 0 until list.count) {
            val row = list.adapter.getView(position, null, list)
            println("app: ${row.findViewById<TextView>(R.id.app_name).text}")
        }

        val root = launcher.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val picture = File("target/launcher.png")
        picture.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen: ${picture.absolutePath}")
    }
}
