/*
 * Drives the study-material and audio-class screens under Robolectric against a server, and checks
 * both what the screens show and what the server then holds. Tests seed data through direct API
 * calls (apiLogin, post, upload), then act as a user logged into the app on a screen opened by
 * openList, so server data and the app's session come from separate logins. The helpers pick and
 * saveAs must run in that order: pick taps upload, answers the file chooser with a registered
 * content URI and returns the title dialog, which saveAs fills and submits. The list helper reads
 * back what the server stored, to confirm each action taken on a screen.
 */
package com.zalsalix

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.provider.Settings
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import com.zalsalix.AppDriver.apiLogin
import com.zalsalix.AppDriver.openList
import com.zalsalix.AppDriver.post
import com.zalsalix.AppDriver.pressOnAlert
import com.zalsalix.AppDriver.rows
import com.zalsalix.AppDriver.session
import com.zalsalix.utils.UtilityFunctions
import com.zalsalix.views.ListAudioClassesActivity
import com.zalsalix.views.ListStudyMaterialsActivity
import com.zalsalix.views.LoginActivity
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
import org.robolectric.shadows.ShadowDialog
import java.io.FileNotFoundException
import java.net.URL
import java.net.URLEncoder

@RunWith(RobolectricTestRunner::class)
class StudyMaterialTest {

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server.
     */
    private val server = AppDriver.startServer()

    /**
     * Runs after every test, whether it passes or fails, so no server outlives its test.
     */
    @After
    fun stopServer() = server.stop()

    @Test
    fun studentListsAndOpensMaterial() {
        // The material is seeded through the API as teacher1 before the student logs into the app;
        // upload returns the stored file_name that the view intent is checked against.
        val fileName = upload(apiLogin("teacher1", "teacher123", teacher = true))
        AppDriver.login("student1", "student123")
        // Opens the list for "1", the same video_id the seeded upload used.
        val screen = openList(ListStudyMaterialsActivity::class.java, "1")

        assertEquals("Fractions notes", rows(screen)[0].findViewById<TextView>(R.id.textView_name).text.toString())
        // A student gets no delete control on a row.
        assertEquals(View.GONE, rows(screen)[0].findViewById<View>(R.id.deleteButton).visibility)
        rows(screen)[0].findViewById<Button>(R.id.viewButton).performClick()
        // The view button starts an ACTION_VIEW intent whose data is the server base URL plus
        // file_name, and reading that URL returns the uploaded bytes, so the link points at the
        // stored file.
        val viewIntent = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewIntent.action)
        assertEquals(Uri.parse(server.baseUrl() + fileName), viewIntent.data)
        assertEquals("%PDF-1.4 notes", URL(viewIntent.data.toString()).readText())
    }

    @Test
    fun teacherUploadsPickedFileAndDeletesIt() {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        // After the upload the list is expected to hold exactly one row, so nothing is seeded for
        // video 2.
        val screen = openList(ListStudyMaterialsActivity::class.java, "2")

        val titleDialog = pick(screen)
        titleDialog.findViewById<Button>(R.id.btn_save).performClick() // a blank title is not taken
        // The dialog staying open is how a refused blank title shows.
        assertTrue(titleDialog.isShowing)
        saveAs(titleDialog, "Chapter 2")
        pressOnAlert("Your file saved successfully!", DialogInterface.BUTTON_POSITIVE)
        AppDriver.waitFor("the reloaded list") { rows(screen).size == 1 }
        assertEquals("Chapter 2", rows(screen)[0].findViewById<TextView>(R.id.textView_name).text.toString())
        // The server copy must carry the typed title, and its file must hold the bytes that pick
        // registered for the picked URI.
        val held = list(session(), "2").getJSONObject(0)
        assertEquals("Chapter 2", held.getString("title"))
        val file = URL(server.baseUrl() + held.getString("file_name"))
        assertEquals("%PDF-1.4 chapter", file.readText())
        // Uploading also notifies students: the newest entry on page 0 of student1's notifications
        // names the new material by its id and title.
        val student = apiLogin("student1", "student123")
        val newest = post("student/get_notification_list", student + ("page_no" to "0"))
            .getJSONObject("data").getJSONArray("notifications").getJSONObject(0)
        assertEquals(listOf("new_study_material", held.getString("id"), "Chapter 2"),
            listOf(newest.getString("message"), newest.getString("related_id"), newest.getString("title")))

        // Deleting asks for confirmation, then reports success; the row leaves the screen, the
        // server list empties, and the old file URL now fails with FileNotFoundException, which
        // HttpURLConnection throws on an error status such as 404.
        rows(screen)[0].findViewById<Button>(R.id.deleteButton).performClick()
        pressOnAlert("Are you sure ?", DialogInterface.BUTTON_POSITIVE)
        pressOnAlert("Material deleted successfully!", DialogInterface.BUTTON_POSITIVE)
        AppDriver.waitFor("the row to go") { rows(screen).isEmpty() }
        assertEquals(0, list(session(), "2").length())
        assertThrows(FileNotFoundException::class.java) { file.readText() }
    }

    @Test
    fun demoAccountSeesDeleteButtonsButServerRefusesItsDelete() {
        // Both a study material and an audio class are seeded for video 1, so each screen has one
        // row for the demo account to try deleting.
        val teacher = apiLogin("teacher1", "teacher123", teacher = true)
        upload(teacher)
        upload(teacher, "submit_audio_class", "audio")
        // The demo account is created in class 1 through the student API, with no session sent.
        post("student/create_demo_account", mapOf("name" to "Demo", "username" to "demo1", "password" to "demo123",
            "mobile" to "9000000009", "classid" to "1"))
        AppDriver.login("demo1", "demo123")

        val materials = openList(ListStudyMaterialsActivity::class.java, "1")
        val audio = openList(ListAudioClassesActivity::class.java, "1")
        // Upload controls are hidden for the demo account, yet delete buttons stay; only the
        // server's refusal message stops the delete.
        assertEquals(View.GONE, materials.findViewById<View>(R.id.uploadButton).visibility)
        assertEquals(View.GONE, audio.findViewById<View>(R.id.uploadLayout).visibility)
        for (screen in listOf(materials, audio)) {
            rows(screen)[0].findViewById<Button>(R.id.deleteButton).performClick()
            pressOnAlert("Are you sure ?", DialogInterface.BUTTON_POSITIVE)
            pressOnAlert("This is not available on a demo account.", DialogInterface.BUTTON_POSITIVE)
            // The row count stays at 1, and the teacher's lists below still hold one item each, so
            // the refusal left server data untouched.
            assertEquals(1, rows(screen).size)
        }
        assertEquals(1, list(teacher, "1").length())
        assertEquals(1, list(teacher, "1", "teacher/get_teacher_audio_classes_list").length())
    }

    @Test
    fun uploadWithAStaleSessionSendsTheTeacherToLogin() {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val screen = openList(ListStudyMaterialsActivity::class.java, "2")
        apiLogin("teacher1", "teacher123", teacher = true) // a new login: the session the app holds ends
        // The expired reply must bring an alert, then start LoginActivity and finish the list
        // screen.
        saveAs(pick(screen), "Chapter 2")
        pressOnAlert("Your session has expired. Please log in again.", DialogInterface.BUTTON_POSITIVE)
        assertEquals(LoginActivity::class.java.name, AppDriver.nextScreen(screen)!!.component!!.className)
        assertTrue(screen.isFinishing)
    }

    @Test
    fun uploadWithoutStorageAsksForItAndADenialPointsToSettings() {
        AppDriver.login("teacher1", "teacher123", teacher = true)
        val screen = openList(ListStudyMaterialsActivity::class.java, "2")
        // Without a storage grant, the upload tap asks for READ and WRITE together, and no
        // ACTION_GET_CONTENT picker may start before the answer; generateSequence drains every
        // started-for-result intent until none is left.
        screen.findViewById<Button>(R.id.uploadButton).performClick()
        val asked = shadowOf(screen).lastRequestedPermission
        assertEquals(listOf(READ, WRITE), asked.requestedPermissions.toList())
        val started = generateSequence { shadowOf(screen).nextStartedActivityForResult }.map { it.intent.action }.toList()
        assertFalse("no picker before the permission", started.contains(Intent.ACTION_GET_CONTENT))

        // Denying both permissions brings an alert whose button opens this app's details page in
        // system settings, named by a package: URI.
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED))
        pressOnAlert("Storage write permission is required to save files.", DialogInterface.BUTTON_POSITIVE)
        val settings = shadowOf(screen).nextStartedActivity
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.action)
        assertEquals(Uri.parse("package:com.zalsalix"), settings.data)
    }

    @Test
    fun mimeTypeComesFromTheEncodedPathsExtension() {
        // The path is URL-encoded before the call, so the extension must be found in encoded text:
        // case is ignored ("PDF"), a dot in a folder name is not taken as the extension, and a
        // name with no extension gives null.
        fun type(path: String) = UtilityFunctions.getMimeType(URLEncoder.encode(path, "UTF-8"))
        assertEquals("application/pdf", type("/storage/emulated/0/My notes.PDF"))
        assertEquals("application/vnd.openxmlformats-officedocument.wordprocessingml.document", type("/sdcard/a.b/report.docx"))
        assertNull(type("/sdcard/v1.2/readme"))
    }

    /** Serves the picked document's name, as a document provider would. */
    class Docs : AppDriver.PickedDocuments("chapter2.pdf", "application/pdf")

    /** Taps upload with storage granted and hands back a picked document; returns the title dialog. */
    private fun pick(screen: Activity): Dialog {
        /**
         * Registering the Docs provider under DOCS lets the picked URI's name be looked up;
         * granting both permissions first makes the upload tap go straight to the picker.
         */
        Robolectric.setupContentProvider(Docs::class.java, DOCS)
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(READ, WRITE)
        screen.findViewById<Button>(R.id.uploadButton).performClick()
        val picker = shadowOf(screen).nextStartedActivityForResult
        assertEquals(Intent.ACTION_GET_CONTENT, picker.intent.action)
        val picked = Uri.parse("content://$DOCS/picked")
        /**
         * The bytes are registered on the screen's content resolver before the result is
         * delivered, so anything that reads the picked URI afterwards gets them.
         */
        shadowOf(screen.contentResolver).registerInputStream(picked, "%PDF-1.4 chapter".byteInputStream())
        shadowOf(screen).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(picked))
        /**
         * The title dialog is taken to be the latest dialog shown once the result is handled.
         */
        return ShadowDialog.getLatestDialog()
    }

    private fun saveAs(titleDialog: Dialog, title: String) {
        titleDialog.findViewById<EditText>(R.id.titleEditText).setText(title)
        titleDialog.findViewById<Button>(R.id.btn_save).performClick()
    }

    /** What the server lists for the video, asked with the given session. */
    private fun list(user: Map<String, String>, videoId: String, endpoint: String = "teacher/get_teacher_study_materials_list") =
        post(endpoint, user + ("video_id" to videoId)).getJSONArray("data")

    /** Uploads "Fractions notes" for video 1 as the given part; returns its file_name. */
    private fun upload(teacher: Map<String, String>, endpoint: String = "submit_study_material", part: String = "doc_pdf"): String {
        // The endpoint and part decide what kind is stored: submit_study_material with doc_pdf by
        // default, submit_audio_class with audio for an audio class; title and video id stay the
        // same.
        val reply = AppDriver.upload(endpoint, teacher + mapOf("type" to "application/pdf", "video_id" to "1", "title" to "Fractions notes"),
            part, "notes.pdf", "application/pdf", "%PDF-1.4 notes".toByteArray())
        // The reply text becomes the failure message, so a refused upload shows why.
        assertTrue(reply.toString(), reply.getBoolean("status"))
        return reply.getJSONObject("data").getString("file_name")
    }

    /**
     * DOCS is the authority both for registering the Docs provider and for building the picked
     * content URI; the two must match.
     */
    private companion object {
        const val DOCS = "com.zalsalix.test.docs"
        const val READ = android.Manifest.permission.READ_EXTERNAL_STORAGE
        const val WRITE = android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
}
