package com.zalsalix

import android.Manifest
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.media.MediaPlayer
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.os.SystemClock
import android.provider.OpenableColumns
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.views.ListAudioClassesActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import java.io.File
import java.net.URL
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioClassTest {

    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun studentDownloadsAndPlaysAudioClass() {
        val bytes = ByteArray(3000) { it.toByte() }
        val fileName = upload("Fractions talk", "talk.mp3", bytes)
        AppDriver.login("student1", "student123")
        val screen = open("1")
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        val local = File(screen.getExternalFilesDir(Environment.getDataDirectory().absolutePath), "audio/" + fileName.substringAfterLast('/'))
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(local.absolutePath), ShadowMediaPlayer.MediaInfo(2000, 0))
        var player: MediaPlayer? = null
        ShadowMediaPlayer.setCreateListener { created, _ -> player = created }

        assertEquals("Fractions talk", row(screen, 0).findViewById<TextView>(R.id.textViewTitle).text.toString())
        assertEquals(View.GONE, row(screen, 0).findViewById<View>(R.id.deleteButton).visibility)
        row(screen, 0).findViewById<View>(R.id.play_pause_view).performClick()
        AppDriver.waitFor("the audio to play") { player?.isPlaying == true }
        assertArrayEquals(bytes, local.readBytes())
        assertEquals(View.VISIBLE, row(screen, 0).findViewById<View>(R.id.play_pause_view).visibility)

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500))
        assertEquals(0, row(screen, 0).findViewById<SeekBar>(R.id.audioSeekbar).progress)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player!!).state)
    }

    @Test
    fun teacherUploadsPickedFileAndDeletesIt() {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val screen = open("2")
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        screen.findViewById<Button>(R.id.submitButton).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        assertEquals("audio/*", picker.intent.type)
        val picked = Uri.parse("content://$SOUNDS/picked")
        shadowOf(screen.contentResolver).registerInputStream(picked, "ID3 picked".byteInputStream())
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        saveWithTitle("Cells talk")
        AppDriver.waitFor("the reloaded list") { rows(screen).size == 1 }
        val held = list(screen).getJSONObject(0)
        assertEquals("Cells talk", held.getString("title"))
        assertTrue(held.getString("file_name").endsWith(".mp3"))
        assertEquals("ID3 picked", URL(server.baseUrl() + held.getString("file_name")).readText())

        val delete = row(screen, 0).findViewById<Button>(R.id.deleteButton)
        delete.performClick()
        pressOnAlert("Are you sure ?", DialogInterface.BUTTON_NEGATIVE)
        assertEquals(listOf(1, 1), listOf(rows(screen).size, list(screen).length()))
        delete.performClick()
        pressOnAlert("Are you sure ?", DialogInterface.BUTTON_POSITIVE)
        pressOnAlert("Audio class deleted successfully!", DialogInterface.BUTTON_POSITIVE)
        AppDriver.waitFor("the row to go") { rows(screen).isEmpty() }
        assertEquals(0, list(screen).length())
    }

    @Test
    fun teacherUploadsRecording() {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val screen = open("2")
        grant(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
        val mic = screen.findViewById<View>(R.id.imageViewAudio)
        val token = screen.getSharedPreferences(Constants.PREFS_NAME, 0).getString(Constants.PREFS_STUDENT_TOKEN, "")

        touch(mic, MotionEvent.ACTION_DOWN) // the first touch only notes the granted permissions
        touch(mic, MotionEvent.ACTION_UP)
        val short = record(screen, mic, "short take", 0)
        assertFalse("a take under a second is discarded", short.exists())
        assertFalse(ShadowDialog.getLatestDialog().isShowing)

        val take = record(screen, mic, "m4a take", 1100) // the app times takes with the real clock
        assertTrue(take.name, take.name.matches(Regex("AIMS${token}\\d+AUD\\.m4a")))
        saveWithTitle("Spoken notes")
        AppDriver.waitFor("the reloaded list") { rows(screen).size == 1 }
        assertEquals("Spoken notes", row(screen, 0).findViewById<TextView>(R.id.textViewTitle).text.toString())
        val held = list(screen).getJSONObject(0)
        assertTrue(held.getString("file_name"), held.getString("file_name").matches(Regex("public/audio/[^/]+\\.m4a")))
        assertFalse(held.getString("file_name").contains(token!!))
        assertEquals("m4a take", URL(server.baseUrl() + held.getString("file_name")).readText())
    }

    /** Holds the mic for the given real time; the bytes stand for what MediaRecorder's shadow doesn't write. */
    private fun record(screen: Activity, mic: View, bytes: String, millis: Long): File {
        touch(mic, MotionEvent.ACTION_DOWN)
        val file = ListAudioClassesActivity::class.java.getDeclaredField("mAudioFile")
            .apply { isAccessible = true }.get(screen) as File
        Thread.sleep(millis)
        file.writeBytes(bytes.toByteArray())
        touch(mic, MotionEvent.ACTION_UP)
        return file
    }

    private fun touch(view: View, action: Int) {
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 10f, 10f, 0))
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Types the title into the title dialog, saves, and confirms the success alert. */
    private fun saveWithTitle(title: String) {
        val dialog = ShadowDialog.getLatestDialog()
        dialog.findViewById<EditText>(R.id.titleEditText).setText(title)
        dialog.findViewById<Button>(R.id.button_ok).performClick()
        pressOnAlert("Your file saved successfully!", DialogInterface.BUTTON_POSITIVE)
    }

    private fun open(videoId: String): Activity {
        val screen = AppDriver.start(
            Intent(RuntimeEnvironment.getApplication(), ListAudioClassesActivity::class.java).putExtra("video_id", videoId))
        AppDriver.waitFor("the list") { screen.findViewById<View>(R.id.no_data_text_view).visibility == View.VISIBLE || rows(screen).isNotEmpty() }
        return screen
    }

    /** Serves the picked sound's name, as a document provider would. */
    class Sounds : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("cells.mp3")) }
        override fun getType(uri: Uri) = "audio/mpeg"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun grant(vararg permissions: String) {
        Robolectric.setupContentProvider(Sounds::class.java, SOUNDS)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(*permissions)
    }

    private fun rows(screen: Activity): List<View> {
        val recycler = screen.findViewById<RecyclerView>(R.id.recycler_view)
        return (0 until recycler.childCount).map { recycler.getChildAt(it) }
    }

    private fun row(screen: Activity, i: Int) = rows(screen)[i]

    /** Waits for the alert with this message and presses one of its buttons. */
    private fun pressOnAlert(message: String, button: Int) {
        AppDriver.waitFor("the alert \"$message\"") {
            val alert = ShadowAlertDialog.getLatestAlertDialog()
            alert != null && alert.isShowing && shadowOf(alert).message.toString() == message
        }
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The teacher list of video 2's audio classes, asked with the session the app holds. */
    private fun list(screen: Activity): JSONArray {
        val prefs = screen.getSharedPreferences(Constants.PREFS_NAME, 0)
        return JsonParser().makeHttpRequest(server.baseUrl() + "api/teacher/get_teacher_audio_classes_list", "POST",
            mapOf("user_id" to prefs.getString(Constants.PREFS_STUDENT_USER_ID, "")!!, "video_id" to "2",
                "token" to prefs.getString(Constants.PREFS_STUDENT_TOKEN, "")!!))!!.getJSONArray("data")
    }

    /** Uploads an audio class for video 1 through the server's multipart endpoint, as the teacher; returns its file_name. */
    private fun upload(title: String, name: String, bytes: ByteArray): String {
        val teacher = JsonParser().makeHttpRequest(server.baseUrl() + "api/teacher/login", "POST",
            mapOf("username" to "teacher1", "password" to "teacher123"))!!.getJSONObject("data").getJSONObject("0")
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("type", "audio/mpeg")
            .addFormDataPart("audio", name, RequestBody.create(MediaType.parse("audio/mpeg"), bytes))
            .addFormDataPart("user_id", teacher.getString("id"))
            .addFormDataPart("video_id", "1")
            .addFormDataPart("title", title)
            .addFormDataPart("token", teacher.getString("token"))
            .build()
        val reply = JSONObject(OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "api/uploads/submit_audio_class")
            .post(body).build()).execute().body()!!.string())
        assertTrue(reply.toString(), reply.getBoolean("status"))
        return reply.getJSONObject("data").getString("file_name")
    }

    private companion object {
        const val SOUNDS = "com.zalsalix.test.sounds"
    }
}
