package com.zalsalix

import android.app.Activity
import android.app.Dialog
import android.content.ContentProvider
import android.content.ContentValues
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.database.MatrixCursor
import android.net.Uri
import android.provider.OpenableColumns
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions
import com.zalsalix.views.ListAudioClassesActivity
import com.zalsalix.views.ListStudyMaterialsActivity
import com.zalsalix.views.LoginActivity
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowDialog
import java.io.FileNotFoundException
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class StudyMaterialTest {

    private val server = AppDriver.startServer()

    @After
    fun stopServer() = server.stop()

    @Test
    fun studentListsAndOpensMaterial() {
        val fileName = upload(teacher())
        AppDriver.login("student1", "student123")
        val screen = open(ListStudyMaterialsActivity::class.java, "1")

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
        val screen = open(ListStudyMaterialsActivity::class.java, "2")

        val titleDialog = pick(screen)
        titleDialog.findViewById<Button>(R.id.btn_save).performClick() // a blank title is not taken
        assertTrue(titleDialog.isShowing)
        saveAs(titleDialog, "Chapter 2")
        pressOnAlert("Your file saved successfully!", DialogInterface.BUTTON_POSITIVE)
        AppDriver.waitFor("the reloaded list") { rows(screen).size == 1 }
        assertEquals("Chapter 2", row(screen, 0).findViewById<TextView>(R.id.textView_name).text.toString())
        val held = list(screen.session(), "2").getJSONObject(0)
        assertEquals("Chapter 2", held.getString("title"))
        val file = URL(server.baseUrl() + held.getString("file_name"))
        assertEquals("%PDF-1.4 chapter", file.readText())
        val student = post("api/student/login", "username" to "student1", "password" to "student123")
            .getJSONObject("data").getJSONObject("0")
        val newest = post("api/student/get_notification_list", "user_id" to student.getString("id"),
            "token" to student.getString("token"), "page_no" to "0").getJSONObject("data").getJSONArray("notifications").getJSONObject(0)
        assertEquals(listOf("new_study_material", held.getString("id"), "Chapter 2"),
            listOf(newest.getString("message"), newest.getString("related_id"), newest.getString("title")))

        row(screen, 0).findViewById<Button>(R.id.deleteButton).performClick()
        pressOnAlert("Are you sure ?", DialogInterface.BUTTON_POSITIVE)
        pressOnAlert("Material deleted successfully!", DialogInterface.BUTTON_POSITIVE)
        AppDriver.waitFor("the row to go") { rows(screen).isEmpty() }
        assertEquals(0, list(screen.session(), "2").length())
        assertThrows(FileNotFoundException::class.java) { file.readText() }
    }

    @Test
    fun demoAccountSeesDeleteButtonsButServerRefusesItsDelete() {
        val teacher = teacher()
        upload(teacher)
        upload(teacher, "api/uploads/submit_audio_class", "audio")
        post("api/student/create_demo_account", "name" to "Demo", "username" to "demo1", "password" to "demo123",
            "mobile" to "9000000009", "classid" to "1")
        AppDriver.login("demo1", "demo123")

        val materials = open(ListStudyMaterialsActivity::class.java, "1")
        val audio = open(ListAudioClassesActivity::class.java, "1")
        assertEquals(View.GONE, materials.findViewById<View>(R.id.uploadButton).visibility)
        assertEquals(View.GONE, audio.findViewById<View>(R.id.uploadLayout).visibility)
        for (screen in listOf(materials, audio)) {
            row(screen, 0).findViewById<Button>(R.id.deleteButton).performClick()
            pressOnAlert("Are you sure ?", DialogInterface.BUTTON_POSITIVE)
            pressOnAlert("This is not available on a demo account.", DialogInterface.BUTTON_POSITIVE)
            assertEquals(1, rows(screen).size)
        }
        assertEquals(1, list(teacher, "1").length())
        assertEquals(1, list(teacher, "1", "api/teacher/get_teacher_audio_classes_list").length())
    }

    @Test
    fun serverRefusesUploadWithStaleSessionOrWithoutFile() {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val screen = open(ListStudyMaterialsActivity::class.java, "2")
        val teacher = teacher() // a new login: the session the app holds ends
        saveAs(pick(screen), "Chapter 2")
        pressOnAlert("Your session has expired. Please log in again.", DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, AppDriver.nextScreen(screen)!!.component!!.className)
        assertTrue(screen.isFinishing)

        val reply = uploadReply(teacher, null)
        assertEquals("No file was received.", reply.getString("message"))
        assertEquals(0, list(teacher, "1").length() + list(teacher, "2").length())
    }

    @Test
    fun uploadWithoutStorageAsksForItAndADenialPointsToSettings() {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val screen = open(ListStudyMaterialsActivity::class.java, "2")
        screen.findViewById<Button>(R.id.uploadButton).performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(READ, WRITE), asked.requestedPermissions.toList())
        val started = generateSequence { shadowOf(screen).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertFalse("no picker before the permission", started.contains(Intent.ACTION_GET_CONTENT))

        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        pressOnAlert("Storage write permission is required to save files.", DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.zalsalix"), settings.data)
    }

    @Test
    fun mimeTypeComesFromTheEncodedPathsExtension() {
        fun type(path: String) = UtilityFunctions.getMimeType(URLEncoder.encode(path, "UTF-8"))
        assertEquals("application/pdf", type("/storage/emulated/0/My notes.PDF"))
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", type("/sdcard/a.b/report.docx"))
        assertNull(type("/sdcard/v1.2/readme"))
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

    private fun open(screen: Class<out Activity>, videoId: String): Activity {
        val activity = AppDriver.start(Intent(RuntimeEnvironment.getApplication(), screen).putExtra("video_id", videoId))
        AppDriver.waitFor("the list") {
            activity.findViewById<View>(R.id.no_data_text_view).visibility == View.VISIBLE || rows(activity).isNotEmpty()
        }
        return activity
    }

    /** Taps upload with storage granted and hands back a picked document; returns the title dialog. */
    private fun pick(screen: Activity): Dialog {
        Robolectric.setupContentProvider(Docs::class.java, DOCS)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE)
        screen.findViewById<Button>(R.id.uploadButton).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = Uri.parse("content://$DOCS/picked")
        shadowOf(screen.contentResolver).registerInputStream(picked, "%PDF-1.4 chapter".byteInputStream())
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        return ShadowDialog.getLatestDialog()
    }

    private fun saveAs(titleDialog: Dialog, title: String) {
        titleDialog.findViewById<EditText>(R.id.titleEditText).setText(title)
        titleDialog.findViewById<Button>(R.id.btn_save).performClick()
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

    private fun Activity.session(): JSONObject {
        val prefs = getSharedPreferences(Constants.PREFS_NAME, 0)
        return JSONObject().put("id", prefs.getString(Constants.PREFS_STUDENT_USER_ID, ""))
            .put("token", prefs.getString(Constants.PREFS_STUDENT_TOKEN, ""))
    }

    /** What the server lists for the video, asked with the given session. */
    private fun list(user: JSONObject, videoId: String, endpoint: String = "api/teacher/get_teacher_study_materials_list") =
        post(endpoint, "user_id" to user.getString("id"), "video_id" to videoId, "token" to user.getString("token"))
            .getJSONArray("data")

    /** Logs teacher1 in through the server (ending any other session of theirs); returns {id, name, token}. */
    private fun teacher(): JSONObject = post("api/teacher/login", "username" to "teacher1", "password" to "teacher123")
        .getJSONObject("data").getJSONObject("0")

    private fun post(endpoint: String, vararg params: Pair<String, String>) =
        JsonParser().makeHttpRequest(server.baseUrl() + endpoint, "POST", mapOf(*params))!!

    /** Posts an upload for video 1 to the server's multipart endpoint, with the file as the given part (none if null). */
    private fun uploadReply(teacher: JSONObject, part: String?, endpoint: String = "api/uploads/submit_study_material"): JSONObject {
        val body = MultipartBody.Builder().setType(MultipartBody.FORM).addFormDataPart("type", "application/pdf")
        if (part != null) {
            body.addFormDataPart(part, "notes.pdf", RequestBody.create(MediaType.parse("application/pdf"), "%PDF-1.4 notes"))
        }
        body.addFormDataPart("user_id", teacher.getString("id")).addFormDataPart("video_id", "1")
            .addFormDataPart("title", "Fractions notes").addFormDataPart("token", teacher.getString("token"))
        return JSONObject(OkHttpClient().newCall(Request.Builder().url(server.baseUrl() + endpoint)
            .post(body.build()).build()).execute().body()!!.string())
    }

    /** Uploads a file for video 1; returns its file_name. */
    private fun upload(teacher: JSONObject, endpoint: String = "api/uploads/submit_study_material", part: String = "doc_pdf"): String {
        val reply = uploadReply(teacher, part, endpoint)
        assertTrue(reply.toString(), reply.getBoolean("status"))
        return reply.getJSONObject("data").getString("file_name")
    }

    private companion object {
        const val DOCS = "com.zalsalix.test.docs"
        const val READ = android.Manifest.permission.READ_EXTERNAL_STORAGE
        const val WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
}
