/*
 * Tests the audio-class screen for both roles, each test against a fresh SchoolServer. The cases
 * are a student downloading and playing a class, a failed download, the playback service with no
 * source, and a teacher uploading a picked file or a recording and then deleting it. Classes set
 * up for the student are uploaded straight to the server's multipart endpoint, and the screen
 * itself is ListAudioClassesActivity started with a video id after an app login. Robolectric's
 * MediaPlayer and MediaRecorder shadows play and record nothing, so the tests register media info
 * for the download path, capture each created player, and write the recorded bytes themselves.
 * grant also registers the Sounds provider, so it runs before any picker step.
 */
package com.zalsalix

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.media.MediaPlayer
import android.net.Uri
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalsalix.AppDriver.apiLogin
import com.zalsalix.AppDriver.ask
import com.zalsalix.AppDriver.audioFile
import com.zalsalix.AppDriver.openList
import com.zalsalix.AppDriver.pressOnAlert
import com.zalsalix.AppDriver.rows
import com.zalsalix.AppDriver.session
import com.zalsalix.AppDriver.touch
import com.zalsalix.AppDriver.videoIntent
import com.zalsalix.utils.PlayAudio
import com.zalsalix.views.ListAudioClassesActivity
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioClassTest {

    /**
     * Initialized for each test instance, so every test gets its own server and the app's base URL
     * points at it.
     */
    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun studentDownloadsAndPlaysAudioClass() {
        // Each byte is its index truncated to a byte, so the downloaded file can be compared byte
        // for byte with what was uploaded.
        val bytes = ByteArray(3000) { it.toByte() }
        val fileName = upload("Fractions talk", "talk.mp3", bytes)
        AppDriver.login("student1", "student123")
        // Built through a controller rather than AppDriver.start so that the test can later pause,
        // stop and destroy the screen.
        val controller = Robolectric.buildActivity(ListAudioClassesActivity::class.java, videoIntent(ListAudioClassesActivity::class.java, "1")).setup()
        val screen = controller.get()
        AppDriver.waitFor("the list") { rows(screen).isNotEmpty() }
        // Storage is granted only after the list shows, because it is the play tap that saves the
        // download.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val local = audioFile(screen, fileName)
        // The player shadow can only play a source it has media info for: here a 2000 ms clip with
        // no preparation delay, keyed by the path where the screen will save the download.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))
        var player: MediaPlayer? = null
        // Keeps the newest MediaPlayer the app creates, so the test can check that player's state
        // directly.
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }

        assertEquals("Fractions talk", rows(screen)[0].findViewById<TextView>(R.id.textViewTitle).text.toString())
        assertEquals(View.GONE, rows(screen)[0].findViewById<View>(R.id.deleteButton).visibility)
        // The first tap downloads the file and then plays it; afterwards the saved file must hold
        // exactly the uploaded bytes.
        rows(screen)[0].findViewById<View>(R.id.play_pause_view).performClick()
        AppDriver.waitFor("the audio to play") { player?.isPlaying == true }
        assertArrayEquals(bytes, local.readBytes())
        assertEquals(View.VISIBLE, rows(screen)[0].findViewById<View>(R.id.play_pause_view).visibility)

        // Bound again while it plays, the row pauses and resumes the same player rather than starting it over.
        val playing = player
        // Rebinds every row, as a list refresh would.
        screen.findViewById<RecyclerView>(R.id.recycler_view).adapter!!.notifyDataSetChanged()
        AppDriver.waitFor { rows(screen).size == 1 }
        rows(screen)[0].findViewById<View>(R.id.play_pause_view).performClick()
        assertSame(playing, player)
        assertFalse(player!!.isPlaying)
        rows(screen)[0].findViewById<View>(R.id.play_pause_view).performClick()
        // A second tap resumes the same player that the rebound row paused.
        assertTrue(player!!.isPlaying)

        // 2500 ms of looper time passes the 2000 ms clip's end. On completion the seek bar is back
        // at 0 and the player has reached END.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(0, rows(screen)[0].findViewById<SeekBar>(R.id.audioSeekbar).progress)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player!!).state)
        // Starts playback again through a new player, pauses it and closes the screen, then checks
        // that this paused player is released.
        AppDriver.pausedClipIsReleasedOnClose(controller, rows(screen)[0].findViewById(R.id.play_pause_view)) { player }
    }

    @Test
    fun aFailedDownloadKeepsNoFileAndShowsPlayAgain() {
        val fileName = upload("Lost talk", "lost.mp3", ByteArray(10))
        // Removes the uploaded file from the server's storage, so the class is still listed but
        // its download fails.
        AppDriver.loseServerFile(server, fileName)
        AppDriver.login("student1", "student123")
        val screen = openList(ListAudioClassesActivity::class.java, "1")
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val play = rows(screen)[0].findViewById<View>(R.id.play_pause_view)
        play.performClick()
        // The progress bar hides when the download ends, whether it succeeded or not.
        AppDriver.waitFor("the download to end") { rows(screen)[0].findViewById<View>(R.id.progressBar).visibility == View.GONE }
        assertEquals(View.VISIBLE, play.visibility)
        // A failed download leaves no partial file at the path where playback would look.
        assertFalse(audioFile(screen, fileName).exists())
    }

    /**
     * There is no assertion: the test passes if create, startCommand and destroy all run without
     * throwing.
     */
    @Test
    fun audioServiceWhoseSourceCannotBeOpenedStartsAndStopsWithoutCrashing() {
        // Robolectric's MediaPlayer.create gives null for a source it holds nothing for, as Android's does offline.
        Robolectric.buildService(PlayAudio::class.java).create().startCommand(0, 1).destroy()
    }

    @Test
    fun teacherUploadsPickedFileAndDeletesIt() {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        // Opens video 2, whose list holds only what this test adds.
        val screen = openList(ListAudioClassesActivity::class.java, "2")
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        screen.findViewById<Button>(R.id.submitButton).performClick()
        // The upload button starts a content picker for a result, not another screen of the app.
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("audio/*", picker.intent.type)
        // The URI uses the Sounds authority so that its name and type queries resolve, and the
        // shadow resolver serves its bytes; receiveResult hands the URI back as if the user had
        // picked it.
        val picked = Uri.parse("content://$SOUNDS/picked")
        shadowOf(screen.contentResolver).registerInputStream(picked, "ID3 picked".byteInputStream())
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        saveWithTitle("Cells talk")
        AppDriver.waitFor("the reloaded list") { rows(screen).size == 1 }
        // list() queries the server with the teacher session the app holds, so it shows what the
        // app actually uploaded.
        val held = list().getJSONObject(0)
        assertEquals("Cells talk", held.getString("title"))
        assertTrue(held.getString("file_name").endsWith(".mp3"))
        // The server serves the stored file at its file_name under the base URL, and it must hold
        // exactly the picked bytes.
        assertEquals("ID3 picked", URL(server.baseUrl() + held.getString("file_name")).readText())

        val delete = rows(screen)[0].findViewById<Button>(R.id.deleteButton)
        delete.performClick()
        // Answering NO keeps the class both on screen and on the server.
        pressOnAlert("Are you sure ?", DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(1, 1), listOf(rows(screen).size, list().length()))
        delete.performClick()
        // Answering YES deletes it; the success alert must be confirmed before the list reloads
        // and the row disappears.
        pressOnAlert("Are you sure ?", DialogInterface.BUTTON_POSITIVE)
        pressOnAlert("Audio class deleted successfully!", DialogInterface.BUTTON_POSITIVE)
        AppDriver.waitFor("the row to go") { rows(screen).isEmpty() }
        assertEquals(0, list().length())
    }

    @Test
    fun teacherUploadsRecording() {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val screen = openList(ListAudioClassesActivity::class.java, "2")
        // RECORD_AUDIO is granted too, because the mic records while it is held.
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        val mic = screen.findViewById<View>(R.id.imageViewAudio)
        // The token appears in the recorder's file name, which is checked below.
        val token = session().getValue("token")

        touch(mic, MotionEvent.ACTION_DOWN) // the first touch only notes the granted permissions
        touch(mic, MotionEvent.ACTION_UP)
        // A hold of zero real milliseconds.
        val short = record(screen, mic, "short take", 0)
        assertFalse("a take under a second is discarded", short.exists())
        // A discarded take opens no title dialog.
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        val take = record(screen, mic, "m4a take", 1100) // the app times takes with the real clock
        // The local name is AIMS, then the session token, then digits, then AUD.m4a.
        assertTrue(take.name, take.name.matches(Regex("AIMS${token}\\d+AUD\\.m4a")))
        saveWithTitle("Spoken notes")
        AppDriver.waitFor("the reloaded list") { rows(screen).size == 1 }
        assertEquals("Spoken notes", rows(screen)[0].findViewById<TextView>(R.id.textViewTitle).text.toString())
        val held = list().getJSONObject(0)
        // The server stores the file under public/audio/ with a name of its own, and the token is
        // left out.
        assertTrue(held.getString("file_name"), held.getString("file_name").matches(Regex("public/audio/[^/]+\\.m4a")))
        assertFalse(held.getString("file_name").contains(token))
        assertEquals("m4a take", URL(server.baseUrl() + held.getString("file_name")).readText())
    }

    /** Holds the mic for the given real time; the bytes stand for what MediaRecorder's shadow doesn't write. */
    private fun record(screen: Activity, mic: View, bytes: String, millis: Long): File {
        touch(mic, MotionEvent.ACTION_DOWN)
        // The screen records into its private mAudioFile, read by reflection once ACTION_DOWN has
        // set it.
        val file = ListAudioClassesActivity::class.java.getDeclaredField("mAudioFile")
            .apply { isAccessible = true }.get(screen) as File
        // A real sleep, because the screen measures the hold by the wall clock and not by looper
        // time.
        Thread.sleep(millis)
        // Written before the release so the file already holds these bytes when ACTION_UP handles
        // the take.
        file.writeBytes(bytes.toByteArray())
        touch(mic, MotionEvent.ACTION_UP)
        return file
    }

    /** Types the title into the title dialog, saves, and confirms the success alert. */
    private fun saveWithTitle(title: String) {
        // The newest dialog is the title dialog that the upload or recording opened.
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.titleEditText).setText(title)
        dialog.findViewById<Button>(R.id.button_ok).performClick()
        // The list reloads only once this success alert has been confirmed.
        pressOnAlert("Your file saved successfully!", DialogInterface.BUTTON_POSITIVE)
    }

    /** Serves the picked sound's name, as a document provider would. */
    class Sounds : AppDriver.PickedDocuments("cells.mp3", "audio/mpeg")

    private fun grant(vararg permissions: String) {
        /**
         * Registering the provider here lets any test that grants permissions also resolve picked
         * URIs under SOUNDS.
         */
        Robolectric.setupContentProvider(Sounds::class.java, SOUNDS)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    }

    /** The teacher list of video 2's audio classes, asked with the session the app holds. */
    private fun list(): JSONArray = ask("teacher/get_teacher_audio_classes_list", "video_id" to "2").getJSONArray("data")

    /** Uploads an audio class for video 1 through the server's multipart endpoint, as the teacher; returns its file_name. */
    private fun upload(title: String, name: String, bytes: ByteArray): String {
        // Logs the teacher in over HTTP to get the user_id and token fields, which ends any other
        // session of that teacher. It runs before the app login in both student tests.
        val reply = AppDriver.upload("submit_audio_class", apiLogin("teacher1", "teacher123", teacher = true) +
            mapOf("type" to "audio/mpeg", "video_id" to "1", "title" to title), "audio", name, "audio/mpeg", bytes)
        // The failure message is the whole reply, so a refused upload shows the server's reason.
        assertTrue(reply.toString(), reply.getBoolean("status"))
        return reply.getJSONObject("data").getString("file_name")
    }

    private companion object {
        /**
         * The one authority shared by grant's provider and the picked URI in
         * teacherUploadsPickedFileAndDeletesIt.
         */
        const val SOUNDS = "com.zalsalix.test.sounds"
    }
}
