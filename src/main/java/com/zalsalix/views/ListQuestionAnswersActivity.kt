/*
 * Shows the questions and answers for one video, loaded by a POST request, and plays their audio
 * clips on demand. onCreate connects a RecyclerView to QnListAdapter and starts
 * GetTeacherQnsAndAnsList, whose result replaces qnAnswerList and refreshes the adapter. Each
 * bound row gives its play buttons a click listener that checks storage permission. The listener
 * then plays a cached clip, or first downloads it into an audio folder under the app's external
 * files directory. The inner classes read and write the activity's list, progress dialog, player
 * and timer, and closeMediaPlayer tears down the player when the activity is destroyed.
 */
package com.zalsalix.views

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalsalix.R
import com.zalsalix.model.QnAnswer
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.UtilityFunctions
import com.google.android.material.snackbar.Snackbar
import com.ohoussein.playpause.PlayPauseView

import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL
import java.util.Timer

import kotlinx.android.synthetic.main.activity_list_question_answers.*

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Nested classes reach this activity's list, preferences and request codes through their activity
 * properties, so the fields here are the state they all share.
 */
class ListQuestionAnswersActivity : AppCompatActivity() {
    private lateinit var viewManager: RecyclerView.LayoutManager
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private var recyclerView: RecyclerView? = null
    /**
     * The adapter reads this on every count and bind, and the download tasks read it when they
     * start. The loader swaps in a new list rather than clearing this one, so any reference kept
     * to the old list shows stale rows.
     */
    var qnAnswerList: ArrayList<QnAnswer> = ArrayList()
    /**
     * Holds the student user id and token sent with the list request; it is null until onCreate
     * runs.
     */
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Taken from the launching intent's video_id extra and sent with the list request.
     */
    private var videoID:String = ""
    /**
     * Progress dialog shown by the load task's onPreExecute and dismissed in its onPostExecute.
     */
    private var dialog: Dialog? = null

    /**
     * Player torn down by closeMediaPlayer; it is null when nothing is loaded.
     */
    var mediaPlayer: MediaPlayer? = null
    var playingFileUrl: String? = null

    /**
     * Request code that onActivityResult matches before it accepts an edited answer.
     */
    val REQUEST_ANSWER_QUESTION = 1
    /**
     * Index in qnAnswerList that an accepted result replaces; with the default of 0, the first row
     * is overwritten.
     */
    var selPosition = 0
    /**
     * Request code the click listeners pass when they ask for storage permission.
     */
    val MY_PERMISSIONS_REQUEST_STORAGE = 98

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_question_answers)

        // The layout's own action_back button replaces the hidden bar and closes the screen.
        supportActionBar?.hide()

        action_back.setOnClickListener {
            finish()
        }

        // Preferences are read before the load task starts because doInBackground dereferences
        // them with !!.
        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        videoID = intent.getStringExtra("video_id")

        viewManager = LinearLayoutManager(this)
        viewAdapter = QnListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter
        }

        // The connection is checked once; when offline, the list stays empty and nothing retries
        // the load.
        if (ConnectionDetector.isConnected(this)) {
            GetTeacherQnsAndAnsList().execute()
        } else {
            val snackbar = Snackbar.make(main_layout, "Unable to connect to internet, please review your network settings", Snackbar.LENGTH_LONG)
                .setAction("Ok") { }
            snackbar.show()
        }
    }

    /**
     * Cancelled and cleared by closeMediaPlayer together with the player.
     */
    var timer: Timer? = null

    /**
     * The timer is always cancelled. The player, playing, paused or completed, is stopped,
     * released and nulled.
     */
    private fun closeMediaPlayer() {
        if (timer != null) {
            timer?.cancel()
            timer = null
        }
        if (mediaPlayer != null) {
            // stop() can throw IllegalStateException, a RuntimeException, in some player states;
            // here it is only logged.
            try {
                if (mediaPlayer != null) {
                    mediaPlayer!!.stop()
                    mediaPlayer!!.release()
                }
                mediaPlayer = null
                if (timer != null) {
                    timer!!.cancel()
                }
            } catch (err: RuntimeException) {
                Log.e("ListAudioClass", "stop() failed")
            }
        }
    }

    /**
     * Stops and releases the player and timer before the activity goes away, so audio does not
     * outlive the screen.
     */
    override fun onDestroy() {
        closeMediaPlayer()
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a RESULT_OK reply to the answer request is applied; other request codes and cancels
        // leave the list as it is.
        if (requestCode == REQUEST_ANSWER_QUESTION) {
            if (resultCode == RESULT_OK) {
                try {
                    // The returned QnAnswer replaces the row at selPosition. If the extra is
                    // missing, the cast throws and the catch only prints it, which leaves the list
                    // unchanged.
                    qnAnswerList[selPosition] = data?.getSerializableExtra("qnAnswer_result") as QnAnswer
                    // The whole list is redrawn, which also rebinds that row's reply button label.
                    viewAdapter.notifyDataSetChanged()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    /**
     * Fetches the Q&A list for videoID off the main thread, then rebuilds qnAnswerList and the
     * empty-state text on the main thread.
     */
    inner class GetTeacherQnsAndAnsList : AsyncTask<Void, Void, JSONObject>() {

        val activity get() = this@ListQuestionAnswersActivity

        override fun onPreExecute() {
            super.onPreExecute()
            // Stored in the activity field so that onPostExecute can dismiss it.
            dialog = UtilityFunctions.showProgressDialog(this@ListQuestionAnswersActivity)
        }

        override fun doInBackground(vararg args: Void): JSONObject? {
            var parser = JsonParser()
            var params = HashMap<String, String>()
            // A missing id or token is sent as an empty string instead of failing here.
            params.put("user_id", sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!)
            params.put("video_id", videoID)
            params.put("token", sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!)
            // The JSON reply, or null, goes straight to onPostExecute.
            return parser.makeHttpRequest(Constants.BASE_URL + "api/teacher/get_teacher_qnsandans_list", "POST", params)
        }
        override fun onPostExecute(result: JSONObject?) {
            // The dialog is dismissed first, so it closes on every outcome, including a null
            // result.
            if (dialog != null) dialog!!.dismiss()

            // A null result shows nothing more and keeps the old list.
            if (result != null) {
                try {
                    var status = result.getBoolean("status")
                    if (status) {
                        // A fresh list replaces the old one before parsing. If a key is missing,
                        // getString throws JSONException and the catch prints it; the rows parsed
                        // so far stay in the list, with no refresh.
                        qnAnswerList = ArrayList()
                        var array: JSONArray = result.getJSONArray("data")
                        // Each element must carry all eight string keys. A data array with two
                        // entries, for example, yields two QnAnswer objects in server order.
                        for (i in 0 until array.length()) {
                            var qnAns = QnAnswer()
                            qnAns.id = array.getJSONObject(i).getString("id")
                            qnAns.name = array.getJSONObject(i).getString("name")
                            qnAns.qn = array.getJSONObject(i).getString("question")
                            qnAns.qn_type = array.getJSONObject(i).getString("question_type")
                            qnAns.qn_url = array.getJSONObject(i).getString("question_url")
                            qnAns.ans = array.getJSONObject(i).getString("answer")
                            qnAns.ans_type = array.getJSONObject(i).getString("answer_type")
                            qnAns.ans_url = array.getJSONObject(i).getString("answer_url")

                            qnAnswerList.add(qnAns)
                        }
                        // An empty data array shows the no-data text in place of rows.
                        if (qnAnswerList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }
                        viewAdapter.notifyDataSetChanged()
                    } else {
                        // On failure, the reply's data field holds a reason code and message holds
                        // the text for the alert.
                        val data = result.getString("data")
                        // An expired token shows the server message, and the alert's action opens
                        // the login screen. Other failures only show the message.
                        if (data == "token_expired") {
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@ListQuestionAnswersActivity, message,"OK","",false, false, LogoutAction(this),
                                { })
                        } else {
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@ListQuestionAnswersActivity, message,"OK","",false, true, { },
                                { })

                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Binds each QnAnswer to a qn_answer_item row and picks text or audio views for the question
     * and the answer from their type fields.
     */
    inner class QnListAdapter : RecyclerView.Adapter<QnListAdapter.ViewHolder>() {

        /**
         * Lets the nested listeners reach the activity's list, permission code and files
         * directory.
         */
        val activity get() = this@ListQuestionAnswersActivity

        /**
         * Looks up the row's views once, so a bind only sets text, visibility and listeners.
         */
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            // Question Data
            var textView_asked: TextView = v.findViewById<View>(R.id.textView_asked) as TextView
            var qnTextView: TextView = v.findViewById<View>(R.id.textViewQuestionValue) as TextView
            var anwerTextView: TextView = v.findViewById<View>(R.id.textViewAnswerValue) as TextView
            var questionLayout: LinearLayout = v.findViewById<View>(R.id.questionLayout) as LinearLayout
            var audioSeekbar_question: SeekBar = v.findViewById<View>(R.id.audioSeekbar_question) as SeekBar
            var play_pause_view_question: PlayPauseView = v.findViewById<View>(R.id.play_pause_view_question) as PlayPauseView
            var progressBar_question: ProgressBar = v.findViewById<View>(R.id.progressBar_question) as ProgressBar


            // QN Details
            var textViewSlNo: TextView = v.findViewById<View>(R.id.textViewSlNo) as TextView
            // Answer
            var answerLayout: LinearLayout = v.findViewById<View>(R.id.answerLayout) as LinearLayout
            var audioSeekbar_answer: SeekBar = v.findViewById<View>(R.id.audioSeekbar_answer) as SeekBar
            var play_pause_view_answer: PlayPauseView = v.findViewById<View>(R.id.play_pause_view_answer) as PlayPauseView
            var progressBar_answer: ProgressBar = v.findViewById<View>(R.id.progressBar_answer) as ProgressBar

            var replyButton: Button = v.findViewById<View>(R.id.replyButton) as Button
        }

        /**
         * Inflated without attaching, because RecyclerView adds the view itself.
         */
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): QnListAdapter.ViewHolder {
            val v = LayoutInflater.from(parent.context)
                .inflate(R.layout.qn_answer_item, parent, false)
            return ViewHolder(v)
        }

        override fun onBindViewHolder(holder: QnListAdapter.ViewHolder, position: Int) {
            // Holders are not reused, so every bind starts from the layout's default visibilities
            // and labels rather than from another row's state.
            holder.setIsRecyclable(false)
            holder.textView_asked.visibility = View.VISIBLE
            holder.textView_asked.setText("From: "+qnAnswerList[position].name)

            // Only the exact type "audio" takes this branch; any other value, including an empty
            // one, shows the question text.
            if (qnAnswerList[position].qn_type == "audio") {
                // The cache path keeps only the last segment of qn_url. For uploads/q/abc.mp3 the
                // file is abc.mp3 in the audio folder under the external files directory, so two
                // URLs that end in the same name share one file.
                val fileExtractFile =
                    File("${getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}${File.separator}audio${File.separator}${qnAnswerList[position].qn_url.split("/").last()}")
                holder.qnTextView.visibility = View.GONE
                holder.questionLayout.visibility = View.VISIBLE
                // The listener gets the target file and this row's loader callback; it plays or
                // downloads on click, not at bind time.
                holder.play_pause_view_question.setOnClickListener(QuestionAudioClickListener(this, fileExtractFile, QnAudioBinder(this, position, holder), holder, position))
            } else {
                holder.qnTextView.visibility = View.VISIBLE
                holder.questionLayout.visibility = View.GONE
                holder.qnTextView.text = qnAnswerList[position].qn
            }
            if (qnAnswerList[position].ans_type == "audio") {
                // The answer's cache file is built the same way, from ans_url.
                val fileExtractFile =  File("${getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}${File.separator}audio${File.separator}${qnAnswerList[position].ans_url.split("/").last()}")
                holder.anwerTextView.visibility = View.GONE
                holder.answerLayout.visibility = View.VISIBLE

                holder.play_pause_view_answer.setOnClickListener(AnswerAudioClickListener(this, fileExtractFile, AnswerAudioSetup(this, position, holder), holder, position))
            } else {
                // A text answer is shown and the button offers to change it. An empty answer
                // leaves the answer views at their layout defaults, and the button offers to
                // submit.
                if (qnAnswerList[position].ans.length > 0) {
                    holder.anwerTextView.visibility = View.VISIBLE
                    holder.answerLayout.visibility = View.GONE
                    holder.anwerTextView.text = qnAnswerList[position].ans
                    holder.replyButton.text = "Change Answer"
                } else {
                    holder.replyButton.text = "Submit Answer"
                }
            }

            // The button shows on every row. For audio answers it keeps the layout's label,
            // because no branch above sets one.
            holder.replyButton.visibility = View.VISIBLE
            // Rows are numbered from 1, so position 0 shows 1.
            holder.textViewSlNo.text = "${(position+1)}"
            // The reply button's listener gets this row's position.
            holder.replyButton.setOnClickListener(OpenAnswerClickListener(this, position))
        }

        override fun getItemCount(): Int {
            // Counts the current list, so a list swapped in takes effect at the next notify.
            return qnAnswerList.size
        }
    }

    /**
     * Handles a tap on a question's play button: it asks for storage permission, plays a cached
     * clip, or downloads the clip and plays it when the download ends.
     */
    internal class QuestionAudioClickListener(
        private val adapter: ListQuestionAnswersActivity.QnListAdapter,
        private val audioFileQn: File,
        private val loadAudioQuestion: () -> Unit,
        private val holder: ListQuestionAnswersActivity.QnListAdapter.ViewHolder,
        private val position: Int
    ) : View.OnClickListener {
        override fun onClick(v: View?) {
            // Permission is requested only when both read and write are denied; if either one is
            // granted, the tap goes on to play or download.
            if (ActivityCompat.checkSelfPermission(
                    adapter.activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    adapter.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                // This tap ends after the request, so the user taps again once permission is
                // granted.
                ActivityCompat
                    .requestPermissions(
                        adapter.activity, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        adapter.activity.MY_PERMISSIONS_REQUEST_STORAGE
                    )
            } else {
                // Any existing file counts as cached and plays at once; its size and contents are
                // not checked.
                if (audioFileQn.exists()) {
                    loadAudioQuestion()
                } else {
                    var mediaPath =
                        adapter.activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)
                    val mediaDir = File("${mediaPath?.absolutePath}${File.separator}audio")
                    // If the folder neither exists nor can be created, the tap does nothing.
                    if (mediaDir.exists() || mediaDir.mkdirs()) {
                        holder.progressBar_question.visibility = View.VISIBLE
                        // The play button stays hidden until the download ends.
                        holder.play_pause_view_question.visibility = View.GONE
                        // The copy runs on AsyncTask's background thread. Its pre and post hooks
                        // run on the main thread and switch the progress bar and play button.
                        object : AsyncTask<Void, Void, Void>() {
                            override fun onPreExecute() {
                                super.onPreExecute()
                                holder.progressBar_question.visibility = View.VISIBLE
                            }

                            override fun onPostExecute(result: Void?) {
                                super.onPostExecute(result)
                                holder.progressBar_question.visibility = View.GONE
                                holder.play_pause_view_question.visibility = View.VISIBLE
                            }

                            override fun doInBackground(vararg p0: Void?): Void? {
                                // FileNotFoundException is raised when the URL or the output file
                                // can't be opened, before any byte is written. It is caught ahead
                                // of its parent IOException, so it deletes nothing.
                                try {
                                    val url =
                                        URL(Constants.BASE_URL + adapter.activity.qnAnswerList[position].qn_url)
                                    val dis = DataInputStream(url.openStream())
                                    try {
                                        val fos = FileOutputStream(audioFileQn)
                                        try {
                                            // Copies at most 1024 bytes per read until read
                                            // returns -1 at end of stream; a 3000-byte clip could
                                            // arrive as reads of 1024, 1024 and 952 bytes.
                                            val buffer = ByteArray(1024)
                                            var read = dis.read(buffer)
                                            while (read > 0) {
                                                fos.write(buffer, 0, read)
                                                read = dis.read(buffer)
                                            }
                                        } finally {
                                            // Both streams are closed in finally blocks, the
                                            // output first, even when the copy throws.
                                            fos.close()
                                        }
                                    } finally {
                                        dis.close()
                                    }
                                    // Posted to the main thread, where view changes are allowed,
                                    // and reached only after a complete copy.
                                    Handler(Looper.getMainLooper()).post {
                                        holder.play_pause_view_question.visibility = View.VISIBLE
                                        loadAudioQuestion()
                                    }

                                } catch (e: FileNotFoundException) {
                                    // Errors are only printed; onPostExecute hides the progress bar
                                    // and shows the play button again.
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    // A download cut off midway leaves no partial file to count as
                                    // cached next time.
                                    audioFileQn.delete()
                                    e.printStackTrace()
                                }
                                // The task reports nothing; success is signalled only by the
                                // posted callback.
                                return null
                            }

                        }.execute()
                    }
                }
            }
        }
    }

    /**
     * Follows the same flow as QuestionAudioClickListener for the answer clip, using ans_url and
     * the answer row's progress bar and play button.
     */
    internal class AnswerAudioClickListener(
        private val adapter: ListQuestionAnswersActivity.QnListAdapter,
        private val audioFileAns: File,
        private val loadAudioAnswer: () -> Unit,
        private val holder: ListQuestionAnswersActivity.QnListAdapter.ViewHolder,
        private val position: Int
    ) :  View.OnClickListener {
        override fun onClick(v: View?) {
            // As for questions, permission is requested only when both read and write are denied.
            if (ActivityCompat.checkSelfPermission(
                    adapter.activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                    adapter.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
            ) {
                ActivityCompat
                    .requestPermissions(
                        adapter.activity, arrayOf(
                            Manifest.permission.READ_EXTERNAL_STORAGE,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE
                        ),
                        adapter.activity.MY_PERMISSIONS_REQUEST_STORAGE
                    )
            } else {
                // An existing file counts as cached and plays at once.
                if (audioFileAns.exists()) {
                    loadAudioAnswer()
                } else {
                    var mediaPath =
                        adapter.activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)
                    val mediaDir = File("${mediaPath?.absolutePath}${File.separator}audio")
                    // Without the audio folder, the tap does nothing.
                    if (mediaDir.exists() || mediaDir.mkdirs()) {
                        holder.progressBar_answer.visibility = View.VISIBLE
                        // The play button stays hidden until the download ends.
                        holder.play_pause_view_answer.visibility = View.GONE
                        object : AsyncTask<Void, Void, Void>() {
                            override fun onPreExecute() {
                                super.onPreExecute()
                                holder.progressBar_answer.visibility = View.VISIBLE
                            }

                            override fun onPostExecute(result: Void?) {
                                super.onPostExecute(result)
                                holder.progressBar_answer.visibility = View.GONE
                                holder.play_pause_view_answer.visibility = View.VISIBLE
                            }

                            override fun doInBackground(vararg p0: Void?): Void? {
                                try {
                                    val url =
                                        URL(Constants.BASE_URL + adapter.activity.qnAnswerList[position].ans_url)
                                    val dis = DataInputStream(url.openStream())
                                    try {
                                        val fos = FileOutputStream(audioFileAns)
                                        try {
                                            val buffer = ByteArray(1024)
                                            var read = dis.read(buffer)
                                            while (read > 0) {
                                                fos.write(buffer, 0, read)
                                                read = dis.read(buffer)
                                            }
                                        } finally {
                                            fos.close()
                                        }
                                    } finally {
                                        dis.close()
                                    }
                                    // The answer plays from the main thread only after the full
                                    // file is written.
                                    Handler(Looper.getMainLooper()).post {
                                        holder.play_pause_view_answer.visibility = View.VISIBLE
                                        loadAudioAnswer()
                                    }

                                } catch (e: FileNotFoundException) {
                                    // Errors are only printed; onPostExecute hides the progress bar
                                    // and shows the play button again.
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    // A download cut off midway leaves no partial file to count as
                                    // cached next time.
                                    audioFileAns.delete()
                                    e.printStackTrace()
                                }
                                // Returns nothing; the posted callback alone marks success.
                                return null
                            }

                        }.execute()
                    }
                }
            }
        }
    }
}
