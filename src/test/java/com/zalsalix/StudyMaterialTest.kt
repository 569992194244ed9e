package com.zalsalix

import android.app.Activity
import android.app.AlertDialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.views.ListStudyMaterialsActivity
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
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class StudyMaterialTest {

    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun studentListsAndOpensMaterial() {
        val fileName = upload(teacherToken(), "Fractions notes", "notes.pdf", "%PDF-1.4 notes".toByteArray())
        AppDriver.login("student1", "student123")
        val screen = open("1")

        assertEquals("Fractions notes", row(screen, 0).findViewById<TextView>(R.id.textView_name).text.toString())
        assertEquals(View.GONE, row(screen, 0).findViewById<View>(R.id.deleteButton).visibility)
        row(screen, 0).findViewById<Button>(R.id.viewButton).performClick()
        val view = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals(Uri.parse(server.baseUrl() + fileName), view.data)
        assertEquals("%PDF-1.4 notes", URL(view.data.toString()).readText())
    }

    @Test
    fun teacherUploadsPickedFileAndDeletesIt() {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val screen = open("2")
        grantStorage()

        screen.findViewById<Button>(R.id.uploadButton).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = Uri.parse("content://$DOCS/picked")
        shadowOf(screen.contentResolver).registerInputStream(picked, "%PDF-1.4 chapter".byteInputStream())
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))

        val titleDialog = ShadowDialog.getLatestDialog()
        titleDialog.findViewById<EditText>(R.id.titleEditText).setText("Chapter 2")
        titleDialog.findViewById<Button>(R.id.btn_save).performClick()
        pressOnAlert("Your file saved successfully!", DialogInterface.BUTTON_POSITIVE)
        AppDriver.waitFor("the reloaded list") { rows(screen).size == 1 }
        assertEquals("Chapter 2", row(screen, 0).findViewById<TextView>(R.id.textView_name).text.toString())
        val held = list(screen).getJSONObject(0)
        assertEquals("Chapter 2", held.getString("title"))
        assertEquals("%PDF-1.4 chapter", URL(server.baseUrl() + held.getString("file_name")).readText())

        row(screen, 0).findViewById<Button>(R.id.deleteButton).performClick()
        pressOnAlert("Are you sure ?", DialogInterface.BUTTON_POSITIVE)
        pressOnAlert("Material deleted successfully!", DialogInterface.BUTTON_POSITIVE)
        AppDriver.waitFor("the row to go") { rows(screen).isEmpty() }
        assertEquals(0, list(screen).length())
    }

    private fun open(videoId: String): Activity {
        val screen = AppDriver.start(
            Intent(RuntimeEnvironment.getApplication(), ListStudyMaterialsActivity::class.java).putExtra("video_id", videoId))
        AppDriver.waitFor("the list") { screen.findViewById<View>(R.id.no_data_text_view).visibility == View.VISIBLE || rows(screen).isNotEmpty() }
        return screen
    }

    /** Serves the picked document's name, as a document provider would. */
    class Docs : ContentProvider() {
        override fun onCreate() = true
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf(OpenableColumns.DISPLAY_NAME)).apply { addRow(arrayOf("chapter2.pdf")) }
        override fun getType(uri: Uri) = "application/pdf"
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = 0
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    private fun grantStorage() {
        Robolectric.setupContentProvider(Docs::class.java, DOCS)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
            android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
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
        AppDriver.waitFor("the alert to close") { true }
    }

    /** The teacher list of video 2's materials, asked with the session the app holds. */
    private fun list(screen: Activity): org.json.JSONArray {
        val prefs = screen.getSharedPreferences(Constants.PREFS_NAME, 0)
        val reply = JsonParser().makeHttpRequest(server.baseUrl() + "api/teacher/get_teacher_study_materials_list", "POST",
            mapOf("user_id" to prefs.getString(Constants.PREFS_STUDENT_USER_ID, "")!!, "video_id" to "2",
                "token" to prefs.getString(Constants.PREFS_STUDENT_TOKEN, "")!!))!!
        return reply.getJSONArray("data")
    }

    private fun teacherToken(): JSONObject =
        JsonParser().makeHttpRequest(server.baseUrl() + "api/teacher/login", "POST",
            mapOf("username" to "teacher1", "password" to "teacher123"))!!.getJSONObject("data").getJSONObject("0")

    /** Uploads a material for video 1 through the server's multipart endpoint; returns its file_name. */
    private fun upload(teacher: JSONObject, title: String, name: String, bytes: ByteArray): String {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM)
            .addFormDataPart("type", "application/pdf")
            .addFormDataPart("doc_pdf", name, RequestBody.create(MediaType.parse("application/pdf"), bytes))
            .addFormDataPart("user_id", teacher.getString("id"))
            .addFormDataPart("video_id", "1")
            .addFormDataPart("title", title)
            .addFormDataPart("token", teacher.getString("token"))
            .build()
        val reply = OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + "api/uploads/submit_study_material")
            .post(body).build()).execute().body()!!.string()
        val json = JSONObject(reply)
        assertTrue(reply, json.getBoolean("status"))
        return json.getJSONObject("data").getString("file_name")
    }

    private companion object {
        const val DOCS = "com.zalsalix.test.docs"
    }
}
