/*
 * Checks the notification list and the unread badge on the student's home screen. The teacher's
 * uploads and answers are made straight through the API, and the student's screens are then driven
 * through Robolectric. The list loads pages of 20 rows, newest first, and fetches the next page
 * when scrolled near its end. Rows shown are marked read, so leaving the list and resuming home
 * lowers the badge, and read rows are drawn grey instead of black. The helpers open the list and
 * wait for its rows, leave it by the back arrow, and read a row's text colour from its span.
 */
package com.zalsalix

import android.app.Activity
import android.graphics.Color
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalsalix.views.NotificationsActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NotificationTest {

    /**
     * JUnit makes a new instance per test, so each test gets its own server, and stopServer stops
     * it afterwards.
     */
    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun notificationsAreListedAndPagedAndTheBadgeCountsUnreadOnes() {
        val home = AppDriver.login("student1", "student123")
        val badge = home.findViewById<TextView>(R.id.countTV)
        // The student starts with six unread notifications, and the badge shows that count once it
        // has loaded.
        AppDriver.waitFor("the badge") { badge.visibility == View.VISIBLE && badge.text.toString() == "6" }

        // The teacher uploads 10 study materials and 10 audio classes: 26 notifications in all.
        val teacher = AppDriver.apiLogin("teacher1", "teacher123", teacher = true)
        // Ten iterations with two uploads each add 20 notifications: 6 + 20 = 26.
        for (i in 1..10) {
            AppDriver.upload("submit_study_material", teacher + mapOf("video_id" to "1", "title" to "Notes $i"),
                "doc_pdf", "notes.pdf", "application/octet-stream", byteArrayOf(1, 2, 3))
            AppDriver.upload("submit_audio_class", teacher + mapOf("video_id" to "1", "title" to "Lesson $i"),
                "audio", "lesson.mp3", "application/octet-stream", byteArrayOf(1, 2, 3))
        }
        AppDriver.resume(home)
        // The badge is refreshed when home resumes, so it changes only after resume.
        AppDriver.waitFor("the badge") { badge.text.toString() == "26" }

        // The first page holds the newest 20; they are then read.
        val list = openNotifications(home, 20)
        // Within each iteration the audio class is uploaded after the notes, so "Lesson 10" is the
        // newest row. Titles are shown upper-cased.
        assertEquals(listOf("New audio class LESSON 10 published for MATHEMATICS",
            "New Study Material NOTES 10 published for MATHEMATICS"), AppDriver.rowTexts(list, R.id.textViewMessage).take(2))
        back(list, home)
        // 26 - 20 read leaves 6 unread, so the badge returns to 6.
        AppDriver.waitFor("the badge") { badge.text.toString() == "6" }

        // Scrolled near the end, the list fetches the rest from offset 20.
        val again = openNotifications(home, 20)
        val recycler = again.findViewById<RecyclerView>(R.id.recycler_view)
        // Scrolling to the last loaded row (index 19) makes the list ask for the next page from
        // offset 20; the remaining 6 bring the total to 26.
        recycler.scrollToPosition(19)
        AppDriver.waitFor("the next page") { recycler.adapter!!.itemCount == 26 }
        recycler.scrollToPosition(25)
        AppDriver.waitFor("the last row") {
            // The last row is the oldest notification, one of the six the student started with.
            AppDriver.rowTexts(again, R.id.textViewMessage).last() == "New video FRACTIONS uploaded for MATHEMATICS"
        }
        back(again, home)
        // With every row now read, the badge is hidden, not shown as 0.
        AppDriver.waitFor("the badge hidden") { badge.visibility == View.GONE }
        // The server agrees that no notifications are unread.
        assertEquals("0", AppDriver.ask("student/get_notification_count").getString("data"))
    }

    @Test
    fun answeredQuestionIsNotifiedAndReadRowsTurnGreyWithShortDates() {
        val home = AppDriver.login("student1", "student123")
        val question = AppDriver.ask("student/submit_question", "video_id" to "3", "question" to "Why green?")
            .getJSONObject("data").getString("id")
        AppDriver.post("teacher/submit_answer", AppDriver.apiLogin("teacher1", "teacher123", teacher = true) +
            mapOf("item_id" to question, "answer" to "Chlorophyll."))

        // Seven rows: the six from the start plus the new notification that the question was
        // answered.
        val list = openNotifications(home, 7)
        assertEquals(listOf("Your question for video PLANT CELLS of SCIENCE answered", "Exam CELLS QUIZ published for SCIENCE"),
            AppDriver.rowTexts(list, R.id.textViewMessage).take(2))
        // The time is shown in a short weekday, month, day and 12-hour form.
        assertEquals("Wed Jun 12 09:00 AM", AppDriver.rowAt(list, 1)!!.findViewById<TextView>(R.id.tvTime).text.toString())
        // An unread row's message is drawn black.
        assertEquals(Color.BLACK, colour(AppDriver.rowAt(list, 1)!!))
        back(list, home)
        val again = openNotifications(home, 7)
        // Reopening the list shows that row grey, because the first visit marked it read.
        assertEquals(Color.GRAY, colour(AppDriver.rowAt(again, 1)!!))
    }

    /**
     * Opens the list and waits until the adapter holds the expected row count and at least one row
     * has been laid out.
     */
    private fun openNotifications(home: Activity, rows: Int): Activity {
        home.findViewById<View>(R.id.notificationsFL).performClick()
        val list = AppDriver.next(home) as NotificationsActivity
        val recycler = list.findViewById<RecyclerView>(R.id.recycler_view)
        // The adapter can hold the data before any row view exists, so both conditions are needed
        // before rows are read.
        AppDriver.waitFor("the notifications") { recycler.adapter!!.itemCount == rows && recycler.childCount > 0 }
        return list
    }

    /** Leaves the list by its back arrow; the home screen resumes. */
    private fun back(list: Activity, home: Activity) {
        list.findViewById<View>(R.id.action_back).performClick()
        assertTrue(list.isFinishing)
        AppDriver.resume(home)
    }

    /**
     * Takes the colour from the message's single ForegroundColorSpan; single() throws when there
     * are none or several.
     */
    private fun colour(row: View): Int {
        val text = row.findViewById<TextView>(R.id.textViewMessage).text as Spanned
        return text.getSpans(0, text.length, ForegroundColorSpan::class.java).single().foregroundColor
    }
}
