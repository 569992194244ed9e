package com.zalsalix

import android.app.Activity
import android.app.ActivityThread
import android.content.Context
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.views.NotificationsActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun notificationsAreListedAndPagedAndTheBadgeCountsUnreadOnes() {
        val home = AppDriver.login("student1", "student123")
        val badge = home.findViewById<TextView>(R.id.countTV)
        AppDriver.waitFor("the badge") { badge.visibility == View.VISIBLE && badge.text.toString() == "6" }

        // The teacher uploads 10 study materials and 10 audio classes: 26 notifications in all.
        val teacher = JsonParser().makeHttpRequest(server.baseUrl() + "api/teacher/login", "POST",
            mapOf("username" to "teacher1", "password" to "teacher123"))!!.getJSONObject("data").getJSONObject("0")
        for (i in 1..10) {
            upload(teacher, "api/uploads/submit_study_material", "doc_pdf", "notes.pdf", "Notes $i")
            upload(teacher, "api/uploads/submit_audio_class", "audio", "lesson.mp3", "Lesson $i")
        }
        resume(home)
        AppDriver.waitFor("the badge") { badge.text.toString() == "26" }

        // The first page holds the newest 20; they are then read.
        val list = openNotifications(home, 20)
        assertEquals(listOf("New audio class LESSON 10 published for MATHEMATICS",
            "New Study Material NOTES 10 published for MATHEMATICS"), messages(list).take(2))
        back(list, home)
        AppDriver.waitFor("the badge") { badge.text.toString() == "6" }

        // Scrolled near the end, the list fetches the rest from offset 20.
        val again = openNotifications(home, 20)
        val recycler = again.findViewById<RecyclerView>(R.id.recycler_view)
        recycler.scrollToPosition(19)
        AppDriver.waitFor("the next page") { recycler.adapter!!.itemCount == 26 }
        recycler.scrollToPosition(25)
        AppDriver.waitFor("the last row") { messages(again).last() == "New video FRACTIONS uploaded for MATHEMATICS" }
        back(again, home)
        AppDriver.waitFor("the badge hidden") { badge.visibility == View.GONE }
        assertEquals("0", ask("api/student/get_notification_count").getString("data"))
    }

    @Test
    fun answeredQuestionIsNotifiedAndReadRowsTurnGreyWithShortDates() {
        val home = AppDriver.login("student1", "student123")
        val question = ask("api/student/submit_question", "video_id" to "3", "question" to "Why green?")
            .getJSONObject("data").getString("id")
        val teacher = JsonParser().makeHttpRequest(server.baseUrl() + "api/teacher/login", "POST",
            mapOf("username" to "teacher1", "password" to "teacher123"))!!.getJSONObject("data").getJSONObject("0")
        JsonParser().makeHttpRequest(server.baseUrl() + "api/teacher/submit_answer", "POST", mapOf("user_id" to teacher.getString("id"),
            "token" to teacher.getString("token"), "item_id" to question, "answer" to "Chlorophyll."))

        val list = openNotifications(home, 7)
        assertEquals(listOf("Your question for video PLANT CELLS of SCIENCE answered", "Exam CELLS QUIZ published for SCIENCE"),
            messages(list).take(2))
        assertEquals("Wed Jun 12 09:00 AM", row(list, 1).findViewById<TextView>(R.id.tvTime).text.toString())
        assertEquals(Color.BLACK, colour(row(list, 1)))
        back(list, home)
        val again = openNotifications(home, 7)
        assertEquals(Color.GRAY, colour(row(again, 1)))
    }

    private fun openNotifications(home: Activity, rows: Int): Activity {
        home.findViewById<View>(R.id.notificationsFL).performClick()
        val list = AppDriver.next(home) as NotificationsActivity
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        AppDriver.waitFor("the notifications") { recycler.adapter!!.itemCount == rows && recycler.childCount > 0 }
        return list
    }

    /** Leaves the list by its back arrow; the home screen resumes. */
    private fun back(list: Activity, home: Activity) {
        list.findViewById<View>(R.id.action_back).performClick()
        assertTrue(list.isFinishing)
        resume(home)
    }

    private fun resume(activity: Activity) {
        val instrumentation = (RuntimeEnvironment.getActivityThread() as ActivityThread).instrumentation
        instrumentation.callActivityOnPause(activity)
        instrumentation.callActivityOnResume(activity)
    }

    private fun row(list: Activity, position: Int): View =
        list.findViewById<RecyclerView>(R.id.recycler_view).findViewHolderForAdapterPosition(position)!!.itemView

    /** The message texts of the rows on screen, in order. */
    private fun messages(list: Activity): List<String> {
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until recycler.childCount).map { recycler.getChildAt(it).findViewById<TextView>(R.id.textViewMessage).text.toString() }
    }

    private fun colour(row: View): Int {
        val text = row.findViewById<TextView>(R.id.textViewMessage).text as Spanned
        return text.getSpans(0, text.length, ForegroundColorSpan::class.java).single().foregroundColor
    }

    private fun upload(teacher: JSONObject, endpoint: String, part: String, file: String, title: String) {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart(part, file, RequestBody.create(MediaType.get("application/octet-stream"), byteArrayOf(1, 2, 3)))
            .addFormDataPart("user_id", teacher.getString("id")).addFormDataPart("video_id", "1")
            .addFormDataPart("title", title).addFormDataPart("token", teacher.getString("token")).build()
        OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + endpoint).post(body).build()).execute().close()
    }

    /** Asks the server as the logged-in student. */
    private fun ask(endpoint: String, vararg params: Pair<String, String>): JSONObject {
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        val all = mapOf("user_id" to prefs.getString(Constants.PREFS_STUDENT_USER_ID, "")!!,
            "token" to prefs.getString(Constants.PREFS_STUDENT_TOKEN, "")!!) + params
        return JsonParser().makeHttpRequest(server.baseUrl() + endpoint, "POST", all)!!
    }
}
