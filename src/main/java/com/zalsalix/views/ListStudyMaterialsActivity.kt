/*
 * Shows the study materials attached to one video, lets teacher accounts upload a new Word or PDF
 * document, and lets them delete entries, all through HTTP calls to endpoints under
 * Constants.BASE_URL. onCreate wires a RecyclerView to an adapter that reads studyMatList, then
 * starts GetStudyMaterialsList, which replaces that list from the server response. Upload runs
 * from the upload button to the storage permission request or the system file picker, then
 * onActivityResult, a title dialog, and SubmitStudyMaterial, whose success alert fetches the list
 * again. Deleting runs from a row button to a confirm alert and then DeleteStudyMaterial, which
 * removes the row locally after the server agrees. The tasks share studyMatList, the dialog field
 * and the stored user id, token and account type, and an expired token in a reply sends the user
 * to LoginActivity.
 */
package com.zalsalix.views

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.net.Uri
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.provider.Settings
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalsalix.R
import com.zalsalix.model.StudyMat
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.FileUtil
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions.Companion.dismissProgressDialog
import com.zalsalix.utils.UtilityFunctions.Companion.getMimeType
import com.zalsalix.utils.UtilityFunctions.Companion.showAlertOnActivity
import com.zalsalix.utils.UtilityFunctions.Companion.showProgressDialog
import com.google.android.material.snackbar.Snackbar

import io.github.lizhangqu.coreprogress.ProgressHelper
import io.github.lizhangqu.coreprogress.ProgressUIListener

import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

/**
 * The inner tasks and the adapter reach this instance's fields directly, so they read and write
 * the same list, preferences and dialog that the activity holds.
 */
class ListStudyMaterialsActivity : AppCompatActivity() {

    private lateinit var recyclerView: RecyclerView
    /**
     * Typed with a star projection because only notifyDataSetChanged is called through it, and the
     * base Adapter class provides that.
     */
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Assigned in onCreate, and every later read uses !!, so reading it before onCreate throws.
     */
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Sent as "video_id" with both the list fetch and the upload.
     */
    var videoID: String = ""
    /**
     * The adapter reads this field on each call rather than keeping its own copy, so assigning a
     * new list here is enough for the next notifyDataSetChanged to show it.
     */
    var studyMatList: ArrayList<StudyMat> = ArrayList()
    /**
     * Shared by the list fetch and upload tasks: each onPreExecute stores the progress dialog
     * here, and each onPostExecute dismisses whatever the field holds at that moment.
     */
    private var dialog: Dialog? = null
    /**
     * Matched in onActivityResult to recognise the file picker's answer.
     */
    val FILE_REQUEST_CODE = 1010
    /**
     * Matched in onRequestPermissionsResult to recognise the storage permission answer.
     */
    private val MY_PERMISSIONS_REQUEST_STORAGE = 98

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_study_materials)

        supportActionBar?.hide()

        findViewById<ImageView>(R.id.action_back).setOnClickListener { finish() }

        sharedPreferences = getSharedPreferences(
            Constants.PREFS_NAME,
            Context.MODE_PRIVATE
        )

        // The caller must put a "video_id" extra on the intent, because assigning a missing extra
        // to this non-null property throws.
        videoID = intent.getStringExtra("video_id")

        viewManager = LinearLayoutManager(this)
        viewAdapter = StudyMatListAdapter()

        recyclerView = findViewById(R.id.recycler_view)
        recyclerView.apply {
            // Row content changes do not resize the RecyclerView itself, so layout can skip
            // measuring it again when the data changes.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }

        // With no connection the list is not fetched at all, so it stays empty and the no-data
        // text keeps its layout default.
        if (ConnectionDetector.isConnected(this)) {
            GetStudyMaterialsList().execute()
        } else {
            // The "Ok" action has an empty handler, so tapping it only closes the snackbar.
            Snackbar.make(
                findViewById<LinearLayout>(R.id.main_layout),
                "Unable to connect to internet, please review your network settings",
                Snackbar.LENGTH_LONG
            )
                .setAction("Ok") { }
                .show()
        }

        // When no account type is stored, the default is STUDENT, so the button stays hidden. Any
        // value other than TEACHER hides it.
        if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) != Constants.TEACHER) {
            findViewById<Button>(R.id.uploadButton).visibility = View.GONE
        } else {
            findViewById<Button>(R.id.uploadButton).visibility = View.VISIBLE
        }

        findViewById<Button>(R.id.uploadButton).setOnClickListener {
            if (ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED &&
                ActivityCompat.checkSelfPermission(
                    this,
                    android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // Asks for both storage permissions. The answer arrives in
                // onRequestPermissionsResult with MY_PERMISSIONS_REQUEST_STORAGE, and the picker
                // is not opened on this path, so the user taps the button again after granting.
                ActivityCompat.requestPermissions(
                    this, arrayOf(
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ), MY_PERMISSIONS_REQUEST_STORAGE
                )

            } else {

                Toast.makeText(
                    this,
                    "Put file in root directory in either phone or SD card and, remove any space in file name.",
                    Toast.LENGTH_SHORT
                ).show()

                // Disabled so a second tap cannot launch another picker. onActivityResult enables
                // it again whatever the picker returns.
                findViewById<Button>(R.id.uploadButton).isEnabled = false
                // MIME types for legacy Word, modern Word and PDF documents.
                var mimeTypes = arrayOf(
                    "application/msword",
                    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
                    "application/pdf"
                )

                var intent = Intent(Intent.ACTION_GET_CONTENT)
                // The external storage root is passed as the intent data. It is a path string
                // parsed as a URI.
                var uri = Uri.parse(
                    Environment.getExternalStorageDirectory().path +
                            File.separator
                )

                // From KitKat on, the wildcard type plus EXTRA_MIME_TYPES limits the picker to the
                // three document types. Older systems are offered PDF only.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // intent type to filter application based on your requirement
                    intent.setDataAndType(uri, "*/*")
                    // pass mime types as string array here
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes)
                } else {
                    intent.setDataAndType(uri, "application/pdf")
                }
                // CATEGORY_OPENABLE asks for URIs that can be opened as a stream, which
                // FileUtil.from later needs in order to read the file.
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                // The chosen document comes back to onActivityResult under FILE_REQUEST_CODE.
                startActivityForResult(intent, FILE_REQUEST_CODE)
            }

        }
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Only the first entry, the read permission, is checked. An empty array, as when the
            // request is interrupted, counts as a denial and shows the settings alert.
            MY_PERMISSIONS_REQUEST_STORAGE -> if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                showAlertOnActivity(this,
                    getString(R.string.write_storage_permission_required),
                    getString(R.string.ok),
                    getString(R.string.cancel),
                    true,
                    true,
                    { goToSettings() },
                    { })
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Opens this app's system details page, addressed by a "package:" URI, where storage
     * permission can be granted by hand.
     */
    private fun goToSettings() {
        val myAppSettings =
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS).setData(
                Uri.parse(
                    "package:" + this.packageName
                )
            )
        startActivity(myAppSettings)
    }

    private inner class GetStudyMaterialsList : AsyncTask<Void, Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
            dialog = showProgressDialog(this@ListStudyMaterialsActivity)
        }

        /**
         * Builds the POST form from stored user id, token and videoID. Missing preferences fall
         * back to an empty string, so the !! never fails on them. Exactly STUDENT picks the
         * student endpoint, and any other account type picks the teacher endpoint.
         */
        override fun doInBackground(vararg params: Void?): JSONObject? {
            var jsonParser = JsonParser()
            var responseJObj: JSONObject? = null
            var nameValuePairs: HashMap<String, String> = HashMap()
            nameValuePairs["user_id"] =
                sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            nameValuePairs["video_id"] = videoID
            nameValuePairs["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            responseJObj =
                if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.STUDENT) {
                    jsonParser.makeHttpRequest(
                        Constants.BASE_URL + "api/student/get_all_study_materials_list",
                        "POST",
                        nameValuePairs
                    )
                } else {
                    jsonParser.makeHttpRequest(
                        Constants.BASE_URL + "api/teacher/get_teacher_study_materials_list",
                        "POST",
                        nameValuePairs
                    )
                }
            return responseJObj
        }

        /**
         * A null result only dismisses the progress dialog, with no message to the user.
         */
        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            try {
                if (result != null) {
                    // A true status rebuilds the list from the "data" array. Each element needs
                    // "id", "title" and "file_name", or a JSONException skips the rest. The field
                    // then holds the items parsed so far, and the adapter is not notified.
                    if (result.getBoolean("status")) {
                        // A fresh list replaces the old one instead of clearing it, and the
                        // adapter sees it because it reads the field.
                        studyMatList = ArrayList()
                        val jsonArr = result.getJSONArray("data")
                        for (i in 0 until jsonArr.length()) {
                            var studyMat = StudyMat()
                            studyMat.idn = jsonArr.getJSONObject(i).getString("id")
                            studyMat.title = jsonArr.getJSONObject(i).getString("title")
                            studyMat.filename = jsonArr.getJSONObject(i).getString("file_name")
                            studyMatList.add(studyMat)
                        }
                        // Shows the no-data text only when the server returned an empty array.
                        if (studyMatList.size == 0) {
                            findViewById<TextView>(R.id.no_data_text_view).visibility =
                                View.VISIBLE
                        } else {
                            findViewById<TextView>(R.id.no_data_text_view).visibility = View.GONE
                        }
                        viewAdapter.notifyDataSetChanged()
                    } else if (result.getString("data") == "token_expired") {
                        // A false status whose "data" is "token_expired" shows the server message,
                        // and the first callback sends the user to log in again.
                        showAlertOnActivity(
                            this@ListStudyMaterialsActivity,
                            result.getString("message"),
                            "OK",
                            "",
                            false,
                            false,
                            {
                                startActivity(
                                    Intent(
                                        this@ListStudyMaterialsActivity,
                                        LoginActivity::class.java
                                    )
                                )
                                // finishAffinity closes this activity and the ones below it in the
                                // task, so Back cannot return to screens that still hold the
                                // expired token.
                                finishAffinity()
                            },
                            { }
                        )
                    } else {
                        // Any other failure just shows the server's "message".
                        showAlertOnActivity(
                            this@ListStudyMaterialsActivity,
                            result.getString("message"),
                            "OK",
                            "",
                            false,
                            true,
                            { },
                            { })
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Every count and binding reads the outer studyMatList, so the rows always follow the current
     * list.
     */
    inner class StudyMatListAdapter :
        RecyclerView.Adapter<StudyMatListAdapter.ViewHolder>() {

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var textView_name: TextView = v.findViewById(R.id.textView_name)
            var viewButton: Button = v.findViewById(R.id.viewButton)
            var deleteButton: Button = v.findViewById(R.id.deleteButton)
            var textViewSlNo: TextView = v.findViewById(R.id.textViewSlNo)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.study_material_item, parent, false)
            return ViewHolder(v)
        }

        override fun getItemCount(): Int {
            return studyMatList.size
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {

            // Holders are never reused. Each click listener below captures the position it was
            // bound with, and that position stays valid until the next full rebind.
            holder.setIsRecyclable(false)

            // Serial numbers start at 1, so position 0 shows "1".
            holder.textViewSlNo.text = (position + 1).toString()

            holder.textView_name.text = studyMatList[position].title

            // Opens BASE_URL plus the stored file_name with ACTION_VIEW, so the system picks an
            // app to show it. For example, a file_name of "doc.pdf" opens BASE_URL + "doc.pdf".
            holder.viewButton.setOnClickListener {

                Log.e("file", Constants.BASE_URL + studyMatList[position].filename)

                var intent = Intent(
                    Intent.ACTION_VIEW,
                    Uri.parse(Constants.BASE_URL + studyMatList[position].filename)
                )
                startActivity(intent)
            }

            // Students never see the delete button. Any other account type does.
            if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.STUDENT) {
                holder.deleteButton.visibility = View.GONE
            } else {
                holder.deleteButton.visibility = View.VISIBLE
            }

            // The first callback of the confirm alert starts the delete for the position captured
            // at bind time.
            holder.deleteButton.setOnClickListener {
                showAlertOnActivity(this@ListStudyMaterialsActivity,
                    "Are you sure ?",
                    "Yes",
                    "No",
                    true,
                    false,
                    { DeleteStudyMaterial(position).execute() },
                    { })
            }
        }
    }

    /**
     * Runs when the picker returns. Any other request code falls through with only the superclass
     * call.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            FILE_REQUEST_CODE -> {
                // Enabled again before the result is checked, so a cancelled pick leaves the
                // button usable.
                findViewById<Button>(R.id.uploadButton).isEnabled = true
                if (resultCode == Activity.RESULT_OK && data != null) {
                    try {
                        // A result with no data URI does nothing beyond enabling the button again.
                        data.data?.let { uri ->

                            var dialog = Dialog(this)
                            // This local dialog is separate from the dialog field. It has no title
                            // bar, and setCancelable(false) stops Back and outside taps from
                            // closing it.
                            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            dialog.setCancelable(false)
                            dialog.setContentView(R.layout.alert_dialog_title)
                            val titleEditText = dialog.findViewById<View>(R.id.titleEditText) as EditText
                            (dialog.findViewById<View>(R.id.btn_save) as Button).setOnClickListener {
                                // An empty title is ignored and the dialog stays open, so every
                                // upload carries a title.
                                if (titleEditText.text.isNotEmpty()) {
                                    // The picked URI and typed title go to the upload task, and
                                    // the dialog closes at once, before the upload finishes.
                                    SubmitStudyMaterial(uri, titleEditText.text.toString()).execute()
                                    dialog.dismiss()
                                }
                            }
                            dialog.show()
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }
        }
    }

    /**
     * position is the row index captured when the row was bound, used to find the item both here
     * and on success.
     */
    private inner class DeleteStudyMaterial(internal val position: Int) : AsyncTask<Void, Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // The returned dialog is not stored in the dialog field. onPostExecute closes it with
            // dismissProgressDialog.
            showProgressDialog(this@ListStudyMaterialsActivity)
        }

        override fun doInBackground(vararg params: Void?): JSONObject? {
            var jsonParser: JsonParser? = JsonParser()
            var responseJObj: JSONObject? = null
            var nameValuePairs: HashMap<String, String> = HashMap()
            nameValuePairs["user_id"] =
                sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            // Reads the item's idn on the background thread, as the server's "item_id".
            nameValuePairs["item_id"] = studyMatList[position].idn
            nameValuePairs["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            responseJObj = jsonParser!!.makeHttpRequest(
                Constants.BASE_URL + "api/teacher/delete_study_material",
                "POST",
                nameValuePairs
            )
            return responseJObj
        }

        override fun onPostExecute(result: JSONObject?) {
            // A null result only closes the progress dialog, like the list fetch.
            dismissProgressDialog()
            try {
                if (result != null) {
                    if (result.getBoolean("status")) {
                        showAlertOnActivity(
                            this@ListStudyMaterialsActivity,
                            "Material deleted successfully!",
                            "OK",
                            "",
                            false,
                            false,
                            {
                                // The row is removed only inside the success alert's first
                                // callback. For example, deleting position 2 of 5 leaves 4 items,
                                // and notifyDataSetChanged rebinds them all, so the serial numbers
                                // become 1 to 4 again.
                                studyMatList.removeAt(position)
                                viewAdapter.notifyDataSetChanged()
                            },
                            { })
                    } else {
                        // A failed delete shows the server message and leaves the list unchanged.
                        showAlertOnActivity(
                            this@ListStudyMaterialsActivity,
                            result.getString("message"),
                            "OK",
                            "",
                            false,
                            true,
                            { },
                            { })
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }

    /**
     * Uploads the picked document as a multipart form. It returns the raw response text, or null
     * on any caught error.
     */
    private inner class SubmitStudyMaterial(internal val uri: Uri, internal val title: String) :
        AsyncTask<Void, Void, String>() {


        override fun onPreExecute() {
            super.onPreExecute()
            dialog = showProgressDialog(this@ListStudyMaterialsActivity)
        }

        override fun doInBackground(vararg params: Void?): String? {
            // Five-minute timeouts allow for large files on slow links. With retries off, a
            // dropped connection fails once rather than sending the body again.
            val client = OkHttpClient.Builder()
                .connectTimeout(5, TimeUnit.MINUTES)
                .writeTimeout(5, TimeUnit.MINUTES) // write timeout
                .readTimeout(5, TimeUnit.MINUTES) // read timeout
                .retryOnConnectionFailure(false) // retry on connection failure
                .build()

            try {
                // FileUtil.from turns the content URI into a File. The double-bang operator throws
                // on a null result, and the broad catch below turns that into a null return.
                val documentFile = FileUtil.from(this@ListStudyMaterialsActivity, uri)
                Log.e("file", documentFile!!.absolutePath.toString())

                // The encoded path is used only to look up the MIME type. For example, "/storage/a
                // b.pdf" becomes "%2Fstorage%2Fa+b.pdf", which still ends in ".pdf".
                val urlFile = URLEncoder.encode(documentFile.absolutePath, "UTF-8")
                val filename_upload = urlFile

                val contentType: String? = getMimeType(filename_upload)

                // A null MIME type makes the !! throw. The broad catch below turns that into a
                // null return, so the user sees only the dialog close.
                val mediaType = MediaType.parse(contentType!!)

                // The body is built from the file itself, so its bytes are read while the request
                // is written, not loaded up front.
                val fileBody = RequestBody.create(mediaType, documentFile)

                Log.e("content_type", contentType.toString())

                // The server gets the MIME type, the file under "doc_pdf" with its own name, the
                // stored user id and token, the video id and the typed title.
                val multipartBody: RequestBody = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type", contentType)
                    .addFormDataPart("doc_pdf", documentFile.name, fileBody)
                    .addFormDataPart(
                        "user_id",
                        sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
                    )
                    .addFormDataPart("video_id", videoID)
                    .addFormDataPart("title", title)
                    .addFormDataPart(
                        "token",
                        sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
                    )
                    .build()

                // The progress callback is empty, so wrapping the body shows no upload progress.
                val progressBody: RequestBody =
                    ProgressHelper.withProgress(multipartBody, object : ProgressUIListener() {
                        override fun onUIProgressChanged(
                            numBytes: Long,
                            totalBytes: Long,
                            percent: Float,
                            speed: Float
                        ) {
                            //uploading progress
                        }
                    })


                val requestBuilder = Request.Builder()
                    .url(Constants.BASE_URL + "api/uploads/submit_study_material")
                    .post(progressBody)
                    .build()

                Log.e(
                    "file_upload",
                    Constants.BASE_URL + "api/uploads/submit_study_material"
                )

                // A blocking call, allowed because doInBackground runs off the main thread. Error
                // status codes do not throw here, and their bodies are returned for onPostExecute
                // to parse.
                val response = client.newCall(requestBuilder).execute()

                // A missing body yields null, which onPostExecute treats like a failed upload.
                val responseString = response.body()?.string()

                Log.e("file_upload", "Response : " + responseString)

                return responseString
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                Log.e("file_upload", "Error: " + e.message)
            } catch (e: UnknownHostException) {
                e.printStackTrace()
                Log.e("file_upload", "Error: " + e.message)
            } catch (ex: Exception) {
                ex.printStackTrace()
                Log.e("file_upload", "Other Error: " + ex.message)
            }
            // Reached only after a caught exception. A null result shows no message.
            return null
        }

        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            // Closes whatever progress dialog the shared field holds, then parses the reply only
            // when there is one.
            dialog?.dismiss()
            if (result != null) {

                try {
                    // Text that is not JSON throws a JSONException here, which is only printed.
                    val jsonObj = JSONObject(result)

                    // On success the alert's first callback starts a fresh GetStudyMaterialsList,
                    // so the new document shows only after that fetch finishes.
                    if (jsonObj.getBoolean("status")) {
                        showAlertOnActivity(
                            this@ListStudyMaterialsActivity,
                            "Your file saved successfully!",
                            "OK",
                            "",
                            false,
                            false,
                            { GetStudyMaterialsList().execute() },
                            { })
                    } else if (jsonObj.getString("data") == "token_expired") {
                        // An expired token is handled as in the list fetch: the user is sent to
                        // LoginActivity and the task is cleared.
                        showAlertOnActivity(
                            this@ListStudyMaterialsActivity,
                            jsonObj.getString("message"),
                            "OK",
                            "",
                            false,
                            false,
                            {
                                startActivity(
                                    Intent(
                                        this@ListStudyMaterialsActivity,
                                        LoginActivity::class.java
                                    )
                                )
                                finishAffinity()
                            },
                            { }
                        )
                    } else {
                        // Any other failure shows the server's "message".
                        showAlertOnActivity(
                            this@ListStudyMaterialsActivity,
                            jsonObj.getString("message"),
                            "OK",
                            "",
                            false,
                            true,
                            { },
                            { })
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
