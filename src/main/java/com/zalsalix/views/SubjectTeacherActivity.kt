/*
 * Lists the subjects a teacher can use for the class whose id came in the "class_id" extra. Each
 * tap opens the teacher options screen with that subject and class. On every resume, a connected
 * teacher account sends a POST to the server with the stored user id and token. The reply fills
 * subjectList on the main thread, and the adapter shows that list. Non-teacher accounts close the
 * screen, and with no connection a snackbar is shown instead.
 */
package com.zalsalix.views

import android.app.Activity
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalsalix.R
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions
import com.squareup.picasso.Picasso

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_subject_teacher.*

import org.json.JSONException
import org.json.JSONObject

class SubjectTeacherActivity : AppCompatActivity() {

    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var recyclerView: RecyclerView

    private var sharedPreferences: SharedPreferences? = null

    var subjectList = ArrayList<SubjectItem>()
    var classID = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subject_teacher)

        supportActionBar?.hide()

        action_back.setOnClickListener {
            finish()
        }

        sharedPreferences = getSharedPreferences(
            Constants.PREFS_NAME, Activity.MODE_PRIVATE
        )

        // The extra is required: if it is missing, the !! throws and the screen crashes in
        // onCreate.
        classID = intent.getStringExtra("class_id")!!


        viewManager = LinearLayoutManager(this)
        viewAdapter = SubjectListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter
        }
    }

    override fun onResume() {
        super.onResume()
        // The fetch runs in onResume, not onCreate, so the list reloads each time the user comes
        // back from a subject's options screen.
        if (ConnectionDetector.isConnected(this)) {
            if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.TEACHER) {
                GetAllSubjectList().execute()
            } else {
                finish()
            }
        } else {
            ConnectionDetector.errorSnackbar(main_layout)
        }
    }

    /**
     * Reads the outer subjectList property on every call, so it shows whatever list onPostExecute
     * last stored, even after the reference is replaced.
     */
    inner class SubjectListAdapter : RecyclerView.Adapter<SubjectListAdapter.ViewHolder>() {

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var subjectNameTextView: TextView = v.findViewById(R.id.subjecName)
            var subjectImageView: ImageView = v.findViewById(R.id.subjectImage)
        }


        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // create a new view
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.subject_list_item, parent, false)

            return ViewHolder(v)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.subjectNameTextView.text = subjectList[position].subjectName
            // An image value of "math.png" loads Constants.BASE_URL + "assets/images/math.png".
            Picasso
                .get()
                .load(Constants.BASE_URL + "assets/images/" + subjectList[position].subjectImage)
                .into(holder.subjectImageView)

            // position is captured when the row is bound. The click sends that row's subject id
            // together with the screen's classID.
            holder.itemView.setOnClickListener {
                startActivity(Intent(this@SubjectTeacherActivity, TeacherOptionsActivity::class.java).putExtra("subject_id", subjectList[position].subjectID).putExtra("class_id", classID))
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount() = subjectList.size

    }

    /**
     * Holds one entry of the server's "data" array: its "id", "name" and "image" strings.
     */
    class SubjectItem {
        var subjectID : String = ""
        var subjectName : String = ""
        var subjectImage : String = ""
    }

    inner class GetAllSubjectList : AsyncTask<Void, Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        /**
         * Runs off the main thread. A missing user id or token is sent as an empty string rather
         * than failing here.
         */
        override fun doInBackground(vararg p0: Void?): JSONObject? {

            val jsonParser = JsonParser()
            val params = HashMap<String, String>()

            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!

            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!

            return jsonParser.makeHttpRequest(
                Constants.BASE_URL + "api/teacher/get_all_subject_list",
                "POST",
                params
            )
        }

        /**
         * Runs on the main thread, so views can be touched. A null reply (no result from the
         * request) leaves the screen unchanged with no message.
         */
        override fun onPostExecute(jsonObject: JSONObject?) {
            if (jsonObject != null) {
                try {
                    if (jsonObject.getBoolean("status")) {
                        // A fresh list replaces the old one, so entries from an earlier resume are
                        // not duplicated.
                        subjectList = ArrayList<SubjectItem>()
                        val jsonArray = jsonObject.getJSONArray("data")

                            for (i in 0 until jsonArray.length()) {

                                val item = SubjectItem()

                                item.apply {
                                    subjectID = jsonArray.getJSONObject(i).getString("id")
                                    subjectImage = jsonArray.getJSONObject(i).getString("image")
                                    subjectName = jsonArray.getJSONObject(i).getString("name")
                                }

                                subjectList.add(item)
                            }

                            // An empty "data" array shows the no-data text over the blank list.
                            if (subjectList.size == 0)
                                no_data_text_view.visibility = View.VISIBLE
                            else
                                no_data_text_view.visibility = View.GONE

                            // Needed because the adapter's backing list was replaced. Without it
                            // the RecyclerView keeps the old row count.
                            viewAdapter.notifyDataSetChanged()
                    } else {
                        // A "data" value of "token_expired" shows the server message, and its
                        // action opens login and clears the task. Any other failure only shows the
                        // message.
                        if (jsonObject.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@SubjectTeacherActivity,
                                jsonObject.getString("message"),"OK","", false, false,{
                                startActivity(Intent(this@SubjectTeacherActivity, LoginActivity::class.java))
                                finishAffinity()
                            },{})
                        } else {
                            UtilityFunctions.showAlertOnActivity(
                                this@SubjectTeacherActivity,
                                jsonObject.getString("message"),"OK","", false, true,{},{})
                        }
                    }
                } catch (e: JSONException) {
                    // A missing or wrongly typed key, such as "status" or "data", lands here. The
                    // stack trace is printed, and the list and no-data text keep their previous
                    // state.
                    e.printStackTrace()
                }
            }
        }
    }
}
