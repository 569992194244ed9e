/*
 * Shows a student's exams in a scrolling list, loaded from the server each time the screen
 * resumes. onCreate sets up the RecyclerView and closes the screen for non-student accounts.
 * onResume checks connectivity and starts GetPendingExams, which posts the stored user id and
 * token, turns the reply's attended and not-attended arrays into Exam objects in examsList, and
 * tells the adapter to redraw. The adapter reads examsList directly, so that field is the state
 * shared between the task's result and every row. Each row's button opens a result screen or an
 * exam screen, depending on the exam's type.
 */
package com.zalsalix.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalsalix.R
import com.zalsalix.model.Exam
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar
import org.json.JSONException
import org.json.JSONObject

class ExamsListActivity : AppCompatActivity() {
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager
    private var sharedPreferences: SharedPreferences? = null
    private var dialog: Dialog? = null
    /**
     * Holds the class_id of the first attended exam from the latest successful reply, and keeps
     * its old value when the reply has no attended exams.
     */
    private var classID = ""
    /**
     * Replaced with a new list on each successful reply rather than cleared. The adapter reads
     * this field at bind time, so it always sees the current list.
     */
    var examsList:ArrayList<Exam> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exams_list)
        supportActionBar?.hide()
        findViewById<ImageView>(R.id.action_back).setOnClickListener { finish() }
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        // A missing account type falls back to TEACHER, so the screen closes. finish() only
        // schedules the close, so the setup below still runs.
        if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.TEACHER) != Constants.STUDENT){
            finish()
        }

        viewManager = LinearLayoutManager(this)
        viewAdapter = ExamsListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }
    }

    /**
     * Fetching here rather than in onCreate reloads the list whenever the screen returns to the
     * foreground, including after a launched result or exam screen closes.
     */
    override fun onResume() {
        super.onResume()
        if (ConnectionDetector.isConnected(this@ExamsListActivity)){
            GetPendingExams().execute()
        } else {
            // No retry is scheduled, so the list keeps whatever it last showed until the next
            // resume.
            val snackbar = Snackbar.make(findViewById<LinearLayout>(R.id.main_layout), "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
                .setAction("Ok") { }
            snackbar.show()
        }
    }

    inner class GetPendingExams:AsyncTask<Void,Void,JSONObject>(){
        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog is kept in the activity's field so that onPostExecute can dismiss it.
            dialog = UtilityFunctions.showProgressDialog(this@ExamsListActivity)
        }

        override fun doInBackground(vararg param: Void?): JSONObject? {
            val parser = JsonParser()
            val params = HashMap<String, String>()
            // Missing preferences are sent as empty strings because of the "" defaults.
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // A null return from the request makes onPostExecute skip all parsing after dismissing
            // the dialog.
            return parser.makeHttpRequest(Constants.BASE_URL+"api/student/get_all_exams_list", "POST", params)
        }

        override fun onPostExecute(result: JSONObject?) {
            // The dialog is dismissed before the null check, so it closes whether or not a reply
            // arrived.
            dialog?.dismiss()
            result?.let { json ->
                try {
                    if (json.getBoolean("status")) {
                        examsList = ArrayList()
                        val attendedExams = json.getJSONObject("data").getJSONArray("did_attend")
                        val notAttendedExams = json.getJSONObject("data").getJSONArray("not_attend")
                        // getJSONObject(0) throws on an empty array, so classID is only read when
                        // at least one attended exam exists.
                        if (attendedExams.length() > 0){
                            classID = attendedExams.getJSONObject(0).getString("class_id")
                        }
                        // Each field is read with getString, so a missing key throws
                        // JSONException. That exception skips the rest of parsing, the empty-state
                        // toggle and notifyDataSetChanged. Attended exams are added first, so they
                        // appear above pending ones.
                        for (i in 0 until attendedExams.length()) {
                            val model = Exam()
                            model.idn = attendedExams.getJSONObject(i).getString("id")
                            model.title = attendedExams.getJSONObject(i).getString("title")
                            model.class_id = attendedExams.getJSONObject(i).getString("class_id")
                            model.subject_id = attendedExams.getJSONObject(i).getString("subject_id")
                            model.subject_name = attendedExams.getJSONObject(i).getString("subject_name")
                            model.valid_from = attendedExams.getJSONObject(i).getString("valid_from")
                            model.exam_duration = attendedExams.getJSONObject(i).getString("exam_duration")
                            model.questions_count = attendedExams.getJSONObject(i).getString("questions_count")
                            model.correct_mark = attendedExams.getJSONObject(i).getString("correct_mark")
                            model.minus_mark = attendedExams.getJSONObject(i).getString("minus_mark")
                            model.marks = attendedExams.getJSONObject(i).getString("marks")
                            model.date = attendedExams.getJSONObject(i).getString("date")
                            // The adapter switches on this value: 1 shows the score and a result
                            // button.
                            model.type = 1              // did attempt exams
                            examsList.add(model)
                        }
                        for (i in 0 until notAttendedExams.length()) {
                            val model = Exam()
                            model.idn = notAttendedExams.getJSONObject(i).getString("id")
                            model.title = notAttendedExams.getJSONObject(i).getString("title")
                            model.class_id = notAttendedExams.getJSONObject(i).getString("class_id")
                            model.subject_id = notAttendedExams.getJSONObject(i).getString("subject_id")
                            model.subject_name = notAttendedExams.getJSONObject(i).getString("subject_name")
                            model.valid_from = notAttendedExams.getJSONObject(i).getString("valid_from")
                            model.exam_duration = notAttendedExams.getJSONObject(i).getString("exam_duration")
                            model.questions_count = notAttendedExams.getJSONObject(i).getString("questions_count")
                            model.correct_mark = notAttendedExams.getJSONObject(i).getString("correct_mark")
                            model.minus_mark = notAttendedExams.getJSONObject(i).getString("minus_mark")
                            model.marks = notAttendedExams.getJSONObject(i).getString("marks")
                            model.date = notAttendedExams.getJSONObject(i).getString("date")
                            // 2 hides the score and offers an attempt button.
                            model.type = 2              // did not attempt exams
                            examsList.add(model)
                        }
                        // The empty-state text is shown only when both arrays were empty, for
                        // example {"did_attend":[],"not_attend":[]}.
                        if (examsList.size == 0){
                            findViewById<TextView>(R.id.no_data_text_view).visibility = View.VISIBLE
                        } else {
                            findViewById<TextView>(R.id.no_data_text_view).visibility = View.GONE
                        }
                        viewAdapter.notifyDataSetChanged()
                    } else {
                        // A failed reply whose data is "token_expired" needs a fresh login. Any
                        // other failure only shows the server's message.
                        if (json.getString("data") == "token_expired"){
                            val message = json.getString("message")
                            // The first callback opens LoginActivity and calls finishAffinity,
                            // which closes this activity and those beneath it in the task, so back
                            // does not return to stale screens.
                            UtilityFunctions.showAlertOnActivity(this@ExamsListActivity, message, "OK", "", false, false, {
                                startActivity(Intent(this@ExamsListActivity, LoginActivity::class.java))
                                finishAffinity()
                            }, {})
                        } else {
                            val message = json.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@ExamsListActivity, message, "OK", "", false, true, {}, {})
                        }
                    }
                } catch (e: JSONException) {
                    // Parse errors are only printed, so the user sees no message and the list
                    // keeps its previous contents on screen.
                    e.printStackTrace()
                }
            }
        }
    }


    inner class ExamsListAdapter : RecyclerView.Adapter<ExamsListAdapter.ViewHolder>() {


        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(
                parent: ViewGroup,
                viewType: Int
        ): ViewHolder {
            // create a new view
            val itemView = LayoutInflater.from(parent.context)
                    .inflate(R.layout.exam_list_item, parent, false)
            return ViewHolder(itemView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.setIsRecyclable(false)
            // Exam fields are non-null strings that default to empty, so an Exam without a title
            // or subject_name shows blank parts here rather than crashing the bind.
            holder.titleTV.text = String.format("%s / %s", examsList[position].title.trim(), examsList[position].subject_name.trim())
            holder.durationTV.text = String.format("Duration: %s min", examsList[position].exam_duration.trim())
            // Total marks is the per-question mark times the question count. For example,
            // correct_mark "2" and questions_count "25" gives 50. toInt throws
            // NumberFormatException for an empty or non-integer string such as "2.5".
            holder.marksTV.text = String.format("Total Marks: %d", examsList[position].correct_mark.toInt()*examsList[position].questions_count.toInt())
            // Both branches set scoredTV's visibility and the button label, so a row never keeps
            // state from another exam type.
            if (examsList[position].type == 1){
                holder.scoredTV.visibility = View.VISIBLE
                holder.attemptBtn.text = "VIEW RESULT"
                holder.scoredTV.text = String.format("Scored Marks: %s", examsList[position].marks.trim())
            } else {
                holder.scoredTV.visibility = View.GONE
                holder.attemptBtn.text = "ATTEMPT NOW"
            }
            // The listener captures position at bind time and reads examsList when clicked.
            // Passing an Exam to putExtra requires Exam to be Serializable or Parcelable.
            holder.attemptBtn.setOnClickListener {
                if (examsList[position].type == 1){
                    startActivity(Intent(this@ExamsListActivity, ShowResultActivity::class.java)
                            .putExtra("exam_class", examsList[position]))
                } else {
                    startActivity(Intent(this@ExamsListActivity, AttendExamActivity::class.java)
                            .putExtra("exam_class", examsList[position]))
                }
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            // Counts the current examsList, which was reassigned by the last successful reply.
            return examsList.size
        }

        /**
         * Each child view is looked up once per holder. A cast throws ClassCastException if
         * exam_list_item gives one of these ids to a view of another type.
         */
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var titleTV = v.findViewById<View>(R.id.titleTV) as TextView
            var durationTV = v.findViewById<View>(R.id.durationTV) as TextView
            var marksTV = v.findViewById<View>(R.id.marksTV) as TextView
            var scoredTV = v.findViewById<View>(R.id.scoredTV) as TextView
            var attemptBtn = v.findViewById<View>(R.id.attemptBtn) as Button
        }
    }

}
