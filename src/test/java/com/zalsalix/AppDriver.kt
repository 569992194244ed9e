package com.zalsalix

import android.app.Activity
import android.app.ActivityThread
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.RuntimeEnvironment
import com.squareup.picasso.PicassoProvider
import com.zalsalix.server.SchoolServer
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import java.io.File
import java.nio.file.Files
import java.nio.file.Path
import java.time.Duration

/** Drives the app as the manifest joins it, against the stand-in server started on this machine. */
object AppDriver {

    /** Starts a fresh stand-in server on a free port and points the app's BASE_URL setting at it. */
    fun startServer(port: Int = 0): SchoolServer {
        val server = SchoolServer(port)
        server.start()
        // Set before any screen starts, so the requests built from Constants.BASE_URL reach this
        // server.
        System.setProperty("zalsalix.base_url", server.baseUrl())
        return server
    }

    /** Runs the main looper, with short real pauses for background work, until the condition holds (a busy machine may need the minute). */
    fun waitFor(what: String = "the screen", timeoutMillis: Long = 60000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMillis
        while (true) {
            // idleFor advances the main looper's clock by 50 ms and runs the tasks due. The sleep
            // gives background threads real time.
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
        // Advances 3000 ms of looper time, so the splash's delayed step must fall within it for
        // next to find a screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000))
        return next(splash)
    }

    /** Logs in through the launcher's login screen and returns the home screen it opens. */
    fun login(username: String, password: String, teacher: Boolean = false): Activity {
        val login = launch()
        // The teacher button is pressed before the fields are filled.
        if (teacher) login.findViewById<View>(R.id.button_teacher).performClick()
        login.findViewById<EditText>(R.id.usernameEditText).setText(username)
        login.findViewById<EditText>(R.id.passwordEditText).setText(password)
        // Robolectric keeps one stack of started screens for the whole app: drop those started before (a logout's
        // login screen, say), so that the screen taken below is the one this login opens.
        while (shadowOf(login).nextStartedActivity != null) continue
        login.findViewById<View>(R.id.loginButton).performClick()
        var home: Intent? = null
        // home is assigned inside the lambda, so it is a var read after the wait.
        waitFor("login") { home = nextScreen(login); home != null }
        return start(home!!)
    }

    /** Creates, starts and resumes the activity the intent names. */
    fun start(intent: Intent): Activity {
        // Unchecked cast: the intent's component must name an Activity class.
        @Suppress("UNCHECKED_CAST")
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        // setup runs create, start, postCreate, resume and visible.
        return Robolectric.buildActivity(type, intent).setup().get()
    }

    /** Deletes the file the stand-in server stored under this path, as if the server had lost it. */
    fun loseServerFile(server: SchoolServer, path: String) {
        // Reads the private field uploadDir by reflection. Renaming that field breaks this call.
        val stored = SchoolServer::class.java.getDeclaredField("uploadDir").apply { isAccessible = true }.get(server) as Path
        Files.delete(stored.resolve(path))
    }

    /** Plays the clip again, pauses it and closes the screen: the paused player must be released. */
    fun pausedClipIsReleasedOnClose(screen: ActivityController<out Activity>, play: View, player: () -> MediaPlayer?) {
        play.performClick()
        waitFor("the clip playing again") { player()?.isPlaying == true }
        val paused = player()!!
        play.performClick()
        assertFalse(paused.isPlaying)
        // Full teardown. Destroying the screen must leave the paused player in END.
        screen.pause().stop().destroy()
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(paused).state)
    }

    /** Starts the newest screen of this app that was started (Robolectric hands them back newest first). */
    fun next(from: Activity): Activity = start(nextScreen(from)!!)

    /** The newest started intent that names a screen, passing over system screens such as the permission request. */
    fun nextScreen(from: Activity): Intent? {
        while (true) {
            // nextStartedActivity removes the intent it returns, so skipped intents are gone for
            // later calls.
            val intent = shadowOf(from).nextStartedActivity ?: return null
            // An intent without a component names no screen of the app, so it is skipped.
            if (intent.component != null) return intent
        }
    }

    /** The texts of the screen's visible TextViews (buttons included), in layout order. */
    fun texts(activity: Activity): List<String> {
        val found = ArrayList<String>()
        fun walk(view: View) {
            // A hidden group is skipped with all its children, even visible ones.
            if (view.visibility != View.VISIBLE) return
            if (view is TextView && view.text.isNotEmpty()) found.add(view.text.toString())
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        return found
    }

    /** The app's preferences, where it keeps the session and the account type. */
    fun prefs(): SharedPreferences =
        RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

    /** The stored session (user_id and token), as the app sends it. */
    fun session(): Map<String, String> = mapOf("user_id" to prefs().getString(Constants.PREFS_STUDENT_USER_ID, "")!!,
        "token" to prefs().getString(Constants.PREFS_STUDENT_TOKEN, "")!!)

    /** Posts the params to the server's api/[endpoint] and returns its JSON reply. */
    fun post(endpoint: String, params: Map<String, String>): JSONObject =
        JsonParser().makeHttpRequest(Constants.BASE_URL + "api/" + endpoint, "POST", params)!!

    /** Asks the server's api/[endpoint] with the stored session plus the params. */
    fun ask(endpoint: String, vararg params: Pair<String, String>): JSONObject = post(endpoint, session() + params)

    /** Logs in through the server's HTTP login (ending the account's other session); returns the user_id and token to send. */
    fun apiLogin(username: String, password: String, teacher: Boolean = false): Map<String, String> {
        val user = post((if (teacher) "teacher" else "student") + "/login", mapOf("username" to username, "password" to password))
            .getJSONObject("data").getJSONObject("0")
        // The server returns the user as the object under key "0" in data.
        return mapOf("user_id" to user.getString("id"), "token" to user.getString("token"))
    }

    /** Posts a multipart form to the server's api/uploads/[endpoint]: the fields, and the bytes as the file [part]. */
    fun upload(endpoint: String, fields: Map<String, String>, part: String, fileName: String, type: String, bytes: ByteArray): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
        fields.forEach { (name, value) -> body.addFormDataPart(name, value) }
        body.addFormDataPart(part, fileName, RequestBody.create(MediaType.parse(type), bytes))
        val request = Request.Builder().url(Constants.BASE_URL + "api/uploads/" + endpoint).post(body.build()).build()
        // use closes the response after its body is read into the JSONObject.
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body()!!.string()) }
    }

    /** The string values of the key in each object of the JSON array. */
    fun column(rows: JSONArray, key: String): List<String> = (0 until rows.length()).map { rows.getJSONObject(it).getString(key) }

    /** Waits for the latest alert to show (with this message, if one is given) and returns it. */
    fun alert(message: String? = null): AlertDialog {
        waitFor(if (message == null) "an alert" else "the alert \"$message\"") {
            val alert = ShadowAlertDialog.getLatestAlertDialog()
            // isShowing is checked too, so an earlier, dismissed alert does not end the wait.
            alert != null && alert.isShowing && (message == null || message(alert) == message)
        }
        // This is the same alert the last poll matched, since the looper does not run between the
        // two calls.
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    /** The message the alert shows. */
    fun message(alert: AlertDialog): String = shadowOf(alert).message.toString()

    /** Taps the alert's button, then runs the main looper, through which the dialog hands the click on. */
    fun press(alert: AlertDialog, button: Int = DialogInterface.BUTTON_POSITIVE) {
        alert.getButton(button).performClick()
        // The dialog hands the click on through the looper, so the callback runs only after idle.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Waits for the alert (with this message, if one is given) and presses its button. */
    fun pressOnAlert(message: String? = null, button: Int = DialogInterface.BUTTON_POSITIVE) = press(alert(message), button)

    /** The rows the screen's recycler_view shows, in order. */
    fun rows(activity: Activity): List<View> {
        val recycler = activity.findViewById<RecyclerView>(R.id.recycler_view)
        // Only rows laid out now are returned, not every adapter item.
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    /** The text of the view [id] in each row the screen's recycler_view shows, in order. */
    fun rowTexts(activity: Activity, id: Int): List<String> = rows(activity).map { it.findViewById<TextView>(id).text.toString() }

    /** The row laid out for the adapter position in the screen's recycler_view, if there is one. */
    fun rowAt(activity: Activity, position: Int): View? =
        activity.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(position)?.itemView

    /** The row, of any list on the screen, that holds a TextView showing the text. */
    fun row(activity: Activity, text: String): View {
        fun find(view: View): View? {
            if (view is TextView && view.text.toString() == text) return view
            if (view is ViewGroup) for (i in 0 until view.childCount) find(view.getChildAt(i))?.let { return it }
            return null
        }
        var view = find(activity.window.decorView) ?: throw AssertionError("no row shows $text")
        // The text must sit inside a RecyclerView row. Otherwise the climb reaches the window root
        // and the cast fails.
        while (view.parent !is RecyclerView) view = view.parent as View
        return view
    }

    /** Pauses and resumes the screen, as coming back to it does. */
    fun resume(activity: Activity) {
        // Calls pause then resume directly, without stop, so the screen's onResume work runs
        // again.
        val instrumentation = (RuntimeEnvironment.getActivityThread() as ActivityThread).instrumentation
        instrumentation.callActivityOnPause(activity)
        instrumentation.callActivityOnResume(activity)
    }

    /** Sends the view a touch with this action, then runs the main looper. */
    fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        // Touches at (10, 10) inside the view, with the down time and event time both set to now.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The intent for one of a video's screens (questions, study materials, audio classes). */
    fun videoIntent(screen: Class<out Activity>, videoId: String): Intent =
        Intent(RuntimeEnvironment.getApplication(), screen).putExtra("video_id", videoId)

    /** Starts a video's list screen and waits for its rows or its no-data text. */
    fun openList(screen: Class<out Activity>, videoId: String): Activity {
        val activity = start(videoIntent(screen, videoId))
        waitFor("the list") {
            // Either outcome ends the wait, so a screen with no rows is not a timeout.
            activity.findViewById<View>(R.id.no_data_text_view).visibility == View.VISIBLE || rows(activity).isNotEmpty()
        }
        return activity
    }

    /** Where the screens keep a downloaded audio file: audio/ under their external files, by the url's last segment. */
    fun audioFile(screen: Activity, url: String) =
        File(screen.getExternalFilesDir(Environment.getDataDirectory().absolutePath), "audio/" + url.substringAfterLast("/"))

    /** Serves every picked document under this name and type, as a document provider would. */
    open class PickedDocuments(private val name: String, private val type: String) : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?, sortOrder: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf(name)) }
        override fun getType(uri: Uri) = type
        // Writes do nothing. Insert returns null, and delete and update report 0 rows.
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, selectionArgs: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<String>?) = 0
    }
}
