/*
 * Drives the student's exam screens end to end under Robolectric against a local server, which
 * each test creates and stopServer stops afterwards. A test logs in through AppDriver and moves
 * from screen to screen by clicking. It uses AppDriver.waitFor to wait for loads that finish off
 * the main thread, and AppDriver.ask to check the server's records against what the screens show.
 * The main looper's clock moves only when idleFor is called, so the countdown and the time limit
 * advance exactly by the amounts the tests give. The private helpers find pager pages by their
 * "#n" label and flatten the visible text of a view tree.
 */
package com.zalsalix

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.viewpager.widget.ViewPager
import com.zalsalix.model.Exam
import com.zalsalix.views.AttendExamActivity
import com.zalsalix.views.ExamsListActivity
import com.zalsalix.views.ShowResultActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.net.Socket
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class ExamTest {

    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun examIsAttendedWithTimerAndPagesSubmittedAndItsResultShown() {
        val home = AppDriver.login("student1", "student123")
        val list = openExams(home)
        // These are the row's visible texts in layout order. Before an attempt there is no
        // scored-marks line, and the button offers the attempt; compare the attended row checked
        // below.
        assertEquals(listOf("Fractions test / Mathematics", "Duration: 10 min", "Total Marks: 16", "ATTEMPT NOW"),
            texts(AppDriver.row(list, "Fractions test / Mathematics")))
        AppDriver.row(list, "Fractions test / Mathematics").findViewById<View>(R.id.attemptBtn).performClick()
        // The cast fails if the click opened any screen other than the exam.
        val exam = AppDriver.next(list) as AttendExamActivity
        // The questions arrive asynchronously. Page 1 exists only once the pager has created a
        // child labelled "#1".
        AppDriver.waitFor("the questions") { page(exam, 1) != null }
        // The set has one element only when every question's correct_answer is the same, here
        // blank. So the client gets no answer key and cannot mark itself.
        assertEquals("the right answers stay on the server", setOf(""), exam.examQnList.map { it.correct_answer }.toSet())

        // The countdown ticks with the looper's clock: a minute later it reads one minute less.
        val time = exam.findViewById<TextView>(R.id.timeTextView)
        // The text is in "HH:MM:SS" form; for example, "00:09:58" gives 598.
        val before = seconds(time.text)
        // The exam lasts 10 minutes, so the range is 600 seconds minus whatever time loading took.
        assertTrue(time.text.toString(), before in 540..600)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60))
        // The timer follows looper time only: 598 becomes 538 after idleFor(60), with no real
        // waiting.
        assertEquals(before - 60, seconds(time.text))

        // Question 1 right, 2 wrong, 3 (a picture) unanswered, 4 (options as a picture) right.
        val prev = exam.findViewById<View>(R.id.prevQuestionBtn)
        val next = exam.findViewById<View>(R.id.nextQuestionBtn)
        // On the first page there is no earlier question, so the previous button is hidden.
        assertEquals(View.GONE, prev.visibility)
        assertEquals("What is 1/2 + 1/4?", page(exam, 1)!!.findViewById<TextView>(R.id.questionTextView).text.toString())
        page(exam, 1)!!.findViewById<View>(R.id.radioA).performClick()
        next.performClick()
        // Option texts carry their letter as a prefix.
        assertEquals("A - 1/3", page(exam, 2)!!.findViewById<TextView>(R.id.option1TextView).text.toString())
        page(exam, 2)!!.findViewById<View>(R.id.radioC).performClick()
        next.performClick()
        val picture = page(exam, 3)!!.findViewById<ImageView>(R.id.questionImageView)
        // The picture loads asynchronously. The check passes only once a bitmap has been set on
        // the view.
        AppDriver.waitFor("the question's picture") { picture.drawable is BitmapDrawable }
        // A question given as a picture hides its text view.
        assertEquals(View.GONE, page(exam, 3)!!.findViewById<View>(R.id.questionTextView).visibility)
        next.performClick()
        val options = page(exam, 4)!!.findViewById<ImageView>(R.id.answerImageView)
        AppDriver.waitFor("the options' picture") { options.drawable is BitmapDrawable }
        page(exam, 4)!!.findViewById<View>(R.id.radioD).performClick()
        // On the last of the four pages, next is hidden and previous is shown.
        assertEquals(View.GONE, next.visibility)
        assertEquals(View.VISIBLE, prev.visibility)
        prev.performClick()
        // currentItem is zero-based: going back from question 4 (index 3) lands on index 2, which
        // is question 3.
        assertEquals(2, exam.findViewById<ViewPager>(R.id.vp_slider).currentItem)
        exam.onBackPressed()
        assertEquals("Please complete the exam before exit.", ShadowToast.getTextOfLatestToast())
        // Back is refused with a toast, and the activity stays open.
        assertFalse(exam.isFinishing)

        exam.findViewById<View>(R.id.completeExamButton).performClick()
        // The confirmation comes first; only after it is pressed does the save happen and the
        // saved alert appear.
        AppDriver.pressOnAlert("Are you sure ?")
        AppDriver.pressOnAlert("Exam saved succesfully.")
        val result = AppDriver.next(exam) as ShowResultActivity
        // Submitting closes the exam screen as the result screen opens.
        assertTrue(exam.isFinishing)

        // marks = 2 right x 4 - 1 wrong x 1 = 7 of 4 x 4 = 16.
        AppDriver.waitFor("the result") { AppDriver.texts(result).contains("MARKS OBTAINED: 7") }
        // 7 of 16 is 0.4375, shown as 43.75 %. Three questions were answered: the four minus the
        // one left blank.
        assertTrue(AppDriver.texts(result).containsAll(listOf("TOTLA MARKS: 16", "43.75 %", "ANSWERED: 3",
            "NOT ANSWERED: 1", "CORRECT ANSWER: 2", "WRONG ANSWER: 1")))
        // Each row reads correct answer, given answer, marks: question 1 was answered A correctly
        // for +4.
        assertEquals(listOf("A", "A", "+4"), resultRow(page(result, 1)!!))
        // Question 2's right answer was B, but C was given, so it scores -1.
        assertEquals(listOf("B", "C", "-1"), resultRow(page(result, 2)!!))
        // A ViewPager by default keeps only the pages next to the current one. Question 3 (index
        // 2) is created only after the pager moves there.
        result.findViewById<ViewPager>(R.id.vp_slider).currentItem = 2
        AppDriver.waitFor { page(result, 3) != null }
        // An unanswered row has an empty given-answer text, which resultRow drops, so only the
        // correct answer and the 0 marks remain.
        assertEquals(listOf("C", "0"), resultRow(page(result, 3)!!))

        // The server's list of attended exams must agree with the screen: exam "1" with marks "7".
        val attended = AppDriver.ask("student/get_all_exams_list").getJSONObject("data").getJSONArray("did_attend")
        assertEquals("1:7", attended.getJSONObject(0).getString("id") + ":" + attended.getJSONObject(0).getString("marks"))

        // Back on the list, which reloads on resume, the exam is listed as attended.
        AppDriver.resume(list)
        // The list loads asynchronously after resuming. The attended row's button then reads "VIEW
        // RESULT" instead of the attempt label.
        AppDriver.waitFor("the attended exam") { AppDriver.texts(list).contains("VIEW RESULT") }
        assertEquals(listOf("Fractions test / Mathematics", "Duration: 10 min", "Total Marks: 16", "Scored Marks: 7", "VIEW RESULT"),
            texts(AppDriver.row(list, "Fractions test / Mathematics")))
        AppDriver.row(list, "Fractions test / Mathematics").findViewById<View>(R.id.attemptBtn).performClick()
        // The same button on an attended row starts the result screen, not the exam; nextScreen
        // returns that started intent.
        assertEquals(ShowResultActivity::class.java.name, AppDriver.nextScreen(list)!!.component!!.className)
    }

    @Test
    fun timeLimitSubmitsTheExamAndASecondSubmissionIsRefused() {
        val list = openExams(AppDriver.login("student1", "student123"))
        AppDriver.row(list, "Cells quiz / Science").findViewById<View>(R.id.attemptBtn).performClick()
        val exam = AppDriver.next(list)
        AppDriver.waitFor("the questions") { page(exam, 1) != null }
        page(exam, 1)!!.findViewById<View>(R.id.radioB).performClick()
        // Five minutes of looper time use up this exam's limit, which makes the screen submit by
        // itself and show the alert.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        AppDriver.pressOnAlert("Exam time limit reached, Submitting...")
        AppDriver.alert("Exam saved succesfully.")
        val attended = AppDriver.ask("student/get_all_exams_list").getJSONObject("data").getJSONArray("did_attend")
        // The server recorded exam "2" with marks "2" from the single answer given before the time
        // ran out.
        assertEquals("2:2", attended.getJSONObject(0).getString("id") + ":" + attended.getJSONObject(0).getString("marks"))

        // The list, not yet reloaded, still offers the exam; the server refuses it a second time.
        AppDriver.row(list, "Cells quiz / Science").findViewById<View>(R.id.attemptBtn).performClick()
        // The list was not reloaded, so its row still opens the exam a second time.
        val again = AppDriver.next(list)
        AppDriver.waitFor("the questions") { page(again, 1) != null }
        page(again, 1)!!.findViewById<View>(R.id.radioA).performClick()
        again.findViewById<View>(R.id.completeExamButton).performClick()
        AppDriver.pressOnAlert("Are you sure ?")
        // The second submission reaches the server, which refuses it.
        AppDriver.alert("You have already submitted this exam.")
        // The stored marks stay at the first attempt's 2; the second attempt's answer A changed
        // nothing.
        assertEquals("2", AppDriver.ask("student/get_exam_result", "exam_id" to "2").getJSONObject("data").getString("marks"))
    }

    @Test
    fun resultScreenClosesWithoutAnExamAndClosesItsProgressDialogWithItself() {
        AppDriver.login("student1", "student123")
        val intent = Intent(RuntimeEnvironment.getApplication(), ShowResultActivity::class.java)
        // Without an "exam_class" extra the result screen finishes at once.
        assertTrue(AppDriver.start(intent).isFinishing)

        // The exam is built in memory and passed as the extra, so the screen can ask the server
        // for this exam's result.
        val exam = Exam().apply { idn = "1"; title = "Fractions test"; subject_name = "Mathematics" }
        // A request whose body never comes holds the stand-in server's one thread, so the screen's request waits.
        Socket("localhost", server.port()).use { stall ->
            stall.getOutputStream().write("POST /api/hold HTTP/1.1\r\nHost: localhost\r\nContent-Length: 1\r\n\r\n".toByteArray())
            // The pause gives the server time to accept the held connection before the screen
            // sends its request.
            Thread.sleep(200)
            val shown = Robolectric.buildActivity(ShowResultActivity::class.java, intent.putExtra("exam_class", exam)).setup()
            // While the result request waits, the latest dialog is the screen's progress dialog.
            val progress = ShadowDialog.getLatestDialog()
            assertTrue(progress.isShowing)
            shown.pause().stop().destroy()
            // Taking the activity through pause, stop and destroy must dismiss its dialog as well.
            assertFalse(progress.isShowing)
        }
    }

    /** The seconds a countdown text "HH:MM:SS" shows. */
    private fun seconds(text: CharSequence): Int =
        text.split(":").map { it.toInt() }.let { (hours, minutes, seconds) -> hours * 3600 + minutes * 60 + seconds }

    /**
     * Opens the exam list from the home screen and returns it once both exam rows have loaded.
     */
    private fun openExams(home: Activity): Activity {
        home.findViewById<View>(R.id.gotoExamsButton).performClick()
        val list = AppDriver.next(home) as ExamsListActivity
        // The server lists two exams for this student, so a count of 2 means the list is complete.
        AppDriver.waitFor("the exams") { AppDriver.rows(list).size == 2 }
        return list
    }

    /** The shown page of the exam's (or result's) pager with the given question number. */
    private fun page(activity: Activity, number: Int): View? {
        // The page views are the pager's current children, so any page the pager has not created
        // is missing and the result is null.
        val pager = activity.findViewById<ViewPager>(R.id.vp_slider)
        return (0 until pager.childCount).map { pager.getChildAt(it) }
            .firstOrNull { it.findViewById<TextView>(R.id.slNoQuestion).text.toString() == "#$number" }
    }

    /** The result page's correct answer, given answer (when any) and marks. */
    private fun resultRow(page: View): List<String> =
        listOf(R.id.correctAnswerTV, R.id.givenAnswerTV, R.id.marksGotTV)
            .map { page.findViewById<TextView>(it).text.toString() }.filter { it.isNotEmpty() }

    /**
     * Collects the texts of a view tree depth-first in child order. A view that is GONE or
     * INVISIBLE hides its whole subtree.
     */
    private fun texts(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        // Text views are matched before view groups, so a view that is both yields only its own
        // text.
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

}
