/*
 * Lists the audio classes for one video, plays them through one shared MediaPlayer, and lets
 * teacher accounts upload audio, either a picked file or a fresh recording, and delete items.
 * Server calls run in AsyncTasks (GetAudioClassesList, SubmitAudioClass, DeleteAudioClass); each
 * fills or changes audioClassList and then refreshes the adapter. Recording is driven by a touch
 * listener on the mic card: a press starts it, sliding left past cancelOffset cancels, sliding up
 * past lockOffset locks, and releasing finishes. stopRecording is the single exit point: it resets
 * the gesture state and then branches on a RecordingBehaviour. A kept recording asks for a title
 * and is uploaded, while a cancel plays the chain of DeleteListener and its two helper listener
 * classes; rows share the fields mediaPlayer, timer and playingFileUrl.
 */
package com.zalsalix.views

import android.Manifest
import android.animation.Animator
import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.net.Uri
import android.os.AsyncTask
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalsalix.R
import com.zalsalix.model.AudioClass
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.FileUtil
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.PermissionManager
import com.zalsalix.utils.SessionManager
import com.zalsalix.utils.UtilityFunctions
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.google.android.material.snackbar.Snackbar
import com.ohoussein.playpause.PlayPauseView

import io.github.lizhangqu.coreprogress.ProgressHelper
import io.github.lizhangqu.coreprogress.ProgressListener

import java.io.File
import java.io.FileNotFoundException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody

import org.json.JSONException
import org.json.JSONObject

class ListAudioClassesActivity : AppCompatActivity() {
    /**
     * Holds the cached permission flags that askForRecordingPermission writes and that the touch
     * listener reads before every event.
     */
    private var sessionManager: SessionManager? = null
    private var permissionManager: PermissionManager? = null
    /**
     * Source of the account type, user id and token that every request and the upload-area
     * visibility depend on.
     */
    private var sharedPreferences: SharedPreferences? = null
    /**
     * Set from the "video_id" extra in onCreate and sent with both the list request and the
     * upload.
     */
    var videoID: String = ""
    /**
     * Progress dialog opened by the list and submit tasks in onPreExecute and dismissed in their
     * onPostExecute; DeleteAudioClass does not use this field.
     */
    private var dialog: Dialog? = null
    lateinit var viewAdapter: RecyclerView.Adapter<*>
    private var recyclerView: RecyclerView? = null
    /**
     * The one player shared by all rows; AudioSetup tears it down and replaces it when another row
     * is played, completion releases it and sets it to null, and closeMediaPlayer releases it on
     * destroy.
     */
    private var mediaPlayer: MediaPlayer? = null
    /**
     * Periodic task that refreshes the seek bar of the playing row; it is cancelled and set to
     * null whenever the player is replaced, sought or completes.
     */
    private var timer: Timer? = null
    /**
     * Local path of the file the player currently holds; each row compares it with its own path to
     * choose between toggling and starting fresh.
     */
    private var playingFileUrl: String? = null

    private lateinit var viewManager: RecyclerView.LayoutManager
    /**
     * Replaced by a new list on each successful fetch; adapter positions and DeleteAudioClass
     * index straight into whatever list this field holds at that moment.
     */
    var audioClassList: ArrayList<AudioClass> = ArrayList()

    /**
     * Matches the content-picker result in onActivityResult.
     */
    private val FILE_REQUEST_CODE = 1010

    /**
     * Request code for the combined storage request from the submit button, and the only code
     * onRequestPermissionsResult handles itself.
     */
    val MY_PERMISSIONS_REQUEST_STORAGE = 98

    /**
     * Drag distances, in raw pixels, that trigger cancel and lock; both are recomputed from the
     * mic card's x on every ACTION_DOWN.
     */
    private var cancelOffset = 0f
    private var lockOffset = 0f
    /**
     * Minimum movement before a drag counts as a direction; it stays 0 in this class, so any
     * movement in one direction qualifies.
     */
    private var directionOffset = 0f
    /**
     * Raw coordinates of the press; 0 means unset, and stopRecording puts them back to 0 so the
     * next press records fresh ones.
     */
    private var firstX = 0f
    private var firstY = 0f
    /**
     * Position of the previous move event; the direction tests require it to lie left of or above
     * the start point.
     */
    private var lastX = 0f
    private var lastY = 0f
    /**
     * True while a locked recording is running; stopRecording returns early while it is set, so
     * the stop and send buttons clear it before they end the recording.
     */
    private var isLocked = false
    /**
     * True for 1250 ms after a cancel; the touch listener ignores every event in that window.
     */
    private var isDeleting = false
    /**
     * Request codes for the single-permission requests; their results are passed on to the
     * superclass in onRequestPermissionsResult.
     */
    private var REQUEST_AUDIO_RECORD = 13
    private var WRITE_EXTERNAL_STORAGE = 14
    private var READ_EXTERNAL_STORAGE = 15
    /**
     * Obtained when a recording starts and stopped by both the completed and the canceled path.
     */
    private var mAudioRecorder: AudioRecorder? = null
    /**
     * File of the latest recording; SubmitAudioClass uploads it when it is given a null uri.
     */
    private var mAudioFile: File? = null
    /**
     * Holds the start time in ms while recording, then the elapsed ms once the recording
     * completes; for example, a start at 10000 and a stop at 12500 leave 2500.
     */
    private var time: Long = 0
    /**
     * The elapsed-time task currently scheduled on audioTimer; stopRecording cancels this task,
     * but audioTimer itself is kept.
     */
    private var timerTask: TimerTask? = null

    /**
     * How a recording ends, as passed to stopRecording; LOCK_DONE takes the same path as RELEASED.
     */
    enum class RecordingBehaviour {
        CANCELED,
        LOCKED,
        LOCK_DONE,
        RELEASED
    }

    /**
     * Loaded once in onCreate and started on the time label and lock icons in startRecord.
     */
    private var animBlink: Animation? = null
    private var animJump: Animation? = null
    private var animJumpFast: Animation? = null

    /**
     * Created the first time startRecord runs and reused for every later recording.
     */
    private var audioTimer: Timer? = null

    /**
     * Main-looper handler used for the delayed re-enable in delete() and by StartRecordTask.
     */
    private var handler: Handler? = null

    /**
     * Pixels per dp, equal to the screen density (3.0 on a 480 dpi screen); it scales the 150 dp
     * mic lift and the 40 dp offset of the dustin views.
     */
    private var dp = 0f

    /**
     * Builds the screen, starts the list fetch when online, shows the upload area only to
     * teachers, and wires the file picker, the recording gesture, and the stop and send buttons.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_audio_classes)

        supportActionBar?.hide()

        findViewById<ImageView>(R.id.action_back).setOnClickListener {
            finish()
        }

        sessionManager = SessionManager(this)
        permissionManager = PermissionManager(this)


        sharedPreferences = this.getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        videoID = intent.getStringExtra("video_id")

        handler = Handler(Looper.getMainLooper())

        dp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                1f,
                resources.displayMetrics
        )

        // These must be loaded before any touch reaches startRecord, which starts them on views.
        animBlink = AnimationUtils.loadAnimation(this, R.anim.blink)
        animJump = AnimationUtils.loadAnimation(this, R.anim.jump)
        animJumpFast = AnimationUtils.loadAnimation(this, R.anim.jump_fast)

        viewManager = LinearLayoutManager(this)
        // The adapter reads the audioClassList field on each call, so replacing the list and
        // calling notifyDataSetChanged is enough to show new data.
        viewAdapter = AudioClassListAdapter()

        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }

        // When offline, only a snackbar appears; the list stays empty and nothing retries the
        // fetch later.
        if (ConnectionDetector.isConnected(this)) {
            val getAudioClassesList = GetAudioClassesList()
            getAudioClassesList.execute()
        } else {
            val snackbar = Snackbar.make(
                    findViewById<LinearLayout>(R.id.main_layout),
                    "Unable to connect to internet, please review your network settings",
                    Snackbar.LENGTH_LONG
            ).setAction("Ok") { }
            snackbar.show()
        }

        // Any stored type other than TEACHER hides the upload area, including a missing value,
        // which defaults to STUDENT.
        if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) != Constants.TEACHER) {
            findViewById<FrameLayout>(R.id.uploadLayout).visibility = View.GONE
        } else {
            findViewById<FrameLayout>(R.id.uploadLayout).visibility = View.VISIBLE
        }

        // Opens the system content picker for audio; the submit button and the mic card stay
        // disabled until onActivityResult enables them again, whatever the result.
        findViewById<Button>(R.id.submitButton).setOnClickListener {
            if ((ActivityCompat.checkSelfPermission(this@ListAudioClassesActivity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) && (ActivityCompat.checkSelfPermission(this@ListAudioClassesActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED)) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), MY_PERMISSIONS_REQUEST_STORAGE)
            } else {
                Toast.makeText(this@ListAudioClassesActivity, "Put file in root directory in either phone or SD card and, remove any space in file name.", Toast.LENGTH_SHORT).show()
                findViewById<Button>(R.id.submitButton).isEnabled = false
                findViewById<CardView>(R.id.imageViewAudio).isEnabled = false
                val intent = Intent(Intent.ACTION_GET_CONTENT)
                // Suggests the root of external storage as the starting location and limits the
                // choice to audio MIME types.
                intent.setDataAndType(Uri.parse(Environment.getExternalStorageDirectory().path + java.io.File.separator), "audio/*")
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                startActivityForResult(intent, FILE_REQUEST_CODE)
            }
        }

        // The send card starts at zero scale; locked() scales it up to full size, and the release
        // and cancel paths shrink it again.
        findViewById<CardView>(R.id.imageViewSend).animate().scaleX(0f).scaleY(0f).setDuration(100)
                .setInterpolator(LinearInterpolator()).start()

        //AUDIO RECORD*********************************
        findViewById<CardView>(R.id.imageViewAudio).setOnTouchListener(object : View.OnTouchListener {
            // Returning true on every path keeps the whole gesture (down, moves, up) coming to
            // this card.
            override fun onTouch(view: View, motionEvent: MotionEvent): Boolean {

                // If any of the three cached permission flags is false, the event is consumed and
                // the permission flow runs instead of recording.
                if (!sessionManager!!.isAudioRecordPermissionGranted() || !sessionManager!!.isReadStoragePermission() || !sessionManager!!.isWriteStoragePermissionGranted()) {
                    askForRecordingPermission()
                    return true
                }

                if (isDeleting) {
                    return true
                }

                if (motionEvent.action == MotionEvent.ACTION_DOWN) {
                    //reset
                    cancelOffset = findViewById<CardView>(R.id.imageViewAudio).x.toDouble().div(2.8).toFloat()
                    lockOffset = findViewById<CardView>(R.id.imageViewAudio).x.toDouble().div(2.5).toFloat()

                    // Only unset coordinates are taken, so the start point stays fixed for the
                    // rest of the gesture.
                    if (firstX == 0f) {
                        firstX = motionEvent.rawX
                    }
                    if (firstY == 0f) {
                        firstY = motionEvent.rawY
                    }

                    // Starts the recorder and the elapsed-time display, and clears
                    // stopTrackingAction so moves are handled again.
                    startRecord()

                } else if (motionEvent.action == MotionEvent.ACTION_UP || motionEvent.action == MotionEvent.ACTION_CANCEL) {
                    // Only a real release sends it as RELEASED; ACTION_CANCEL discards it.
                    if (motionEvent.action == MotionEvent.ACTION_UP) {
                        // An ACTION_UP while locked returns early inside stopRecording, so a
                        // locked recording keeps running after the finger lifts.
                        stopRecording(RecordingBehaviour.RELEASED)
                    } else {
                        stopRecording(RecordingBehaviour.CANCELED)
                    }

                } else if (motionEvent.action == MotionEvent.ACTION_MOVE) {

                    // After a lock or cancel, the moves left in this gesture are ignored until the
                    // next press.
                    if (stopTrackingAction == true) {
                        return true
                    }

                    // Direction seen in this event only; the field of the same name remembers the
                    // direction the gesture settled on.
                    var userBehaviour = UserBehaviour.NONE

                    val motionX = Math.abs(firstX - motionEvent.rawX)
                    val motionY = Math.abs(firstY - motionEvent.rawY)

                    // When both axes passed the threshold, the larger movement wins; for a start
                    // at (500,1500) and a finger at (400,1460), motionX 100 beats motionY 40, so
                    // the result is CANCELING.
                    if (motionX > directionOffset && motionY > directionOffset && lastX < firstX && lastY < firstY) {
                        if (motionX > motionY && lastX < firstX) {
                            userBehaviour = UserBehaviour.CANCELING
                        } else if (motionY > motionX && lastY < firstY) {
                            userBehaviour = UserBehaviour.LOCKING
                        }
                    } else if (motionX > motionY && motionX > directionOffset && lastX < firstX) {
                        userBehaviour = UserBehaviour.CANCELING
                    } else if (motionY > motionX && motionY > directionOffset && lastY < firstY) {
                        userBehaviour = UserBehaviour.LOCKING
                    }

                    if (userBehaviour == UserBehaviour.CANCELING) {
                        // Once a direction is set, CANCELING is kept or taken only while the
                        // finger is less than half a card width above the start; otherwise the
                        // earlier direction stays.
                        if (this@ListAudioClassesActivity.userBehaviour != UserBehaviour.NONE) {
                            if (motionEvent.rawY + (findViewById<CardView>(R.id.imageViewAudio).width / 2) > firstY) {
                                this@ListAudioClassesActivity.userBehaviour = UserBehaviour.CANCELING
                            }
                        } else {
                            this@ListAudioClassesActivity.userBehaviour = UserBehaviour.CANCELING
                        }

                        if (this@ListAudioClassesActivity.userBehaviour == UserBehaviour.CANCELING) {
                            // The argument is negative for a leftward drag, e.g. a firstX of 500
                            // and a rawX of 400 give -100.
                            translateX(-(firstX - motionEvent.rawX))
                        }
                    } else if (userBehaviour == UserBehaviour.LOCKING) {
                        if (this@ListAudioClassesActivity.userBehaviour != UserBehaviour.NONE) {
                            // Mirror of the cancel rule: LOCKING is taken only while the finger is
                            // less than half a card width left of the start.
                            if (motionEvent.rawX + (findViewById<CardView>(R.id.imageViewAudio).width / 2) > firstX) {
                                this@ListAudioClassesActivity.userBehaviour = UserBehaviour.LOCKING
                            }
                        } else {
                            this@ListAudioClassesActivity.userBehaviour = UserBehaviour.LOCKING
                        }

                        if (this@ListAudioClassesActivity.userBehaviour == UserBehaviour.LOCKING) {
                            // The argument is negative for an upward drag, e.g. a firstY of 1500
                            // and a rawY of 1380 give -120.
                            translateY(-(firstY - motionEvent.rawY))
                        }
                    }

                    // Stored after the checks, so the next event compares against this one.
                    lastX = motionEvent.rawX
                    lastY = motionEvent.rawY
                }

                view.onTouchEvent(motionEvent)
                return true
            }
        })

        // Ends a locked recording and discards it; isLocked is cleared first so stopRecording gets
        // past its early return.
        findViewById<TextView>(R.id.imageStop).setOnClickListener {
            isLocked = false
            stopRecording(RecordingBehaviour.CANCELED)
        }

        findViewById<ImageView>(R.id.imageSend).setOnClickListener {
            isLocked = false
            // Ends a locked recording and keeps it, which leads to the title dialog and the
            // upload.
            stopRecording(RecordingBehaviour.RELEASED)
        }
    }

    /**
     * Direction of the current drag; it stays NONE until a move crosses directionOffset and is
     * reset by stopRecording.
     */
    enum class UserBehaviour {
        CANCELING,
        LOCKING,
        NONE
    }

    /**
     * While true, move events are ignored; stopRecording, locked() and canceled() set it, and
     * startRecord clears it.
     */
    private var stopTrackingAction: Boolean = false
    private var userBehaviour = UserBehaviour.NONE


    /**
     * Moves the mic card and lock indicator with an upward drag; past -lockOffset it locks and
     * snaps the card back. With lockOffset 112, y = -80 puts the card at -80 and the lock at -40,
     * while y = -120 locks.
     */
    private fun translateY(y: Float) {

        if (y < -lockOffset) {
            locked()

            findViewById<CardView>(R.id.imageViewAudio).translationY = 0f

        } else {

            if (findViewById<CardView>(R.id.layoutLock).visibility != View.VISIBLE) {
                findViewById<CardView>(R.id.layoutLock).visibility = View.VISIBLE
            }

            findViewById<CardView>(R.id.imageViewAudio).translationY = y
            findViewById<CardView>(R.id.layoutLock).translationY = y / 2
            // Clears any sideways offset left over from an earlier cancel drag.
            findViewById<CardView>(R.id.imageViewAudio).translationX = 0f
        }
    }

    /**
     * Moves the card and the slide-to-cancel hint with a leftward drag, and cancels past
     * -cancelOffset. Once the drag exceeds half the mic image width (24 px for a 48 px image,
     * say), the lock indicator is hidden, so a sideways drag no longer shows the lock option.
     */
    private fun translateX(x: Float) {

        if (x < -cancelOffset) {
            canceled()
            findViewById<CardView>(R.id.imageViewAudio).translationX = 0f
            findViewById<LinearLayout>(R.id.layoutSlideCancel).translationX = 0f

        } else {
            findViewById<CardView>(R.id.imageViewAudio).translationX = x

            findViewById<LinearLayout>(R.id.layoutSlideCancel).translationX = x

            // Clears any vertical offset left over from a lock drag.
            findViewById<CardView>(R.id.layoutLock).translationY = 0f
            findViewById<CardView>(R.id.imageViewAudio).translationY = 0f

            val positiveX = Math.abs(x)
            if (positiveX < (findViewById<ImageView>(R.id.imageViewMic)).width / 2) {

                if (findViewById<CardView>(R.id.layoutLock).visibility != View.VISIBLE) {
                    findViewById<CardView>(R.id.layoutLock).visibility = View.VISIBLE
                }
            } else {
                if (findViewById<CardView>(R.id.layoutLock).visibility != View.GONE) {
                    findViewById<CardView>(R.id.layoutLock).visibility = View.GONE
                }
            }
        }
    }

    /**
     * The order matters: stopRecording(LOCKED) runs while isLocked is still false, so it reaches
     * the LOCKED branch; setting isLocked afterwards makes the later finger-up return early and
     * keeps recording.
     */
    private fun locked() {

        stopTrackingAction = true
        stopRecording(RecordingBehaviour.LOCKED)
        isLocked = true

        // Shows the send card so the locked recording can be finished without the gesture.
        findViewById<CardView>(R.id.imageViewSend).visibility = View.VISIBLE

        findViewById<CardView>(R.id.imageViewSend).animate().scaleX(1f).scaleY(1f).setDuration(100)
                .setInterpolator(LinearInterpolator()).start()
    }

    /**
     * Blocks further moves, then discards the recording through the CANCELED path.
     */
    private fun canceled() {

        stopTrackingAction = true
        stopRecording(RecordingBehaviour.CANCELED)
    }

    /**
     * The single end point for every gesture outcome. The first part always runs: it resets the
     * gesture state, animates the card back, and hides the cancel and lock hints. While a locked
     * recording runs, it returns there, leaving the recorder and timer going.
     */
    private fun stopRecording(recordingBehaviour: RecordingBehaviour) {

        stopTrackingAction = true

        firstX = 0f
        firstY = 0f
        lastX = 0f
        lastY = 0f

        userBehaviour = UserBehaviour.NONE


        // Undoes the doubled scale from startRecord and any drag offsets over 100 ms.
        findViewById<CardView>(R.id.imageViewAudio).animate()
                .scaleX(1f)
                .scaleY(1f)
                .translationX(0f)
                .translationY(0f)
                .setDuration(100)
                .setInterpolator(LinearInterpolator())
                .start()

        findViewById<LinearLayout>(R.id.layoutSlideCancel).translationX = 0f


        findViewById<LinearLayout>(R.id.layoutSlideCancel).visibility = View.GONE
        findViewById<CardView>(R.id.layoutLock).visibility = View.GONE
        findViewById<CardView>(R.id.layoutLock).translationY = 0f
        findViewById<ImageView>(R.id.imageViewLockArrow).clearAnimation()
        findViewById<ImageView>(R.id.imageViewLock).clearAnimation()

        if (isLocked) {
            return
        }

        // Locking only swaps in the stop control; the recorder and elapsed-time task keep running.
        if (recordingBehaviour == RecordingBehaviour.LOCKED) {
            findViewById<TextView>(R.id.imageStop).visibility = View.VISIBLE
            onRecordingLocked()
        } else if (recordingBehaviour == RecordingBehaviour.CANCELED) {

            findViewById<TextView>(R.id.textViewTime).clearAnimation()
            findViewById<TextView>(R.id.textViewTime).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.imageViewMic).visibility = View.INVISIBLE
            findViewById<TextView>(R.id.imageStop).visibility = View.GONE
            // timerTask is null only before the first recording; cancelling it leaves audioTimer
            // usable for the next one.
            if (timerTask != null) {
                timerTask!!.cancel()
            }

            delete()
            onRecordingCanceled()

            findViewById<CardView>(R.id.imageViewSend).visibility = View.GONE
            findViewById<CardView>(R.id.imageViewSend).animate().scaleX(0f).scaleY(0f)
                    .setDuration(100).setInterpolator(LinearInterpolator()).start()
        } else if (recordingBehaviour == RecordingBehaviour.RELEASED || recordingBehaviour == RecordingBehaviour.LOCK_DONE) {

            findViewById<TextView>(R.id.textViewTime).clearAnimation()
            findViewById<TextView>(R.id.textViewTime).visibility = View.INVISIBLE
            findViewById<ImageView>(R.id.imageViewMic).visibility = View.INVISIBLE
            findViewById<Button>(R.id.submitButton).visibility = View.VISIBLE
            findViewById<TextView>(R.id.imageStop).visibility = View.GONE
            if (timerTask != null) {
                timerTask!!.cancel()
            }
            onRecordingCompleted()

            findViewById<CardView>(R.id.imageViewSend).visibility = View.GONE
            findViewById<CardView>(R.id.imageViewSend).animate().scaleX(0f).scaleY(0f)
                    .setDuration(100).setInterpolator(LinearInterpolator()).start()
        }
    }

    /**
     * Formats elapsed milliseconds as minutes and seconds; the time zone is set to UTC when
     * audioTimer is created, so 75000 ms shows as 1:15 with no zone offset.
     */
    private val timeFormatter = SimpleDateFormat("m:ss", Locale.getDefault())
    /**
     * Seconds counted by the elapsed-time task; it is reset to 0 right before each task is
     * scheduled.
     */
    private var audioTotalTime = 0

    /**
     * Starts the recorder first, then switches the bar to recording mode: the submit button is
     * hidden, and the timer, lock, cancel hint and mic are shown with their animations.
     */
    private fun startRecord() {

        onRecordingStarted()

        stopTrackingAction = false

        findViewById<Button>(R.id.submitButton).visibility = View.GONE
        // scaleXBy adds to the current scale, so a card at 1 grows to 2; stopRecording animates it
        // back to 1.
        findViewById<CardView>(R.id.imageViewAudio).animate().scaleXBy(1f).scaleYBy(1f).setDuration(200)
                .setInterpolator(OvershootInterpolator()).start()

        findViewById<TextView>(R.id.textViewTime).visibility = View.VISIBLE
        findViewById<CardView>(R.id.layoutLock).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.layoutSlideCancel).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imageViewMic).visibility = View.VISIBLE

        findViewById<TextView>(R.id.textViewTime).startAnimation(animBlink)
        // Animations are cleared before being restarted, so each recording starts them from the
        // beginning.
        findViewById<ImageView>(R.id.imageViewLockArrow).clearAnimation()
        findViewById<ImageView>(R.id.imageViewLock).clearAnimation()
        findViewById<ImageView>(R.id.imageViewLockArrow).startAnimation(animJumpFast)
        findViewById<ImageView>(R.id.imageViewLock).startAnimation(animJump)


        // The Timer thread is created only once; each later recording schedules a new task on it.
        if (audioTimer == null) {
            audioTimer = Timer()
            timeFormatter.timeZone = TimeZone.getTimeZone("UTC")
        }

        // Updates the elapsed recording time once per second
        val task = object : TimerTask() {
            override fun run() {
                runOnUiThread {
                    findViewById<TextView>(R.id.textViewTime).text = timeFormatter.format(Date(audioTotalTime * 1000L))
                    audioTotalTime++
                }
            }
        }
        // Kept so stopRecording can cancel exactly this task.
        timerTask = task
        audioTotalTime = 0
        audioTimer?.schedule(task, 0, 1000)

    }

    /**
     * Plays the discard animation and blocks the mic card for 1250 ms while it runs. The mic rises
     * 150 dp (450 px at a density of 3), turns 180 degrees and grows by 0.6 over 500 ms;
     * DeleteListener carries the chain on from there.
     */
    private fun delete() {

        findViewById<ImageView>(R.id.imageViewMic).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imageViewMic).rotation = 0f
        // Set before the animation starts, so touches arriving during it are swallowed by the
        // touch listener.
        isDeleting = true
        findViewById<CardView>(R.id.imageViewAudio).isEnabled = false
        handler?.postDelayed({
            isDeleting = false
            findViewById<CardView>(R.id.imageViewAudio).isEnabled = true
        }, 1250)

        findViewById<ImageView>(R.id.imageViewMic).animate().translationY(-150 * dp).rotation(180f)
                .scaleXBy(0.6f).scaleYBy(0.6f).setDuration(500)
                .setInterpolator(DecelerateInterpolator())
                .setListener(DeleteListener()).start()
    }

    /**
     * Checks the three recording permissions one after another; for each, the outcome is stored in
     * sessionManager, where the touch listener reads it. A missing permission is requested under
     * its own code, an earlier denial shows a rationale dialog, a permanent denial offers the
     * settings page, and a grant sets the flag to true.
     */
    private fun askForRecordingPermission() {

        permissionManager!!.checkPermission(
                this@ListAudioClassesActivity,
                Manifest.permission.RECORD_AUDIO,
                object : PermissionManager.PermissionAskListener {
                    override fun onNeedPermission() {
                        sessionManager!!.setAudioPermission(false)
                        ActivityCompat.requestPermissions(this@ListAudioClassesActivity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_RECORD)
                    }

                    override fun onPermissionPreviouslyDenied() {
                        sessionManager!!.setAudioPermission(false)
                        showAudioRational()
                    }

                    override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                        sessionManager!!.setAudioPermission(false)
                        dialogForSettings(getString(R.string.permission_denied), getString(R.string.permission_denied_allow_from_settings))
                    }

                    override fun onPermissionGranted() {
                        sessionManager!!.setAudioPermission(true)
                    }
                })

        permissionManager!!.checkPermission(
                this@ListAudioClassesActivity,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                object : PermissionManager.PermissionAskListener {
                    override fun onNeedPermission() {
                        sessionManager!!.setReadStoragePermission(false)
                        ActivityCompat.requestPermissions(this@ListAudioClassesActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE)
                    }

                    override fun onPermissionPreviouslyDenied() {
                        sessionManager!!.setReadStoragePermission(false)
                        showReadStorageRational()
                    }

                    override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                        sessionManager!!.setReadStoragePermission(false)
                        dialogForSettings(getString(R.string.permission_denied), getString(R.string.permission_denied_allow_from_settings))
                    }

                    override fun onPermissionGranted() {
                        sessionManager!!.setReadStoragePermission(true)
                    }
                })

        permissionManager!!.checkPermission(
                this@ListAudioClassesActivity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                object : PermissionManager.PermissionAskListener {
                    override fun onNeedPermission() {
                        sessionManager!!.setWriteStoragePermission(false)
                        ActivityCompat.requestPermissions(this@ListAudioClassesActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE)
                    }

                    override fun onPermissionPreviouslyDenied() {
                        sessionManager!!.setWriteStoragePermission(false)
                        showWriteStorageRational()
                    }

                    override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                        sessionManager!!.setWriteStoragePermission(false)
                        dialogForSettings(getString(R.string.permission_denied), getString(R.string.permission_denied_allow_from_settings))
                    }

                    override fun onPermissionGranted() {
                        sessionManager!!.setWriteStoragePermission(true)
                    }
                })
    }

    /**
     * Shows the settings prompt with fixed string resources; the positive button opens the app's
     * details page.
     */
    private fun dialogForSettings(title: String, msg: String) {

        UtilityFunctions.showAlertOnActivity(this@ListAudioClassesActivity, getString(R.string.audio_permission_required), getString(R.string.settings), getString(R.string.not_now), true, true, { goToSettings() }, {})
    }

    /**
     * The "package:" URI points the system settings screen at this app, where permissions can be
     * turned on by hand.
     */
    private fun goToSettings() {

        val myAppSettings = Intent(
                Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        )
        myAppSettings.data = Uri.parse("package:$packageName")
        startActivity(myAppSettings)
    }

    /**
     * Rationale dialog whose OK button asks for the permission again under the same request code.
     */
    private fun showAudioRational() {

        UtilityFunctions.showAlertOnActivity(this@ListAudioClassesActivity, getString(R.string.audio_permission_required), getString(R.string.ok), getString(R.string.cancel), true, true,
                { ActivityCompat.requestPermissions(this@ListAudioClassesActivity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_RECORD) },
                {})
    }

    /**
     * Same flow as showAudioRational, for read storage.
     */
    private fun showReadStorageRational() {

        UtilityFunctions.showAlertOnActivity(this@ListAudioClassesActivity, getString(R.string.read_storage_permission_required), getString(R.string.ok), getString(R.string.cancel), true, true,
                { ActivityCompat.requestPermissions(this@ListAudioClassesActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE) },
                {})
    }

    /**
     * Same flow as showAudioRational, for write storage.
     */
    private fun showWriteStorageRational() {

        UtilityFunctions.showAlertOnActivity(this@ListAudioClassesActivity, getString(R.string.write_storage_permission_required), getString(R.string.ok), getString(R.string.cancel), true, true,
                { ActivityCompat.requestPermissions(this@ListAudioClassesActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE) },
                {})
    }

    /**
     * Ensures a "recording" folder exists under the app's external files directory, then records
     * from the mic to an MPEG-4/AAC file there. The file name joins "AIMS", the stored token, the
     * current ms and "AUD.m4a". If the folder cannot be created, it returns early, leaving
     * mAudioRecorder and mAudioFile as they were.
     */
    private fun onRecordingStarted() {
        val file = File(StringBuilder().append((this@ListAudioClassesActivity.getExternalFilesDir(android.os.Environment.getDataDirectory().absolutePath)?.absolutePath)).append(File.separator).append("recording").toString())

        if (!file.exists()) {
            if (!file.mkdirs()) {
                return
            }
        }
        mAudioRecorder = AudioRecorder.getInstance()
        mAudioFile = File(
                StringBuilder()
                        .append(this@ListAudioClassesActivity.getExternalFilesDir(android.os.Environment.getDataDirectory().absolutePath)?.absolutePath)
                        .append(File.separator)
                        .append("recording")
                        .append(File.separator)
                        .append("AIMS")
                        .append(sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!)
                        .append(System.currentTimeMillis())
                        .append("AUD")
                        .append(".m4a")
                        .toString()
        )
        mAudioRecorder!!.prepareRecord(
                MediaRecorder.AudioSource.MIC,
                MediaRecorder.OutputFormat.MPEG_4,
                MediaRecorder.AudioEncoder.AAC, mAudioFile
        )
        mAudioRecorder!!.startRecord()
        // Taken after startRecord, so the elapsed time measures actual recording.
        time = System.currentTimeMillis()
    }

    /**
     * Stops the recorder and keeps the file only if at least one whole second was recorded: 999 ms
     * gives 0 and the file is deleted, while 1500 ms gives 1 and the title dialog opens. The
     * dialog cannot be cancelled, and OK ignores an empty title, so a non-empty title and an
     * upload are the only way out.
     */
    private fun onRecordingCompleted() {
        if (mAudioRecorder != null) {
            mAudioRecorder!!.stopRecord()
            time = System.currentTimeMillis() - time
        }

        if (mAudioFile != null) {
            // Integer division, so this is true from 1000 ms of elapsed time.
            if (time / 1000 >= 1) {
                val alertDialog = Dialog(this@ListAudioClassesActivity)
                alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                alertDialog.setCancelable(false)
                alertDialog.setContentView(R.layout.alert_dialog_title)

                val titleEditText = alertDialog.findViewById(R.id.titleEditText) as EditText

                (alertDialog.findViewById(R.id.button_ok) as Button).setOnClickListener {

                    if (titleEditText.text.length > 0) {
                        // A null uri tells SubmitAudioClass to upload mAudioFile.
                        val submitAudioClass = SubmitAudioClass(null, titleEditText.text.toString())
                        submitAudioClass.execute()
                        alertDialog.dismiss()
                    }
                }
                alertDialog.show()
            } else {
                mAudioFile!!.delete()
            }
        }
    }

    /**
     * Shows a short toast, then stops the recorder if one was started.
     */
    private fun onRecordingCanceled() {
        showToast("canceled")

        if (mAudioRecorder != null) {
            mAudioRecorder!!.stopRecord()
        }
    }

    private fun showToast(message: String) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    /**
     * Locking needs no extra work here; stopRecording and locked() already switch the controls.
     */
    private fun onRecordingLocked() {
    }

    /**
     * Handles only the picker's storage request and checks only the first result, which is
     * READ_EXTERNAL_STORAGE because it is listed first. A denial or an empty result shows an alert
     * that leads to the settings page.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // If request is cancelled, the result arrays are empty.
        if (requestCode == MY_PERMISSIONS_REQUEST_STORAGE) {
            if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                UtilityFunctions.showAlertOnActivity(this, getString(R.string.write_storage_permission_required), getString(R.string.ok), getString(R.string.cancel), true, true, { goToSettings() }, {})
            }
        } else {

            // If we get here, this means that none of the other requests we made
            // earlier are being responded to.  This code will catch all other
            // such requests so that we don't have to manage them all individually.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Close media player
     */
    private fun closeMediaPlayer() {

        this.timer?.cancel()
        this.timer = null

        // The player, playing, paused or finished, is stopped and released.
        if (this.mediaPlayer != null) {

            try {

                if (this.mediaPlayer != null) {
                    // stop() can throw IllegalStateException, a RuntimeException, in some player
                    // states; the catch below then only logs it.
                    this.mediaPlayer!!.stop()
                    this.mediaPlayer!!.release()
                }

                // Reached only when stop and release did not throw.
                this.mediaPlayer = null

                this.timer?.cancel()
            } catch (e: RuntimeException) {
                Log.e("ListAudioClass", "stop() failed")
            }

        }

    }

    override fun onDestroy() {

        // Releases the shared player before the activity goes away.
        closeMediaPlayer()

        super.onDestroy()
    }

    /**
     * For the picker's request code, both buttons are enabled again on any result, including a
     * cancelled pick. A returned uri opens the same title dialog used for recordings, passing the
     * uri so SubmitAudioClass resolves that file instead of mAudioFile.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == FILE_REQUEST_CODE) {
            findViewById<Button>(R.id.submitButton).isEnabled = true
            findViewById<CardView>(R.id.imageViewAudio).isEnabled = true
            if (resultCode == Activity.RESULT_OK) {
                if (null != data) {
                    try {
                        val uri = data.data

                        if (uri != null) {
                            val alertDialog = Dialog(this@ListAudioClassesActivity)
                            alertDialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                            alertDialog.setCancelable(false)
                            alertDialog.setContentView(R.layout.alert_dialog_title)

                            val titleEditText = alertDialog.findViewById(R.id.titleEditText) as EditText

                            (alertDialog.findViewById(R.id.button_ok) as Button).setOnClickListener {

                                // An empty title leaves the dialog open, since it cannot be
                                // cancelled any other way.
                                if (titleEditText.text.length > 0) {
                                    val submitAudioClass = SubmitAudioClass(uri, titleEditText.text.toString())
                                    submitAudioClass.execute()
                                    alertDialog.dismiss()
                                }
                            }
                            alertDialog.show()
                        }

                    } catch (e: Exception) {
                        e.printStackTrace()
                    }

                }
            }
        }
    }

    /**
     * Fetches the list for videoID and rebuilds audioClassList. A response with status true
     * carries a data array of objects with id, title and file_name; any other status shows the
     * server message.
     */
    inner class GetAudioClassesList : AsyncTask<Void, Void, JSONObject>() {

        /**
         * Gives helper classes outside this task a way to reach the activity.
         */
        val activity get() = this@ListAudioClassesActivity

        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@ListAudioClassesActivity)
        }

        override fun doInBackground(vararg param: Void): JSONObject? {
            val jsonParser = JsonParser()

            val params = HashMap<String, String>()
            // Missing preferences turn into empty strings, so the request is still sent.
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["video_id"] = videoID
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!

            // STUDENT accounts use the student endpoint; every other account type uses the teacher
            // one.
            if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.STUDENT) {
                return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/get_all_audio_classes_list", "POST", params)
            } else {
                return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/teacher/get_teacher_audio_classes_list", "POST", params)
            }
        }

        override fun onPostExecute(result: JSONObject?) {

            // Dismissed before parsing, so the dialog closes even when the request returned null.
            dialog?.dismiss()

            // A null result, such as a failed request, shows nothing and leaves the current list
            // as it is.
            if (result != null) {

                try {
                    if (result.getBoolean("status")) {

                        // A new list is assigned to the field, so nothing from the previous fetch
                        // remains.
                        audioClassList = ArrayList()

                        val audios = result.getJSONArray("data")

                        for (i in 0 until audios.length()) {

                            val audioClass = AudioClass()
                            // Each row needs id, title and file_name; a missing key throws
                            // JSONException, which the catch below only logs.
                            audioClass.idn = audios.getJSONObject(i).getString("id")
                            audioClass.title = audios.getJSONObject(i).getString("title")
                            audioClass.filename = audios.getJSONObject(i).getString("file_name")

                            audioClassList.add(audioClass)
                        }

                        // The empty-state text is shown only when the server returned an empty
                        // array.
                        if (audioClassList.size == 0) {
                            findViewById<TextView>(R.id.no_data_text_view).visibility = View.VISIBLE
                        } else {
                            findViewById<TextView>(R.id.no_data_text_view).visibility = View.GONE
                        }

                        viewAdapter.notifyDataSetChanged()

                    } else {
                        // With an expired token, the only button opens the login screen.
                        if (result.getString("data") == "token_expired") {

                            UtilityFunctions.showAlertOnActivity(
                                    this@ListAudioClassesActivity,
                                    result.getString("message"),
                                    "OK",
                                    "",
                                    false,
                                    false,
                                    GetAudioClassesListLoginAction(this),
                                    {

                                    }
                            )

                        } else {
                            // Any other failure just shows the server message in a dismissible
                            // alert.
                            UtilityFunctions.showAlertOnActivity(
                                    this@ListAudioClassesActivity,
                                    result.getString("message"),
                                    "OK",
                                    "",
                                    false,
                                    true,
                                    {},
                                    {}
                            )
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        }
    }

    /**
     * Rows are never recycled. On bind, each row's play button gets AudioDownloadClickListener,
     * which also receives an AudioSetup for that row; running that setup later installs the real
     * playback controls.
     */
    inner class AudioClassListAdapter : RecyclerView.Adapter<AudioClassListAdapter.ViewHolder>() {

        val activity get() = this@ListAudioClassesActivity

        /**
         * Wires one list row to the shared player, timer and playingFileUrl; running it also
         * triggers a click, so setup starts playback for that row.
         */
        inner class AudioSetup(val position: Int, val holder: ViewHolder): () -> Unit {
            override fun invoke() {
                // The same path that onBindViewHolder builds: the external files directory, then
                // "audio", then the part of filename after its last "/", so "uploads/a/x.m4a" maps
                // to ".../audio/x.m4a". The string is both the player URI and the key compared
                // with playingFileUrl.
                val fileUrl = "${getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}${File.separator}audio${File.separator}${audioClassList[position].filename.split("/").last()}"

                holder.audioSeekbar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                    // Progress changes are ignored while dragging; the seek happens only once the
                    // drag ends.
                    override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}

                    override fun onStartTrackingTouch(seekBar: SeekBar) {
                        // Only the path stored for this row by its prepared listener matches, so
                        // other rows never stop the shared timer.
                        if (playingFileUrl == fileUrl) {
                            timer?.cancel()
                            timer = null
                        }
                    }

                    override fun onStopTrackingTouch(seekBar: SeekBar) {
                        if (playingFileUrl == fileUrl) {
                            // The seek bar is a percentage; with a duration of 120000 ms and
                            // progress 25, the player seeks to 30000 ms.
                            val progress = seekBar.progress
                            mediaPlayer?.seekTo((mediaPlayer?.duration ?: 0) * progress / 100)
                            timer?.cancel()
                            timer = null
                            // Refresh the seek bar from the player position every 20 ms
                            timer = Timer().apply {
                                scheduleAtFixedRate(object : TimerTask() {
                                    override fun run() {
                                        if (mediaPlayer == null) {
                                            timer?.cancel()
                                        } else {
                                            Handler(Looper.getMainLooper()).post {
                                                // Integer percentage: 30000 ms of 120000 ms gives
                                                // 25; a missing player or a duration of 0 divides by
                                                // 1.
                                                holder.audioSeekbar.progress = ((mediaPlayer?.currentPosition ?: 0) * 100) / (mediaPlayer?.duration
                                                        ?: 1).coerceAtLeast(1)
                                            }
                                        }
                                    }
                                }, 0, 20)
                            }
                        }
                    }
                })

                // Replaces the listener set in onBindViewHolder, so from here on a tap on this row
                // toggles or switches the shared player.
                holder.playPauseView.setOnClickListener(object : View.OnClickListener {
                    override fun onClick(v: View?) {
                        // Three cases: this row's file is loaded (toggle), another file is loaded
                        // (replace it), or no player exists (create one).
                        if (mediaPlayer != null) {
                            if (playingFileUrl == fileUrl) {
                                if (mediaPlayer!!.isPlaying) {
                                    mediaPlayer!!.pause()
                                    // change(true) is used for the paused state and change(false)
                                    // for playing throughout this class.
                                    holder.playPauseView.change(true)
                                } else {
                                    mediaPlayer!!.start()
                                    holder.playPauseView.change(false)
                                }
                            } else {
                                // The old player is fully torn down and its timer stopped before a
                                // player for this row is created.
                                mediaPlayer!!.stop()
                                mediaPlayer!!.reset()
                                mediaPlayer!!.release()
                                mediaPlayer = null
                                timer?.cancel()
                                timer = null
                                try {
                                    // MediaPlayer.create returns null when the file cannot be
                                    // opened; the safe calls then do nothing, and the timer's
                                    // first tick sees null and cancels itself.
                                    mediaPlayer = MediaPlayer.create(this@ListAudioClassesActivity, Uri.parse(fileUrl))
                                    mediaPlayer?.setOnPreparedListener { mediaPlayer ->
                                        mediaPlayer.start()
                                        // playingFileUrl is set only once prepared, so seek and
                                        // toggle ignore this row until then.
                                        playingFileUrl = fileUrl
                                        holder.audioSeekbar.setMax(100)
                                        holder.playPauseView.change(false)
                                    }
                                    // On completion, the player is released and set to null, so
                                    // the next tap on any row takes the no-player branch;
                                    // playingFileUrl keeps its old value.
                                    mediaPlayer?.setOnCompletionListener {
                                        timer?.cancel()
                                        timer = null
                                        mediaPlayer!!.stop()
                                        mediaPlayer!!.reset()
                                        mediaPlayer!!.release()
                                        mediaPlayer = null
                                        holder.playPauseView.change(true)
                                        holder.audioSeekbar.progress = 0
                                    }

                                    // Polls every 20 ms on the timer thread and posts each
                                    // seek-bar update to the main thread; once the player is gone,
                                    // the timer cancels itself.
                                    timer = Timer().apply {
                                        scheduleAtFixedRate(object : TimerTask() {
                                            override fun run() {
                                                if (mediaPlayer == null) {
                                                    timer?.cancel()
                                                } else {
                                                    Handler(Looper.getMainLooper()).post {
                                                        holder.audioSeekbar.progress = ((mediaPlayer?.currentPosition
                                                                ?: 0) * 100) / (mediaPlayer?.duration
                                                                ?: 1).coerceAtLeast(1)
                                                    }
                                                }
                                            }
                                        }, 0, 20)
                                    }
                                } catch (exception: FileNotFoundException) {
                                    exception.printStackTrace()
                                }

                            }
                        } else {
                            // No player exists, such as on the first play or after a completion,
                            // so a fresh one is created with the same listeners and timer as
                            // above.
                            try {
                                mediaPlayer = MediaPlayer.create(this@ListAudioClassesActivity, Uri.parse(fileUrl))
                                mediaPlayer?.setOnPreparedListener { mediaPlayer ->
                                    mediaPlayer.start()
                                    playingFileUrl = fileUrl
                                    holder.audioSeekbar.setMax(100)
                                    holder.playPauseView.change(false)
                                }
                                mediaPlayer?.setOnCompletionListener {
                                    timer?.cancel()
                                    timer = null
                                    mediaPlayer!!.stop()
                                    mediaPlayer!!.reset()
                                    mediaPlayer!!.release()
                                    mediaPlayer = null
                                    holder.playPauseView.change(true)
                                    holder.audioSeekbar.progress = 0
                                }

                                timer = Timer().apply {
                                    scheduleAtFixedRate(object : TimerTask() {
                                        override fun run() {
                                            if (mediaPlayer == null) {
                                                timer?.cancel()
                                            } else {
                                                Handler(Looper.getMainLooper()).post {
                                                    holder.audioSeekbar.progress = ((mediaPlayer?.currentPosition
                                                            ?: 0) * 100) / (mediaPlayer?.duration
                                                            ?: 1).coerceAtLeast(1)
                                                }
                                            }
                                        }
                                    }, 0, 20)
                                }
                            } catch (exception: FileNotFoundException) {
                                exception.printStackTrace()
                            }

                        }
                    }
                })
                // Runs the listener just installed, so invoking this setup immediately starts or
                // toggles playback for the row.
                holder.playPauseView.performClick()
            }
        }

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            /**
             * Shown only to non-student accounts; see onBindViewHolder.
             */
            var deleteButton: Button = v.findViewById(R.id.deleteButton)
            var textViewSlNo: TextView = v.findViewById(R.id.textViewSlNo)
            var textViewTitle: TextView = v.findViewById(R.id.textViewTitle)
            /**
             * Holds a percentage from 0 to 100, set by the refresh timers and read back when a
             * seek finishes.
             */
            var audioSeekbar: SeekBar = v.findViewById(R.id.audioSeekbar)
            var playPauseView: PlayPauseView = v.findViewById(R.id.play_pause_view)
            var progressBar: ProgressBar = v.findViewById(R.id.progressBar)
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AudioClassListAdapter.ViewHolder {
            // create a new view
            val adapterLayout = LayoutInflater.from(parent.context).inflate(R.layout.audio_class_item, parent, false)

            return ViewHolder(adapterLayout)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: AudioClassListAdapter.ViewHolder, position: Int) {

            // Holders are never recycled, so the listeners and the holder that AudioSetup keeps
            // stay tied to the row they were made for.
            holder.setIsRecyclable(false)

            // Serial numbers start at 1.
            holder.textViewSlNo.text = (position + 1).toString()
            holder.textViewTitle.text = audioClassList[position].title

            // The same local path that AudioSetup uses as fileUrl, handed to the download listener
            // for this row.
            val file = File(StringBuilder().append((this@ListAudioClassesActivity.getExternalFilesDir(android.os.Environment.getDataDirectory().absolutePath)?.absolutePath)).append(File.separator).append("audio").append(File.separator).append(audioClassList[position].filename.split("/").last()).toString())
            holder.playPauseView.setOnClickListener(AudioDownloadClickListener(this, file, AudioSetup(position, holder), holder, position))

            // Only STUDENT accounts lose the delete button; every other account type sees it.
            if (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT) == Constants.STUDENT) {
                holder.deleteButton.visibility = View.GONE
            } else {
                holder.deleteButton.visibility = View.VISIBLE
            }

            // The position is fixed at bind time and later used by DeleteAudioClass as an index
            // into audioClassList.
            holder.deleteButton.setOnClickListener(AudioDeleteClickListener(this, position))
        }

        override fun getItemCount() = audioClassList.size
    }

    /**
     * Uploads one audio file as a multipart form with type, audio, user_id, video_id, title and
     * token fields. A non-null uri is resolved through FileUtil.from; a null uri uploads
     * mAudioFile. doInBackground returns the raw response body, or null after any exception.
     */
    inner class SubmitAudioClass internal constructor(internal val uri: Uri?, internal val title: String) :
            AsyncTask<Void, Void, String?>() {

        val activity get() = this@ListAudioClassesActivity

        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@ListAudioClassesActivity)
        }

        @SuppressLint("LongLogTag")
        override fun doInBackground(vararg param: Void): String? {

            var responseBody: String? = null
            try {

                // A null file, such as when no recording exists, throws NullPointerException,
                // which the generic catch turns into a null result.
                val file = if (uri != null) FileUtil.from(this@ListAudioClassesActivity, uri) else mAudioFile

                if (file == null) {
                    throw NullPointerException()
                }

                Log.e("file", file.absolutePath)

                // The MIME type is looked up from the URL-encoded absolute path; a null type makes
                // the !! throw, and the generic catch then returns null.
                val encFileName = URLEncoder.encode(file.absolutePath, "UTF-8")
                val encMimeType = UtilityFunctions.getMimeType(encFileName)

                var fileBody = RequestBody.create(
                        MediaType.parse(encMimeType!!),
                        file
                )

                Log.e("content_type", encMimeType)

                var requestBody: RequestBody = MultipartBody.Builder().setType(MultipartBody.FORM)
                        .addFormDataPart("type", encMimeType)
                        .addFormDataPart(
                                "audio",
                                file.name,
                                fileBody
                        )
                        .addFormDataPart("user_id", sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!)
                        .addFormDataPart("video_id", videoID)
                        .addFormDataPart("title", title)
                        .addFormDataPart("token", sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!)
                        .build()

                // The wrapper reports upload progress, but the callback is empty, so nothing is
                // shown while sending.
                requestBody = ProgressHelper.withProgress(requestBody, object : ProgressListener() {
                    override fun onProgressChanged(numBytes: Long, totalBytes: Long, percent: Float, speed: Float) {
                    }
                })

                val request = Request.Builder().url(Constants.BASE_URL + "api/uploads/submit_audio_class").post(requestBody).build()

                Log.e("file_upload", Constants.BASE_URL + "api/uploads/submit_audio_class")

                // Five-minute limits allow large files on slow links, and OkHttp does not retry
                // after a connection failure.
                val okHttpClient = OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.MINUTES)
                        .writeTimeout(5, TimeUnit.MINUTES)
                        .readTimeout(5, TimeUnit.MINUTES)
                        .retryOnConnectionFailure(false)
                        .build()

                // A blocking call, allowed here because doInBackground runs off the main thread; a
                // non-success HTTP status still returns its body.
                val response = okHttpClient.newCall(request).execute()
                responseBody = response.body()?.string()
            } catch (e: UnsupportedEncodingException) {
                e.printStackTrace()
                Log.e("file_upload", "Error: " + e.message)

                return null

            } catch (e: UnknownHostException) {
                e.printStackTrace()
                Log.e("file_upload", "Error: " + e.message)
                return null
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("file_upload", "Other Error: " + e.message)
                return null
            }

            try {
                Log.e("file_upload", "Response : $responseBody")
                return responseBody

            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("file_upload", "Other Error: " + e.message)
            }

            return responseBody
        }

        /**
         * A null result only closes the progress dialog. Status true shows a success alert whose
         * OK reloads the list; otherwise the server message is shown, and an expired token leads
         * to the login action.
         */
        override fun onPostExecute(s: String?) {
            super.onPostExecute(s)

            dialog?.dismiss()

            if (s != null) {
                try {
                    // A body that is not JSON throws JSONException here, which is only logged.
                    val mainObject = JSONObject(s)
                    if (mainObject.getBoolean("status")) {

                        UtilityFunctions.showAlertOnActivity(
                                this@ListAudioClassesActivity,
                                "Your file saved successfully!",
                                "OK",
                                "",
                                false,
                                false,
                                {
                                    // Reloading refetches the list, so the new item appears with
                                    // its server id.
                                    GetAudioClassesList().execute()
                                },
                                {}
                        )
                    } else {
                        // An expired token opens the login screen once the alert is confirmed.
                        if (mainObject.getString("data") == "token_expired") {

                            UtilityFunctions.showAlertOnActivity(
                                    this@ListAudioClassesActivity,
                                    mainObject.getString("message"),
                                    "OK",
                                    "",
                                    false,
                                    false,
                                    SubmitAudioClassLoginAction(this),
                                    {

                                    }
                            )
                        } else {
                            UtilityFunctions.showAlertOnActivity(
                                    this@ListAudioClassesActivity,
                                    mainObject.getString("message"),
                                    "OK",
                                    "",
                                    false,
                                    true,
                                    {},
                                    {}
                            )
                        }
                    }

                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        }
    }

    /**
     * Deletes the item at position on the server; the id is read from audioClassList when
     * doInBackground runs, and the local row is removed only after the user confirms the success
     * alert.
     */
    inner class DeleteAudioClass internal constructor(internal val position: Int) : AsyncTask<Void, Void, JSONObject>() {

        val activity get() = this@ListAudioClassesActivity

        override fun onPreExecute() {
            super.onPreExecute()
            // The dialog is not stored in the dialog field; onPostExecute closes it through
            // UtilityFunctions.dismissProgressDialog.
            UtilityFunctions.showProgressDialog(this@ListAudioClassesActivity)
        }

        override fun doInBackground(vararg param: Void): JSONObject? {
            val jsonParser = JsonParser()

            val params = HashMap<String, String>()
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["item_id"] = audioClassList[position].idn
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!

            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/teacher/delete_audio_class", "POST", params)
        }

        override fun onPostExecute(result: JSONObject?) {

            UtilityFunctions.dismissProgressDialog()

            if (result != null) {

                try {
                    if (result.getBoolean("status")) {

                        UtilityFunctions.showAlertOnActivity(
                                this@ListAudioClassesActivity,
                                "Audio class deleted successfully!",
                                "OK",
                                "",
                                false,
                                false,
                                {
                                    // The list shifts left after removal, and a full refresh
                                    // renumbers and rebinds every row.
                                    audioClassList.removeAt(position)
                                    viewAdapter.notifyDataSetChanged()
                                },
                                {}
                        )

                    } else {
                        UtilityFunctions.showAlertOnActivity(
                                this@ListAudioClassesActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                true,
                                {},
                                {}
                        )
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }

        }
    }

    /**
     * Attached to the mic's return animation. When that ends, it hides the mic, turns the cover
     * back to 0 degrees, and slides dustin and its cover 40 dp left after 250 ms; when the cover's
     * slide ends, the submit button comes back.
     */
    class OnAnimationEndListener: Animator.AnimatorListener{

        /**
         * This class is nested rather than inner, so the owner is its route to the activity's
         * views and dp.
         */
        private val owner: DeleteListener;

        constructor(owner: DeleteListener){
            this.owner = owner;
        }
        override fun onAnimationRepeat(animation: Animator) {
        }

        override fun onAnimationEnd(animation: Animator) {


            owner.activity.findViewById<ImageView>(R.id.imageViewMic).visibility = View.INVISIBLE
            owner.activity.findViewById<ImageView>(R.id.imageViewMic).rotation = 0f
            owner.activity.findViewById<ImageView>(R.id.dustin_cover).animate()
                .rotation(0f).setDuration(150L)
                .setStartDelay(50L).start()
            // Slide the trash bin and its cover back out to the left
            owner.activity.findViewById<ImageView>(R.id.dustin).animate()
                .translationX(-owner.activity.dp * 40)
                .setDuration(200L)
                .setStartDelay(250L)
                .setInterpolator(DecelerateInterpolator())
                .start()
            owner.activity.findViewById<ImageView>(R.id.dustin_cover).animate().translationX(-owner.activity.dp * 40)
                .setDuration(200L)
                .setStartDelay(250L)
                .setInterpolator(DecelerateInterpolator())
                .setListener(object : Animator.AnimatorListener {
                    override fun onAnimationRepeat(animation: Animator) {
                    }

                    override fun onAnimationEnd(animation: Animator) {
                        owner.activity.findViewById<Button>(R.id.submitButton).visibility = View.VISIBLE;
                    }

                    override fun onAnimationCancel(animation: Animator) {
                    }

                    override fun onAnimationStart(animation: Animator) {
                    }

                })
                .start()

        }

        override fun onAnimationCancel(animation: Animator) {
        }

        override fun onAnimationStart(animation: Animator) {

        }
    }

    /**
     * Attached to the dustin slide-in, and makes dustin and its cover visible the moment that
     * animation starts.
     */
    class OnAnimationStartListener: Animator.AnimatorListener{

        /**
         * Supplies the activity whose views are shown when the animation starts.
         */
        private val owner: DeleteListener;

        constructor(owner: DeleteListener){
            this.owner = owner;
        }
        override fun onAnimationRepeat(animation: Animator) {

        }

        override fun onAnimationEnd(animation: Animator) {

        }

        override fun onAnimationCancel(animation: Animator) {


        }

        override fun onAnimationStart(animation: Animator) {
            owner.activity.findViewById<ImageView>(R.id.dustin).visibility = View.VISIBLE
            owner.activity.findViewById<ImageView>(R.id.dustin_cover).visibility = View.VISIBLE
        }

    }

    // Brings the trash bin in when deletion starts and drops the mic into it when it ends
    inner class DeleteListener: Animator.AnimatorListener{

        /**
         * Lets the nested listener classes reach the activity through their owner.
         */
        val activity: ListAudioClassesActivity
            get() = this@ListAudioClassesActivity

        override fun onAnimationRepeat(animation: Animator) {
        }

        /**
         * Once the mic finishes rising, it drops back to its place and its normal size over 350
         * ms, and OnAnimationEndListener takes over from there.
         */
        override fun onAnimationEnd(animation: Animator) {




            findViewById<ImageView>(R.id.imageViewMic).animate()
                    .translationY(0f)
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(350L)
                    .setInterpolator(LinearInterpolator())
                    .setListener(OnAnimationEndListener(this))
                    .start()
        }

        override fun onAnimationCancel(animation: Animator) {
        }

        /**
         * Places dustin and its cover 40 dp to the left (120 px at a density of 3), then slides
         * both in over 350 ms while the cover turns to -120 degrees.
         */
        override fun onAnimationStart(animation: Animator) {


            findViewById<ImageView>(R.id.dustin).translationX = - this@ListAudioClassesActivity.dp* 40
            findViewById<ImageView>(R.id.dustin_cover).translationX = - this@ListAudioClassesActivity.dp* 40


            findViewById<ImageView>(R.id.dustin_cover).animate()
                    .translationX(0f)
                    .rotation(-120f)
                    .setDuration(350L)
                    .setInterpolator(DecelerateInterpolator())
                    .start()
            findViewById<ImageView>(R.id.dustin).animate()
                .translationX(0f)
                .setDuration(350L)
                .setInterpolator(DecelerateInterpolator())
                .setListener(
                    OnAnimationStartListener(this)
                )
                .start()
        }

    }

    /**
     * Invoking it does nothing.
     */
    object AudioRationalAction : () -> Unit {
        override fun invoke() {

        }
    }

    /**
     * Invoking it does nothing.
     */
    object ReadStorageRationalAction : () -> Unit {
        override fun invoke() {
        }
    }

    /**
     * Invoking it does nothing.
     */
    object WriteStorageRationalAction : () -> Unit {
        override fun invoke() {

        }
    }

    /**
     * Invoking it does nothing.
     */
    object PermissionsResultAction : () -> Unit {
        override fun invoke() {
        }
    }

    /**
     * A click does nothing.
     */
    object SnackbarClickListener : View.OnClickListener {
        override fun onClick(v: View?) {

        }
    }

    /**
     * Invoking it does nothing.
     */
    object DialogForSettingsAction : () -> Unit {
        override fun invoke() {

        }
    }

    // Updates the elapsed recording time once per tick on the UI thread
    class StartRecordTask: TimerTask{

        /**
         * The activity whose handler, formatter and counter each tick uses.
         */
        private val activity: ListAudioClassesActivity;
        constructor(activity: ListAudioClassesActivity) : super() {
            this.activity = activity;
        }
        /**
         * Does nothing when the activity's handler is null; otherwise the update runs on the main
         * thread.
         */
        override fun run() {
            activity.handler?.post(object : Runnable{
                override fun run() {
                    // The time is formatted before the counter is incremented, so the first tick
                    // shows 0:00 and each later tick shows one more second. For example, 75 is
                    // formatted from 75000 ms as minutes and seconds.
                    activity.findViewById<TextView>(R.id.textViewTime).text = activity.timeFormatter.format(Date(activity.audioTotalTime *1000L))

                    activity.audioTotalTime++;
                }
            })
        }

    }
}
