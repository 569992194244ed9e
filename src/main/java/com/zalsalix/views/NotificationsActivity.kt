/*
 * Shows a student's server-side notifications as an endlessly scrolling list. onCreate returns
 * early for non-student accounts, then wires the RecyclerView and starts the first
 * GetNotificationList request. A scroll listener asks for more entries as the user nears the end
 * of the list. Each request runs on a background thread, and onPostExecute appends the parsed
 * entries to notfnsArrayList, updates totalCount and pageNo, and refreshes the adapter. The
 * isLoading flag is set before every execute and cleared after a page with status true is parsed,
 * so no second request starts while one is pending. The adapter turns each entry into a styled
 * sentence chosen by its message kind and read state.
 */
package com.zalsalix.views

import android.annotation.SuppressLint
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.graphics.Typeface
import android.os.AsyncTask
import android.os.Bundle
import android.text.Spannable
import android.text.Spanned
import android.text.SpannableString
import android.text.SpannableStringBuilder
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalsalix.R
import com.zalsalix.model.Notfns
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants.BASE_URL
import com.zalsalix.utils.Constants.NotifnObj
import com.zalsalix.utils.Constants.PREFS_ACCOUNT_TYPE
import com.zalsalix.utils.Constants.PREFS_NAME
import com.zalsalix.utils.Constants.PREFS_STUDENT_TOKEN
import com.zalsalix.utils.Constants.PREFS_STUDENT_USER_ID
import com.zalsalix.utils.Constants.STUDENT
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar
import java.text.SimpleDateFormat
import java.util.Locale
import org.json.JSONException
import org.json.JSONObject

@Suppress("DEPRECATION")
class NotificationsActivity : AppCompatActivity() {
    /**
     * Progress dialog created only for requests started with showLoading true, which is just the
     * first load; every response dismisses it if present.
     */
    private var dialog: Dialog? = null
    private var sharedPreferences: SharedPreferences? = null

    /**
     * Sent as page_no, but it is set to the number of items already loaded, so it works as an
     * offset: after a first response of 10 entries it becomes 10.
     */
    private var pageNo = 0
    /**
     * Total number of notifications the server reports; the scroll listener stops fetching once
     * the loaded item count reaches it.
     */
    private var totalCount = 0
    private var isLoading = false

    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: LinearLayoutManager

    private lateinit var recyclerView: RecyclerView
    var notfnsArrayList: ArrayList<Notfns> = ArrayList()

    /**
     * Parses the server's timestamp string; the result is reformatted by displayDateFormat in
     * onBindViewHolder, which runs on the main thread.
     */
    private val serverDateFormat = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH)
    private val displayDateFormat = SimpleDateFormat("EEE MMM d hh:mm a", Locale.ENGLISH)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notifications)
        supportActionBar?.hide()

        findViewById<ImageView>(R.id.action_back).setOnClickListener {
            finish()
        }

        sharedPreferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
        // An account type missing from preferences is treated as STUDENT.
        val accountType = sharedPreferences!!.getInt(PREFS_ACCOUNT_TYPE, STUDENT)
        // Only student accounts may view this screen; for others it closes before any setup.
        if (accountType != STUDENT) {
            finish()
            return
        }

        viewManager = LinearLayoutManager(this)
        viewAdapter = NotfnListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {

            setHasFixedSize(true)

            layoutManager = viewManager

            adapter = viewAdapter

        }

        val scrollListener = object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                val totalItemCount = viewManager.itemCount
                val lastVisibleItemPosition = viewManager.findLastVisibleItemPosition()
                // Fetches when the last visible row is within 5 of the end and more exist: with 20
                // rows loaded, totalCount 35 and last visible position 15, 15 + 5 >= 20 and 35 >
                // 20, so a request starts; with totalCount 20 it does not.
                if (lastVisibleItemPosition + 5 >= totalItemCount && totalCount > totalItemCount) {
                    //near the end of the list
                    if (ConnectionDetector.isConnected(this@NotificationsActivity)) {
                        //connected

                        Log.e("totalItemCount", totalItemCount.toString())
                        Log.e("lastVisibleItemPosition", lastVisibleItemPosition.toString())

                        // onScrolled fires many times per gesture, so this flag keeps to one
                        // request in flight.
                        if (!isLoading) {
                            isLoading = true
                            GetNotificationList(false).execute()
                        }
                    } else {
                        //no internet connection
                        val snackbar = Snackbar.make(findViewById<LinearLayout>(R.id.main_layout), "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_SHORT)
                                .setAction("Ok") {

                                }
                        snackbar.show()
                    }
                }

                super.onScrolled(recyclerView, dx, dy)
            }
        }
        recyclerView.addOnScrollListener(scrollListener)

        if (ConnectionDetector.isConnected(this)) {
            //connected
            notfnsArrayList = ArrayList()
            // Set before execute so the scroll listener cannot start a parallel request while the
            // first load is pending.
            isLoading = true
            GetNotificationList(true).execute()
        } else {
            //no internet connection
            val snackbar = Snackbar.make(findViewById<LinearLayout>(R.id.main_layout), "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_SHORT)
                    .setAction("Ok") {

                    }
            snackbar.show()
        }

    }

    /**
     * Inner class so it can read and write the activity's pageNo, totalCount, isLoading and list
     * directly; doInBackground only reads values, while all list and view updates happen in
     * onPostExecute on the main thread.
     */
    private inner class GetNotificationList(val showLoading: Boolean) : AsyncTask<Void, Void, JSONObject?>() {

        override fun onPreExecute() {
            super.onPreExecute()
            if (showLoading) {
                dialog = UtilityFunctions.showProgressDialog(this@NotificationsActivity)
            }
        }

        /**
         * Posts the stored user id, the current pageNo offset and the token; missing preferences
         * are sent as empty strings.
         */
        override fun doInBackground(vararg p0: Void?): JSONObject? {

            val jParser = JsonParser()

            val params = HashMap<String, String>()
            params["user_id"] = sharedPreferences!!.getString(PREFS_STUDENT_USER_ID, "")!!
            params["page_no"] = pageNo.toString()
            params["token"] = sharedPreferences!!.getString(PREFS_STUDENT_TOKEN, "")!!

            val url = "${BASE_URL}api/student/get_notification_list"

            // A null result is ignored by onPostExecute apart from dismissing the dialog.
            return jParser.makeHttpRequest(url, "POST", params)
        }

        override fun onPostExecute(result: JSONObject?) {

            dialog?.dismiss()

            if (result != null) {
                try {
                    val status = result.getBoolean("status")
                    if (status) {
                        // Remembers the list size before this page is appended, for the scroll
                        // step below.
                        var lastIdx = notfnsArrayList.size

                        val data = result.getJSONObject("data")
                        val notifications = data.getJSONArray("notifications")

                        // The server's total count, refreshed on every response.
                        totalCount = result.getJSONObject("data").getInt("count")

                        notifications.let {
                            for (idx in 0 until it.length()) {
                                val objData = Notfns()

                                objData.idn = notifications.getJSONObject(idx).getString("id")
                                objData.student_id = notifications.getJSONObject(idx).getString("student_id")
                                objData.message = notifications.getJSONObject(idx).getString("message")
                                objData.related_id = notifications.getJSONObject(idx).getString("related_id")
                                // is_read arrives as a string and is stored as an Int; the adapter
                                // treats 1 as read.
                                objData.is_read = notifications.getJSONObject(idx).getString("is_read").toInt()
                                objData.title = notifications.getJSONObject(idx).getString("title")
                                objData.class_id = notifications.getJSONObject(idx).getString("class_id")
                                objData.class_name = notifications.getJSONObject(idx).getString("class_name")
                                objData.subject_id = notifications.getJSONObject(idx).getString("subject_id")
                                objData.subject_name = notifications.getJSONObject(idx).getString("subject_name")
                                objData.date = notifications.getJSONObject(idx).getString("date")

                                notfnsArrayList.add(objData)
                            }
                        }

                        // The empty-state text shows only when nothing has been loaded at all;
                        // pageNo is left unchanged in that case.
                        if (notfnsArrayList.size == 0) {
                            findViewById<TextView>(R.id.no_data_text_view).visibility = View.VISIBLE
                        } else {
                            // Next request's page_no: 10 loaded items give page_no 10.
                            pageNo = notfnsArrayList.size
                            findViewById<TextView>(R.id.no_data_text_view).visibility = View.GONE
                        }

                        viewAdapter.notifyDataSetChanged()

                        isLoading = false

                        // Only for a later page that added rows: with 20 rows before and 30 after,
                        // lastIdx becomes 16 and the list is scrolled there; the first page
                        // (lastIdx 0) is skipped.
                        if (lastIdx < notfnsArrayList.size && lastIdx > 0) {
                            lastIdx -= 4
                            viewManager.scrollToPosition(lastIdx)
                        }

                    } else {
                        // On failure, data holds a reason string and message holds the text to
                        // show.
                        val failResponse: String = result.getString("data")
                        if (failResponse == "token_expired") {
                            // An expired token shows a non-cancelable alert whose OK opens
                            // LoginActivity and finishes every activity in the task.
                            UtilityFunctions.showAlertOnActivity(this@NotificationsActivity, result.getString("message"), "OK", "", false, cancelable = false, positiveAction = {
                                startActivity(Intent(this@NotificationsActivity, LoginActivity::class.java))
                                finishAffinity()
                            }, negativeAction = {})
                        } else {
                            // Any other failure shows a cancelable alert with the server message
                            // and no further action.
                            UtilityFunctions.showAlertOnActivity(this@NotificationsActivity, result.getString("message"), "OK", "", false, true,
                                    positiveAction = {

                                    }, negativeAction = {

                            })
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }
        }

    }

    /**
     * Reads notfnsArrayList directly, so its item count is always the current list size and
     * onPostExecute must call notifyDataSetChanged after appending.
     */
    inner class NotfnListAdapter : RecyclerView.Adapter<NotfnListAdapter.ViewHolder>() {

        /**
         * Looks up the message and time views once per inflated row.
         */
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {

            var textViewMessage: TextView
            var tvTime: TextView

            init {
                textViewMessage = v.findViewById<View>(R.id.textViewMessage) as TextView
                tvTime = v.findViewById<View>(R.id.tvTime) as TextView
            }

        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): NotfnListAdapter.ViewHolder {

            val v = LayoutInflater.from(parent.context)

                    .inflate(R.layout.notifications_item, parent, false)

            return ViewHolder(v)
        }

        @SuppressLint("SetTextI18n")
        override fun onBindViewHolder(holder: NotfnListAdapter.ViewHolder, position: Int) {

            // Marks each holder as not recyclable, so RecyclerView does not reuse it for another
            // row's data.
            holder.setIsRecyclable(false)

            val item = notfnsArrayList[position]

            try {
                // Shows the server timestamp as weekday, month, day and 12-hour time; if parsing
                // fails or returns null, the raw date string is shown instead.
                holder.tvTime.text = displayDateFormat.format(serverDateFormat.parse(item.date)!!)
            } catch (e: Exception) {
                holder.tvTime.text = item.date
            }

            // Title and subject are upper-cased and bolded across their full length before being
            // placed into the sentence.
            val boldTitle: Spannable = SpannableString(item.title.toUpperCase())
            val boldSubject: Spannable = SpannableString(item.subject_name.toUpperCase())
            boldTitle.setSpan(StyleSpan(Typeface.BOLD), 0, boldTitle.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            boldSubject.setSpan(StyleSpan(Typeface.BOLD), 0, boldSubject.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
            val textString = SpannableStringBuilder()

            // Each known message kind builds its own sentence around the bold title and subject; a
            // message matching none of the five kinds leaves textViewMessage as inflated.
            if (item.message == NotifnObj.NEW_VIDEO) {
                textString.append("New video ").append(boldTitle).append(" uploaded for ").append(boldSubject)
                // Read entries (is_read 1) are colored gray over the whole sentence, and any other
                // value gives black; the color span covers the bold parts as well.
                if (item.is_read == 1) {
                    textString.setSpan(ForegroundColorSpan(Color.GRAY), 0, textString.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    textString.setSpan(ForegroundColorSpan(Color.BLACK), 0, textString.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                holder.textViewMessage.text = textString
            } else if (item.message == NotifnObj.EXAM_ACTIVE) {
                textString.append("Exam ").append(boldTitle).append(" published for ").append(boldSubject)
                if (item.is_read == 1) {
                    textString.setSpan(ForegroundColorSpan(Color.GRAY), 0, textString.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    textString.setSpan(ForegroundColorSpan(Color.BLACK), 0, textString.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                holder.textViewMessage.text = textString
            } else if (item.message == NotifnObj.NEW_STUDY_MAT) {
                textString.append("New Study Material ").append(boldTitle).append(" published for ").append(boldSubject)
                if (item.is_read == 1) {
                    textString.setSpan(ForegroundColorSpan(Color.GRAY), 0, textString.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    textString.setSpan(ForegroundColorSpan(Color.BLACK), 0, textString.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                holder.textViewMessage.text = textString
            } else if (item.message == NotifnObj.QN_ANSWERED) {
                // This kind ends with " answered", so the subject sits mid-sentence rather than at
                // the end.
                textString.append("Your question for video ").append(boldTitle).append(" of ").append(boldSubject).append(" answered")
                if (item.is_read == 1) {
                    textString.setSpan(ForegroundColorSpan(Color.GRAY), 0, textString.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    textString.setSpan(ForegroundColorSpan(Color.BLACK), 0, textString.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                holder.textViewMessage.text = textString
            } else if (item.message == NotifnObj.NEW_AUDIO_CLASS) {
                textString.append("New audio class ").append(boldTitle).append(" published for ").append(boldSubject)
                if (item.is_read == 1) {
                    textString.setSpan(ForegroundColorSpan(Color.GRAY), 0, textString.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                } else {
                    textString.setSpan(ForegroundColorSpan(Color.BLACK), 0, textString.toString().length,
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
                holder.textViewMessage.text = textString
            }

            holder.itemView.setOnClickListener {

            }

        }

        /**
         * Grows as each page is appended, which the scroll listener compares with totalCount.
         */
        override fun getItemCount() = notfnsArrayList.size

    }
}
