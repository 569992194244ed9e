package com.zalsalix

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import org.robolectric.RuntimeEnvironment
import com.squareup.picasso.PicassoProvider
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
        // Robolectric doesn't create the manifest's content providers; Picasso needs its own.
        Robolectric.setupContentProvider(PicassoProvider::class.java)
        val context = RuntimeEnvironment.getApplication()
        val launchIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        val splash = start(launchIntent)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        return next(splash)
    }

    /** Logs in through the launcher's login screen and returns the home screen it opens. */
    fun login(username: String, password: String, teacher: Boolean = false): Activity {
        val login = launch()
        if (teacher) login.findViewById<View>(R.id.button_teacher).performClick()
        login.findViewById<EditText>(R.id.usernameEditText).setText(username)
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        login.findViewById<View>(R.id.loginButton).performClick()
        var home: Intent? = null
        waitFor("login") { home = nextScreen(login); home != null }
        return start(home!!)
    }

    /** Creates, starts and resumes the activity the intent names. */
    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Starts the next screen of this app that the given one started. */
    fun next(from: Activity): Activity = start(nextScreen(from)!!)

    /** The next started intent that names a screen, passing over system screens such as the permission request. */
    fun nextScreen(from: Activity): Intent? {
        while (true) {
            val intent = shadowOf(from).nextStartedActivity ?: return null
            if (intent.component != null) return intent
        }
    }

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
