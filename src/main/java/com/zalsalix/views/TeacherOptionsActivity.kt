/*
 * Gets subject_id and class_id from its intent and shows a RecyclerView of videos backed by
 * videoList. On each onResume, while online and with a stored teacher account type, it refreshes
 * that list from the server. GetAllVideoList shows a progress dialog and posts the stored user_id
 * and token with both ids to the teacher video list endpoint. On a true status it replaces
 * videoList with one VideoItem per data entry before notifying the adapter. A false status shows
 * the server message; when data is token_expired, the alert can't be cancelled and its OK sends
 * the user to login.
 */
package com.zalsalix.views

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalsalix.R
import com.zalsalix.model.VideoItem
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_teacher_options.*

import org.json.JSONException
import org.json.JSONObject

/**
 * Lists a subject's videos in one class for a teacher account and opens a video's study materials,
 * audio classes or questions.
 */
class TeacherOptionsActivity : AppCompatActivity() {

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView

    /**
     * It is set in onCreate and read with !! in onResume and in the task, both of which run only
     * after onCreate.
     */
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Holds the dialog made in onPreExecute so onPostExecute can dismiss it, and each task's
     * onPreExecute overwrites it.
     */
    private var dialog: Dialog? = null

    /**
     * The list is replaced, not cleared, on each successful fetch. The adapter reads it through
     * the outer instance, so it always sees the current list.
     */
    var videoList = ArrayList<VideoItem>()
    var subjectID = ""
    var classID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_teacher_options)

        supportActionBar?.hide()

        // The custom back button closes only this screen.
        action_back.setOnClickListener {
            finish()
        }

        sharedPreferences = getSharedPreferences(
            Constants.PREFS_NAME, Activity.MODE_PRIVATE
        )

        // SubjectTeacherActivity passes both ids; the list request sends them as subject_id and
        // class_id.
        subjectID = intent.getStringExtra("subject_id")!!
        // Both extras go through !!, so starting this screen without either id throws in onCreate.
        classID = intent.getStringExtra("class_id")!!

        viewManager = LinearLayoutManager(this)
        viewAdapter = VideoListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // setHasFixedSize tells RecyclerView that adapter changes don't alter its own size, so
            // it can skip re-measuring itself on updates.
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    /**
     * The list is fetched again on every resume. A non-teacher account closes the screen. Offline,
     * only a snackbar is shown and the current list stays.
     */
    override fun onResume() {
        super.onResume()
        if (ConnectionDetector.isConnected(this)) {
            // A missing account type reads as STUDENT, so only a stored TEACHER value loads the
            // list; any other value closes the screen.
            if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.TEACHER) {
                GetAllVideoList().execute()
            } else {
                finish()
            }
        } else {
            // main_layout comes from the synthetic layout import and anchors the offline snackbar.
            ConnectionDetector.errorSnackbar(main_layout)
        }
    }

    inner class VideoListAdapter : RecyclerView.Adapter<VideoListAdapter.ViewHolder>() {

        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var videoTitleTextView: TextView = v.findViewById(R.id.videoTitleTextView)
            var studyMaterialsButton: Button = v.findViewById(R.id.studyMaterialsButton)
            var audioClassesButton: Button = v.findViewById(R.id.audioClassesButton)
            var questionsButton: Button = v.findViewById(R.id.questionsButton)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.teacher_video_item, parent, false)

            return ViewHolder(v)
        }

        // Each button opens its screen with the server id of the video at the bound position.
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            holder.videoTitleTextView.text = videoList[position].videoName

            // All three buttons send the bound video's id under the same extra key, video_id; only
            // the target activity differs. Each lambda reads videoList[position] when tapped.
            holder.studyMaterialsButton.setOnClickListener {
                startActivity(Intent(this@TeacherOptionsActivity, ListStudyMaterialsActivity::class.java).putExtra("video_id", videoList[position].videoID))
            }
            holder.audioClassesButton.setOnClickListener {
                startActivity(Intent(this@TeacherOptionsActivity, ListAudioClassesActivity::class.java).putExtra("video_id", videoList[position].videoID))
            }
            holder.questionsButton.setOnClickListener {
                startActivity(Intent(this@TeacherOptionsActivity, ListQuestionAnswersActivity::class.java).putExtra("video_id", videoList[position].videoID))
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = videoList.size

    }

    inner class GetAllVideoList : AsyncTask<Void, Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
            // This runs on the main thread before the request, and because the dialog is
            // non-cancelable it covers the screen until onPostExecute dismisses it.
            dialog = UtilityFunctions.showProgressDialog(this@TeacherOptionsActivity)
        }

        override fun doInBackground(vararg p0: Void?): JSONObject? {

            val jsonParser = JsonParser()
            // A HashMap<String, String> can be passed where Map<String, Any> is expected because
            // Kotlin's Map is covariant in its value type.
            val params = HashMap<String, String>()

            // Missing preferences fall back to empty strings, so the request is still sent with an
            // empty user_id and token.
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            params["class_id"] = classID
            params["subject_id"] = subjectID

            // makeHttpRequest yields null on any network, HTTP or parse failure, and onPostExecute
            // then only dismisses the dialog.
            return jsonParser.makeHttpRequest(
                Constants.BASE_URL + "api/teacher/get_all_video_list",
                "POST",
                params
            )
        }

        /**
         * A null response only dismisses the progress dialog and leaves the current list unchanged.
         */
        override fun onPostExecute(jsonObject: JSONObject?) {
            dialog?.dismiss()
            if (jsonObject != null) {
                try {
                    // getBoolean throws JSONException when status is absent or not a boolean,
                    // which lands in the catch with the list left as it was.
                    if (jsonObject.getBoolean("status")) {
                        // A fresh list replaces the old one, so repeated resumes don't duplicate
                        // rows.
                        videoList = ArrayList<VideoItem>()
                        val jsonArray = jsonObject.getJSONArray("data")

                        // Each data entry must have both id and title. For example, a data array
                        // of two objects gives two rows, and an empty array shows
                        // no_data_text_view.
                        for (i in 0 until jsonArray.length()) {
                            val videoItem = VideoItem()
                            videoItem.videoID = jsonArray.getJSONObject(i).getString("id")
                            videoItem.videoName = jsonArray.getJSONObject(i).getString("title")
                            videoList.add(videoItem)
                        }

                        if (videoList.size == 0)
                            no_data_text_view.visibility = View.VISIBLE
                        else
                            no_data_text_view.visibility = View.GONE

                        viewAdapter.notifyDataSetChanged()
                    } else {
                        // Only data equal to token_expired leads to the login screen, and
                        // getString throws if data is absent.
                        if (jsonObject.getString("data") == "token_expired") {
                            // With cancelable set to false, back or an outside tap can't close the
                            // alert. Its OK, which opens LoginActivity and finishes this task's
                            // activities, is the only way out.
                            UtilityFunctions.showAlertOnActivity(
                                this@TeacherOptionsActivity,
                                jsonObject.getString("message"),"OK","", false, false,{
                                startActivity(Intent(this@TeacherOptionsActivity, LoginActivity::class.java))
                                finishAffinity()
                            },{})
                        } else {
                            // Other failures show a cancelable alert whose OK does nothing, so the
                            // current list stays.
                            UtilityFunctions.showAlertOnActivity(
                                this@TeacherOptionsActivity,
                                jsonObject.getString("message"),"OK","", false, true,{},{})
                        }
                    }
                } catch (e: JSONException) {
                    // JSON errors are only logged, and the progress dialog was already dismissed
                    // before parsing began.
                    e.printStackTrace()
                }
            }
        }
    }
}
