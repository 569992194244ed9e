package com.zalsalix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.zalsalix.server.SchoolServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Drives the app as the manifest joins it, against the stand-in server started on this machine. */
object AppDriver {

    /** Starts a fresh stand-in server on a free port and points the app's BASE_URL setting at it. */
    fun startServer(port: Int = 0): SchoolServer {
        val server = SchoolServer(port)
        server.start()
        System.setProperty("zalsalix.base_url", server.baseUrl())
        return server
    }

    /** Runs the main looper, with short real pauses for background work, until the condition holds. */
    fun waitFor(what: String = "the screen", timeoutMillis: Long = 15000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            if (condition()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Starts the launcher activity the manifest names and lets the splash delay pass. */
    fun launch(): Activity {
        val context = RuntimeEnvironment.getApplication()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = start(launchIntent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        return next(splash)
    }

    /** Creates, starts and resumes the activity the intent names. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Starts the activity that the given one started last. */
    fun next(from: Activity): Activity = start(shadowOf(from).nextStartedActivity!!)

    /** The texts of the screen's visible TextViews (buttons included), in layout order. */
    fun texts(activity: Activity): List<String> {
        val found = ArrayList<String>()
        fun walk(view: View) {
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) found.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }
}
