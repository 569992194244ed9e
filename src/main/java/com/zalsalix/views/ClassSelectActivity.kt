/*
 * Shows a signed-in teacher the list of their classes, loaded from the server, and opens a subject
 * screen for the class that is tapped. onCreate reads the saved preferences, greets the user, asks
 * for audio and storage permissions on newer Android versions, and sets up the drawer and the
 * RecyclerView. onResume then starts GetAllClassList whenever there is a connection. That task
 * posts the stored user id and token, rebuilds classList, and tells ClassListAdapter to redraw;
 * the adapter reads classList on every call, so it always shows the last list built. Non-teacher
 * accounts close the screen, and both logout and an expired token restart at LoginActivity.
 */
package com.zalsalix.views

import android.Manifest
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
import android.widget.ImageView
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
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions
import com.google.android.material.navigation.NavigationView
import kotlinx.android.synthetic.main.activity_class_select.*
import org.json.JSONException
import org.json.JSONObject

class ClassSelectActivity : AppCompatActivity(),
    NavigationView.OnNavigationItemSelectedListener {

    /**
     * Assigned in onCreate before anything else runs; the later non-null reads in onResume, the
     * logout action and the background task depend on that order.
     */
    private var sharedPreferences: SharedPreferences? = null
    /**
     * A successful load assigns a new list here rather than clearing the old one. The adapter
     * reads this property each time, so it sees the new list once notified.
     */
    var classList = ArrayList<ClassItem>()
    private lateinit var recyclerView: RecyclerView
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_class_select)

        sharedPreferences = getSharedPreferences(
            Constants.PREFS_NAME,
            MODE_PRIVATE
        )

        // If no name is stored, the default empty string is appended, leaving just "Hi ".
        welcomeTextView.text = "Hi " + sharedPreferences!!.getString(
            Constants.PREFS_STUDENT_NAME,
            ""
        )

        // Runtime permissions are requested only when SDK_INT is above LOLLIPOP_MR1, i.e. API 23
        // and up. permissionsList must exist before checkIfAlreadyhavePermission adds to it, and
        // this is the only place it is created.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            permissionsList = ArrayList<String>()

            // Returns true only when all three permissions are already granted; each missing one
            // is queued in permissionsList for the request.
            val finalPermissions = checkIfAlreadyhavePermission()
            if (!finalPermissions) {
                requestForSpecificPermission()
            }
        }

        val nav_view: NavigationView = findViewById(R.id.nav_view)
        var drawer = findViewById<DrawerLayout>(R.id.drawer_layout)
        // The drawer is opened from the right edge.
        action_menu.setOnClickListener {
            drawer.openDrawer(Gravity.RIGHT)
        }

        nav_view.setNavigationItemSelectedListener(this)

        AppUpdateValidation.getUpdateChecker(this@ClassSelectActivity)

        // The exams button is hidden on this screen.
        gotoExamsButton.visibility = View.GONE

        viewManager = LinearLayoutManager(this)
        // The adapter is attached while classList is still empty, so it shows no rows until the
        // first load finishes.
        viewAdapter = ClassListAdapter()
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            setHasFixedSize(true)
            layoutManager = viewManager
            adapter = viewAdapter

        }
    }

    /**
     * Runs on every resume, including a return from SubjectTeacherActivity, so the list is fetched
     * again each time. When no account type is stored it counts as STUDENT, and the screen closes
     * as it does for any non-teacher. With no connection, only a snackbar is shown and the
     * previous list stays.
     */
    override fun onResume() {
        super.onResume()
        if (ConnectionDetector.isConnected(this)) {
            if (sharedPreferences!!.getInt(
                    Constants.PREFS_ACCOUNT_TYPE,
                    Constants.STUDENT
                ) == Constants.TEACHER
            ) {
                GetAllClassList().execute()
            } else {
                this.finish()
            }
        } else {
            val coordinatorLayout = findViewById<CoordinatorLayout>(R.id.coordinator_layout)
            ConnectionDetector.errorSnackbar(coordinatorLayout)
        }
    }

    /**
     * One row of the list, filled from the "id" and "name" fields of each entry the server
     * returns.
     */
    class ClassItem {
        var className = ""
        var classID = ""
    }

    /**
     * Only logout has an action, but every item returns true and is reported as handled. On
     * confirm, commit clears all preferences synchronously before the login screen starts.
     * finishAffinity then closes this activity and those below it in the task, so Back cannot
     * return here.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.action_logout) {
            UtilityFunctions.showAlertOnActivity(
                this, "Are you sure, logout?", "YES",
                "NO", true, true,
                {
                    sharedPreferences!!.edit().clear().commit()
                    startActivity(
                        Intent(
                            this@ClassSelectActivity,
                            LoginActivity::class.java
                        )
                    )
                    finishAffinity()
                }, {

                })
        }
        return true
    }

    /**
     * Declared inner so it can read the activity's preferences and replace classList.
     * doInBackground runs off the main thread; onPostExecute runs on the main thread, where views
     * may be touched.
     */
    inner class GetAllClassList : AsyncTask<Void?, Void?, JSONObject?>() {
        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg params: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val params1 =
                HashMap<String, String>()
            // A missing user id or token is sent as an empty string.
            params1["user_id"] = sharedPreferences!!.getString(
                Constants.PREFS_STUDENT_USER_ID,
                ""
            )!!
            params1["token"] = sharedPreferences!!.getString(
                Constants.PREFS_STUDENT_TOKEN,
                ""
            )!!

            // The parsed response is passed to onPostExecute; a null result is ignored there and
            // the current list stays.
            return jsonParser.makeHttpRequest(
                Constants.BASE_URL + "api/teacher/get_all_class_list",
                "POST",
                params1
            )
        }

        override fun onPostExecute(result: JSONObject?) {
            if (result != null) {
                try {
                    // Expects a boolean "status". When it is true, "data" is an array of objects
                    // with "id" and "name"; when it is false, "data" is a string and "message" is
                    // the text to show. A missing key throws JSONException, which is only printed,
                    // so no dialog appears.
                    val status = result.getBoolean("status")
                    if (status) {

                        classList = ArrayList()
                        val dataArray = result.getJSONArray("data")
                        val length = dataArray.length()
                        for (i in 0 until length) {
                            val item = ClassItem()
                            item.classID = dataArray.getJSONObject(i).getString("id")
                            item.className = dataArray.getJSONObject(i).getString("name")
                            classList.add(item)
                        }
                        // An empty array, e.g. "data": [], gives size 0 and shows the empty-state
                        // text; any rows hide it.
                        if (classList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }
                        viewAdapter.notifyDataSetChanged()

                    } else {
                        // When "data" is "token_expired", a one-button dialog sends the user to
                        // login and closes the task. Unlike logout, the stored preferences are not
                        // cleared. Any other failure shows the message with an OK button that does
                        // nothing more.
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@ClassSelectActivity,
                                result.getString("message"),
                                "OK", "", false, false,
                                {
                                    startActivity(
                                        Intent(
                                            this@ClassSelectActivity,
                                            LoginActivity::class.java
                                        )
                                    )
                                    finishAffinity()
                                }, {
                                })
                        } else {
                            UtilityFunctions.showAlertOnActivity(
                                this@ClassSelectActivity,
                                result.getString("message"),
                                "OK", "", false, true,
                                {

                                }, {

                                })
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    inner class ClassListAdapter : RecyclerView.Adapter<ClassListAdapter.ViewHolder>() {

        /**
         * Looks up the row's text and image views once per inflated row, so binding does not
         * search again.
         */
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var classNameTextView = v.findViewById(R.id.subjecName) as TextView
            var classImageView = v.findViewById(R.id.subjectImage) as ImageView
        }

        override fun onCreateViewHolder(
            parent: ViewGroup,
            viewType: Int
        ): ClassListAdapter.ViewHolder {
            // attachToRoot is false because RecyclerView attaches the row itself.
            val v = LayoutInflater.from(parent.context).inflate(
                R.layout.subject_list_item,
                parent, false
            )

            return ViewHolder(
                v
            )
        }

        override fun onBindViewHolder(holder: ClassListAdapter.ViewHolder, position: Int) {
            holder.classNameTextView.text = classList[position].className
            // Class rows reuse the subject row layout with its image hidden.
            holder.classImageView.visibility = View.GONE
            // A tap opens SubjectTeacherActivity with the bound row's classID as the "class_id"
            // extra.
            holder.itemView.setOnClickListener {
                startActivity(
                    Intent(
                        this@ClassSelectActivity,
                        SubjectTeacherActivity::class.java
                    ).putExtra(
                        "class_id",
                        classList[position].classID
                    )
                )
            }
        }

        override fun getItemCount(): Int {
            return classList.size
        }


    }

    /**
     * Passed with the request and matched in onRequestPermissionsResult to recognise its result.
     */
    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124

    /**
     * Example: audio granted but write denied queues READ and WRITE and returns false. Audio
     * denied with both storage permissions granted queues only RECORD_AUDIO and returns false. The
     * two storage permissions are always queued together if either one is missing.
     */
    private fun checkIfAlreadyhavePermission(): Boolean {
        var result = false

        var audioResult: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.RECORD_AUDIO
        )

        var readResult: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.READ_EXTERNAL_STORAGE
        )

        var writeResult: Int = ContextCompat.checkSelfPermission(
            this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
        )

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

    /**
     * Show Permission Request Screen
     */
    private fun requestForSpecificPermission() {
        // The dialog's answer arrives in onRequestPermissionsResult under
        // REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS.
        var p: Array<String> = permissionsList.toTypedArray()
        ActivityCompat.requestPermissions(
            this,
            p,
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS
        )
    }


    /**
     * Holds only the permissions still missing. It is initialised in onCreate on API 23 and above,
     * and filled by checkIfAlreadyhavePermission before requestForSpecificPermission reads it.
     */
    private lateinit var permissionsList: MutableList<String>

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        // Request codes other than this screen's own are passed to the superclass.
        when (requestCode) {
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> {
                // Only the first grant result is read. Its permission is RECORD_AUDIO when that
                // was missing, otherwise READ_EXTERNAL_STORAGE. If it was denied, or the request
                // was cancelled with no results, the screen closes, whatever the other results
                // were.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    this@ClassSelectActivity.finish()
                }

            }
            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }

    }
}
