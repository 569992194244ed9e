/*
 * Shows the questions and answers for one video, lets the student ask by typed text or by a
 * held-down voice recording, and plays the audio items of each row. Each onResume fetches the list
 * into qnAnswerList, and QnListAdapter binds rows from that field. A touch on the mic starts a
 * recording; dragging left cancels it, dragging up locks it, and stopRecording sends every end
 * through one of its RecordingBehaviour branches before onRecordingCompleted offers the upload.
 * All rows share one mediaPlayer, timer and playingFileUrl, so at most one clip plays and drives a
 * seek bar at a time.
 */
package com.zalsalix.views

import android.Manifest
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
import android.view.Gravity
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.zalsalix.R
import com.zalsalix.model.QnAnswer
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.PermissionManager
import com.zalsalix.utils.SessionManager
import com.zalsalix.utils.UtilityFunctions
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.google.android.material.snackbar.Snackbar
import com.ohoussein.playpause.PlayPauseView

import io.github.lizhangqu.coreprogress.ProgressHelper

import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URL
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.HashMap
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit

import kotlin.jvm.internal.Ref
import kotlin.math.abs

import kotlinx.android.synthetic.main.activity_question_answer.*

import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

import org.json.JSONException
import org.json.JSONObject

/**
 * The activity owns the list data, the recording gesture state and the shared player, and its
 * inner and nested classes read and write these fields directly rather than receiving copies.
 */
class QuestionAnswerActivity : AppCompatActivity() {

    /**
     * Holds the progress dialog of whichever request task is running; each task overwrites it in
     * onPreExecute and dismisses it first thing in onPostExecute.
     */
    private var dialog: Dialog? = null

    private lateinit var recyclerView: RecyclerView

    private lateinit var viewAdapter: RecyclerView.Adapter<*>

    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Replaced with a new list on every successful fetch; the adapter and the download listeners
     * index this field by position, so it must be reassigned before notifyDataSetChanged runs.
     */
    var qnAnswerList = ArrayList<QnAnswer>()

    private var sharedPreferences: SharedPreferences? = null

    /**
     * One player for every row; a click on another row's play button stops and releases it before
     * a new one is created for that row's file.
     */
    var mediaPlayer: MediaPlayer? = null

    /**
     * Path of the file the shared player last started; seek bar and play listeners compare their
     * own path with it to decide whether they control the current playback.
     */
    var playingFileUrl: String? = null

    /**
     * Polls playback every 20 ms to move a seek bar; it is cancelled and replaced whenever
     * playback moves to another row, is seeked, completes or the activity is destroyed.
     */
    var timer: Timer? = null

    private var sessionManager: SessionManager? = null

    // Record media
    private var REQUEST_AUDIO_RECORD = 13
    /**
     * Request codes 13, 14 and 15 keep the three single-permission requests apart from each other
     * and from MY_PERMISSIONS_REQUEST_STORAGE (98).
     */
    private var WRITE_EXTERNAL_STORAGE = 14
    private var READ_EXTERNAL_STORAGE = 15

    private var permissionManager: PermissionManager? = null

    // for recording
    private var mAudioRecorder: AudioRecorder? = null

    /**
     * Holds the recording start time in milliseconds while recording, then is overwritten with the
     * elapsed duration in onRecordingCompleted.
     */
    private var time: Long = 0

    /**
     * Target file of the current recording; it is uploaded by SubmitAudioQuestion or deleted when
     * the recording is too short or the upload is declined.
     */
    private var mAudioFile: File? = null

    /**
     * Pixels per density-independent pixel, so 150 * dp in delete() is 150 dp on any screen, for
     * example 450 px when dp is 3.
     */
    var dp: Float = 0F

    private lateinit var animBlink: Animation
    private lateinit var animJump: Animation
    private lateinit var animJumpFast: Animation

    /**
     * Main-thread handler used to re-enable the mic button after the delete animation.
     */
    var handler: Handler? = null

    /**
     * Reset to 0 at every recording start, before the timer task is scheduled.
     */
    var audioTotalTime: Int = 0

    /**
     * It stays 0 in this class, so any nonzero movement passes the threshold tests in the move
     * handler.
     */
    private var directionOffset = 0F

    /**
     * Set on each ACTION_DOWN from the mic button's x position; a left drag beyond cancelOffset
     * cancels and an upward drag beyond lockOffset locks.
     */
    private var cancelOffset = 0F
    private var lockOffset = 0F

    /**
     * Set once a recording ends, is cancelled or locks, so the remaining ACTION_MOVE events of
     * that gesture are ignored until startRecord clears it.
     */
    private var stopTrackingAction = false

    /**
     * Raw screen coordinates where the current gesture began; 0 means no gesture is in progress,
     * which is why stopRecording resets them and ACTION_DOWN only fills them when they are 0.
     */
    private var firstX = 0.toFloat()
    private var firstY = 0.toFloat()

    /**
     * Previous move position, compared with firstX and firstY to tell whether the finger is left
     * of or above the start.
     */
    private var lastX = 0.toFloat()
    private var lastY = 0.toFloat()

    /**
     * The gesture the user is committed to during a drag; once set it switches only under the
     * position checks in the move handler.
     */
    enum class UserBehaviour {
        CANCELING, LOCKING, NONE
    }

    /**
     * How a recording ended; stopRecording handles LOCK_DONE exactly like RELEASED.
     */
    enum class RecordingBehaviour {
        CANCELED, LOCKED, LOCK_DONE, RELEASED
    }

    /**
     * Cleared to NONE by stopRecording, so each new press starts without a direction.
     */
    private var userBehaviour = UserBehaviour.NONE

    /**
     * While true, stopRecording only resets the gesture visuals and returns, so lifting the finger
     * keeps the recording going; imageStop and imageSend clear it before ending the recording.
     */
    private var isLocked: Boolean = false
    /**
     * True for 1250 ms after a cancel, during which every touch on the mic button is swallowed.
     */
    private var isDeleting: Boolean = false

    /**
     * Created once on the first recording and reused; each recording schedules a fresh timerTask
     * on it.
     */
    private var audioTimer: Timer? = null

    private var timerTask: TimerTask? = null

    /**
     * Set to UTC in startRecord so that formatting a millisecond duration as a date yields elapsed
     * time, for example 65000 gives 1:05, with no local offset added.
     */
    val timeFormatter = SimpleDateFormat("m:ss", Locale.getDefault())

    /**
     * Request code for the combined read and write storage request made by the audio click
     * listeners.
     */
    val MY_PERMISSIONS_REQUEST_STORAGE = 98

    /**
     * Runs three independent checks, for audio recording, read storage and write storage, and each
     * may show its own request or dialog. Each listener stores its result in sessionManager, and
     * the touch handler reads those flags; a flag is written true only in onPermissionGranted, so
     * the mic keeps calling this method until all three checks report granted.
     */
    private fun askForRecordingPermission() {
        permissionManager!!.checkPermission(
            this, Manifest.permission.RECORD_AUDIO,
            object : PermissionManager.PermissionAskListener {
                /**
                 * Callback to ask permission
                 */
                override fun onNeedPermission() {
                    sessionManager!!.setAudioPermission(false)
                    ActivityCompat.requestPermissions(
                        this@QuestionAnswerActivity,
                        arrayOf(Manifest.permission.RECORD_AUDIO),
                        REQUEST_AUDIO_RECORD
                    )
                }

                /**
                 * Callback interface when permission is previously denied
                 */
                override fun onPermissionPreviouslyDenied() {
                    sessionManager!!.setAudioPermission(false)
                    //show a dialog explaining permission and then request permission
                    showAudioRational()
                }

                /**
                 * Callback interface when permission is denied with Never ask again selection
                 */
                override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                    sessionManager!!.setAudioPermission(false)
                    val errorString = getString(R.string.permission_denied)
                    val errorMessage = getString(R.string.permission_denied_allow_from_settings)
                    dialogForSettings(errorString, errorMessage)
                }

                /**
                 * Callback to inform permission Granted
                 */
                override fun onPermissionGranted() {
                    sessionManager!!.setAudioPermission(true)
                }
            })
        // Same pattern as the audio check, writing the read-storage flag and using request code
        // 15.
        permissionManager!!.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE,
            object : PermissionManager.PermissionAskListener {

                override fun onNeedPermission() {
                    sessionManager!!.setReadStoragePermission(false)
                    ActivityCompat.requestPermissions(
                        this@QuestionAnswerActivity,
                        arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE),
                        READ_EXTERNAL_STORAGE
                    )
                }

                override fun onPermissionPreviouslyDenied() {
                    sessionManager!!.setReadStoragePermission(false)
                    showReadStorageRational()
                }

                override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                    sessionManager!!.setReadStoragePermission(false)
                    val errorString = getString(R.string.permission_denied)
                    val errorMessage = getString(R.string.permission_denied_allow_from_settings)
                    dialogForSettings(errorString, errorMessage)
                }

                override fun onPermissionGranted() {
                    sessionManager!!.setReadStoragePermission(true)
                }
            })
        // Same pattern again for write storage with request code 14.
        permissionManager!!.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE,
            object : PermissionManager.PermissionAskListener {

                override fun onNeedPermission() {
                    sessionManager!!.setWriteStoragePermission(false)
                    ActivityCompat.requestPermissions(
                        this@QuestionAnswerActivity,
                        arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE),
                        WRITE_EXTERNAL_STORAGE
                    )
                }

                override fun onPermissionPreviouslyDenied() {
                    sessionManager!!.setWriteStoragePermission(false)
                    showWriteStorageRational()
                }

                override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                    sessionManager!!.setWriteStoragePermission(false)
                    val errorString = getString(R.string.permission_denied)
                    val errorMessage = getString(R.string.permission_denied_allow_from_settings)
                    dialogForSettings(errorString, errorMessage)
                }

                override fun onPermissionGranted() {
                    sessionManager!!.setWriteStoragePermission(true)
                }
            })
    }

    /**
     * method for diplaying already denied permanently permission alerts
     *
     * @param title
     * @param msg
     */
    private fun dialogForSettings(title: String, msg: String) {
        // The positive button opens this app's system settings page through goToSettings, the only
        // place the user can still grant a permission after choosing never ask again; the negative
        // button runs DialogForSettingsNoOp.
        UtilityFunctions.showAlertOnActivity(this,
            getString(R.string.audio_permission_required),
            getString(R.string.settings),
            getString(R.string.not_now), true, true,
            { goToSettings() }, DialogForSettingsNoOp)
    }

    /**
     * explains why the audio permission is needed and asks for it again
     */
    private fun showAudioRational() {
        // Shown when audio was denied before but may still be asked; OK repeats the request with
        // REQUEST_AUDIO_RECORD, and the dismiss action is AudioRationaleDismiss.
        UtilityFunctions.showAlertOnActivity(this,
            getString(R.string.audio_permission_required),
            getString(R.string.ok),
            getString(R.string.cancel), true, true,
            {
                ActivityCompat.requestPermissions(
                    this@QuestionAnswerActivity,
                    arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_RECORD
                )
            }, AudioRationaleDismiss)
    }

    /**
     * Read-storage version of the rationale dialog; OK repeats the request with code
     * READ_EXTERNAL_STORAGE.
     */
    private fun showReadStorageRational() {
        UtilityFunctions.showAlertOnActivity(this,
            getString(R.string.read_storage_permission_required),
            getString(R.string.ok),
            getString(R.string.cancel), true, true,
            {
                ActivityCompat.requestPermissions(
                    this@QuestionAnswerActivity,
                    arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE
                )
            }, ReadStorageRationaleDismiss)
    }

    /**
     * Write-storage version of the rationale dialog; OK repeats the request with code
     * WRITE_EXTERNAL_STORAGE.
     */
    private fun showWriteStorageRational() {
        UtilityFunctions.showAlertOnActivity(this,
            getString(R.string.write_storage_permission_required),
            getString(R.string.ok),
            getString(R.string.cancel), true, true,
            {
                ActivityCompat.requestPermissions(
                    this@QuestionAnswerActivity,
                    arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE
                )
            }, WriteStorageRationaleDismiss)
    }

    /**
     * Taken from the "video_id" extra in onCreate and sent with every request, so the list and
     * submissions all belong to that one video.
     */
    var videoID = ""

    /**
     * Text that SubmitQuestion sends; it is read when the task runs in the background, so it has
     * to be set before execute is called.
     */
    var question = ""

    /**
     * Lets the "click on the question" hint toast appear only once per activity instance, even
     * though the list is fetched again on every resume.
     */
    var showMessage = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_question_answer)
        supportActionBar?.hide()

        action_back.setOnClickListener {
            finish()
        }
        // The video ID must be in place before onResume starts the first fetch, and onCreate
        // always runs before onResume.
        videoID = intent.getStringExtra("video_id")

        sessionManager = SessionManager(this)

        permissionManager = PermissionManager(this)

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        viewManager = LinearLayoutManager(this)
        // The adapter reads qnAnswerList from the activity on every bind, so it needs no list
        // handed to it.
        viewAdapter = QnListAdapter()

        recyclerView = recycler_view.apply {
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify the adapter
            adapter = viewAdapter

        }

        // Bound to the main looper, so runnables posted through it may touch views.
        handler = Handler(Looper.getMainLooper())

        // Converts 1 dip to pixels with the current display metrics, for example 2.625 on a 420
        // dpi screen.
        dp = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            1f,
            resources.displayMetrics
        )
        // Blink runs on the elapsed-time text, and the two jump animations run on the lock arrow
        // and lock icon while recording.
        animBlink = AnimationUtils.loadAnimation(this, R.anim.blink)
        animJump = AnimationUtils.loadAnimation(this, R.anim.jump)
        animJumpFast = AnimationUtils.loadAnimation(this, R.anim.jump_fast)

        // Typed questions are handled by QuestionSubmitListener; voice questions come through the
        // touch listener below.
        submitButton.setOnClickListener(QuestionSubmitListener(this))

        // The send button starts shrunk to scale 0 and is only grown in locked(), when the user
        // needs a way to finish a hands-free recording.
        imageViewSend.animate().scaleX(0f).scaleY(0f).setDuration(100)
            .setInterpolator(LinearInterpolator()).start()

        // Returning true consumes every event, so the view keeps receiving MOVE and UP for the
        // whole gesture. The permission flags and the isDeleting guard are both checked before any
        // gesture state changes.
        imageViewAudio.setOnTouchListener { v, event ->

            if (!sessionManager!!.isAudioRecordPermissionGranted() || !sessionManager!!.isReadStoragePermission() || !sessionManager!!.isWriteStoragePermissionGranted()) {
                askForRecordingPermission()
                return@setOnTouchListener true
            }
            if (isDeleting) {
                return@setOnTouchListener true
            }
            // Offsets scale with the button's x position; for example x = 700 px gives
            // cancelOffset 250 px and lockOffset 280 px.
            if (event.action == MotionEvent.ACTION_DOWN) {
                cancelOffset = (imageViewAudio.x / 2.8).toFloat()
                lockOffset = (imageViewAudio.x / 2.5).toFloat()
                // firstX and firstY are filled only while 0, so an extra DOWN in an unfinished
                // gesture keeps the original anchor.
                if (firstX == 0f) {
                    firstX = event.rawX
                }
                if (firstY == 0f) {
                    firstY = event.rawY
                }
                // Recording starts on the press itself; there is no hold delay.
                startRecord()
            } else if ((event.action == MotionEvent.ACTION_UP)
                || (event.action == MotionEvent.ACTION_CANCEL)
            ) {
                // Only a real finger release completes an unlocked recording; ACTION_CANCEL
                // discards it.
                if (event.action == MotionEvent.ACTION_UP) {
                    stopRecording(RecordingBehaviour.RELEASED)
                } else {
                    stopRecording(RecordingBehaviour.CANCELED)
                }
            } else if (event.action == MotionEvent.ACTION_MOVE) {
                // After a cancel or lock has fired, later moves in the same gesture do nothing, so
                // the button doesn't jump back into a drag.
                if (stopTrackingAction) {
                    return@setOnTouchListener true
                }
                // Chooses a direction each move. When the finger is left of and above the start,
                // the larger of the two motions wins; otherwise a left drag means cancel and an
                // upward drag means lock, each only if that axis moved more than the other.
                var direction = UserBehaviour.NONE
                val motionX = abs(firstX - event.rawX)
                val motionY = abs(firstY - event.rawY)
                if (motionX > directionOffset && motionX > directionOffset && lastX < firstX && lastY < firstY) {
                    if (motionX > motionY && lastX < firstX) {
                        direction = UserBehaviour.CANCELING
                    } else if (motionY > motionX && lastY < firstY) {
                        direction = UserBehaviour.LOCKING
                    }
                } else if (motionX > motionY && motionX > directionOffset && lastX < firstX) {
                    direction = UserBehaviour.CANCELING
                } else if (motionY > motionX && motionY > directionOffset && lastY < firstY) {
                    direction = UserBehaviour.LOCKING
                }
                // Once committed to locking, the gesture may switch to cancelling only if the
                // finger is not more than half the button width above the start: with width 120,
                // firstY 1800 and rawY 1750, 1750 + 60 > 1800 switches it, but rawY 1700 does not.
                if (direction == UserBehaviour.CANCELING) {
                    if (userBehaviour != UserBehaviour.NONE) {
                        if (event.rawY + imageViewAudio.width / 2 > firstY) {
                            userBehaviour = UserBehaviour.CANCELING
                        }
                    } else {
                        userBehaviour = UserBehaviour.CANCELING
                    }
                    if (userBehaviour == UserBehaviour.CANCELING) {
                        // The argument is negative when the finger is left of the start, and
                        // translateX cancels once it is below -cancelOffset.
                        translateX(-(firstX - event.rawX))
                    }
                } else if (direction == UserBehaviour.LOCKING) {
                    // Mirror of the rule above: a switch to locking needs rawX plus half the
                    // button width to exceed firstX.
                    if (userBehaviour != UserBehaviour.NONE) {
                        if (event.rawX + imageViewAudio.width / 2 > firstX) {
                            userBehaviour = UserBehaviour.LOCKING
                        }
                    } else {
                        userBehaviour = UserBehaviour.LOCKING
                    }
                    if (userBehaviour == UserBehaviour.LOCKING) {
                        // The argument is negative when the finger is above the start, and
                        // translateY locks once it is below -lockOffset.
                        translateY(-(firstY - event.rawY))
                    }
                }
                // Stored after the direction checks, so the next move compares against this move's
                // position.
                lastX = event.rawX
                lastY = event.rawY
            }
            // The view still gets the event for its own pressed state, but the listener's true
            // return is what the caller sees.
            v.onTouchEvent(event)
            return@setOnTouchListener true
        }

        // isLocked must be cleared first; otherwise stopRecording would return before the cancel
        // branch and the recording would continue.
        imageStop.setOnClickListener {
            isLocked = false
            stopRecording(RecordingBehaviour.CANCELED)
        }

        // Clears the lock first, then finishes the recording the same way a finger release does,
        // which leads to the upload prompt.
        imageSend.setOnClickListener {
            isLocked = false
            stopRecording(RecordingBehaviour.RELEASED)
        }
    }

    /**
     * A delta below -lockOffset locks the recording, for example -300 with lockOffset 280; the
     * button snaps back to 0 and no more tracking happens.
     */
    private fun translateY(delta: Float) {
        if (delta < -lockOffset) {
            locked()
            imageViewAudio.translationY = 0f
            return
        }

        // The lock hint may have been hidden by a sideways drag in translateX, so it is shown
        // again as soon as the drag turns upward.
        if (layoutLock.visibility != View.VISIBLE) {
            layoutLock.visibility = View.VISIBLE
        }
        imageViewAudio.translationY = delta
        // The lock hint moves half as far as the button, giving a lagging follow effect.
        layoutLock.translationY = delta / 2
        imageViewAudio.translationX = 0f
    }

    /**
     * A delta below -cancelOffset cancels the recording, for example -260 with cancelOffset 250,
     * and both the button and the slide hint snap back.
     */
    private fun translateX(delta: Float) {
        if (delta < -cancelOffset) {
            canceled()
            imageViewAudio.translationX = 0f
            layoutSlideCancel.translationX = 0f
            return
        }
        imageViewAudio.translationX = delta
        layoutSlideCancel.translationX = delta

        // Vertical offsets are reset so a gesture that turned from locking to cancelling doesn't
        // stay raised.
        layoutLock.translationY = 0f
        imageViewAudio.translationY = 0f

        // The lock hint stays only while the drag is shorter than half the mic icon width, for
        // example under 40 px with an 80 px icon.
        if (abs(delta) < imageViewMic.width / 2) {
            if (layoutLock.visibility != View.VISIBLE) {
                layoutLock.visibility = View.VISIBLE
            }
        } else {
            if (layoutLock.visibility != View.GONE) {
                layoutLock.visibility = View.GONE
            }
        }
    }

    /**
     * stopRecording must run while isLocked is still false so it takes the LOCKED branch; setting
     * isLocked afterwards makes the coming finger release keep the recording going.
     */
    private fun locked() {
        stopTrackingAction = true
        stopRecording(RecordingBehaviour.LOCKED)
        isLocked = true
        imageViewSend.visibility = View.VISIBLE
        imageViewSend.animate().scaleX(1f).scaleY(1f).setDuration(100)
            .setInterpolator(LinearInterpolator()).start()
    }

    /**
     * Blocks further moves, then ends the recording through the cancel branch, which deletes it.
     */
    private fun canceled() {
        stopTrackingAction = true
        stopRecording(RecordingBehaviour.CANCELED)
    }

    /**
     * Always resets the gesture anchors, behaviour and hint visuals before looking at isLocked, so
     * even a release that keeps a locked recording leaves the button in its rest position.
     */
    private fun stopRecording(recordingBehaviour: RecordingBehaviour?) {
        stopTrackingAction = true
        firstX = 0f
        firstY = 0f
        lastX = 0f
        lastY = 0f
        userBehaviour = UserBehaviour.NONE
        imageViewAudio.animate().scaleX(1f).scaleY(1f).translationX(0f).translationY(0f)
            .setDuration(100).setInterpolator(LinearInterpolator()).start()
        layoutSlideCancel.translationX = 0f
        layoutSlideCancel.visibility = View.GONE
        layoutLock.visibility = View.GONE
        layoutLock.translationY = 0f

        imageViewLockArrow.clearAnimation()
        imageViewLock.clearAnimation()
        if (isLocked) {
            return
        }
        // LOCKED only shows the stop button; the recorder and the timer task keep running.
        if (recordingBehaviour === RecordingBehaviour.LOCKED) {
            imageStop.visibility = View.VISIBLE
            onRecordingLocked()
        } else if (recordingBehaviour === RecordingBehaviour.CANCELED) {
            textViewTime.clearAnimation()
            textViewTime.visibility = View.INVISIBLE
            imageViewMic.visibility = View.INVISIBLE
            imageStop.visibility = View.GONE
            if (timerTask != null) {
                timerTask!!.cancel()
            }
            // delete() starts the discard animation and blocks the button for 1250 ms, and then
            // onRecordingCanceled stops the recorder; the file is left on disk.
            delete()
            onRecordingCanceled()
            imageViewSend.visibility = View.GONE
            imageViewSend.animate().scaleX(0f).scaleY(0f).setDuration(100)
                .setInterpolator(LinearInterpolator()).start()
        } else if (recordingBehaviour === RecordingBehaviour.RELEASED || recordingBehaviour === RecordingBehaviour.LOCK_DONE) {
            textViewTime.clearAnimation()
            textViewTime.visibility = View.INVISIBLE
            imageViewMic.visibility = View.INVISIBLE

            // Brings back the text input that startRecord hid, since voice and text input share
            // the same row.
            qnEditText.visibility = View.VISIBLE
            submitButton.visibility = View.VISIBLE

            imageStop.visibility = View.GONE
            if (timerTask != null) {
                if (timerTask != null) {
                    timerTask!!.cancel()
                }
            }
            // The timer task is cancelled before the recorder is stopped and the upload prompt
            // appears.
            onRecordingCompleted()
            imageViewSend.visibility = View.GONE
            imageViewSend.animate().scaleX(0f).scaleY(0f).setDuration(100)
                .setInterpolator(LinearInterpolator()).start()
        }
    }

    /**
     * onRecordingStarted runs first so the recorder and start time are set before any UI changes,
     * and stopTrackingAction is cleared so this gesture's moves are tracked.
     */
    private fun startRecord() {
        onRecordingStarted()
        stopTrackingAction = false
        qnEditText.visibility = View.GONE
        submitButton.visibility = View.GONE
        imageViewAudio.animate().scaleXBy(1f).scaleYBy(1f).setDuration(200)
            .setInterpolator(
                OvershootInterpolator()
            ).start()
        textViewTime.visibility = View.VISIBLE
        layoutLock.visibility = View.VISIBLE
        layoutSlideCancel.visibility = View.VISIBLE
        imageViewMic.visibility = View.VISIBLE
        textViewTime.startAnimation(animBlink)
        imageViewLockArrow.clearAnimation()
        imageViewLock.clearAnimation()
        imageViewLockArrow.startAnimation(animJumpFast)
        imageViewLock.startAnimation(animJump)

        // The formatter's zone only needs setting once, together with the first creation of the
        // shared Timer.
        if (audioTimer == null) {
            audioTimer = Timer()
            timeFormatter.timeZone = TimeZone.getTimeZone("UTC")
        }

        // Each recording gets a new task, because a cancelled TimerTask can't be scheduled again;
        // it runs at once and then every 1000 ms.
        timerTask = StartRecordTimerTask(this)
        audioTotalTime = 0
        audioTimer?.schedule(timerTask, 0, 1000)
    }

    /**
     * Runs the discard animation and blocks the mic button until 1250 ms later, longer than the
     * 500 ms animation.
     */
    private fun delete() {
        imageViewMic.visibility = View.VISIBLE
        imageViewMic.rotation = 0f
        isDeleting = true
        imageViewAudio.isEnabled = false
        // The runnable runs on the main looper, so it can re-enable the view directly.
        handler?.postDelayed(object : Runnable {
            override fun run() {
                isDeleting = false
                imageViewAudio.isEnabled = true
            }
        }, 1250)
        // Lifts the mic icon by 150 dp while turning it 180 degrees and enlarging it;
        // QuestionDeleteAnimationListener receives the end of the animation.
        imageViewMic.animate().translationY(-150 * dp).rotation(180f).scaleXBy(0.6f).scaleYBy(0.6f)
            .setDuration(500)
            .setInterpolator(DecelerateInterpolator())
            .setListener(QuestionDeleteAnimationListener(this)).start()
    }

    /**
     * Fetches again on every resume, so returning from another screen shows the current list;
     * without a connection only a snackbar appears and the old list stays.
     */
    override fun onResume() {
        super.onResume()
        if (ConnectionDetector.isConnected(this)) {
            GetAllQnAnswerList().execute()
        } else {
            Snackbar.make(
                main_layout,
                "Unable to connect to internet, please review your network settings",
                Snackbar.LENGTH_LONG
            ).setAction("Ok") {

            }.show()
        }
    }

    /**
     * Loads every question and answer for videoID with the stored user ID and token, and shows a
     * progress dialog while the request runs.
     */
    inner class GetAllQnAnswerList : AsyncTask<Void, Void, JSONObject>() {
        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@QuestionAnswerActivity)
        }

        /**
         * A missing user ID or token is sent as an empty string.
         */
        override fun doInBackground(vararg p0: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val nameValue = HashMap<String, String>()
            nameValue["user_id"] =
                sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            nameValue["video_id"] = videoID
            nameValue["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            val url = Constants.BASE_URL + "api/student/get_all_qn_answer_list"
            return jsonParser.makeHttpRequest(url, "POST", nameValue)
        }

        /**
         * A null result only dismisses the dialog. A missing or mistyped field throws
         * JSONException, which is printed and leaves the previous list shown.
         */
        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            if (result != null) {
                try {
                    if (result.getBoolean("status")) {
                        // A new list replaces the old one rather than clearing it, and the adapter
                        // picks it up because it reads the field on each bind.
                        qnAnswerList = ArrayList()
                        val jsonArray = result.getJSONArray("data")
                        for (i in 0 until jsonArray.length()) {
                            val qnAnswer = QnAnswer()
                            qnAnswer.qn = jsonArray.getJSONObject(i).getString("question")
                            qnAnswer.qn_type = jsonArray.getJSONObject(i).getString("question_type")
                            qnAnswer.qn_url = jsonArray.getJSONObject(i).getString("question_url")
                            qnAnswer.ans = jsonArray.getJSONObject(i).getString("answer")
                            qnAnswer.ans_type = jsonArray.getJSONObject(i).getString("answer_type")
                            qnAnswer.ans_url = jsonArray.getJSONObject(i).getString("answer_url")
                            qnAnswerList.add(qnAnswer)
                        }
                        // The empty-state text is driven only by the size of the new list.
                        if (qnAnswerList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                            if (!showMessage) {
                                showMessage = true
                                val toast = Toast.makeText(
                                    this@QuestionAnswerActivity,
                                    "Click on the question to see the answer",
                                    Toast.LENGTH_LONG
                                )
                                toast.setGravity(Gravity.CENTER, 0, 0)
                                toast.show()
                            }
                        }
                        viewAdapter.notifyDataSetChanged()
                    } else {
                        // A token_expired status shows a dialog that can't be cancelled and whose
                        // OK leads to login; any other failure shows the server message in a
                        // cancelable dialog.
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@QuestionAnswerActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                false,
                                { startLogin() },
                                NoOpAction
                            )
                        } else {
                            UtilityFunctions.showAlertOnActivity(
                                this@QuestionAnswerActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                true,
                                NoOpAction,
                                NoOpAction
                            )
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        }

        private fun startLogin() {
            startActivity(
                Intent(
                    this@QuestionAnswerActivity,
                    LoginActivity::class.java
                )
            )
            // finishAffinity closes this activity and those below it in the task, so Back from
            // login doesn't return to this screen.
            finishAffinity()
        }
    }

    /**
     * Posts the typed question for videoID and reports success, token expiry or the server message
     * with the same three dialogs as the list fetch.
     */
    inner class SubmitQuestion : AsyncTask<Void, Void, JSONObject>() {

        val activity get() = this@QuestionAnswerActivity

        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@QuestionAnswerActivity)
        }

        override fun doInBackground(vararg p0: Void?): JSONObject? {
            val jsonParser = JsonParser()
            val nameValue = HashMap<String, String>()
            nameValue["user_id"] =
                sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            nameValue["video_id"] = videoID
            nameValue["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // The question field is read in the background thread at send time.
            nameValue["question"] = question
            val url = Constants.BASE_URL + "api/student/submit_question"
            return jsonParser.makeHttpRequest(url, "POST", nameValue)
        }

        override fun onPostExecute(result: JSONObject?) {
            dialog?.dismiss()
            if (result != null) {
                try {
                    // The success dialog's OK runs SubmitQuestionClearAction with this task.
                    if (result.getBoolean("status")) {
                        UtilityFunctions.showAlertOnActivity(
                            this@QuestionAnswerActivity,
                            "Your question submitted successfully!",
                            "OK",
                            "",
                            false,
                            false,
                            SubmitQuestionClearAction(this),
                            NoOpAction
                        )
                    } else {
                        // On token expiry the OK action is SubmitQuestionLoginAction.
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@QuestionAnswerActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                false,
                                SubmitQuestionLoginAction(this),
                                NoOpAction
                            )
                        } else {
                            UtilityFunctions.showAlertOnActivity(
                                this@QuestionAnswerActivity,
                                result.getString("message"),
                                "OK",
                                "",
                                false,
                                true,
                                NoOpAction,
                                NoOpAction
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
     * Binds rows straight from the activity's qnAnswerList; a question and an answer may each be
     * text or audio, with audio decided by a type equal to "audio".
     */
    inner class QnListAdapter :
        RecyclerView.Adapter<QnListAdapter.ViewHolder>() {

        val activity get() = this@QuestionAnswerActivity

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            val view = LayoutInflater.from(parent.context)
                .inflate(R.layout.qn_answer_item, parent, false)
            return ViewHolder(view)
        }

        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Holders are not recycled, so the listeners bound to a row's position and views
            // aren't reused for another item.
            holder.setIsRecyclable(false)

            // state shared by the question click listeners of this row
            val questionHeight = Ref.IntRef()
            questionHeight.element = 0

            // Both callbacks are built for every row, even when the row has no audio.
            val audioCallback_question = QuestionBindAction(this, position, holder)
            val audioCallback_answer = AnswerBindAction(this, position, holder)

            // Any type other than "audio" is shown as text, and the question text toggles the
            // answer through AnswerToggleListener.
            if (qnAnswerList[position].qn_type != "audio") {
                holder.qnTextView.visibility = View.VISIBLE
                holder.questionLayout.visibility = View.GONE
                holder.qnTextView.setText(qnAnswerList[position].qn)
                holder.qnTextView.setOnClickListener(
                    AnswerToggleListener(
                        this@QuestionAnswerActivity,
                        position,
                        holder,
                        questionHeight
                    )
                )

            } else {
                holder.qnTextView.visibility = View.GONE
                holder.questionLayout.visibility = View.VISIBLE


                // The local file name is the last URL segment under the app's audio folder; for
                // example "uploads/q12.m4a" becomes <files dir>/audio/q12.m4a, and a URL without a
                // slash uses the whole string.
                val qnPath = StringBuilder().append(
                    getExternalFilesDir(
                        Environment.getDataDirectory().absolutePath
                    )?.absolutePath
                ).append(File.separator).append("audio").append(File.separator)
                    .append(qnAnswerList[position].qn_url.split("/").last()).toString()
                val qnFile = File(qnPath)


                // The play button downloads the file on first use and afterwards plays the stored
                // copy through the question callback.
                holder.play_pause_view_question.setOnClickListener(
                    QuestionAudioClickListener(
                        this@QuestionAnswerActivity,
                        qnFile,
                        audioCallback_question,
                        holder,
                        position
                    )
                )
                // The whole audio question row toggles the answer, sharing questionHeight with the
                // other question listeners of this row.
                holder.questionLayout.setOnClickListener(
                    NotAnsweredAnswerToggleListener(
                        this@QuestionAnswerActivity,
                        position,
                        holder,
                        questionHeight
                    )
                )
            }

            // A text answer is only displayed; an audio answer gets the same download-then-play
            // listener as audio questions, and its URL maps to a path the same way.
            if (qnAnswerList[position].ans_type != "audio") {
                holder.anwerTextView.setText(qnAnswerList[position].ans)
            } else {
                val ansPath = StringBuilder().append(
                    getExternalFilesDir(
                        Environment.getDataDirectory().absolutePath
                    )?.absolutePath
                ).append(File.separator).append("audio").append(File.separator)
                    .append(qnAnswerList[position].ans_url.split("/").last()).toString()
                val ansFile = File(ansPath)
                holder.play_pause_view_answer.setOnClickListener(
                    AnswerAudioClickListener(
                        this@QuestionAnswerActivity,
                        ansFile,
                        audioCallback_answer,
                        holder,
                        position
                    )
                )
            }

            // The serial number is 1-based: position 0 shows "1".
            holder.textViewSlNo.setText((position + 1).toString())
        }

        /**
         * Reads the live field, so the count matches whatever list the last fetch stored.
         */
        override fun getItemCount() = qnAnswerList.size

        /**
         * Looks up every view once per inflated row.
         */
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var qnTextView: TextView = v.findViewById(R.id.qnTextView)
            var anwerTextView: TextView = v.findViewById(R.id.anwerTextView)
            var questionLayout: LinearLayout = v.findViewById(R.id.questionLayout)
            var audioSeekbar_question: SeekBar = v.findViewById(R.id.audioSeekbar_question)
            var play_pause_view_question: PlayPauseView = v.findViewById(R.id.play_pause_view_question)
            var progressBar_question: ProgressBar = v.findViewById(R.id.progressBar_question)
            var textViewSlNo: TextView = v.findViewById(R.id.textViewSlNo)
            var answerLayout: LinearLayout = v.findViewById(R.id.answerLayout)
            var audioSeekbar_answer: SeekBar = v.findViewById(R.id.audioSeekbar_answer)
            var play_pause_view_answer: PlayPauseView = v.findViewById(R.id.play_pause_view_answer)
            var progressBar_answer: ProgressBar = v.findViewById(R.id.progressBar_answer)
        }

        /**
         * Wraps a holder so its seek bar and play listeners can update that row's question views
         * while driving the shared player.
         */
        inner class BoundHolder(val holder: ViewHolder){
            /**
             * Seek handling applies only when fileUrl matches playingFileUrl; for any other row
             * the drag moves just the bar.
             */
            inner class SeekBarListener(val fileUrl: String?): SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {
                    // Only the row whose path equals playingFileUrl pauses the progress timer, so
                    // a different row's drag leaves playback updates running.
                    if(playingFileUrl == fileUrl){
                        if(timer!=null){
                            timer?.cancel()
                        }
                        timer=null
                    }
                }

                override fun onStopTrackingTouch(seekBar: SeekBar) {

                    if(playingFileUrl == fileUrl){
                        val percent = seekBar.progress
                        // Progress is a percentage of the duration; 40 on a 90000 ms clip seeks to
                        // 90000 * 40 / 100 = 36000 ms.
                        mediaPlayer?.seekTo((mediaPlayer?.duration ?: 0) *percent/100)
                        if(timer!=null){
                            timer?.cancel()
                        }
                        timer=null
                        // Polling restarts from the new position every 20 ms, and each update is
                        // posted to the main thread because Timer tasks run on a background
                        // thread. With 45000 ms played of 90000 the bar shows 50; coerceAtLeast(1)
                        // keeps the division away from zero.
                        timer= Timer().apply {
                            scheduleAtFixedRate(object : TimerTask() {
                                override fun run() {
                                    if(mediaPlayer ==null){
                                        timer?.cancel()
                                    }else{
                                        Handler(Looper.getMainLooper()).post {
                                            holder.audioSeekbar_question.setProgress((mediaPlayer?.currentPosition?: 0) *100 / (mediaPlayer?.duration ?: 1).coerceAtLeast(1))
                                        }
                                    }
                                }
                            }, 0,20)
                        }
                    }
                }

            }
            /**
             * Handles three cases: the same file toggles pause and resume, another file replaces
             * the player, and no player creates one.
             */
            inner class PlayClickListener(private val fileUrl: String) : View.OnClickListener {
                override fun onClick(v: View?) {

                    if (mediaPlayer != null) {
                        // The same path means this row owns the current player, so the click
                        // toggles pause and resume instead of loading a new file.
                        if (playingFileUrl == fileUrl) {

                            if (mediaPlayer!!.isPlaying) {
                                mediaPlayer!!.pause()
                                holder.play_pause_view_question.change(true)

                            } else {
                                mediaPlayer!!.start()
                                holder.play_pause_view_question.change(false)

                            }
                        } else {
                            // The old player is stopped and released before the new one is made,
                            // so only one player exists at a time.
                            mediaPlayer!!.stop()
                            mediaPlayer!!.reset()
                            mediaPlayer!!.release()
                            mediaPlayer = null
                            try {
                                // MediaPlayer.create returns null when the source can't be opened,
                                // which the safe calls below tolerate.
                                mediaPlayer = MediaPlayer.create(
                                    this@QuestionAnswerActivity,
                                    Uri.parse(fileUrl)
                                )
                                mediaPlayer?.setOnPreparedListener { p ->
                                    p.start()
                                    // playingFileUrl is set only once playback actually starts,
                                    // which is what the seek bar listener compares against.
                                    playingFileUrl = fileUrl
                                    holder.audioSeekbar_question.max = 100
                                    holder.play_pause_view_question.change(false)
                                }

                                // On completion the player is released and set to null, so the
                                // next click on this row takes the no-player branch and starts
                                // from the beginning.
                                mediaPlayer?.setOnCompletionListener { p -> //If audio is completed then update the seekbar and play_pause_view
                                    if (timer != null) {
                                        timer!!.cancel()
                                    }
                                    timer = null
                                    mediaPlayer!!.stop()
                                    mediaPlayer!!.reset()
                                    mediaPlayer!!.release()
                                    mediaPlayer = null
                                    holder.play_pause_view_question.change(true)
                                    holder.audioSeekbar_question.progress = 0
                                }
                                // Progress polling starts right away, replacing the other row's;
                                // until the player is prepared the bar shows its early position.
                                timer?.cancel()
                                // The poll cancels itself once it sees the player is null, for
                                // example after completion.
                                timer = Timer().apply {
                                    scheduleAtFixedRate(object : TimerTask() {
                                        override fun run() {
                                            if (mediaPlayer == null) {
                                                timer?.cancel()
                                            } else {
                                                Handler(Looper.getMainLooper()).post(Runnable {
                                                    holder.audioSeekbar_question.progress =
                                                        ((mediaPlayer?.currentPosition ?: 0)
                                                                * 100 / (mediaPlayer?.duration ?: 1).coerceAtLeast(1))
                                                })
                                            }
                                        }
                                    }, 0, 20)
                                }
                            } catch (t: FileNotFoundException) {
                                t.printStackTrace()
                            }
                        }
                    } else {

                        // With no player yet, a player is created and polled the same way as in
                        // the replacement branch.
                        try {
                            mediaPlayer =
                                MediaPlayer.create(this@QuestionAnswerActivity, Uri.parse(fileUrl))
                            mediaPlayer?.setOnPreparedListener { p ->
                                p.start()
                                playingFileUrl = fileUrl
                                holder.audioSeekbar_question.max = 100
                                holder.play_pause_view_question.change(false)
                            }
                            mediaPlayer?.setOnCompletionListener { p -> //If audio is completed then update the seekbar and play_pause_view
                                if (timer != null) {
                                    timer!!.cancel()
                                }
                                timer = null
                                mediaPlayer!!.stop()
                                mediaPlayer!!.reset()
                                mediaPlayer!!.release()
                                mediaPlayer = null
                                holder.play_pause_view_question.change(true)
                                holder.audioSeekbar_question.progress = 0
                            }
                            // No earlier timer is cancelled here, since closeMediaPlayer and the
                            // completion listener null it whenever the player goes away.
                            timer = Timer().apply {
                                scheduleAtFixedRate(object : TimerTask() {
                                    override fun run() {
                                        if (mediaPlayer == null) {
                                            timer?.cancel()
                                        } else {
                                            Handler(Looper.getMainLooper()).post(Runnable {
                                                holder.audioSeekbar_question.progress =
                                                    ((mediaPlayer?.currentPosition ?: 0)
                                                            * 100 / (mediaPlayer?.duration ?: 1).coerceAtLeast(1))
                                            })
                                        }
                                    }
                                }, 0, 20)
                            }
                        } catch (t: FileNotFoundException) {
                            t.printStackTrace()
                        }
                    }


                }
            }
        }
    }

    /**
     * Uploads mAudioFile as a multipart form and passes the raw response text to onPostExecute,
     * which parses it.
     */
    inner class SubmitAudioQuestion : AsyncTask<Void, Void, String>() {

        val activity get() = this@QuestionAnswerActivity

        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@QuestionAnswerActivity)
        }

        override fun doInBackground(vararg params: Void?): String? {
            var sResponse: String? = null
            try {
                // The file's path is URL-encoded only to get a name for the MIME type lookup; the
                // upload itself reads the File directly.
                val url: URL = mAudioFile!!.toURI().toURL()
                val path = URLEncoder.encode(url.path, "UTF-8")
                // A null MIME type throws at the !! and lands in the general catch, so the task
                // returns null and no dialog beyond the dismiss appears.
                val type = UtilityFunctions.getMimeType(path)!!
                val postBodyBuilder: MultipartBody.Builder = MultipartBody.Builder()
                    .setType(MultipartBody.FORM)
                    .addFormDataPart("type", type)
                val mediaType: MediaType? = MediaType.parse(type)
                // The audio part carries the file's own name and the detected MIME type, and the
                // type is also sent as a separate "type" field.
                val requestBody: RequestBody = RequestBody.create(mediaType, mAudioFile!!)
                postBodyBuilder.addFormDataPart("audio", mAudioFile!!.name, requestBody)
                postBodyBuilder.addFormDataPart(
                    "user_id",
                    sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
                )
                postBodyBuilder.addFormDataPart("video_id", videoID)
                postBodyBuilder.addFormDataPart(
                    "token",
                    sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
                )

                // The form body is wrapped so RequestBodyProgressListener is told of upload
                // progress.
                val uploadRequestBody =
                    ProgressHelper.withProgress(postBodyBuilder.build(), RequestBodyProgressListener())
                val request: Request =
                    Request.Builder().url("${Constants.BASE_URL}api/uploads/submit_audio_question")
                        .post(uploadRequestBody)
                        .build()
                Log.e("file_upload", "${Constants.BASE_URL}api/uploads/submit_audio_question")
                // Five-minute timeouts in all three phases allow slow uploads, and
                // retryOnConnectionFailure(false) means a dropped connection fails once instead of
                // being sent again.
                val client: OkHttpClient = OkHttpClient.Builder()
                    .connectTimeout(5, TimeUnit.MINUTES)
                    .writeTimeout(5, TimeUnit.MINUTES)
                    .readTimeout(5, TimeUnit.MINUTES)
                    .retryOnConnectionFailure(false)
                    .build()
                // execute() blocks, which is allowed here because doInBackground runs off the main
                // thread; an error status still returns its body for parsing.
                val response: Response = client.newCall(request).execute();
                // A response without a body gives null, handled later like a failed request.
                sResponse = response.body()?.string()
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
                Log.e("file_upload", "Response : $sResponse")
            } catch (e: Exception) {
                e.printStackTrace()
                Log.e("file_upload", "Other Error: " + e.message)
            }
            return sResponse
        }

        /**
         * A null result, whether from an exception or an empty body, only dismisses the dialog; a
         * body that isn't JSON throws JSONException, which is printed.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)
            dialog?.dismiss()
            if (result != null) {
                try {
                    // The body must be a JSON object with a boolean "status", plus "data" and
                    // "message" when status is false.
                    val jsonObject = JSONObject(result)
                    if (jsonObject.getBoolean("status")) {
                        // Show alert of successful submission
                        UtilityFunctions.showAlertOnActivity(
                            this@QuestionAnswerActivity,
                            "Your question submitted successfully!",
                            "OK",
                            "",
                            false,
                            false,
                            SubmitAudioQuestionClearAction(this),
                            NoOpAction
                        )
                    } else {
                        if (jsonObject.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(
                                this@QuestionAnswerActivity,
                                jsonObject.getString("message"),
                                "OK",
                                "",
                                false,
                                false,
                                SubmitAudioQuestionLoginAction(this),
                                NoOpAction
                            )
                        } else {
                            // Show error message
                            UtilityFunctions.showAlertOnActivity(
                                this@QuestionAnswerActivity,
                                jsonObject.getString("message"),
                                "OK",
                                "",
                                false,
                                true,
                                NoOpAction,
                                NoOpAction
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
     * Creates the recording folder if needed, then prepares and starts an AAC recording in an
     * MPEG-4 file and notes the start time. If the folder can't be created it returns early,
     * leaving the recorder, file and start time unchanged.
     */
    private fun onRecordingStarted() {
        val recordingDirPath = StringBuilder().append(
            getExternalFilesDir(
                Environment.getDataDirectory().absolutePath
            )?.absolutePath
        ).append(File.separator).append("recording").toString()

        val dir = File(recordingDirPath)
        if (!dir.exists() && !dir.mkdirs()) {
            return
        }
        mAudioRecorder = AudioRecorder.getInstance()

        // The file name joins a fixed prefix, the stored token, the current milliseconds and
        // "AUD.m4a", so each recording gets a new name.
        val recordingFilePath = StringBuilder().append(
            getExternalFilesDir(
                Environment.getDataDirectory().absolutePath
            )?.absolutePath
        ).append(File.separator).append("recording").append(File.separator).append("AIMS")
            .append(
                sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            ).append(
                System.currentTimeMillis()
            ).append("AUD").append(".m4a").toString()
        mAudioFile = File(recordingFilePath)

        // The source is the microphone, and prepareRecord must succeed before startRecord.
        mAudioRecorder!!.prepareRecord(
            MediaRecorder.AudioSource.MIC,
            MediaRecorder.OutputFormat.MPEG_4,
            MediaRecorder.AudioEncoder.AAC,
            mAudioFile
        )

        mAudioRecorder!!.startRecord()

        // The timestamp is taken after startRecord; onRecordingCompleted subtracts it to get the
        // duration.
        time = System.currentTimeMillis()
    }

    /**
     * Stops the recorder and turns time into the elapsed duration, then either offers to upload
     * the file or deletes it.
     */
    private fun onRecordingCompleted() {

        if (mAudioRecorder != null) {
            mAudioRecorder!!.stopRecord()
            // For example, starting at 1,000,000 ms and stopping at 1,001,500 ms leaves time =
            // 1500.
            time = System.currentTimeMillis() - time
        }
        if (mAudioFile != null) {
            // Only offer upload when the recording lasts at least 1 second
            if (time / 1000 >= 1) {
                // Integer division makes 1500 ms give 1 and qualify, while 900 ms gives 0 and the
                // file is deleted. Yes starts SubmitAudioQuestion and No deletes the file.
                UtilityFunctions.showAlertOnActivity(
                    this, "Are you sure to upload this recording?", "Yes", "No",
                    true, false, { SubmitAudioQuestion().execute() },
                    { mAudioFile!!.delete() }
                )
            } else {
                mAudioFile!!.delete()
            }
        }
    }

    private fun onRecordingLocked() {
    }

    /**
     * Notify recording canceled
     */
    private fun onRecordingCanceled() {
        showToast("canceled")
        // The recorder is stopped, but the partly written file is kept.
        if (mAudioRecorder != null) {
            mAudioRecorder!!.stopRecord()
        }
    }

    /**
     * Show toast
     */
    private fun showToast(text: String) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show()
    }

    override fun onDestroy() {
        // Releases the shared player and its polling timer before the activity goes away.
        closeMediaPlayer()
        super.onDestroy()
    }

    private fun goToSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
        // The "package:" URI tells the settings screen which app's details page to open.
        intent.data = Uri.parse("package:" + packageName)
        startActivity(intent)
    }

    // close existing player
    private fun closeMediaPlayer() {
        if (timer != null) {
            timer!!.cancel()
        }
        timer = null
        // A stop() in the wrong player state throws a RuntimeException, which is caught and
        // logged.
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer != null) {
                    mediaPlayer!!.stop()
                    mediaPlayer!!.release()
                }
                mediaPlayer = null
                if (timer != null) {
                    timer!!.cancel()
                }
            } catch (e: RuntimeException) {
                Log.e("ListAudioClass", "stop() failed")
            }
        }
    }

    /**
     * A nested class that holds the activity explicitly; it plays a question's audio from local
     * storage and downloads it there first when it is missing.
     */
    class QuestionAudioClickListener(
        private val activity: QuestionAnswerActivity,
        private val audioFileQn: File,
        private val loadAudioQuestion: () -> Unit,
        private val holder: QuestionAnswerActivity.QnListAdapter.ViewHolder,
        private val position: Int
    ) : View.OnClickListener {

        override fun onClick(v: View) {
            // The permission request is made only when neither storage permission is granted; in
            // every other case the click goes on to play or download.
            if ((ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
                        && (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED))
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    activity.MY_PERMISSIONS_REQUEST_STORAGE
                )
            } else {
                // An existing file is played straight away, so each clip is downloaded only once
                // unless the file is deleted.
                if (audioFileQn.exists()) {
                    loadAudioQuestion()
                } else {
                    val file = File(
                        "${activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}${File.separator}audio"
                    )
                    // mkdirs returns false when the folder can't be created, and then the click
                    // does nothing.
                    val success = if (!file.exists()) file.mkdirs() else true
                    if (success) {
                        holder.progressBar_question.visibility = View.VISIBLE
                        holder.play_pause_view_question.visibility = View.GONE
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

                            /**
                             * The URL joins BASE_URL with the stored question path. Both streams
                             * are closed by use even when the copy throws.
                             */
                            override fun doInBackground(vararg params: Void): Void? {
                                try {
                                    val audioUrl = URL(Constants.BASE_URL + (activity.qnAnswerList[position]).qn_url)
                                    // Copy the remote audio into the local file in 1 KB chunks
                                    DataInputStream(audioUrl.openStream()).use { inputStream ->
                                        FileOutputStream(audioFileQn).use { outputStream ->
                                            val buffer = ByteArray(1024)
                                            var length: Int
                                            // read returns -1 at the end, which stops the loop; a
                                            // 2500-byte file is copied as 1024, 1024 and 452
                                            // bytes.
                                            while (inputStream.read(buffer).also { length = it } > 0) {
                                                outputStream.write(buffer, 0, length)
                                            }
                                        }
                                    }
                                    // The play callback is posted to the main thread, since this
                                    // code runs in the background.
                                    Handler(Looper.getMainLooper()).post {
                                        holder.play_pause_view_question.visibility = View.VISIBLE
                                        loadAudioQuestion()
                                    }
                                } catch (e: FileNotFoundException) {
                                    // FileNotFoundException is caught before its parent
                                    // IOException. A not-found response from openStream throws it
                                    // before the output file is opened, so there is nothing to
                                    // delete.
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    // A download cut off midway leaves no partial file to play.
                                    audioFileQn.delete()
                                    e.printStackTrace()
                                }
                                return null
                            }
                        }.execute()
                    }
                }
            }
        }
    }

    /**
     * Answer counterpart of QuestionAudioClickListener, using the answer URL, the answer progress
     * bar and the answer play button.
     */
    class AnswerAudioClickListener(
        private val activity: QuestionAnswerActivity,
        private val audioFileAns: File,
        private val loadAudioAnswer: () -> Unit,
        private val holder: QuestionAnswerActivity.QnListAdapter.ViewHolder,
        private val position: Int
    ) : View.OnClickListener {

        override fun onClick(v: View) {

            // Same rule as for questions: the request is made only when neither storage permission
            // is granted.
            if ((ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED
                        && (ActivityCompat.checkSelfPermission(
                    activity,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ) != PackageManager.PERMISSION_GRANTED))
            ) {
                ActivityCompat.requestPermissions(
                    activity,
                    arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    activity.MY_PERMISSIONS_REQUEST_STORAGE
                )
            } else {
                // A stored answer file is played at once; otherwise it is downloaded into the
                // audio folder first.
                if (audioFileAns.exists()) {
                    loadAudioAnswer()
                } else {
                    val filesDirPath = "${activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}${File.separator}audio"
                    val file = File(filesDirPath)
                    val success = if (!file.exists()) file.mkdirs() else true
                    if (success) {
                        holder.progressBar_answer.visibility = View.VISIBLE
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

                            override fun doInBackground(vararg params: Void): Void? {
                                try {
                                    // The download URL joins BASE_URL with the stored answer path.
                                    val audioUrl = URL(Constants.BASE_URL + (activity.qnAnswerList[position]).ans_url)
                                    // Copy the remote audio into the local file in 1 KB chunks
                                    DataInputStream(audioUrl.openStream()).use { inputStream ->
                                        FileOutputStream(audioFileAns).use { outputStream ->
                                            val buffer = ByteArray(1024)
                                            var length: Int
                                            while (inputStream.read(buffer).also { length = it } > 0) {
                                                outputStream.write(buffer, 0, length)
                                            }
                                        }
                                    }
                                    // Playback begins on the main thread once the file is fully
                                    // written and closed.
                                    Handler(Looper.getMainLooper()).post { holder.play_pause_view_answer.visibility = View.VISIBLE
                                        loadAudioAnswer() }
                                } catch (e: FileNotFoundException) {
                                    e.printStackTrace()
                                } catch (e: IOException) {
                                    // A partly written file is removed, so the exists() check
                                    // downloads it again on the next click instead of playing a
                                    // cut-off clip.
                                    audioFileAns.delete()
                                    e.printStackTrace()
                                }
                                return null
                            }
                        }.execute()

                    }
                }
            }
        }
    }
}
