package com.zalsalix

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.views.AnswerQuestionActivity
import com.zalsalix.views.ListQuestionAnswersActivity
import com.zalsalix.views.LoginActivity
import com.zalsalix.views.QuestionAnswerActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class QuestionTest {

    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun studentAsksByTextAndRecordingAndSeesTheAnswers() {
        grantRecording()
        AppDriver.login("student1", "student123")
        val screen = AppDriver.start(questionsIntent("1"))
        screen.findViewById<EditText>(R.id.qnEditText).setText("  What is a fraction?  ")
        screen.findViewById<View>(R.id.submitButton).performClick()
        answerAlert("Are you sure?")
        answerAlert("Your question submitted successfully!")
        assertEquals("", screen.findViewById<EditText>(R.id.qnEditText).text.toString())
        record(screen)
        answerAlert("Are you sure to upload this recording?")
        answerAlert("Your question submitted successfully!")

        val asked = api("student/get_all_qn_answer_list", prefs() + mapOf("video_id" to "1")).getJSONArray("data")
        assertEquals(listOf("text", "audio"), column(asked, "question_type"))
        assertEquals("What is a fraction?", asked.getJSONObject(0).getString("question"))
        assertEquals(byteArrayOf(1, 2, 3).toList(), fetch(asked.getJSONObject(1).getString("question_url")).toList())

        val teacher = login("teacher", "teacher1", "teacher123")
        api("teacher/submit_answer", teacher + mapOf("item_id" to asked.getJSONObject(0).getString("id"), "answer" to "A part of a whole."))
        val url = upload("submit_audio_answer", teacher + mapOf("item_id" to asked.getJSONObject(1).getString("id")), byteArrayOf(4, 5, 6))
            .getJSONObject("data").getString("url")

        val again = AppDriver.start(questionsIntent("1"))
        val list = again.findViewById<RecyclerView>(R.id.recycler_view)
        AppDriver.waitFor("the answered list") { list.findViewHolderForAdapterPosition(1) != null }
        val textRow = list.findViewHolderForAdapterPosition(0)!!.itemView
        textRow.findViewById<View>(R.id.qnTextView).performClick()
        assertEquals("A part of a whole.", textRow.findViewById<TextView>(R.id.anwerTextView).text.toString())
        assertEquals(View.VISIBLE, textRow.findViewById<View>(R.id.anwerTextView).visibility)

        val local = audioFile(again, url)
        playsThrough(local, list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById(R.id.play_pause_view_answer)) {
            (again as QuestionAnswerActivity).mediaPlayer
        }
        assertEquals(byteArrayOf(4, 5, 6).toList(), local.readBytes().toList())
    }

    @Test
    fun teacherAnswersByTextAndRecordingAndTheListShowsTheAnswers() {
        grantRecording()
        val student = login("student", "student1", "student123")
        api("student/submit_question", student + mapOf("video_id" to "1", "question" to "Why is 1/2 = 2/4?"))
        upload("submit_audio_question", student + mapOf("video_id" to "1"), byteArrayOf(7, 8))
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val list = AppDriver.start(Intent(RuntimeEnvironment.getApplication(), ListQuestionAnswersActivity::class.java)
            .putExtra("video_id", "1"))
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        AppDriver.waitFor("the questions") { rows.findViewHolderForAdapterPosition(1) != null }
        val first = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("From: Student One", first.findViewById<TextView>(R.id.textView_asked).text.toString())
        assertEquals("Submit Answer", first.findViewById<TextView>(R.id.replyButton).text.toString())

        reply(list, 0) { answer ->
            answer.findViewById<EditText>(R.id.qnEditText).setText("Both are half.")
            answer.findViewById<View>(R.id.submitButton).performClick()
            answerAlert("Are you sure?")
        }
        val text = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Both are half.", text.findViewById<TextView>(R.id.textViewAnswerValue).text.toString())
        assertEquals(View.VISIBLE, text.findViewById<View>(R.id.textViewAnswerValue).visibility)
        assertEquals("Change Answer", text.findViewById<TextView>(R.id.replyButton).text.toString())

        reply(list, 1) { answer ->
            val question = audioFile(answer, (answer as AnswerQuestionActivity).qnAnswer.qn_url)
            playsThrough(question, answer.findViewById(R.id.play_pause_view_question)) { answer.mediaPlayer }
            assertEquals(byteArrayOf(7, 8).toList(), question.readBytes().toList())
            record(answer)
            answerAlert("Are you sure to upload this recording?")
        }
        val audio = rows.findViewHolderForAdapterPosition(1)!!.itemView
        assertEquals(View.VISIBLE, audio.findViewById<View>(R.id.answerLayout).visibility)
        assertEquals(View.GONE, audio.findViewById<View>(R.id.textViewAnswerValue).visibility)

        val held = api("teacher/get_teacher_qnsandans_list", prefs() + mapOf("video_id" to "1")).getJSONArray("data")
        assertEquals(listOf("Both are half.", ""), column(held, "answer"))
        assertEquals(listOf("text", "audio"), column(held, "answer_type"))
        val url = held.getJSONObject(1).getString("answer_url")
        assertEquals(byteArrayOf(1, 2, 3).toList(), fetch(url).toList())

        playsThrough(audioFile(list, url), audio.findViewById(R.id.play_pause_view_answer)) {
            (list as ListQuestionAnswersActivity).mediaPlayer
        }
    }

    @Test
    fun questionScreenRefusesAnEmptyQuestionAShortRecordingAndAnExpiredToken() {
        grantRecording()
        AppDriver.login("student1", "student123")
        val screen = AppDriver.start(questionsIntent("1"))
        screen.findViewById<EditText>(R.id.qnEditText).setText("   ")
        screen.findViewById<View>(R.id.submitButton).performClick()
        AppDriver.waitFor("the snackbar") { "Please enter your question" in AppDriver.texts(screen) }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        val take = record(screen, holdMillis = 0)
        AppDriver.waitFor { true }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(take.exists())

        val fresh = login("student", "student1", "student123")
        screen.findViewById<EditText>(R.id.qnEditText).setText("Is 0.5 a fraction?")
        screen.findViewById<View>(R.id.submitButton).performClick()
        answerAlert("Are you sure?")
        answerAlert("Your session has expired. Please log in again.")
        assertEquals(LoginActivity::class.java.name, AppDriver.nextScreen(screen)!!.component!!.className)
        assertTrue(screen.isFinishing)
        assertEquals(0, api("student/get_all_qn_answer_list", fresh + mapOf("video_id" to "1")).getJSONArray("data").length())
    }

    @Test
    fun recordingFirstAsksForThePermissionsThenOffersTheSettings() {
        AppDriver.login("student1", "student123")
        val screen = AppDriver.start(questionsIntent("1"))
        val mic = screen.findViewById<View>(R.id.imageViewAudio)
        while (shadowOf(screen).nextStartedActivity != null) continue
        touch(mic, MotionEvent.ACTION_DOWN)
        val asked = generateSequence { shadowOf(screen).nextStartedActivity }
            .flatMap { it.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.asSequence() }.toList()
        // The platform takes one permission request at a time: the storage ones that follow are dropped.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked)
        touch(mic, MotionEvent.ACTION_UP)
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.qnEditText).visibility)

        touch(mic, MotionEvent.ACTION_DOWN)
        answerAlert(screen.getString(R.string.audio_permission_required))
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals("package:com.zalsalix", settings.dataString)
    }

    @Test
    fun answerScreenRefusesAnEmptyAnswerAndAnExpiredToken() {
        val student = login("student", "student1", "student123")
        api("student/submit_question", student + mapOf("video_id" to "1", "question" to "What is a numerator?"))
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val list = AppDriver.start(Intent(RuntimeEnvironment.getApplication(), ListQuestionAnswersActivity::class.java)
            .putExtra("video_id", "1"))
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        AppDriver.waitFor("the question") { rows.findViewHolderForAdapterPosition(0) != null }
        rows.findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.replyButton).performClick()
        val screen = AppDriver.start(shadowOf(list).nextStartedActivityForResult.intent)
        screen.findViewById<View>(R.id.submitButton).performClick()
        AppDriver.waitFor("the snackbar") { "Please enter your question" in AppDriver.texts(screen) }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        val fresh = login("teacher", "teacher1", "teacher123")
        screen.findViewById<EditText>(R.id.qnEditText).setText("The top number.")
        screen.findViewById<View>(R.id.submitButton).performClick()
        answerAlert("Are you sure?")
        answerAlert("Your session has expired. Please log in again.")
        assertEquals(LoginActivity::class.java.name, AppDriver.nextScreen(screen)!!.component!!.className)
        assertTrue(screen.isFinishing)
        val held = api("teacher/get_teacher_qnsandans_list", fresh + mapOf("video_id" to "1")).getJSONArray("data")
        assertEquals(listOf(""), column(held, "answer"))
    }

    @Test
    fun aStudentSeesOnlyOwnQuestionsAndAnAnswerNotifiesOnlyTheAsker() {
        val demo = api("student/create_demo_account", mapOf("name" to "Demo Two", "username" to "demo2", "password" to "pw",
            "mobile" to "9000000002", "classid" to "1")).getJSONObject("data")
        val other = mapOf("user_id" to demo.getString("id"), "token" to demo.getString("token"))
        api("student/submit_question", other + mapOf("video_id" to "1", "question" to "Is 3/3 one?"))
        AppDriver.login("student1", "student123")
        api("student/submit_question", prefs() + mapOf("video_id" to "1", "question" to "Is 2/2 one?"))
        val screen = AppDriver.start(questionsIntent("1"))
        val rows = screen.findViewById<RecyclerView>(R.id.recycler_view)
        AppDriver.waitFor("the question") { rows.findViewHolderForAdapterPosition(0) != null }
        assertEquals(1, rows.adapter!!.itemCount)
        val row = rows.findViewHolderForAdapterPosition(0)!!.itemView
        assertEquals("Is 2/2 one?", row.findViewById<TextView>(R.id.qnTextView).text.toString())
        row.findViewById<View>(R.id.qnTextView).performClick()
        assertEquals("Not answered", ShadowToast.getTextOfLatestToast())

        val teacher = login("teacher", "teacher1", "teacher123")
        val all = api("teacher/get_teacher_qnsandans_list", teacher + mapOf("video_id" to "1")).getJSONArray("data")
        assertEquals(listOf("Demo Two", "Student One"), column(all, "name"))
        val before = api("student/get_notification_count", prefs()).getString("data").toInt()
        api("teacher/submit_answer", teacher + mapOf("item_id" to all.getJSONObject(1).getString("id"), "answer" to "Yes."))
        assertEquals(before + 1, api("student/get_notification_count", prefs()).getString("data").toInt())
        val newest = api("student/get_notification_list", prefs() + mapOf("page_no" to "0"))
            .getJSONObject("data").getJSONArray("notifications").getJSONObject(0)
        assertEquals(Constants.NotifnObj.QN_ANSWERED, newest.getString("message"))
        assertEquals("Fractions", newest.getString("title"))
        assertEquals("0", api("student/get_notification_count", other).getString("data"))
    }

    // ---- helpers ----

    /** Opens the answer screen from the list row's reply button, answers there, and hands its result back to the list. */
    private fun reply(list: Activity, row: Int, answer: (Activity) -> Unit) {
        val rows = list.findViewById<RecyclerView>(R.id.recycler_view)
        rows.findViewHolderForAdapterPosition(row)!!.itemView.findViewById<View>(R.id.replyButton).performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        val screen = AppDriver.start(started.intent)
        answer(screen)
        answerAlert("Your answer submitted successfully!")
        assertTrue(screen.isFinishing)
        shadowOf(list).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        AppDriver.waitFor { true }
    }

    /** Logs in through the server's API; the user_id and token to send. */
    private fun login(role: String, username: String, password: String): Map<String, String> {
        val user = api("$role/login", mapOf("username" to username, "password" to password)).getJSONObject("data").getJSONObject("0")
        return mapOf("user_id" to user.getString("id"), "token" to user.getString("token"))
    }

    /** Where the screens keep a downloaded audio file: audio/ under their external files, by the url's last segment. */
    private fun audioFile(screen: Activity, url: String) =
        File(screen.getExternalFilesDir(Environment.getDataDirectory().absolutePath), "audio/" + url.substringAfterLast("/"))

    /** Taps play on a clip the screen downloads to this file; it must start playing and play through (no timer left running). */
    private fun playsThrough(file: File, play: View, player: () -> MediaPlayer?) {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(500, 0))
        play.performClick()
        AppDriver.waitFor("${file.name} playing") { player()?.isPlaying == true }
        AppDriver.waitFor("${file.name} played through") { player() == null }
    }

    private fun grantRecording() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private fun questionsIntent(videoId: String) =
        Intent(RuntimeEnvironment.getApplication(), QuestionAnswerActivity::class.java).putExtra("video_id", videoId)

    /** Waits for the alert with this message and presses its positive button. */
    private fun answerAlert(message: String) {
        var alert: AlertDialog? = null
        AppDriver.waitFor("the alert \"$message\"") {
            alert = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog?
            alert?.isShowing == true && shadowOf(alert).message.toString() == message
        }
        alert!!.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        AppDriver.waitFor { true }
    }

    /** A tap on the mic button (the first touch asks for the permissions), then a press that records three bytes. */
    private fun record(screen: Activity, holdMillis: Long = 1100): File {
        val mic = screen.findViewById<View>(R.id.imageViewAudio)
        touch(mic, MotionEvent.ACTION_DOWN)
        touch(mic, MotionEvent.ACTION_UP)
        touch(mic, MotionEvent.ACTION_DOWN)
        // The recorder stand-in's MediaRecorder is shadowed and writes nothing: write its output file here.
        val recorder = AudioRecorder::class.java.getDeclaredField("mRecorder").apply { isAccessible = true }
        val take = File(shadowOf(recorder.get(AudioRecorder.getInstance()) as MediaRecorder).outputPath)
        take.writeBytes(byteArrayOf(1, 2, 3))
        // The screen times the take with System.currentTimeMillis, which Robolectric leaves to the wall clock.
        Thread.sleep(holdMillis)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis))
        touch(mic, MotionEvent.ACTION_UP)
        return take
    }

    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
    }

    private fun prefs(): Map<String, String> {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        return mapOf("user_id" to prefs.getString(Constants.PREFS_STUDENT_USER_ID, "")!!,
            "token" to prefs.getString(Constants.PREFS_STUDENT_TOKEN, "")!!)
    }

    private fun api(path: String, params: Map<String, String>): JSONObject =
        JsonParser().makeHttpRequest(server.baseUrl() + "api/" + path, "POST", params)!!

    private fun upload(endpoint: String, params: Map<String, String>, audio: ByteArray): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("type", "audio/mp4")
            .addFormDataPart("audio", "take.m4a", RequestBody.create(MediaType.parse("audio/mp4"), audio))
        params.forEach { (k, v) -> body.addFormDataPart(k, v) }
        val request = Request.Builder().url(server.baseUrl() + "api/uploads/" + endpoint).post(body.build()).build()
        return OkHttpClient().newCall(request).execute().use { JSONObject(it.body()!!.string()) }
    }

    private fun fetch(path: String): ByteArray = java.net.URL(server.baseUrl() + path).readBytes()

    private fun column(rows: JSONArray, key: String) = (0 until rows.length()).map { rows.getJSONObject(it).getString(key) }
}
