package expo.modules.glcv

import android.app.Activity
import android.os.Bundle
import expo.modules.core.ExportedModule
import expo.modules.core.ModuleRegistry
import expo.modules.core.Promise
import expo.modules.core.interfaces.ExpoMethod
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * Plays the Expo app's part, under Robolectric: the activity resumes the package's lifecycle
 * listeners (which load OpenCV), the registry hands itself to each module, and a JavaScript call
 * reaches an @ExpoMethod method by its name.
 */
object ExpoHost {
    val module: ExportedModule by lazy {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val expoPackage = GlcvExpoPackage()
        expoPackage.createReactActivityLifecycleListeners(activity).forEach { it.onResume(activity) }
        val modules = expoPackage.createExportedModules(activity.applicationContext)
        val registry = ModuleRegistry(modules)
        modules.forEach { it.onCreate(registry) }
        modules.single { it.getName() == "GlcvExpoModule" }
    }

    /** Calls the method as JavaScript does and returns what its promise is resolved with. */
    fun call(method: String, vararg args: Any): Any? {
        var resolved: Any? = null
        val promise = object : Promise {
            override fun resolve(value: Any?) {
                resolved = value
            }
        }
        module.javaClass.methods
            .single { it.name == method && it.isAnnotationPresent(ExpoMethod::class.java) }
            .invoke(module, *args, promise)
        return resolved
    }

    /** Corners as Expo hands over a JS array of {x, y} objects. */
    fun corners(vararg xy: Double): List<HashMap<String, Double>> =
        xy.toList().chunked(2).map { hashMapOf("x" to it[0], "y" to it[1]) }
}

/**
 * mvn -q test -Dtest=GlcvHostExample -Dmethod=getDocumentCoords -Duri=file:///tmp/page.jpg
 * (warpPerspective also takes -Dcorners=x1,y1,x2,y2,x3,y3,x4,y4).
 */
@RunWith(RobolectricTestRunner::class)
class GlcvHostExample {
    @Test
    fun run() {
        val method = System.getProperty("method") ?: error("-Dmethod is missing")
        val uri = System.getProperty("uri") ?: error("-Duri is missing")
        val args = mutableListOf<Any>(uri)
        System.getProperty("corners")?.let { corners ->
            args.add(ExpoHost.corners(*corners.split(",").map { it.trim().toDouble() }.toDoubleArray()))
        }
        println("$method: ${describe(ExpoHost.call(method, *args.toTypedArray()))}")
    }

    @Suppress("DEPRECATION")
    private fun describe(value: Any?): String = when (value) {
        is Bundle -> value.keySet().sorted().joinToString(", ", "{", "}") { "$it=${describe(value.get(it))}" }
        is List<*> -> value.joinToString(", ", "[", "]") { describe(it) }
        else -> value.toString()
    }
}
