/*
 * Follows a user from the subject or class lists to a video's screens under Robolectric, and
 * checks each list against what the server returns for the same request. Each test gets its own
 * server, created with the test instance and stopped after it. Login opens the app's first screen,
 * and the tests walk on with row taps, next and nextScreen. Server answers come from ask and are
 * unpacked by rows and titles, which fail on a false status, so each screen is compared against a
 * reply the server accepted. The native-player test calls the VideoView listeners by hand, since
 * no media player runs.
 */
package com.zalsalix

import android.app.Activity
import android.content.Intent
import android.media.MediaPlayer
import android.view.View
import com.zalsalix.AppDriver.alert
import com.zalsalix.AppDriver.ask
import com.zalsalix.AppDriver.login
import com.zalsalix.AppDriver.message
import com.zalsalix.AppDriver.next
import com.zalsalix.AppDriver.nextScreen
import com.zalsalix.AppDriver.pressOnAlert
import com.zalsalix.AppDriver.row
import com.zalsalix.AppDriver.rowTexts
import com.zalsalix.AppDriver.start
import com.zalsalix.AppDriver.texts
import com.zalsalix.AppDriver.waitFor
import com.zalsalix.media.PlayerSurface
import com.zalsalix.utils.Constants
import com.zalsalix.views.ListAudioClassesActivity
import com.zalsalix.views.ListQuestionAnswersActivity
import com.zalsalix.views.ListStudyMaterialsActivity
import com.zalsalix.views.MainActivity
import com.zalsalix.views.NativeVideoPlayActivity
import com.zalsalix.views.QuestionAnswerActivity
import com.zalsalix.views.TeacherOptionsActivity
import com.zalsalix.views.YoutubePlayerActivity
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowVideoView
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class VideoTest {

    /**
     * A new instance per test method means each test starts its own server.
     */
    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun studentSeesSubjectVideosAndDemoOnlyDemoVideos() {
        val videos = openSubject(login("student1", "student123"), "Mathematics")
        waitFor("videos") { texts(videos).contains("Decimals") }
        // The screen must show the titles in the order the server lists them, which for subject 1
        // is Fractions then Decimals.
        assertEquals(titles(ask("student/get_all_video_list", "subject_id" to "1")), rowTexts(videos, R.id.videoTitleTextView))
        assertEquals(listOf("Fractions", "Decimals"), rowTexts(videos, R.id.videoTitleTextView))
        logout(videos)

        // The demo account is created in class 1 and sees only demo videos, here just Fractions
        // out of the two.
        val demo = ask("student/create_demo_account", "name" to "Demo Kid", "username" to "demokid",
            "password" to "demo123", "mobile" to "9000000009", "classid" to "1")
        assertTrue(demo.getBoolean("status"))
        val demoVideos = openSubject(login("demokid", "demo123"), "Mathematics")
        waitFor("demo videos") { texts(demoVideos).contains("Fractions") }
        assertEquals(listOf("Fractions"), rowTexts(demoVideos, R.id.videoTitleTextView))
        assertEquals(listOf("Fractions"), titles(ask("student/get_demo_video_list", "subject_id" to "1")))
    }

    @Test
    fun youtubePlayerPlaysVideoAndOpensItsScreensWithServerId() {
        val videos = openSubject(login("student1", "student123"), "Mathematics")
        waitFor("videos") { texts(videos).contains("Decimals") }
        row(videos, "Decimals").performClick()
        val player = next(videos) as YoutubePlayerActivity
        // The player screen shows the YouTube id seedVideo02 once it loads.
        waitFor("the player") { texts(player).contains("seedVideo02") }

        // Each button is tapped in turn, and the screen it starts is taken with nextScreen, so
        // opened keeps the order questions, study materials, audio classes.
        val opened = listOf(R.id.questionsButton, R.id.studyMaterialsButton, R.id.audioClassesButton).map {
            player.findViewById<View>(it).performClick()
            nextScreen(player)!!
        }
        assertEquals(listOf(QuestionAnswerActivity::class.java.name, ListStudyMaterialsActivity::class.java.name,
            ListAudioClassesActivity::class.java.name), opened.map { it.component!!.className })
        // Every screen gets the server id of the video played, the one the server lists as "Decimals".
        val decimals = rows(ask("student/get_all_video_list", "subject_id" to "1")).first { it.getString("title") == "Decimals" }
        // The extra passed on is the server's row id, not the YouTube video_id, which is why both
        // fields are read here.
        assertEquals("seedVideo02", decimals.getString("video_id"))
        opened.forEach { assertEquals(decimals.getString("id"), it.getStringExtra("video_id")) }
    }

    @Test
    fun nativePlayerPlaysServerFileWithItsButtons() {
        val videos = openSubject(login("student1", "student123"), "Mathematics")
        waitFor("videos") { texts(videos).contains("Fractions") }
        // The tap goes to the thumbnail view inside the row, and that is what opens the native
        // player.
        row(videos, "Fractions").findViewById<View>(R.id.videoImageView).performClick()
        val screen = next(videos) as NativeVideoPlayActivity
        val surface = screen.findViewById<PlayerSurface>(R.id.vv)
        val video = shadowOf(surface)
        // The video URI is the app's BASE_URL plus the stored path, and the server must answer it
        // with 200 and video/mp4.
        val url = Constants.BASE_URL + "public/videos/fractions.mp4"
        assertEquals(url, video.videoURIString)
        val connection = URL(url).openConnection() as HttpURLConnection
        assertEquals(200, connection.responseCode)
        assertEquals("video/mp4", connection.contentType)

        // The progress view shows until onPrepared, which hides it and starts playback.
        val progress = screen.findViewById<View>(R.id.progrss)
        assertEquals(View.VISIBLE, progress.visibility)
        // Robolectric's VideoView holds no MediaPlayer; its listeners are called as the platform's player would call them.
        val mediaPlayer = MediaPlayer()
        video.onPreparedListener.onPrepared(mediaPlayer)
        assertEquals(View.GONE, progress.visibility)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // Stop pauses and rewinds: after a seek to 5000 ms the position is back at 0, and play
        // starts again from there.
        surface.seekTo(5000)
        screen.findViewById<View>(R.id.btnstop).performClick()
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        assertEquals(0, surface.currentPosition)
        screen.findViewById<View>(R.id.btnplay).performClick()
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // Once: from the start, and the end of playback stays ended.
        surface.seekTo(5000)
        screen.findViewById<View>(R.id.btnonce).performClick()
        assertEquals(0, surface.currentPosition)
        assertEquals(ShadowVideoView.START, video.currentVideoState)
        // Pausing first lets the completion call show whether the listener restarts playback: in
        // once mode it stays paused.
        surface.pause()
        video.onCompletionListener.onCompletion(mediaPlayer)
        assertEquals(ShadowVideoView.PAUSE, video.currentVideoState)
        // Repeat: the end of playback starts the video again.
        screen.findViewById<View>(R.id.btnconti).performClick()
        surface.pause()
        video.onCompletionListener.onCompletion(mediaPlayer)
        assertEquals(ShadowVideoView.START, video.currentVideoState)

        // Opened without the file's extras, the screen still starts.
        start(Intent(screen, NativeVideoPlayActivity::class.java))
    }

    @Test
    fun teacherPicksClassAndSubjectThenVideoOptions() {
        val classes = login("teacher1", "teacher123", teacher = true)
        waitFor("classes") { texts(classes).containsAll(listOf("Class 8", "Class 9")) }
        row(classes, "Class 8").performClick()
        val subjects = next(classes)
        waitFor("subjects") { texts(subjects).containsAll(listOf("Mathematics", "Science")) }
        row(subjects, "Mathematics").performClick()
        val options = next(subjects) as TeacherOptionsActivity
        // A null here shows that the subject tap started only the options screen.
        assertNull("the tap starts no other screen", nextScreen(subjects))
        waitFor("teacher videos") { texts(options).contains("Decimals") }
        // The server is asked with class_id 1 and subject_id 1, and its titles must match what the
        // screen shows after the Class 8 and Mathematics taps.
        val served = rows(ask("teacher/get_all_video_list", "class_id" to "1", "subject_id" to "1"))
        assertEquals(served.map { it.getString("title") }, rowTexts(options, R.id.videoTitleTextView))
        assertEquals(listOf("Fractions", "Decimals"), rowTexts(options, R.id.videoTitleTextView))

        val decimals = row(options, "Decimals")
        val opened = listOf(R.id.studyMaterialsButton, R.id.audioClassesButton, R.id.questionsButton).map {
            decimals.findViewById<View>(it).performClick()
            nextScreen(options)!!
        }
        assertEquals(listOf(ListStudyMaterialsActivity::class.java.name, ListAudioClassesActivity::class.java.name,
            ListQuestionAnswersActivity::class.java.name), opened.map { it.component!!.className })
        // served[1] is Decimals, the second title, so every opened screen must receive that row's
        // id as video_id.
        opened.forEach { assertEquals(served[1].getString("id"), it.getStringExtra("video_id")) }
    }

    @Test
    fun subjectWithoutVideosOfTheClassShowsNoData() {
        // Social Science is taught in Class 9 only; student1 is in Class 8.
        val none = start(Intent(login("student1", "student123"), MainActivity::class.java).putExtra("subject_id", "4"))
        waitFor("the no-data text") { texts(none).contains("No data found") }
        // The screen shows the no-data text with no rows, and the server list for the same subject
        // is empty too.
        assertEquals(emptyList<String>(), rowTexts(none, R.id.videoTitleTextView))
        assertEquals(emptyList<String>(), titles(ask("student/get_all_video_list", "subject_id" to "4")))
    }

    @Test
    fun teacherVideoListRefusesWhatTeacherDoesNotTeachAndShowsNoData() {
        val classes = login("teacher1", "teacher123", teacher = true)
        // Class 2 with subject 2 is allowed but has no videos, so the screen shows the no-data
        // text.
        val empty = start(Intent(classes, TeacherOptionsActivity::class.java).putExtra("class_id", "2").putExtra("subject_id", "2"))
        waitFor("the no-data text") { texts(empty).contains("No data found") }

        // Class 1 with subject 3 is refused: an alert carries the server's message and no rows
        // appear.
        val english = start(Intent(classes, TeacherOptionsActivity::class.java).putExtra("class_id", "1").putExtra("subject_id", "3"))
        assertEquals("You do not teach this subject in this class.", message(alert()))
        assertEquals(emptyList<String>(), rowTexts(english, R.id.videoTitleTextView))
    }

    private fun logout(videos: Activity) {
        videos.findViewById<View>(R.id.action_logout).performClick()
        // Called with no arguments, pressOnAlert accepts the logout confirmation.
        pressOnAlert()
    }

    private fun openSubject(home: Activity, subject: String): Activity {
        // Waits for the subject text before tapping its row, since the list fills after the screen
        // opens.
        waitFor("subjects") { texts(home).contains(subject) }
        row(home, subject).performClick()
        return next(home)
    }

    /**
     * Fails with the whole reply as its message when status is false, so a refused request is
     * never read as an empty list.
     */
    private fun rows(reply: JSONObject): List<JSONObject> {
        assertTrue(reply.toString(), reply.getBoolean("status"))
        val data = reply.getJSONArray("data")
        return (0 until data.length()).map { data.getJSONObject(it) }
    }

    private fun titles(reply: JSONObject) = rows(reply).map { it.getString("title") }
}
