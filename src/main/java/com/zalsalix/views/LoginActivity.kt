/*
 * Signs a student or teacher in. Two toggle buttons choose the role, and the login button checks
 * both fields and the network before an AsyncTask posts the trimmed username and password to that
 * role's endpoint. A successful reply is written to the shared preferences, then the next screen
 * opens and this task's activities close; a failed reply shows the server's message. On API levels
 * above 22 the screen first asks for audio and storage permissions, and it closes if the first
 * requested one is refused.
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

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.zalsalix.R
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions

import java.util.ArrayList
import java.util.HashMap

import kotlinx.android.synthetic.main.activity_login.*

import org.json.JSONException
import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Opened in onCreate before any button can be pressed, so the non-null assertion when the
     * login reply is saved finds it set.
     */
    var sharedPreferences: SharedPreferences? = null

    /**
     * Username and password hold the trimmed field text from the last login press; the background
     * task reads them here, not from the views.
     */
    var username: String = ""

    var password: String = ""

    /**
     * Either "student" or "teacher", set by the toggle buttons. It picks the endpoint, the stored
     * account type and the next screen; any value but "student" is handled as a teacher.
     */
    var login: String = "student"

    /**
     * Filled by checkIfAlreadyhavePermission with each missing permission and then passed to
     * requestForSpecificPermission; it is only created on API levels above 22, the only case where
     * those calls run.
     */
    private lateinit var permissionsList: MutableList<String>

    private val REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS = 124

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_login)

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
            permissionsList = ArrayList()
            if (!checkIfAlreadyhavePermission()) {
                requestForSpecificPermission()
            }
        }

        // Each toggle darkens its own button, gives its underline the accent colour, resets the
        // other pair to the primary colour and records the role.
        button_student.setOnClickListener {
            button_student.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            button_teacher.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            view_student.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
            view_teacher.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            login = "student"
        }

        button_teacher.setOnClickListener {
            button_student.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            button_teacher.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
            view_student.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimary))
            view_teacher.setBackgroundColor(ContextCompat.getColor(this, R.color.colorAccent))
            login = "teacher"
        }

        // Validation runs before the connection check, so an empty field is reported even when
        // offline.
        loginButton.setOnClickListener {
            username = usernameEditText.text.toString().trim()
            password = passwordEditText.text.toString().trim()

            if (validateFields()) {
                if (ConnectionDetector.isConnected(this)) {
                    LoginBackground().execute()
                } else {
                    ConnectionDetector.errorSnackbar(coordinator_layout)
                }
            }
        }

        registerButton.setOnClickListener {
            val intent = Intent(this, RegisterActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Checks the username first and stops at the first empty field, so with both empty only the
     * username shows the error and takes focus.
     */
    private fun validateFields(): Boolean {
        if (username.isEmpty()) {
            usernameEditText.error = "Required field"
            usernameEditText.requestFocus()
            return false
        }

        if (password.isEmpty()) {
            passwordEditText.error = "Required field"
            passwordEditText.requestFocus()
            return false
        }
        return true
    }

    /**
     * Returns true only when audio and both storage permissions are granted, and appends each
     * missing one to permissionsList. Storage is added as a pair, so with audio and read granted
     * but write denied the list holds read and write and the result is false.
     */
    private fun checkIfAlreadyhavePermission(): Boolean {
        var flag = false

        val audioResult = ContextCompat.checkSelfPermission(this@LoginActivity, Manifest.permission.RECORD_AUDIO)

        if (audioResult != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.RECORD_AUDIO)
        } else {
            flag = true
        }

        val readResult = ContextCompat.checkSelfPermission(this@LoginActivity, Manifest.permission.READ_EXTERNAL_STORAGE)
        val writeResult = ContextCompat.checkSelfPermission(this@LoginActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE)

        if (readResult != PackageManager.PERMISSION_GRANTED || writeResult != PackageManager.PERMISSION_GRANTED) {
            permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE)
            permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            flag = false
        }

        return flag
    }

    /**
     * Runs only after a false result, which always added at least one entry to the list.
     */
    private fun requestForSpecificPermission() {
        ActivityCompat.requestPermissions(this@LoginActivity, permissionsList.toTypedArray(),
                REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS)
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        when (requestCode) {
            // Only the first result is checked, which is the audio permission when it was missing
            // and a storage permission otherwise; a denial of that one closes the screen, while a
            // denial of any later entry is ignored. A cancelled request, with no results, counts
            // as a denial.
            REQUEST_CODE_ASK_MULTIPLE_PERMISSIONS -> if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                finish()
            }

            else -> super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Runs the login request off the main thread, with the progress dialog shown while it is
     * pending.
     */
    inner class LoginBackground : AsyncTask<Void, Void, JSONObject?>() {
        override fun onPreExecute() {
            super.onPreExecute()
            UtilityFunctions.showProgressDialog(this@LoginActivity)
        }

        /**
         * Posts the username and password as a form map to api/student/login or api/teacher/login
         * under BASE_URL, chosen by the current role; the parser's result, possibly null, is
         * returned unchanged.
         */
        override fun doInBackground(vararg p0: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val hashMap = HashMap<String, String>()
            hashMap["username"] = username
            hashMap["password"] = password
            val response: JSONObject?

            if (login == "student") {
                response = jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/login", "POST", hashMap)
            } else {
                response = jsonParser.makeHttpRequest(Constants.BASE_URL + "api/teacher/login", "POST", hashMap)
            }

            return response
        }

        override fun onPostExecute(result: JSONObject?) {
            UtilityFunctions.dismissProgressDialog()
            // A null reply only closes the dialog, with no message.
            if (result != null) {
                try {
                    val status = result.getBoolean("status")

                    if (status) {
                        // The user record sits under key "0" inside "data". A missing key throws
                        // JSONException, which is only printed, so nothing is saved and no screen
                        // opens.
                        val data = result.getJSONObject("data").getJSONObject("0")
                        val editor = sharedPreferences!!.edit()
                        editor.putString(Constants.PREFS_STUDENT_NAME, data.getString("name"))
                        editor.putString(Constants.PREFS_STUDENT_USER_ID, data.getString("id"))
                        editor.putString(Constants.PREFS_STUDENT_USERNAME, username)
                        editor.putString(Constants.PREFS_STUDENT_TOKEN, data.getString("token"))
                        // Only student logins read the "demo" flag, which picks DEMO or STUDENT;
                        // teacher logins store TEACHER and leave any earlier demo flag as it was.
                        if (login == "student") {
                            if (data.getBoolean("demo")) {
                                editor.putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.DEMO)
                                editor.putBoolean(Constants.PREFS_IS_DEMO_ACCOUNT, true)
                            } else {
                                editor.putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT)
                                editor.putBoolean(Constants.PREFS_IS_DEMO_ACCOUNT, false)
                            }
                        } else {
                            editor.putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.TEACHER)
                        }
                        editor.putBoolean(Constants.PREFS_IS_LOGIN, true)
                        // commit writes synchronously, so the next screen can read these values as
                        // soon as it starts.
                        editor.commit()

                        if (login == "student") {
                            val intent = Intent(this@LoginActivity, SubjectCategoryActivity::class.java)
                            startActivity(intent)
                        } else {
                            val intent = Intent(this@LoginActivity, ClassSelectActivity::class.java)
                            startActivity(intent)
                        }
                        // Closes this screen and the activities below it in the task, so going
                        // back does not return to the login form.
                        finishAffinity()
                    } else {
                        // Shown in a non-cancelable dialog whose only button, OK, does nothing
                        // more.
                        val msg = result.getString("message")
                        UtilityFunctions.showAlertOnActivity(this@LoginActivity, msg, "OK", "", showNegativeButton = false, cancelable = false, positiveAction = {

                        }, negativeAction = {

                        })
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }
}
