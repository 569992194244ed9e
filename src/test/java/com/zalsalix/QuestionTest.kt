/*
 * Exercises the question-and-answer screens for students and teachers: asking and answering by
 * text or recorded audio, downloading and playing the clips, switching between clips, refusing
 * empty input and an expired token, asking for the recording permission, and handling failed or
 * zero-length downloads. Setup data goes straight to the server through apiLogin, post and upload,
 * while the screens under test are driven through Robolectric. Playback runs on ShadowMediaPlayer,
 * which needs media info registered for a file's path before that file can be prepared. So tests
 * register a duration for each local clip path first: short to play through, long to keep playing
 * while clips are switched. Recording waits in real time as well as looper time, because the
 * screen times a take with the wall clock.
 */
package com.zalsalix

import android.Manifest
import android.app.Activity
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.zalsalix.AppDriver.apiLogin
import com.zalsalix.AppDriver.ask
import com.zalsalix.AppDriver.audioFile
import com.zalsalix.AppDriver.column
import com.zalsalix.AppDriver.post
import com.zalsalix.AppDriver.pressOnAlert
import com.zalsalix.AppDriver.rowAt
import com.zalsalix.AppDriver.touch
import com.zalsalix.AppDriver.upload
import com.zalsalix.AppDriver.videoIntent
import com.zalsalix.views.AnswerQuestionActivity
import com.zalsalix.views.ListQuestionAnswersActivity
import com.zalsalix.views.LoginActivity
import com.zalsalix.views.QuestionAnswerActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.time.Duration
import java.util.Timer
import java.util.TimerTask

@RunWith(RobolectricTestRunner::class)
class QuestionTest {

    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun studentAsksByTextAndRecordingAndSeesTheAnswers() {
        // With the permissions granted up front, pressing the mic records straight away.
        grantRecording()
        AppDriver.login("student1", "student123")
        val screen = AppDriver.start(videoIntent(QuestionAnswerActivity::class.java, "1"))
        // The surrounding spaces must be trimmed before the question is stored, as checked below.
        screen.findViewById<EditText>(R.id.qnEditText).setText("  What is a fraction?  ")
        screen.findViewById<View>(R.id.submitButton).performClick()
        pressOnAlert("Are you sure?")
        pressOnAlert("Your question submitted successfully!")
        // A successful submission clears the input field.
        assertEquals("", screen.findViewById<EditText>(R.id.qnEditText).text.toString())
        record(screen)
        pressOnAlert("Are you sure to upload this recording?")
        pressOnAlert("Your question submitted successfully!")

        val asked = ask("student/get_all_qn_answer_list", "video_id" to "1").getJSONArray("data")
        // Questions are listed in the order they were asked: the text one first, then the
        // recording.
        assertEquals(listOf("text", "audio"), column(asked, "question_type"))
        assertEquals("What is a fraction?", asked.getJSONObject(0).getString("question"))
        // The recorded clip on the server holds exactly the three bytes record wrote.
        assertEquals(byteArrayOf(1, 2, 3).toList(), fetch(asked.getJSONObject(1).getString("question_url")).toList())

        val teacher = apiLogin("teacher1", "teacher123", teacher = true)
        post("teacher/submit_answer", teacher + mapOf("item_id" to asked.getJSONObject(0).getString("id"), "answer" to "A part of a whole."))
        // The audio answer's url is kept, so the test can find the local file the screen downloads
        // it to.
        val url = upload("submit_audio_answer", teacher + mapOf("type" to "audio/mp4",
            "item_id" to asked.getJSONObject(1).getString("id")), "audio", "take.m4a", "audio/mp4", byteArrayOf(4, 5, 6))
            .getJSONObject("data").getString("url")

        // A controller is kept instead of a bare activity, so the screen can be taken through to
        // destroy at the end.
        val againScreen = Robolectric.buildActivity(QuestionAnswerActivity::class.java, videoIntent(QuestionAnswerActivity::class.java, "1")).setup()
        val again = againScreen.get()
        // Row 1 exists only after both questions have loaded.
        AppDriver.waitFor("the answered list") { rowAt(again, 1) != null }
        val textRow = rowAt(again, 0)!!
        // Tapping a question reveals its text answer under it.
        textRow.findViewById<View>(R.id.qnTextView).performClick()
        assertEquals("A part of a whole.", textRow.findViewById<TextView>(R.id.anwerTextView).text.toString())
        assertEquals(View.VISIBLE, textRow.findViewById<View>(R.id.anwerTextView).visibility)

        val local = audioFile(again, url)
        playsThrough(local, rowAt(again, 1)!!.findViewById(R.id.play_pause_view_answer)) { again.mediaPlayer }
        // The downloaded file matches the bytes the teacher uploaded.
        assertEquals(byteArrayOf(4, 5, 6).toList(), local.readBytes().toList())
        AppDriver.pausedClipIsReleasedOnClose(againScreen, rowAt(again, 1)!!.findViewById(R.id.play_pause_view_answer)) { again.mediaPlayer }
    }

    @Test
    fun teacherAnswersByTextAndRecordingAndTheListShowsTheAnswers() {
        grantRecording()
        val student = apiLogin("student1", "student123")
        post("student/submit_question", student + mapOf("video_id" to "1", "question" to "Why is 1/2 = 2/4?"))
        upload("submit_audio_question", student + mapOf("type" to "audio/mp4", "video_id" to "1"), "audio", "take.m4a", "audio/mp4",
            byteArrayOf(7, 8))
        AppDriver.login("teacher1", "teacher123", teacher = true)
        // The controller lets the clip-release check close this list later.
        val listScreen = Robolectric.buildActivity(ListQuestionAnswersActivity::class.java, videoIntent(ListQuestionAnswersActivity::class.java, "1")).setup()
        val list = listScreen.get()
        AppDriver.waitFor("the questions") { rowAt(list, 1) != null }
        val first = rowAt(list, 0)!!
        assertEquals("From: Student One", first.findViewById<TextView>(R.id.textView_asked).text.toString())
        // Before an answer exists, the row offers "Submit Answer"; after one, "Change Answer".
        assertEquals("Submit Answer", first.findViewById<TextView>(R.id.replyButton).text.toString())

        // Row 0 is the text question. Answering it on the answer screen and handing the result
        // back updates the list row.
        reply(list, 0) { answer ->
            answer.findViewById<EditText>(R.id.qnEditText).setText("Both are half.")
            answer.findViewById<View>(R.id.submitButton).performClick()
            pressOnAlert("Are you sure?")
        }
        val text = rowAt(list, 0)!!
        assertEquals("Both are half.", text.findViewById<TextView>(R.id.textViewAnswerValue).text.toString())
        assertEquals(View.VISIBLE, text.findViewById<View>(R.id.textViewAnswerValue).visibility)
        assertEquals("Change Answer", text.findViewById<TextView>(R.id.replyButton).text.toString())

        reply(list, 1) { answer ->
            val question = audioFile(answer, (answer as AnswerQuestionActivity).qnAnswer.qn_url)
            playsThrough(question, answer.findViewById(R.id.play_pause_view_question)) { answer.mediaPlayer }
            assertEquals(byteArrayOf(7, 8).toList(), question.readBytes().toList())
            // The recording replaces the audio question's answer with the three bytes record
            // writes.
            record(answer)
            pressOnAlert("Are you sure to upload this recording?")
        }
        val audio = rowAt(list, 1)!!
        assertEquals(View.VISIBLE, audio.findViewById<View>(R.id.answerLayout).visibility)
        // An audio answer shows its player and hides the text-answer view.
        assertEquals(View.GONE, audio.findViewById<View>(R.id.textViewAnswerValue).visibility)

        val held = ask("teacher/get_teacher_qnsandans_list", "video_id" to "1").getJSONArray("data")
        // The audio answer has a blank text field, and the text answer has no audio.
        assertEquals(listOf("Both are half.", ""), column(held, "answer"))
        assertEquals(listOf("text", "audio"), column(held, "answer_type"))
        val url = held.getJSONObject(1).getString("answer_url")
        // The stored audio answer is the screen's recording, not anything uploaded through the
        // API.
        assertEquals(byteArrayOf(1, 2, 3).toList(), fetch(url).toList())

        playsThrough(audioFile(list, url), audio.findViewById(R.id.play_pause_view_answer)) { list.mediaPlayer }

        AppDriver.pausedClipIsReleasedOnClose(listScreen, audio.findViewById(R.id.play_pause_view_answer)) { list.mediaPlayer }
    }

    @Test
    fun switchingToAnotherClipCancelsTheLastClipsTimer() {
        grantRecording()
        val student = apiLogin("student1", "student123")
        val teacher = apiLogin("teacher1", "teacher123", teacher = true)
        for (n in 1..2) {
            upload("submit_audio_question", student + mapOf("type" to "audio/mp4", "video_id" to "1"), "audio", "q$n.m4a", "audio/mp4",
                byteArrayOf(n.toByte()))
        }
        for (question in column(post("teacher/get_teacher_qnsandans_list", teacher + mapOf("video_id" to "1")).getJSONArray("data"), "id")) {
            upload("submit_audio_answer", teacher + mapOf("type" to "audio/mp4", "item_id" to question), "audio", "a.m4a", "audio/mp4", byteArrayOf(9))
        }
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val list = AppDriver.start(videoIntent(ListQuestionAnswersActivity::class.java, "1")) as ListQuestionAnswersActivity
        AppDriver.waitFor("the questions") { rowAt(list, 1) != null }
        val held = ask("teacher/get_teacher_qnsandans_list", "video_id" to "1").getJSONArray("data")
        // A 60-second duration for every clip keeps each one playing while the next is tapped.
        for (url in column(held, "question_url") + column(held, "answer_url")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioFile(list, url).absolutePath), ShadowMediaPlayer.MediaInfo(60000, 0))
        }

        // The switches go from row 0's question to row 1's question and then to row 0's answer,
        // covering a change of row and a change within a row.
        switchesCancelTheLastTimer(listOf(rowAt(list, 0)!!.findViewById(R.id.play_pause_view_question),
            rowAt(list, 1)!!.findViewById(R.id.play_pause_view_question), rowAt(list, 0)!!.findViewById(R.id.play_pause_view_answer)),
            { list.timer }, { list.mediaPlayer })
        rowAt(list, 0)!!.findViewById<View>(R.id.replyButton).performClick()
        // The reply button starts the answer screen for a result, and the test opens it from that
        // intent.
        val answer = AppDriver.start(shadowOf(list).nextStartedActivityForResult.intent) as AnswerQuestionActivity
        switchesCancelTheLastTimer(listOf(answer.findViewById(R.id.play_pause_view_question), answer.findViewById(R.id.play_pause_view_answer),
            answer.findViewById(R.id.play_pause_view_question)), { answer.timer }, { answer.mediaPlayer })

        // The same switches are checked on the student's screen after clearing the teacher's
        // session.
        AppDriver.prefs().edit().clear().commit()
        AppDriver.login("student1", "student123")
        val screen = AppDriver.start(videoIntent(QuestionAnswerActivity::class.java, "1")) as QuestionAnswerActivity
        AppDriver.waitFor("the questions") { rowAt(screen, 1) != null }
        switchesCancelTheLastTimer(listOf(rowAt(screen, 0)!!.findViewById(R.id.play_pause_view_question),
            rowAt(screen, 1)!!.findViewById(R.id.play_pause_view_question), rowAt(screen, 0)!!.findViewById(R.id.play_pause_view_answer)),
            { screen.timer }, { screen.mediaPlayer })
    }

    @Test
    fun questionScreenRefusesAnEmptyQuestionAShortRecordingAndAnExpiredToken() {
        grantRecording()
        AppDriver.login("student1", "student123")
        val screen = AppDriver.start(videoIntent(QuestionAnswerActivity::class.java, "1"))
        // A question of only spaces counts as empty: a snackbar appears, and no confirmation
        // alert.
        screen.findViewById<EditText>(R.id.qnEditText).setText("   ")
        screen.findViewById<View>(R.id.submitButton).performClick()
        AppDriver.waitFor("the snackbar") { "Please enter your question" in AppDriver.texts(screen) }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        // A take held for no time is dropped: no upload alert appears, and its file is deleted.
        val take = record(screen, holdMillis = 0)
        AppDriver.waitFor { true }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())
        assertFalse(take.exists())

        // Logging in again through the API replaces the token the screen holds, so the screen's
        // next request gets the expired-session reply.
        val fresh = apiLogin("student1", "student123")
        screen.findViewById<EditText>(R.id.qnEditText).setText("Is 0.5 a fraction?")
        screen.findViewById<View>(R.id.submitButton).performClick()
        pressOnAlert("Are you sure?")
        pressOnAlert("Your session has expired. Please log in again.")
        // An expired session sends the user to the login screen and closes this one.
        assertEquals(LoginActivity::class.java.name, AppDriver.nextScreen(screen)!!.component!!.className)
        assertTrue(screen.isFinishing)
        // The refused question was never stored.
        assertEquals(0, post("student/get_all_qn_answer_list", fresh + mapOf("video_id" to "1")).getJSONArray("data").length())
    }

    @Test
    fun recordingFirstAsksForThePermissionsThenOffersTheSettings() {
        AppDriver.login("student1", "student123")
        val screen = AppDriver.start(videoIntent(QuestionAnswerActivity::class.java, "1"))
        val mic = screen.findViewById<View>(R.id.imageViewAudio)
        // Drains any activities started earlier, so the next ones read are only the permission
        // requests.
        while (shadowOf(screen).nextStartedActivity != null) continue
        touch(mic, MotionEvent.ACTION_DOWN)
        // Collects the permission names from every request intent the press started, in order,
        // until none are left.
        val asked = generateSequence { shadowOf(screen).nextStartedActivity }
            .flatMap { it.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES")!!.asSequence() }.toList()
        // The platform takes one permission request at a time: the storage ones that follow are dropped.
        assertEquals(listOf(Manifest.permission.RECORD_AUDIO), asked)
        touch(mic, MotionEvent.ACTION_UP)
        // Without the permission, releasing the mic leaves the text input in place.
        assertEquals(View.VISIBLE, screen.findViewById<View>(R.id.qnEditText).visibility)

        touch(mic, MotionEvent.ACTION_DOWN)
        // A second press shows the rationale alert, and pressing it opens the app's settings page.
        pressOnAlert(screen.getString(R.string.audio_permission_required))
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        // The settings intent targets this app's package.
        assertEquals("package:com.zalsalix", settings.dataString)
    }

    @Test
    fun answerScreenRefusesAnEmptyAnswerAndAnExpiredToken() {
        val student = apiLogin("student1", "student123")
        post("student/submit_question", student + mapOf("video_id" to "1", "question" to "What is a numerator?"))
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val list = AppDriver.start(videoIntent(ListQuestionAnswersActivity::class.java, "1"))
        AppDriver.waitFor("the question") { rowAt(list, 0) != null }
        rowAt(list, 0)!!.findViewById<View>(R.id.replyButton).performClick()
        val screen = AppDriver.start(shadowOf(list).nextStartedActivityForResult.intent)
        // The answer field is still empty here, so submitting shows a snackbar and no alert.
        screen.findViewById<View>(R.id.submitButton).performClick()
        AppDriver.waitFor("the snackbar") { "Please enter your answer" in AppDriver.texts(screen) }
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

        val fresh = apiLogin("teacher1", "teacher123", teacher = true)
        screen.findViewById<EditText>(R.id.qnEditText).setText("The top number.")
        screen.findViewById<View>(R.id.submitButton).performClick()
        pressOnAlert("Are you sure?")
        pressOnAlert("Your session has expired. Please log in again.")
        assertEquals(LoginActivity::class.java.name, AppDriver.nextScreen(screen)!!.component!!.className)
        assertTrue(screen.isFinishing)
        val held = post("teacher/get_teacher_qnsandans_list", fresh + mapOf("video_id" to "1")).getJSONArray("data")
        // The refused answer leaves the question's answer blank.
        assertEquals(listOf(""), column(held, "answer"))
    }

    @Test
    fun aStudentSeesOnlyOwnQuestions() {
        // A second student account is made so that its question exists beside this student's.
        val demo = post("student/create_demo_account", mapOf("name" to "Demo Two", "username" to "demo2", "password" to "pw",
            "mobile" to "9000000002", "classid" to "1")).getJSONObject("data")
        val other = mapOf("user_id" to demo.getString("id"), "token" to demo.getString("token"))
        post("student/submit_question", other + mapOf("video_id" to "1", "question" to "Is 3/3 one?"))
        AppDriver.login("student1", "student123")
        ask("student/submit_question", "video_id" to "1", "question" to "Is 2/2 one?")
        val screen = AppDriver.start(videoIntent(QuestionAnswerActivity::class.java, "1"))
        val rows = screen.findViewById<RecyclerView>(R.id.recycler_view)
        AppDriver.waitFor("the question") { rowAt(screen, 0) != null }
        // The list holds only the logged-in student's question, not the other account's.
        assertEquals(1, rows.adapter!!.itemCount)
        val row = rowAt(screen, 0)!!
        assertEquals("Is 2/2 one?", row.findViewById<TextView>(R.id.qnTextView).text.toString())
        row.findViewById<View>(R.id.qnTextView).performClick()
        // Tapping an unanswered question shows a toast instead of an answer.
        assertEquals("Not answered", ShadowToast.getTextOfLatestToast())
    }

    // ---- helpers ----

    /** Opens the answer screen from the list row's reply button, answers there, and hands its result back to the list. */
    private fun reply(list: Activity, row: Int, answer: (Activity) -> Unit) {
        rowAt(list, row)!!.findViewById<View>(R.id.replyButton).performClick()
        val started = shadowOf(list).nextStartedActivityForResult
        val screen = AppDriver.start(started.intent)
        answer(screen)
        pressOnAlert("Your answer submitted successfully!")
        assertTrue(screen.isFinishing)
        // Delivers the answer screen's result code and intent to the list, which updates the row.
        shadowOf(list).receiveResult(started.intent, shadowOf(screen).resultCode, shadowOf(screen).resultIntent)
        AppDriver.waitFor { true }
    }

    /** Taps play on a clip the screen downloads to this file; it must start playing and play through (no timer left running). */
    private fun playsThrough(file: File, play: View, player: () -> MediaPlayer?) {
        // A 500 ms duration lets the clip finish quickly once it plays.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.absolutePath), ShadowMediaPlayer.MediaInfo(500, 0))
        play.performClick()
        AppDriver.waitFor("${file.name} playing") { player()?.isPlaying == true }
        // When playback completes, the screen drops its player, so null means the clip played to
        // its end.
        AppDriver.waitFor("${file.name} played through") { player() == null }
    }

    @Test
    fun aFailedDownloadKeepsNoFileAndShowsPlayAgain() {
        val urls = askAndAnswerByAudio()
        // With the clips' server files lost, every download fails.
        urls.forEach { AppDriver.loseServerFile(server, it) }

        val list = tapReplyOnTheList()
        offersPlayAgain(rowAt(list, 0)!!)
        // The answer screen's decor view holds both play buttons, so the same check works on the
        // whole screen.
        offersPlayAgain(AppDriver.start(shadowOf(list).nextStartedActivityForResult.intent).window.decorView)
        AppDriver.prefs().edit().clear().commit()
        AppDriver.login("student1", "student123")
        val screen = AppDriver.start(videoIntent(QuestionAnswerActivity::class.java, "1"))
        AppDriver.waitFor("the question") { rowAt(screen, 0) != null }
        offersPlayAgain(rowAt(screen, 0)!!)
        // A failed download leaves no local file behind.
        urls.forEach { assertFalse(it, audioFile(screen, it).exists()) }
    }

    @Test
    fun aQuestionClipOfNoLengthShowsNoProgressInsteadOfCrashing() {
        val (question, answer) = askAndAnswerByAudio()
        val list = tapReplyOnTheList()
        val screen = AppDriver.start(shadowOf(list).nextStartedActivityForResult.intent) as AnswerQuestionActivity
        // The question's clip has a duration of 0, while the answer's 60-second clip keeps playing
        // until the switch.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioFile(screen, question).absolutePath), ShadowMediaPlayer.MediaInfo(0, 0))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(audioFile(screen, answer).absolutePath), ShadowMediaPlayer.MediaInfo(60000, 0))
        screen.findViewById<View>(R.id.play_pause_view_answer).performClick()
        AppDriver.waitFor("the answer") { screen.mediaPlayer?.isPlaying == true }
        // The answer clip's timer is kept, so the switch can be seen by its replacement.
        val last = screen.timer
        // Switched to, the question's clip waits for another tap while its progress is polled.
        screen.findViewById<View>(R.id.play_pause_view_question).performClick()
        AppDriver.waitFor("the question's clip") { screen.timer != null && screen.timer !== last }
        // The real-time pause lets the new timer's thread poll the progress at least once.
        Thread.sleep(100)
        AppDriver.waitFor { true }
        // With a zero duration the seek bar stays at 0, and the screen does not throw.
        assertEquals(0, screen.findViewById<SeekBar>(R.id.audioSeekbar_question).progress)
    }

    /** A student asks video 1 a question by audio and the teacher answers by audio; returns their urls. */
    private fun askAndAnswerByAudio(): List<String> {
        grantRecording()
        val student = apiLogin("student1", "student123")
        val teacher = apiLogin("teacher1", "teacher123", teacher = true)
        val question = upload("submit_audio_question", student + mapOf("type" to "audio/mp4", "video_id" to "1"), "audio", "q.m4a",
            "audio/mp4", byteArrayOf(1)).getJSONObject("data").getString("id")
        val answer = upload("submit_audio_answer", teacher + mapOf("type" to "audio/mp4", "item_id" to question), "audio",
            "a.m4a", "audio/mp4", byteArrayOf(2)).getJSONObject("data").getString("url")
        // Video 1 has only this question, so it is entry 0.
        val asked = post("teacher/get_teacher_qnsandans_list", teacher + mapOf("video_id" to "1")).getJSONArray("data").getJSONObject(0)
        return listOf(asked.getString("question_url"), answer)
    }

    /** Logs the teacher in, opens video 1's question list and taps the first row's reply button; returns the list. */
    private fun tapReplyOnTheList(): Activity {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val list = AppDriver.start(videoIntent(ListQuestionAnswersActivity::class.java, "1"))
        AppDriver.waitFor("the question") { rowAt(list, 0) != null }
        rowAt(list, 0)!!.findViewById<View>(R.id.replyButton).performClick()
        return list
    }

    /** Taps the question's and the answer's play buttons, whose downloads fail: each must show its play button again. */
    private fun offersPlayAgain(view: View) {
        // The question's and the answer's play buttons are each paired with the progress bar shown
        // during their download.
        for ((play, progress) in listOf(R.id.play_pause_view_question to R.id.progressBar_question,
                R.id.play_pause_view_answer to R.id.progressBar_answer)) {
            view.findViewById<View>(play).performClick()
            // The progress bar is hidden once the download ends, whether it worked or failed.
            AppDriver.waitFor("the download to end") { view.findViewById<View>(progress).visibility == View.GONE }
            assertEquals(View.VISIBLE, view.findViewById<View>(play).visibility)
        }
    }

    /** Plays the first clip, then taps each next one: every switch must cancel the last clip's progress timer. */
    private fun switchesCancelTheLastTimer(clips: List<View>, timer: () -> Timer?, player: () -> MediaPlayer?) {
        clips[0].performClick()
        AppDriver.waitFor("the first clip") { player()?.isPlaying == true }
        for (clip in clips.drop(1)) {
            // A clip is playing, so the screen holds a timer polling its progress.
            val last = timer()!!
            clip.performClick()
            // The switch must install a different timer object; the same instance would mean no
            // new timer was made.
            AppDriver.waitFor("the switch") { timer() != null && timer() !== last }
            // A cancelled Timer takes no more tasks.
            assertThrows(IllegalStateException::class.java) { last.schedule(object : TimerTask() { override fun run() {} }, 0) }
        }
    }

    /**
     * Grants the recording and storage permissions the mic press checks, so no request dialog
     * appears.
     */
    private fun grantRecording() = shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
        Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    /** A tap on the mic button (the first touch asks for the permissions), then a press that records three bytes. */
    private fun record(screen: Activity, holdMillis: Long = 1100): File {
        // Returns the file the take was written to.
        val mic = screen.findViewById<View>(R.id.imageViewAudio)
        touch(mic, MotionEvent.ACTION_DOWN)
        touch(mic, MotionEvent.ACTION_UP)
        // The second press starts the recording.
        touch(mic, MotionEvent.ACTION_DOWN)
        // The recorder stand-in's MediaRecorder is shadowed and writes nothing: write its output file here.
        val recorder = AudioRecorder::class.java.getDeclaredField("mRecorder").apply { isAccessible = true }
        val take = File(shadowOf(recorder.get(AudioRecorder.getInstance()) as MediaRecorder).outputPath)
        // The three bytes become the take, which later assertions compare with the uploaded clips.
        take.writeBytes(byteArrayOf(1, 2, 3))
        // The screen times the take with System.currentTimeMillis, which Robolectric leaves to the wall clock.
        Thread.sleep(holdMillis)
        // Looper time is advanced by the same amount, so work the screen posted for the hold also
        // runs. With holdMillis 0 the take is too short to keep.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMillis))
        touch(mic, MotionEvent.ACTION_UP)
        return take
    }

    /**
     * Clip urls from the server are paths, so they are appended to the server's base url.
     */
    private fun fetch(path: String): ByteArray = java.net.URL(server.baseUrl() + path).readBytes()
}
