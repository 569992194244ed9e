/*
 * Lets a user register a demo student account. When the screen opens it fetches the class list in
 * the background. The class button shows that list in a dialog and keeps the chosen class id. The
 * register button trims and checks the form, then posts it in the background. On success it stores
 * the returned identity and token in shared preferences and opens SubjectCategoryActivity as a
 * fresh task. The form fields and classList are activity state, written on the main thread and
 * read by the background tasks.
 */
package com.zalsalix.views

import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.AsyncTask
import android.os.Bundle
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.zalsalix.R
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions

import java.util.HashMap

import kotlinx.android.synthetic.main.activity_register.*

import org.json.JSONException
import org.json.JSONObject

class RegisterActivity : AppCompatActivity() {
    /**
     * Assigned in onCreate; the `!!` in CreateDemoAccountBackground.onPostExecute relies on
     * onCreate having run first.
     */
    var sharedPreferences: SharedPreferences? = null
    var name = ""
    var username = ""
    var mobile = ""
    var password = ""
    /**
     * Stays empty until a class is picked in the dialog, so validateFields blocks registration
     * until one is chosen.
     */
    var classid = ""
    /**
     * GetClassList replaces this list with a new one instead of adding to it. The dialog builds
     * its adapter from whichever list is current when the button is clicked, so opening it before
     * the fetch finishes shows no rows.
     */
    var classList: ArrayList<ClassItem> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_register)

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        registerButton.setOnClickListener {
            // Values are copied into fields because CreateDemoAccountBackground.doInBackground
            // reads them later on a worker thread.
            name = nameEditText.text.toString().trim()
            username = usernameEditText.text.toString().trim()
            mobile = mobileEditText.text.toString().trim()
            password = passwordEditText.text.toString().trim()

            if (validateFields()) {
                if (ConnectionDetector.isConnected(this@RegisterActivity)) {
                    // A fresh task is created on each click, because an AsyncTask instance can be
                    // executed only once.
                    CreateDemoAccountBackground().execute()
                } else
                    ConnectionDetector.errorSnackbar(coordinator_layout)
            }
        }

        classButton.setOnClickListener {
            val dialog = Dialog(this@RegisterActivity)
            dialog.setCancelable(false)
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            dialog.window!!.attributes.windowAnimations = R.style.DialogAnimation
            dialog.setContentView(R.layout.dialog_dropdown)
            val lp = WindowManager.LayoutParams()
            // The params are copied from the window before show and assigned after it, so the
            // dialog ends up wrapping its content in both dimensions.
            lp.copyFrom(dialog.window!!.attributes)
            lp.width = WindowManager.LayoutParams.WRAP_CONTENT
            lp.height = WindowManager.LayoutParams.WRAP_CONTENT
            dialog.show()
            dialog.window!!.attributes = lp

            val selectListView: ListView = dialog.findViewById(R.id.select_listview)
            val classAdapter = ClassAdapter(classList, this@RegisterActivity)
            selectListView.adapter = classAdapter
            selectListView.onItemClickListener =
                    AdapterView.OnItemClickListener { parent, view, position, id ->
                        val item = parent.getItemAtPosition(position) as ClassItem
                        // Only the id is kept for the request; the button shows the class name as
                        // feedback.
                        classid = item.classID
                        classButton.setText(item.className)
                        dialog.dismiss()
                    }

            val selectTitle: TextView = dialog.findViewById(R.id.select_title)
            selectTitle.text = "Class"
            val btn_cancel: Button = dialog.findViewById(R.id.cancel)
            btn_cancel.setOnClickListener { dialog.dismiss() }
            // Every key is consumed; back (KEYCODE_BACK) closes the dialog
            dialog.setOnKeyListener { _, keyCode, _ ->
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    dialog.dismiss()
                }
                true
            }
        }

        // The class list is requested once per creation of the activity. If the device is offline
        // here, the dialog stays empty until the activity is created again.
        if (ConnectionDetector.isConnected(this)) {
            GetClassList().execute()
        } else
            ConnectionDetector.errorSnackbar(coordinator_layout)
    }

    /**
     * Checks run in order and stop at the first failure, which gets the error text and the focus.
     * Example: mobile "98765" is non-empty but has length 5, so it fails the length check with
     * "Invalid mobile number". Mobile is checked only for length, not for digits.
     */
    private fun validateFields(): Boolean {
        if (name.length == 0) {
            nameEditText.error = "Required field"
            nameEditText.requestFocus()
            return false
        }
        if (username.length == 0) {
            usernameEditText.error = "Required field"
            usernameEditText.requestFocus()
            return false
        }
        if (mobile.length == 0) {
            mobileEditText.error = "Required field"
            mobileEditText.requestFocus()
            return false
        }
        if (mobile.length != 10) {
            mobileEditText.error = "Invalid mobile number"
            mobileEditText.requestFocus()
            return false
        }
        if (password.length == 0) {
            passwordEditText.error = "Required field"
            passwordEditText.requestFocus()
            return false
        }
        if (classid.length == 0) {
            // A missing class also opens the selection dialog through performClick, so the user
            // can pick one at once.
            classButton.error = "Required field"
            classButton.performClick()
            return false
        }

        // Clears any class error left by an earlier failed attempt, since choosing a class only
        // changes the button text.
        classButton.error = null
        return true
    }

    inner class CreateDemoAccountBackground : AsyncTask<Void, Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
            UtilityFunctions.showProgressDialog(this@RegisterActivity)
        }

        /**
         * Sends all five form fields. A null result from makeHttpRequest is handled in
         * onPostExecute.
         */
        override fun doInBackground(vararg params: Void): JSONObject? {
            val jParser = JsonParser()
            val data = HashMap<String, String>()
            data["name"] = name
            data["username"] = username
            data["mobile"] = mobile
            data["password"] = password
            data["classid"] = classid
            return jParser.makeHttpRequest(Constants.BASE_URL + "api/student/create_demo_account", "POST", data)
        }

        override fun onPostExecute(result: JSONObject?) {
            UtilityFunctions.dismissProgressDialog()
            // On a null result the progress dialog is closed and nothing else is shown.
            if (null != result) {
                try {
                    if (result.getBoolean("status")) {
                        // Every key is read before commit. If any is missing, JSONException skips
                        // the commit and nothing is saved.
                        val data = result.getJSONObject("data")

                        val editor = sharedPreferences!!.edit()
                        editor.putString(Constants.PREFS_STUDENT_NAME, data.getString("name"))
                        editor.putString(Constants.PREFS_STUDENT_USER_ID, data.getString("id"))
                        editor.putString(Constants.PREFS_STUDENT_USERNAME, data.getString("username"))
                        editor.putString(Constants.PREFS_STUDENT_TOKEN, data.getString("token"))
                        editor.putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.DEMO)
                        editor.putBoolean(Constants.PREFS_IS_DEMO_ACCOUNT, true)
                        editor.putBoolean(Constants.PREFS_IS_LOGIN, true)
                        // commit writes synchronously, so the login state is stored before the
                        // next activity starts.
                        editor.commit()

                        startActivity(Intent(this@RegisterActivity, SubjectCategoryActivity::class.java))
                        // Closes this activity and the ones below it in the task, so Back does not
                        // return to registration.
                        finishAffinity()
                    } else
                        UtilityFunctions.showAlertOnActivity(this@RegisterActivity, result.getString("message"), "OK", "", false, true, {}, {})
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    private inner class GetClassList : AsyncTask<Void, Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
            UtilityFunctions.showProgressDialog(this@RegisterActivity)
        }

        /**
         * The class list request sends an empty parameter map.
         */
        override fun doInBackground(vararg params: Void): JSONObject? {
            val jParser = JsonParser()
            val data = HashMap<String, String>()
            return jParser.makeHttpRequest(Constants.BASE_URL + "api/student/get_class_list", "POST", data)
        }

        override fun onPostExecute(result: JSONObject?) {
            UtilityFunctions.dismissProgressDialog()
            if (null != result) {
                try {
                    if (result.getBoolean("status")) {
                        // Replacing the list keeps repeated loads from duplicating rows. A false
                        // status leaves the previous list untouched.
                        classList = ArrayList()
                        val data = result.getJSONArray("data")
                        for (i in 0 until data.length()) {
                            val obj = ClassItem()
                            // If an element lacks "id" or "name", JSONException stops the loop,
                            // leaving classList holding only the items added before it.
                            obj.classID = data.getJSONObject(i).getString("id")
                            obj.className = data.getJSONObject(i).getString("name")
                            classList.add(obj)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Shows each ClassItem's className in the platform's single-line row layout.
     */
    class ClassAdapter(data: ArrayList<ClassItem>, context: Context) : ArrayAdapter<ClassItem>(context, android.R.layout.simple_list_item_1, data) {
        private var lastPosition = -1

        private class ViewHolder {
            var txtName: TextView? = null
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Get the data item for this position
            val item = getItem(position)
            // Check if an existing view is being reused, otherwise inflate the view
            val view: View
            // On first inflation the holder caches the row's text view in the view tag. Recycled
            // rows read it back instead of calling findViewById again.
            val viewHolder: ViewHolder // view lookup cache stored in tag
            if (convertView == null) {
                viewHolder = ViewHolder()
                view = LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_1, parent,false)
                viewHolder.txtName = view.findViewById(android.R.id.text1)
                view.tag = viewHolder
            } else {
                viewHolder = convertView.tag as ViewHolder
                view = convertView
            }
            lastPosition = position
            // A null item leaves the row text null.
            viewHolder.txtName?.text = item?.className
            return view
        }
    }

    /**
     * Rows are cast back to this type in the dialog's click listener, which reads classID and
     * className.
     */
    class ClassItem {
        var className = ""
        var classID = ""
    }
}
