/*
 * Shows one question-and-answer item passed in through the intent and lets the user answer it with
 * typed text or a recorded voice clip. The question and any existing answer appear as text, or,
 * when their type is "audio", as a play control for a local file named after the last path segment
 * of the item's URL. A press-and-hold gesture on the microphone card drives recording: pressing
 * starts the recorder and a one-second timer, sliding left cancels, sliding up locks, and lifting
 * finishes. A finished clip of at least one second is offered for upload through
 * SubmitAudioAnswer, while text goes through SubmitAnswer; both write the accepted answer back
 * into qnAnswer. Gesture state is held in shared fields (first and last touch points,
 * userBehaviour, stopTrackingAction, isLocked, isDeleting), and stopRecording resets it at the end
 * of each gesture.
 */
package com.zalsalix.views

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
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
import android.view.MotionEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import android.view.animation.OvershootInterpolator
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.cardview.widget.CardView
import androidx.core.app.ActivityCompat
import com.zalsalix.R
import com.zalsalix.model.QnAnswer
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.PermissionManager
import com.zalsalix.utils.SessionManager
import com.zalsalix.utils.UtilityFunctions
import com.github.piasy.rxandroidaudio.AudioRecorder
import com.ohoussein.playpause.PlayPauseView
import io.github.lizhangqu.coreprogress.ProgressHelper
import java.io.File
import java.io.UnsupportedEncodingException
import java.net.URLEncoder
import java.net.UnknownHostException
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import java.util.Timer
import java.util.TimerTask
import java.util.concurrent.TimeUnit
import kotlin.math.abs
import okhttp3.MediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * Expects a serializable QnAnswer under the "qnAnswer" extra. onCreate casts it with a plain as,
 * so starting the activity without that extra throws.
 */
class AnswerQuestionActivity : AppCompatActivity() {

    private var sharedPreferences: SharedPreferences? = null

    /**
     * Loaded once in onCreate and restarted on each press: the blink runs on the time label and
     * the two jump animations run on the lock arrow and lock icon.
     */
    private var animBlink: Animation? = null
    private var animJump: Animation? = null
    private var animJumpFast: Animation? = null

    /**
     * Main-thread handler that delete() uses to re-enable the microphone card 1250 ms after a
     * cancel.
     */
    internal var handler: Handler? = null
    /**
     * lockOffset and cancelOffset are recomputed on every ACTION_DOWN from the microphone card's x
     * position. directionOffset is the distance, in pixels, that a drag must cover before it is
     * read as a direction.
     */
    private var lockOffset: Float = 0.toFloat()
    private var cancelOffset: Float = 0.toFloat()
    private var directionOffset: Float = 0.toFloat()


    /**
     * Raw screen coordinates of the press that started the current gesture. It is captured only
     * while it is 0, so the reset to 0 in stopRecording is what lets the next press store a new
     * origin.
     */
    private var firstX: Float = 0.toFloat()

    private var firstY: Float = 0.toFloat()

    /**
     * Position of the previous MOVE event. Direction checks require it to be left of or above the
     * origin. Right after a reset it is 0, so lastX < firstX holds on the first move for any
     * positive firstX.
     */
    private var lastX: Float = 0.toFloat()
    private var lastY: Float = 0.toFloat()
    /**
     * Set by locked(). While it is true, stopRecording only resets the visuals and returns, so
     * lifting the finger does not end the recording. It stays true until imageStop or imageSend
     * clears it.
     */
    private var isLocked: Boolean = false
    /**
     * True for the 1250 ms after a cancel while the delete animation runs. During that time the
     * touch listener swallows every event.
     */
    private var isDeleting: Boolean = false
    /**
     * The gesture the current drag has committed to. It stays NONE until a MOVE is first
     * classified and is reset by stopRecording.
     */
    private var userBehaviour = UserBehaviour.NONE
    /**
     * Pixels per density-independent pixel. For example, a density of 2.0 gives 2f, so the 150 dp
     * fly-up in delete() becomes 300 px.
     */
    internal var dp: Float = 0.toFloat()

    /**
     * Set once a lock, cancel or stop has happened, so the remaining MOVE events of the same press
     * are ignored. startRecord clears it on the next press.
     */
    private var stopTrackingAction: Boolean = false

    private var sessionManager: SessionManager? = null
    private var permissionManager: PermissionManager? = null
    /**
     * Set in onRecordingStarted. The file is the one later uploaded by SubmitAudioAnswer or
     * deleted when the user declines or the clip is too short.
     */
    private var mAudioRecorder: AudioRecorder? = null
    private var mAudioFile: File? = null

    /**
     * Request codes passed to requestPermissions, one for each permission.
     */
    private var REQUEST_AUDIO_RECORD: Int = 13

    private var WRITE_EXTERNAL_STORAGE: Int = 14
    private var READ_EXTERNAL_STORAGE: Int = 15

    /**
     * Playback timer, cancelled and cleared by closeMediaPlayer.
     */
    internal var timer: Timer? = null
    private var timerTask: TimerTask? = null
    /**
     * Holds the start timestamp in ms while recording. onRecordingCompleted replaces it with the
     * elapsed ms.
     */
    private var time: Long = 0
    /**
     * Reset to 0 by startRecord before each recording's timer task is scheduled.
     */
    internal var audioTotalTime: Int = 0
    /**
     * Its zone is switched to UTC in startRecord so that elapsed milliseconds format as a
     * duration: 65000 ms becomes "1:05".
     */
    internal val timeFormatter = SimpleDateFormat("m:ss", Locale.getDefault())

    /**
     * Text that SubmitAnswer posts as the "answer" field. On success it is copied into
     * qnAnswer.ans.
     */
    var answer: String = ""

    /**
     * Progress dialog shown by whichever upload task is running. That task's onPostExecute
     * dismisses it.
     */
    private var dialog: Dialog? = null

    /**
     * A single Timer reused for every recording. startRecord creates it lazily, each recording
     * only swaps its TimerTask, and onDestroy cancels it.
     */
    private var audioTimer: Timer? = null
    /**
     * Player shared with the playback listeners. closeMediaPlayer stops and releases it.
     */
    internal var mediaPlayer: MediaPlayer? = null
    internal var playingFileUrl: String? = null
    /**
     * Replaced in onCreate by the intent extra. The upload tasks overwrite ans, ans_type and
     * ans_url when the server accepts an answer.
     */
    internal var qnAnswer = QnAnswer()
    internal val MY_PERMISSIONS_REQUEST_STORAGE = 98


    /**
     * qnAnswer must be read before the question and answer views are filled, because every branch
     * below reads its fields. The microphone gesture and the stop and send buttons are wired after
     * that.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_answer_question)
        supportActionBar?.hide()

        findViewById<ImageView>(R.id.action_back).setOnClickListener {
            finish()
        }

        sessionManager = SessionManager(this@AnswerQuestionActivity)
        permissionManager = PermissionManager(this@AnswerQuestionActivity)
        sharedPreferences =
            getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)

        qnAnswer = intent.getSerializableExtra("qnAnswer") as QnAnswer

        // Bound to the main looper, so delayed callbacks posted through it can touch views.
        handler = Handler(Looper.getMainLooper())
        dp = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 1f, resources.displayMetrics
        )
        animBlink = AnimationUtils.loadAnimation(this, R.anim.blink)

        animJump = AnimationUtils.loadAnimation(this, R.anim.jump)

        animJumpFast = AnimationUtils.loadAnimation(this, R.anim.jump_fast)

        findViewById<TextView>(R.id.textView_asked).text = "From: " + qnAnswer.name
        if (qnAnswer.qn_type == "audio") {
            // The path is built as: the app's external files directory for a subpath named after
            // the data directory, then "audio", then the last segment of qn_url. For example, a
            // qn_url ending in "a/b/q1.m4a" resolves to ".../audio/q1.m4a".
            val filePath = getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + File.separator + "audio" + File.separator + qnAnswer.qn_url.split("/").last()
            val audioFile = File(filePath)

            findViewById<TextView>(R.id.textView_question).visibility = View.GONE
            findViewById<LinearLayout>(R.id.questionLayout).visibility = View.VISIBLE
            findViewById<PlayPauseView>(R.id.play_pause_view_question).setOnClickListener(QuestionPlayListener(this, audioFile))
        } else {
            findViewById<TextView>(R.id.textView_question).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.questionLayout).visibility = View.GONE
            findViewById<TextView>(R.id.textView_question).text = qnAnswer.qn
        }

        // An audio answer shows the play control. A text answer is shown only when it is
        // non-empty; otherwise both answer views keep their layout defaults.
        if (qnAnswer.ans_type == "audio") {
            val filePath = getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + File.separator + "audio" + File.separator + qnAnswer.ans_url.split("/").last()
            val audioFile = File(filePath)

            findViewById<TextView>(R.id.textView_answer).visibility = View.GONE
            findViewById<LinearLayout>(R.id.answerLayout).visibility = View.VISIBLE
            findViewById<PlayPauseView>(R.id.play_pause_view_answer).setOnClickListener(AnswerPlayListener(this, audioFile))
        } else {
            if (qnAnswer.ans.isNotEmpty()) {
                findViewById<TextView>(R.id.textView_answer).visibility = View.VISIBLE
                findViewById<LinearLayout>(R.id.answerLayout).visibility = View.GONE
                findViewById<TextView>(R.id.textView_answer).text = qnAnswer.ans
            }

        }

        findViewById<Button>(R.id.submitButton).setOnClickListener(AnswerQuestionSubmitListener(this))

        // The send card starts shrunk to zero so that locked() can grow it to full size.
        findViewById<CardView>(R.id.imageViewSend).animate().scaleX(0f).scaleY(0f).setDuration(100)
                .setInterpolator(LinearInterpolator()).start()

        // Recording proceeds only when all three permission flags in sessionManager are true.
        // These flags are written by askForRecordingPermission, not read from the live system
        // state. Any false flag sends the touch to the permission flow, and the event is consumed
        // without recording.
        findViewById<CardView>(R.id.imageViewAudio).setOnTouchListener(object : View.OnTouchListener {
            override fun onTouch(view: View, event: MotionEvent): Boolean {
                if (sessionManager!!.isAudioRecordPermissionGranted()) {
                    if (sessionManager!!.isReadStoragePermission()) {
                            if (sessionManager!!.isWriteStoragePermissionGranted()) {
                                // Ignores every event while the cancel animation runs, so a new
                                // press cannot start a recording during it.
                                if (isDeleting) {
                                    return true
                                }

                                if (event.action == MotionEvent.ACTION_DOWN) {

                                    // The thresholds scale with the card's x position. For
                                    // example, a card at x = 700 px gives a cancel threshold of
                                    // 250 px left and a lock threshold of 280 px up.
                                    cancelOffset = (findViewById<CardView>(R.id.imageViewAudio).x / 2.8).toFloat()

                                    lockOffset = (findViewById<CardView>(R.id.imageViewAudio).x / 2.5).toFloat()

                                    //Save First X
                                    if (firstX == 0f) {
                                        firstX = event.rawX
                                    }

                                    if (firstY == 0f) {
                                        firstY = event.rawY
                                    }

                                    //Start Record
                                    startRecord()
                                } else if (event.action == MotionEvent.ACTION_UP || event.action == MotionEvent.ACTION_CANCEL) {
                                    // Only a real finger lift completes the recording;
                                    // ACTION_CANCEL discards it.
                                    if (event.action == MotionEvent.ACTION_UP) {
                                        // RELEASED goes through the completion path, which may
                                        // offer the clip for upload. If the recording is locked,
                                        // stopRecording returns early instead.
                                        stopRecording(RecordingBehaviour.RELEASED)
                                    } else {
                                        stopRecording(RecordingBehaviour.CANCELED)
                                    }
                                } else if (event.action == MotionEvent.ACTION_MOVE) {
                                    // Once a lock or cancel has fired during this press, later
                                    // moves must not drag the card again.
                                    if (stopTrackingAction) {
                                        return true
                                    }

                                    // When the finger is already left of and above the origin, the
                                    // larger offset wins. Otherwise one axis must dominate, pass
                                    // directionOffset, and have its previous point on that side.
                                    // Example: origin (500,1500), now (400,1450), previous
                                    // (420,1460) gives x 100 and y 50, so CANCELING.
                                    var direction = UserBehaviour.NONE

                                    val xDifference = abs(firstX - event.rawX)
                                    val yDifference = abs(firstY - event.rawY)
                                    if (xDifference > directionOffset && xDifference > directionOffset && lastX < firstX && lastY < firstY) {

                                        //Which direction will be selected by the user depends on if x difference is bigger than y difference
                                        if (xDifference > yDifference && lastX < firstX) {
                                            direction = UserBehaviour.CANCELING
                                        } else if (yDifference > xDifference && lastY < firstY) {
                                            direction = UserBehaviour.LOCKING
                                        }
                                    } else {
                                        if (xDifference > yDifference && xDifference > directionOffset && lastX < firstX) {
                                            direction = UserBehaviour.CANCELING
                                        } else if (yDifference > xDifference && yDifference > directionOffset && lastY < firstY) {
                                            direction = UserBehaviour.LOCKING
                                        }
                                    }

                                    if (direction == UserBehaviour.CANCELING) {
                                        // Once the drag is committed to locking, it can switch to
                                        // cancelling only while rawY plus half the card width
                                        // exceeds firstY. For example, with width 120 and firstY
                                        // 1500, rawY 1450 gives 1510 > 1500, so the switch is
                                        // allowed. The half width uses integer division.
                                        if (userBehaviour == UserBehaviour.NONE || event.rawY + findViewById<CardView>(R.id.imageViewAudio).width / 2 > firstY) {
                                            userBehaviour = UserBehaviour.CANCELING
                                        }

                                        if (userBehaviour == UserBehaviour.CANCELING) {
                                            // The offset is negative for a leftward drag: a finger
                                            // 100 px left of the origin passes -100.
                                            translateX(-(firstX - event.rawX))
                                        }
                                    } else if (direction == UserBehaviour.LOCKING) {
                                        if (userBehaviour == UserBehaviour.NONE || event.rawX + findViewById<CardView>(R.id.imageViewAudio).width / 2 > firstX) {
                                            userBehaviour = UserBehaviour.LOCKING
                                        }

                                        if (userBehaviour == UserBehaviour.LOCKING) {
                                            // The offset is negative for an upward drag, matching
                                            // the -lockOffset check in translateY.
                                            translateY(-(firstY - event.rawY))
                                        }
                                    }

                                    // Updated after classification, so the next MOVE is compared
                                    // with this one.
                                    lastX = event.rawX
                                    lastY = event.rawY
                                }

                                // Lets the card run its own touch handling, such as pressed state.
                                // Returning true keeps the rest of the gesture's events coming to
                                // this listener.
                                view.onTouchEvent(event)
                                return true
                            }
                    }
                }
                // Reached when any of the three flags is false. The permission checks then run and
                // may update the flags for the next press.
                askForRecordingPermission()
               return true
            }
        })



        // Only visible while a recording is locked. isLocked is cleared first so that
        // stopRecording gets past its early return and takes the cancel path.
        findViewById<TextView>(R.id.imageStop).setOnClickListener {
            isLocked = false
            stopRecording(RecordingBehaviour.CANCELED)
        }


        // Clears the lock the same way, then takes the RELEASED path, which stops the recorder and
        // offers the clip for upload.
        findViewById<ImageView>(R.id.imageSend).setOnClickListener {
            isLocked = false
            stopRecording(RecordingBehaviour.RELEASED)
        }

    }

    /**
     * Binds seek and play listeners to the question file, then clicks the play view so playback
     * starts at once. The click has to come after setOnClickListener so that it reaches the new
     * listener.
     */
    internal fun loadAudioQuestion() {
        val audioPath = getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + File.separator + "audio" + File.separator + qnAnswer.qn_url.split("/").last()
        findViewById<SeekBar>(R.id.audioSeekbar_question).setOnSeekBarChangeListener(AnswerQuestionSeekListener(this, audioPath))
        findViewById<PlayPauseView>(R.id.play_pause_view_question).setOnClickListener(AnswerQuestionPlayListener(this, audioPath))
        findViewById<PlayPauseView>(R.id.play_pause_view_question).performClick()

    }

    /**
     * Does the same for the answer file: it binds the listeners first and then starts playback
     * with a click.
     */
    internal fun loadAudioAnswer() {
        val audioPath = getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + File.separator + "audio" + File.separator + qnAnswer.ans_url.split("/").last()
        findViewById<SeekBar>(R.id.audioSeekbar_answer).setOnSeekBarChangeListener(LoadAudioAnswerSeekListener(this, audioPath))
        findViewById<PlayPauseView>(R.id.play_pause_view_answer).setOnClickListener(AnswerAudioClickListener(this, audioPath))
        findViewById<PlayPauseView>(R.id.play_pause_view_answer).performClick()

    }

    /**
     * The playback timer is always cancelled. The player, playing or paused, is stopped and
     * released.
     */
    private fun closeMediaPlayer() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }
        if (mediaPlayer != null) {
            // If stop() throws a RuntimeException because the player is in the wrong state,
            // release() is skipped and mediaPlayer stays non-null. Only a log line records it.
            try {
                mediaPlayer!!.stop()
                mediaPlayer!!.release()
                mediaPlayer = null
                timer?.cancel()
            } catch (e: RuntimeException) {
                Log.e("ListAudioClass", "stop() failed")
            }
        }

    }

    /**
     * Stops any playback and the recording timer before the activity is torn down.
     */
    override fun onDestroy() {
        closeMediaPlayer()
        audioTimer?.cancel()
        super.onDestroy()
    }

    /**
     * y is negative when the finger moves up. Past -lockOffset the recording locks and the card
     * snaps back; for example, with lockOffset 280, y = -300 locks. Otherwise the card follows the
     * finger, the lock panel moves half as far (-100 moves it to -50), and the card's sideways
     * offset is cleared.
     */
    private fun translateY(y: Float) {
        if (y < -lockOffset) {
            locked()
            findViewById<CardView>(R.id.imageViewAudio).translationY = 0f
        } else {
            val layoutLock = findViewById<CardView>(R.id.layoutLock)
            if (layoutLock.visibility != View.VISIBLE) {
                layoutLock.visibility = View.VISIBLE
            }

            findViewById<CardView>(R.id.imageViewAudio).translationY = y
            findViewById<CardView>(R.id.layoutLock).translationY = y / 2
            findViewById<CardView>(R.id.imageViewAudio).translationX = 0f
        }
    }

    /**
     * Past -cancelOffset the recording is cancelled and both the card and the slide hint snap
     * back. Otherwise both follow the finger, any vertical offset is cleared, and the lock panel
     * hides once the drag exceeds half the microphone icon's width (40 px for an 80 px icon).
     */
    private fun translateX(x: Float) {
        if (x < -cancelOffset) {
            canceled()
            findViewById<CardView>(R.id.imageViewAudio).translationX = 0f
            findViewById<LinearLayout>(R.id.layoutSlideCancel).translationX = 0f
        } else {
            findViewById<CardView>(R.id.imageViewAudio).translationX = x
            findViewById<LinearLayout>(R.id.layoutSlideCancel).translationX = x
            findViewById<CardView>(R.id.layoutLock).translationY = 0f
            findViewById<CardView>(R.id.imageViewAudio).translationY = 0f

            if (abs(x) < findViewById<ImageView>(R.id.imageViewMic).width / 2) {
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
     * stopRecording(LOCKED) runs before isLocked is set, so the LOCKED branch runs exactly once
     * and shows imageStop. After that, isLocked makes the later ACTION_UP return early, and
     * recording continues with the finger lifted.
     */
    private fun locked() {
        stopTrackingAction = true
        stopRecording(RecordingBehaviour.LOCKED)
        isLocked = true
        findViewById<CardView>(R.id.imageViewSend).visibility = View.VISIBLE
        findViewById<CardView>(R.id.imageViewSend).animate().scaleX(1f).scaleY(1f).setDuration(100)
                .setInterpolator(LinearInterpolator()).start()
    }

    /**
     * stopTrackingAction is set here as well as in stopRecording, so the moves still arriving for
     * this press are dropped.
     */
    private fun canceled() {
        stopTrackingAction = true
        stopRecording(RecordingBehaviour.CANCELED)
    }

    /**
     * The gesture state and helper views are always reset first, so even the lift that ends a
     * locked press restores the card. Only after that does isLocked stop the recording from
     * ending. LOCK_DONE is handled the same way as RELEASED.
     */
    private fun stopRecording(recordingBehaviour: RecordingBehaviour) {
        stopTrackingAction = true
        firstX = 0f
        firstY = 0f
        lastX = 0f
        lastY = 0f
        userBehaviour = UserBehaviour.NONE

        findViewById<CardView>(R.id.imageViewAudio).animate().scaleX(1f).scaleY(1f).translationX(0f)
                .translationY(0f).setDuration(100).setInterpolator(LinearInterpolator()).start()
        findViewById<LinearLayout>(R.id.layoutSlideCancel).translationX = 0f
        findViewById<LinearLayout>(R.id.layoutSlideCancel).visibility = View.GONE
        findViewById<CardView>(R.id.layoutLock).visibility = View.GONE
        findViewById<CardView>(R.id.layoutLock).translationY = 0f

        findViewById<ImageView>(R.id.imageViewLockArrow).clearAnimation()
        findViewById<ImageView>(R.id.imageViewLock).clearAnimation()

        if (isLocked) {
            return
        }

        when {
            recordingBehaviour == RecordingBehaviour.LOCKED -> {
                findViewById<TextView>(R.id.imageStop).visibility = View.VISIBLE

                onRecordingLocked()
            }
            recordingBehaviour == RecordingBehaviour.CANCELED -> {
                findViewById<TextView>(R.id.textViewTime).clearAnimation()
                findViewById<TextView>(R.id.textViewTime).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.imageViewMic).visibility = View.INVISIBLE

                findViewById<TextView>(R.id.imageStop).visibility = View.GONE

                // Cancelling only the task stops the ticks; audioTimer stays alive so startRecord
                // can schedule a new task on it.
                timerTask?.cancel()

                // Starts the fly-away animation and blocks input for 1250 ms. onRecordingCanceled
                // then stops the recorder.
                delete()

                onRecordingCanceled()

                findViewById<CardView>(R.id.imageViewSend).visibility = View.GONE
                findViewById<CardView>(R.id.imageViewSend).animate().scaleX(0f).scaleY(0f).setDuration(100)
                        .setInterpolator(LinearInterpolator()).start()
            }
            recordingBehaviour == RecordingBehaviour.RELEASED || recordingBehaviour == RecordingBehaviour.LOCK_DONE -> {
                findViewById<TextView>(R.id.textViewTime).clearAnimation()
                findViewById<TextView>(R.id.textViewTime).visibility = View.INVISIBLE
                findViewById<ImageView>(R.id.imageViewMic).visibility = View.INVISIBLE

                // Restores text entry, which startRecord hid for the duration of the recording.
                findViewById<EditText>(R.id.qnEditText).visibility = View.VISIBLE
                findViewById<Button>(R.id.submitButton).visibility = View.VISIBLE

                findViewById<TextView>(R.id.imageStop).visibility = View.GONE

                timerTask?.cancel()

                // Stops the recorder, measures the clip, and either asks to upload it or deletes
                // it.
                onRecordingCompleted()

                findViewById<CardView>(R.id.imageViewSend).visibility = View.GONE
                findViewById<CardView>(R.id.imageViewSend).animate().scaleX(0f).scaleY(0f).setDuration(100)
                        .setInterpolator(LinearInterpolator()).start()
            }
        }
    }

    /**
     * The recorder is started before the UI enters recording mode. The UI hides text entry, grows
     * the card and shows the timer, lock and slide-to-cancel hints.
     */
    private fun startRecord() {
        onRecordingStarted()

        stopTrackingAction = false
        findViewById<EditText>(R.id.qnEditText).visibility = View.GONE
        findViewById<Button>(R.id.submitButton).visibility = View.GONE
        // scaleXBy adds to the current scale, so the card grows from 1 to 2 with an overshoot.
        // stopRecording animates it back to 1.
        findViewById<CardView>(R.id.imageViewAudio).animate().scaleXBy(1f).scaleYBy(1f)
                .setDuration(200).setInterpolator(OvershootInterpolator()).start()
        findViewById<TextView>(R.id.textViewTime).visibility = View.VISIBLE
        findViewById<CardView>(R.id.layoutLock).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.layoutSlideCancel).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imageViewMic).visibility = View.VISIBLE

        findViewById<TextView>(R.id.textViewTime).startAnimation(animBlink)

        findViewById<ImageView>(R.id.imageViewLockArrow).clearAnimation()
        findViewById<ImageView>(R.id.imageViewLock).clearAnimation()

        findViewById<ImageView>(R.id.imageViewLockArrow).startAnimation(animJumpFast)
        findViewById<ImageView>(R.id.imageViewLock).startAnimation(animJump)


        // The first recording creates the timer and sets the formatter to UTC, so elapsed
        // durations are not shifted by the local offset.
        if (audioTimer == null) {
            audioTimer = Timer()
            timeFormatter.timeZone = TimeZone.getTimeZone("UTC")
        }

        // Any previous task is cancelled before the new one is scheduled. The new task runs
        // immediately and then every 1000 ms on the Timer's own background thread.
        timerTask?.cancel()
        timerTask = RecordTimerTask(this)
        audioTotalTime = 0
        audioTimer?.schedule(timerTask!!, 0, 1000)
    }

    /**
     * Resets the microphone icon, then flies it up 150 dp while rotating it half a turn and
     * growing it by 0.6 over 500 ms. DeleteAnimationListener receives the animation events. The
     * card is disabled and isDeleting is set for 1250 ms, which outlasts the animation.
     */
    private fun delete() {
        findViewById<ImageView>(R.id.imageViewMic).visibility = View.VISIBLE
        findViewById<ImageView>(R.id.imageViewMic).rotation = 0f

        isDeleting = true
        findViewById<CardView>(R.id.imageViewAudio).isEnabled = false

        handler?.postDelayed({
            isDeleting = false
            findViewById<CardView>(R.id.imageViewAudio).isEnabled = true
        }, 1250)

        findViewById<ImageView>(R.id.imageViewMic).animate().translationY(-dp * 150).rotation(180f).scaleXBy(0.6f).scaleYBy(0.6f)
                .setDuration(500).setInterpolator(DecelerateInterpolator())
                .setListener(DeleteAnimationListener(this)).start()

    }

    /**
     * Checks the audio, read-storage and write-storage permissions in turn, each with its own
     * request code. Every callback writes the matching sessionManager flag that the touch listener
     * tests, so a press only proceeds after all three have reported granted.
     */
    private fun askForRecordingPermission() {
        permissionManager!!.checkPermission(this, Manifest.permission.RECORD_AUDIO, object : PermissionManager.PermissionAskListener {

            override fun onNeedPermission() {
                sessionManager!!.setAudioPermission(false)
                // The flag is set to false before the request, so touches keep coming here until a
                // later check reports the permission as granted.
                ActivityCompat.requestPermissions(this@AnswerQuestionActivity, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_RECORD)

            }

            override fun onPermissionPreviouslyDenied() {
                sessionManager!!.setAudioPermission(false)
                //show a dialog explaining permission and then request permission
                showAudioRational()
            }

            override fun onPermissionPreviouslyDeniedWithNeverAskAgain() {
                sessionManager!!.setAudioPermission(false)
                // Once the user has chosen never to ask again, the system dialog no longer
                // appears, so the user is pointed to the app settings instead.
                dialogForSettings(getString(R.string.permission_denied), getString(R.string.permission_denied_allow_from_settings))
            }

            override fun onPermissionGranted() {
                sessionManager!!.setAudioPermission(true)
            }
        })

        permissionManager!!.checkPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE, object : PermissionManager.PermissionAskListener {

            override fun onNeedPermission() {
                sessionManager!!.setReadStoragePermission(false)
                ActivityCompat.requestPermissions(this@AnswerQuestionActivity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE)

            }

            override fun onPermissionPreviouslyDenied() {
                sessionManager!!.setReadStoragePermission(false)
                //show a dialog explaining permission and then request permission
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

        permissionManager!!.checkPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE, object : PermissionManager.PermissionAskListener {

            override fun onNeedPermission() {
                sessionManager!!.setWriteStoragePermission(false)
                ActivityCompat.requestPermissions(this@AnswerQuestionActivity, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE)

            }

            override fun onPermissionPreviouslyDenied() {
                sessionManager!!.setWriteStoragePermission(false)
                //show a dialog explaining permission and then request permission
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

    // Offers to open the app settings
    private fun dialogForSettings(title: String, msg: String) {
        // The title parameter is ignored; the dialog shows msg.
        UtilityFunctions.showAlertOnActivity(this, msg, getString(R.string.settings), getString(R.string.not_now), true, true, DialogForSettingsConfirm, DialogForSettingsDismiss)
    }

    /**
     * Confirming the dialog opens this app's settings page.
     */
    private val DialogForSettingsConfirm: () -> Unit = {
        goToSettings()
    }

    private val DialogForSettingsDismiss: () -> Unit = {

    }

    /**
     * The "package:" URI selects this app's details screen, where permissions can be granted
     * manually.
     */
    private fun goToSettings() {
        val intent = Intent()
        intent.action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS

        val uri = Uri.parse("package:$packageName")
        intent.data = uri

        startActivity(intent)
    }

    /**
     * Explains why audio is needed. OK requests the permission again with the same request code,
     * and Cancel does nothing.
     */
    private fun showAudioRational() {
        UtilityFunctions.showAlertOnActivity(this, getString(R.string.audio_permission_required), getString(R.string.ok), getString(R.string.cancel), true, true, AudioRationalConfirm, AudioRationalDismiss)
    }

    private val AudioRationalConfirm: () -> Unit = { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.RECORD_AUDIO), REQUEST_AUDIO_RECORD) }

    private val AudioRationalDismiss: () -> Unit = {

    }


    /**
     * Same rationale flow for read storage, using its own request code.
     */
    private fun showReadStorageRational() {
        UtilityFunctions.showAlertOnActivity(this, getString(R.string.read_storage_permission_required), getString(R.string.ok), getString(R.string.cancel), true, true, ReadStorageRationalConfirm, ReadStorageRationalDismiss)
    }

    private val ReadStorageRationalConfirm: () -> Unit = { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), READ_EXTERNAL_STORAGE) }

    private val ReadStorageRationalDismiss: () -> Unit = {

    }


    /**
     * Same rationale flow for write storage, using its own request code.
     */
    private fun showWriteStorageRational() {
        UtilityFunctions.showAlertOnActivity(this, getString(R.string.write_storage_permission_required), getString(R.string.ok), getString(R.string.cancel), true, true, WriteStorageRationalConfirm, WriteStorageRationalDismiss)
    }

    private val WriteStorageRationalConfirm: () -> Unit = { ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE), WRITE_EXTERNAL_STORAGE) }

    private val WriteStorageRationalDismiss: () -> Unit = {

    }


    /**
     * Makes sure the "recording" folder exists. If mkdirs fails, the method returns before
     * touching the recorder or the file.
     */
    private fun onRecordingStarted() {
        val mFolder = File(getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + File.separator + "recording")
        if (!mFolder.exists()) {
            val mkdirs = mFolder.mkdirs()
            if (!mkdirs) {

                return
            }
        }

        mAudioRecorder = AudioRecorder.getInstance()

        // The name is "AIMS", then the stored token, then the current millis, then "AUD.m4a". For
        // example, token "t1" at millis 1000 gives "AIMSt11000AUD.m4a", and the millis keep names
        // distinct between recordings.
        mAudioFile = File((getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath + File.separator + "recording" + File.separator + "AIMS" + sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!! + System.currentTimeMillis() + "AUD" + ".m4a"))
        // Microphone input, MPEG-4 container and AAC codec, matching the .m4a extension.
        mAudioRecorder!!.prepareRecord(MediaRecorder.AudioSource.MIC,
                MediaRecorder.OutputFormat.MPEG_4, MediaRecorder.AudioEncoder.AAC, mAudioFile)

        mAudioRecorder!!.startRecord()
        // Records the start timestamp; onRecordingCompleted turns it into the elapsed time.
        time = System.currentTimeMillis()
    }

    /**
     * Elapsed time is truncated to whole seconds. For example, 950 ms gives 0, so the file is
     * deleted; 1999 ms gives 1, so the user is asked whether to upload.
     */
    private fun onRecordingCompleted() {
        if (mAudioRecorder != null) {
            mAudioRecorder!!.stopRecord()
            time = System.currentTimeMillis() - time
        }

        if (mAudioFile != null) {
            if (time / 1000 >= 1) {
                // Yes starts SubmitAudioAnswer on the current mAudioFile. No deletes the file.
                UtilityFunctions.showAlertOnActivity(this, "Are you sure to upload this recording?", "Yes", "No", true, false,
                        {
                            //upload file here
                            SubmitAudioAnswer().execute()
                        },
                        {
                            //delete file here
                            mAudioFile!!.delete()
                        })
            } else {
                mAudioFile!!.delete()
            }
        }
    }

    /**
     * Shows a short toast and stops the recorder, if one was created.
     */
    private fun onRecordingCanceled() {
        showToast("canceled")

        if (mAudioRecorder != null) {
            mAudioRecorder!!.stopRecord()
        }
    }

    private fun showToast(message: String){
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show()
    }

    private fun onRecordingLocked() {
    }

    /**
     * Posts user_id, item_id, token and the current answer through JsonParser. A progress dialog
     * is shown while the task runs. A null result only dismisses the dialog. On success, qnAnswer
     * becomes a text answer. A "token_expired" data value gets its own confirm action; any other
     * failure just shows the server message.
     */
    internal inner class SubmitAnswer : AsyncTask<Void, Void, JSONObject?>() {

        val activity get() = this@AnswerQuestionActivity

        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@AnswerQuestionActivity)
        }

        /**
         * Runs on a background thread. The preference values are read when the task executes, not
         * when it is created.
         */
        override fun doInBackground(vararg params: Void): JSONObject? {
            val jsonParser = JsonParser()
            val formData = HashMap<String, Any>()

            formData["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            formData["item_id"] = qnAnswer.id

            formData["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            formData["answer"] = answer

            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/teacher/submit_answer", "POST", formData)
        }

        override fun onPostExecute(result: JSONObject?) {
            if (dialog != null) {
                dialog!!.dismiss()
            }
            if (result != null) {
                try {
                    if (result.getBoolean("status")) {
                        qnAnswer.ans = answer
                        qnAnswer.ans_type = "text"
                        qnAnswer.ans_url = ""
                        UtilityFunctions.showAlertOnActivity(this@AnswerQuestionActivity, "Your answer submitted successfully!", "OK", "", false, false, SubmitAnswerSendResult(this), NoOpAction)
                    } else {
                        if (result.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(this@AnswerQuestionActivity, result.getString("message"), "OK", "", false, false, SubmitAnswerGoToLogin(this), NoOpAction)
                        } else {
                            UtilityFunctions.showAlertOnActivity(this@AnswerQuestionActivity, result.getString("message"), "OK", "", false, true, NoOpAction, NoOpAction)

                        }
                    }
                } catch (e: JSONException) {
                    // A response missing "status", "data" or "message" ends here. The dialog has
                    // already been dismissed, but no alert is shown.
                    e.printStackTrace()
                }

            }
        }
    }

    /**
     * Uploads mAudioFile as a multipart form with its MIME type, the audio part, user_id, item_id
     * and token, then returns the raw response body. Any exception during the upload is logged,
     * and the task returns null.
     */
    internal inner class SubmitAudioAnswer : AsyncTask<Void, Void, String?>() {

        val activity get() = this@AnswerQuestionActivity

        override fun onPreExecute() {
            super.onPreExecute()
            dialog = UtilityFunctions.showProgressDialog(this@AnswerQuestionActivity)
        }

        override fun doInBackground(vararg params: Void): String? {

            var responseString: String? = null
            try {
                val fileUrl = mAudioFile!!.toURI().toURL()
                // The MIME type is derived from the URL-encoded file path. A null type fails the
                // !! below and falls into the generic catch, so nothing is uploaded.
                val encodedPath = URLEncoder.encode(fileUrl.path, "UTF-8")
                val type = UtilityFunctions.getMimeType(encodedPath)
                val mediaType = MediaType.parse(type!!)
                val audioBody = RequestBody.create(mediaType, mAudioFile!!)

                val requestBody = MultipartBody.Builder()
                        .setType(MultipartBody.FORM)
                        .addFormDataPart("type", type)
                        .addFormDataPart("audio", mAudioFile!!.name, audioBody)
                        .addFormDataPart("user_id", sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!)
                        .addFormDataPart("item_id", qnAnswer.id)
                        .addFormDataPart("token", sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!)
                        .build()

                // Wraps the body so that SubmitAudioProgressListener is told about upload
                // progress.
                val reqBody = ProgressHelper.withProgress(requestBody, SubmitAudioProgressListener())

                val request = Request.Builder()
                        .url(Constants.BASE_URL + "api/uploads/submit_audio_answer")
                        .post(reqBody)
                        .build()
                Log.e("file_upload", Constants.BASE_URL + "api/uploads/submit_audio_answer")

                // A new client is built for each upload. The five-minute timeouts allow large
                // clips on slow links, and with connection-failure retry turned off, OkHttp does
                // not silently resend the request.
                val client = OkHttpClient.Builder()
                        .connectTimeout(5, TimeUnit.MINUTES)
                        .writeTimeout(5, TimeUnit.MINUTES)
                        .readTimeout(5, TimeUnit.MINUTES)
                        .retryOnConnectionFailure(false)
                        .build()

                // A synchronous call on the background thread. The body string is read once, and a
                // non-success HTTP status still returns its body for onPostExecute to parse.
                val response = client.newCall(request).execute()
                val responseBody = response.body()
                if (responseBody != null) {
                    responseString = responseBody.string()
                }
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

            Log.e("file_upload", "Response : $responseString")
            return responseString
        }

        /**
         * Parses the body as JSON. On success, the answer becomes audio, its text is cleared, and
         * ans_url takes data.url from the response. Failures follow the same token_expired and
         * message handling as SubmitAnswer, and malformed JSON is only printed.
         */
        override fun onPostExecute(result: String?) {
            super.onPostExecute(result)

            if (dialog != null) {
                dialog!!.dismiss()
            }
            if (result != null) {
                try {
                    val jsonObject = JSONObject(result)
                    if (jsonObject.getBoolean("status")) {
                        qnAnswer.ans = ""
                        qnAnswer.ans_type = "audio"
                        qnAnswer.ans_url = jsonObject.getJSONObject("data").getString("url")
                        UtilityFunctions.showAlertOnActivity(this@AnswerQuestionActivity, "Your answer submitted successfully!", "OK", "", false, false, SubmitAudioSendResult(this), NoOpAction)
                    } else {
                        if (jsonObject.getString("data") == "token_expired") {
                            UtilityFunctions.showAlertOnActivity(this@AnswerQuestionActivity, jsonObject.getString("message"), "OK", "", false, false, SubmitAudioGoToLogin(this), NoOpAction)
                        } else {
                            UtilityFunctions.showAlertOnActivity(this@AnswerQuestionActivity, jsonObject.getString("message"), "OK", "", false, true, NoOpAction, NoOpAction)
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }

            }
        }
    }


    /**
     * The direction the current drag has committed to, as decided in the touch listener's MOVE
     * handling.
     */
    enum class UserBehaviour {
        NONE, LOCKING, CANCELING
    }

    /**
     * How stopRecording is asked to end a recording: complete it, discard it, or keep it running
     * as locked.
     */
    enum class RecordingBehaviour {
        RELEASED, CANCELED, LOCKED, LOCK_DONE
    }
}
