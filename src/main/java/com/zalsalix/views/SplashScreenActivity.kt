/*
 * Rewrites the stored account type, then waits 3000 ms and opens the next screen based on the
 * login flag and account type. The preferences are read and written in onCreate and read again in
 * the delayed block. onDestroy removes that block if the activity goes away first.
 */
package com.zalsalix.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.os.Handler
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

import com.zalsalix.R
import com.zalsalix.utils.Constants

import kotlinx.android.synthetic.main.activity_splash_screen.*

class SplashScreenActivity : AppCompatActivity() {


    private var sharedPreferences: SharedPreferences? = null
    // Created while the activity is built on the main thread, so the delayed block runs on the
    // main thread and can start activities.
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_splash_screen)

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        versionTextView.text = "Ver 2.3.2"

        // A TEACHER value is kept as it is. Any other value becomes DEMO when the demo flag is set
        // and STUDENT otherwise. commit() writes before returning, so the log line and the delayed
        // check read the new value.
        sharedPreferences!!.edit().apply {
            if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) != Constants.TEACHER)
                if (sharedPreferences!!.getBoolean(Constants.PREFS_IS_DEMO_ACCOUNT, false))
                    putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.DEMO)
                else
                    putInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT)
        }.commit()

        Log.e("type", sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT).toString())

        // After 3000 ms, logged-in users go to their home screen by account type; everyone else
        // goes to login; leaving the splash first (Back) cancels it in onDestroy.
        handler.postDelayed({
            if (sharedPreferences!!.getBoolean(Constants.PREFS_IS_LOGIN, false)) {
                if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) != Constants.TEACHER)
                    startActivity(Intent(this, SubjectCategoryActivity::class.java))
                else
                    startActivity(Intent(this, ClassSelectActivity::class.java))
                // Clears every activity below this one in the task, so Back from the home screen
                // cannot return to earlier screens.
                finishAffinity()
            } else {
                startActivity(Intent(this, LoginActivity::class.java))
            }
            finish()
        }, 3000)
    }

    override fun onDestroy() {
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
