/*
 * Shows the signed-in user's subjects in a list and opens a chosen subject in MainActivity. The
 * list is reloaded from the server on each onResume, and the stored account type decides what
 * happens: student accounts get the full list, the exams button and a notification count badge,
 * demo accounts get the demo list, and any other type closes the screen. Each AsyncTask posts the
 * stored user id and token in the background, then on the main thread builds a new subjectList and
 * notifies the adapter, which reads that field on every bind. The drawer offers logout, and
 * onCreate may ask for audio and storage permissions first.
 */
package com.zalsalix.views

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Build
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalsalix.R
import com.zalsalix.utils.AppUpdateValidation
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants.BASE_URL
import com.zalsalix.utils.Constants.DEMO
import com.zalsalix.utils.Constants.PREFS_ACCOUNT_TYPE
import com.zalsalix.utils.Constants.PREFS_NAME
import com.zalsalix.utils.Constants.PREFS_STUDENT_NAME
import com.zalsalix.utils.Constants.PREFS_STUDENT_TOKEN
import com.zalsalix.utils.Constants.PREFS_STUDENT_USER_ID
import com.zalsalix.utils.Constants.STUDENT
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions
import com.google.android.material.navigation.NavigationView
import com.squareup.picasso.Picasso

import kotlinx.android.synthetic.main.activity_subject_category.*

import org.json.JSONException
import org.json.JSONObject

class SubjectCategoryActivity: AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {
    /**
     * Set in onCreate; every later use dereferences it with !!, so nothing may read it before
     * onCreate has run.
     */
    private var sharedPreferences: SharedPreferences? = null
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Replaced by a new list, not cleared, on each successful fetch. The adapter reads this field
     * directly, so the new list is what it shows after notifyDataSetChanged.
     */
    var subjectList: ArrayList<SubjectItem> = arrayListOf<SubjectItem>()
    /**
     * Passed to requestPermissions and matched again in onRequestPermissionsResult to recognise
     * this request's answer.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124
    /**
     * Only initialised on API levels above 22. checkIfAlreadyhavePermission fills it with the
     * permissions still missing, and requestForSpecificPermission sends that list.
     */
    private lateinit var permissionsList: MutableList<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_subject_category)

        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

        // If no name is stored, the empty default leaves the greeting as just "Hi ".
        welcomeTextView.text = "Hi " + sharedPreferences!!.getString(PREFS_STUDENT_NAME, "")

        // Runtime permission prompts exist only from API 23 on, so older devices skip both the
        // check and the request.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            permissionsList = ArrayList()
            if (!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission()
            }
        }

        // On return, onResume runs after onCreate and shows the button for student accounts.
        val drawer = findViewById(R.id.drawer_layout) as DrawerLayout
        findViewById<ImageView>(R.id.action_menu).setOnClickListener {
            // The drawer is opened from the right edge, so the layout's NavigationView must use
            // that gravity.
            drawer.openDrawer(Gravity.RIGHT)
        }
        //nav view
        val navigationView = findViewById(R.id.nav_view) as NavigationView
        navigationView.setNavigationItemSelectedListener(this)

        AppUpdateValidation.getUpdateChecker(this)

        // use a linear layout manager
        viewManager = LinearLayoutManager(this)

        // specify an viewAdapter
        viewAdapter = SubjectListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }

        // Hidden here; onResume shows it again only for student accounts, and it stays hidden for
        // demo accounts.
        findViewById<LinearLayout>(R.id.gotoExamsButton).visibility = View.GONE
    }

    override fun onResume() {
        super.onResume()
        // When no account type is stored, the STUDENT default makes the screen act as the student
        // view.
        if(sharedPreferences!!.getInt(PREFS_ACCOUNT_TYPE, STUDENT) == STUDENT) {
            findViewById<LinearLayout>(R.id.gotoExamsButton).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.gotoExamsButton).setOnClickListener {
                startActivity(Intent(this, ExamsListActivity::class.java))
            }
            //Get All Subject List GetAllSubjectList
            if(ConnectionDetector.isConnected(this)) {
                // These requests run on every resume, so coming back from another screen refetches
                // the list and the count.
                GetAllSubjectList().execute()
                GetNotificationCount().execute()
            }
            else
                ConnectionDetector.errorSnackbar(findViewById<CoordinatorLayout>(R.id.coordinator_layout))

            // The notification entry is shown and wired only for students; for demo accounts it
            // keeps its layout visibility.
            findViewById<FrameLayout>(R.id.notificationsFL).visibility = View.VISIBLE
            findViewById<FrameLayout>(R.id.notificationsFL).setOnClickListener {
                startActivity(Intent(this, NotificationsActivity::class.java))
            }
        }
        else if(sharedPreferences!!.getInt(PREFS_ACCOUNT_TYPE, STUDENT) == DEMO) {
            if(ConnectionDetector.isConnected(this))
                GetDemoSubjectList().execute()
            else
                ConnectionDetector.errorSnackbar(findViewById<CoordinatorLayout>(R.id.coordinator_layout))
        }
        else {
            // Any stored account type other than STUDENT or DEMO closes this screen.
            finish()
        }
    }
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        when (item.itemId) {
            R.id.logout -> {
                // On YES, all stored preferences are wiped, including the token and account type.
                // commit() writes them before the login screen starts, and finishAffinity removes
                // this screen so Back cannot return to it.
                UtilityFunctions.showAlertOnActivity(this, "Are you sure, logout?", "YES", "NO", true, true, {
                    sharedPreferences!!.edit().clear().commit()
                    startActivity(Intent(this, LoginActivity::class.java))
                    finishAffinity()
                }, {})
            }
        }
        // Returns true for every item, so any tapped item is shown as selected, not only logout.
        return true
    }
    /**
     * Returns true only when all three permissions are granted. For example, if audio is granted
     * but storage is not, result is first set true and then reset to false. If only audio is
     * missing, result stays false. If either storage permission is missing, both are queued.
     * Missing permissions are appended to permissionsList, so calling this twice would queue
     * duplicates.
     */
    private fun checkIfAlreadyhavePermission(): Boolean {
        var result = false
        val audioResult = ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
        val readResult = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
        val writeResult = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        if (audioResult != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.RECORD_AUDIO)
        } else {
            result = true
        }
        if (readResult != PackageManager.PERMISSION_GRANTED || writeResult != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            result = false
        }
        return result
    }

    private fun requestForSpecificPermission() {
        // RECORD_AUDIO, when missing, is queued first, so its answer is the first entry that
        // onRequestPermissionsResult checks.
        ActivityCompat.requestPermissions(this, permissionsList.toTypedArray(), REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the first entry of grantResults decides whether the screen stays open. It
            // belongs to the first permission requested: RECORD_AUDIO if it was missing, otherwise
            // READ_EXTERNAL_STORAGE. A denial of any later permission in the same request is not
            // checked here. A cancelled request, with no results, closes it as a denial does.
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish()
            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Loads the full subject list for a student account. The response must hold a boolean status
     * and, on success, a data array of objects with id, image and name strings.
     */
    internal inner class GetAllSubjectList : AsyncTask<Void, Void, JSONObject>() {

        /**
         * Adds nothing to the default; no progress view is shown while the request runs.
         */
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg args: Void): JSONObject? {

            // Building Parameters
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            // A missing key yields the empty default, so the request is still sent, with empty
            // credentials.
            params["user_id"] = sharedPreferences!!.getString(PREFS_STUDENT_USER_ID, "")!!
            params["token"] = sharedPreferences!!.getString(PREFS_STUDENT_TOKEN, "")!!

            //getting the subject list by making HTTP request
            return jsonParser.makeHttpRequest(
                BASE_URL + "api/student/get_all_subject_list",
                "POST", params
            )
        }

        /**
         * A null result, such as no response, leaves the list, the no-data text and the adapter
         * unchanged.
         */
        override fun onPostExecute(json: JSONObject?) {
            if (json != null) {
                try {
                    // A missing status, or a data value of the wrong type, throws JSONException
                    // and is only logged, so the screen keeps its previous content.
                    if (json.getBoolean("status")) {
                        subjectList = arrayListOf<SubjectItem>()
                        val jsonArray = json.getJSONArray("data")
                        // Each element must have all three keys; the first one lacking a key
                        // throws and ends the loop before the adapter is notified.
                        for (i in 0 until jsonArray.length()) {
                            val item = SubjectItem()
                            item.subjectID = jsonArray.getJSONObject(i).getString("id")
                            item.subjectImage = jsonArray.getJSONObject(i).getString("image")
                            item.subjectName = jsonArray.getJSONObject(i).getString("name")
                            subjectList.add(item)
                        }

                        // An empty data array shows the no-data text instead of an empty list.
                        if(subjectList.size ==0){
                            no_data_text_view.visibility = View.VISIBLE
                        }
                        else{
                            no_data_text_view.visibility = View.GONE
                        }

                        // Needed because the adapter holds no copy: it redraws from the replaced
                        // subjectList only when told to.
                        viewAdapter.notifyDataSetChanged()
                    } else {
                        // On a failed status, a data value of "token_expired" marks an ended
                        // session: the OK-only alert sends the user to login and closes this
                        // screen's task.
                        if (json.getString("data") == "token_expired") {
                            val string = json.getString("message")

                            UtilityFunctions.showAlertOnActivity(
                                this@SubjectCategoryActivity,
                                string,
                                "OK",
                                "",
                                false,
                                false,
                                {
                                    startActivity(
                                        Intent(
                                            this@SubjectCategoryActivity,
                                            LoginActivity::class.java
                                        )
                                    )
                                    finishAffinity()
                                },
                                {})
                        } else {

                            val string = json.getString("message")

                            // Any other failure shows the server's message with only an OK button
                            // and no action on either choice.
                            UtilityFunctions.showAlertOnActivity(
                                this@SubjectCategoryActivity,
                                string,
                                "OK",
                                "",
                                false,
                                true,
                                {},
                                {})
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Used for demo accounts; apart from the endpoint it sends the same parameters and handles the
     * response in the same way as GetAllSubjectList.
     */
    internal inner class GetDemoSubjectList : AsyncTask<Void, Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg args: Void): JSONObject? {

            // Building Parameters
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            params["user_id"] = sharedPreferences!!.getString(PREFS_STUDENT_USER_ID, "")!!
            params["token"] = sharedPreferences!!.getString(PREFS_STUDENT_TOKEN, "")!!

            //getting the demo subject list by making HTTP request
            return jsonParser.makeHttpRequest(
                BASE_URL + "api/student/get_demo_subject_list",
                "POST", params
            )
        }

        override fun onPostExecute(json: JSONObject?) {
            if (json != null) {
                try {
                    if (json.getBoolean("status")) {
                        subjectList = arrayListOf<SubjectItem>()
                        val jsonArray = json.getJSONArray("data")
                        for (i in 0 until jsonArray.length()) {
                            val item = SubjectItem()
                            item.subjectID = jsonArray.getJSONObject(i).getString("id")
                            item.subjectImage = jsonArray.getJSONObject(i).getString("image")
                            item.subjectName = jsonArray.getJSONObject(i).getString("name")
                            subjectList.add(item)
                        }

                        if(subjectList.size ==0){
                            no_data_text_view.visibility = View.VISIBLE
                        }
                        else{
                            no_data_text_view.visibility = View.GONE
                        }

                        viewAdapter.notifyDataSetChanged()
                    } else {
                        // As in GetAllSubjectList, an expired token leads back to the login screen
                        // through the alert.
                        if (json.getString("data") == "token_expired") {
                            val string = json.getString("message")

                            UtilityFunctions.showAlertOnActivity(
                                this@SubjectCategoryActivity,
                                string,
                                "OK",
                                "",
                                false,
                                false,
                                {
                                    startActivity(
                                        Intent(
                                            this@SubjectCategoryActivity,
                                            LoginActivity::class.java
                                        )
                                    )
                                    finishAffinity()
                                },
                                {})
                        } else {

                            val string = json.getString("message")

                            UtilityFunctions.showAlertOnActivity(
                                this@SubjectCategoryActivity,
                                string,
                                "OK",
                                "",
                                false,
                                true,
                                {},
                                {})
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }


    /**
     * Fields default to empty strings. subjectImage holds only a file name, which the adapter
     * appends to the server's image path.
     */
    class SubjectItem{
        var subjectID :String =""
        var subjectName :String =""
        var subjectImage = ""
    }

    inner class SubjectListAdapter : RecyclerView.Adapter<SubjectListAdapter.ViewHolder>() {
        // Provide a reference to the views for each data item.
        // Each item shows the subject name in a TextView and its image in an ImageView.
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var subjectNameTextView: TextView
            var subjectImageView: ImageView
            init {
                // Both ids must exist in subject_list_item, or the view lookup fails when the row
                // is created.
                subjectNameTextView = v.findViewById(R.id.subjecName) as TextView
                subjectImageView = v.findViewById(R.id.subjectImage) as ImageView
            }
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SubjectListAdapter.ViewHolder {
            // create a new view
            val textView = LayoutInflater.from(parent.context)
                .inflate(R.layout.subject_list_item, parent, false)
            // The inflated view is the whole list row, despite the variable's name.
            return ViewHolder(textView)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element
            holder.subjectNameTextView.text = subjectList[position].subjectName
            // The image URL is BASE_URL + "assets/images/" + the stored name; an image value of
            // "math.png" loads BASE_URL + "assets/images/math.png".
            Picasso.get()
                .load(BASE_URL + "assets/images/" + subjectList[position].subjectImage)
                .into(holder.subjectImageView)

            holder.itemView.setOnClickListener {
                // The listener captures the position from bind time and sends that subject's id as
                // the "subject_id" extra.
                startActivity(Intent(this@SubjectCategoryActivity,MainActivity::class.java).putExtra("subject_id", subjectList[position].subjectID))
            }
        }

        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            // Follows whichever list subjectList currently refers to, so the count matches the
            // rows after notifyDataSetChanged.
            return subjectList.size
        }
    }

    /**
     * Fetches the notification count for student accounts and shows it in the countTV badge.
     */
    private inner class GetNotificationCount : AsyncTask<Void, Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()

        }

        override fun doInBackground(vararg args: Void): JSONObject? {

            // Building Parameters
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            params["user_id"] = sharedPreferences!!.getString(PREFS_STUDENT_USER_ID, "")!!
            params["token"] = sharedPreferences!!.getString(PREFS_STUDENT_TOKEN, "")!!

            //getting the notification count by making HTTP request
            return jsonParser.makeHttpRequest(
                BASE_URL + "api/student/get_notification_count",
                "POST", params
            )
        }

        override fun onPostExecute(json: JSONObject?) {
            try {
                // A null result or a false status leaves the badge as it was.
                if (json != null && json.getBoolean("status")) {
                    val str = json.getString("data")
                    // toLongOrNull turns "3" into 3 and shows it; "0" gives 0, and a non-numeric
                    // or empty value gives null, and both hide the badge.
                    val count = str.toLongOrNull()

                    if (count != null && count > 0) {
                        countTV.visibility = View.VISIBLE
                        countTV.text = count.toString()
                    }
                    else {
                        countTV.visibility = View.GONE
                    }
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }

        }
    }
}
