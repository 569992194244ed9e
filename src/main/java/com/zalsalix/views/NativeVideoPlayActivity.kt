/*
 * Streams one video from the server's public/videos folder, named by the "file_name" extra, in a
 * PlayerSurface with a MediaController. Playback starts as soon as the screen is created, and a
 * progress bar covers the wait for preparation. Four buttons drive the same player. Play resumes,
 * and once rewinds and plays with looping off. Continuous turns looping on from the current
 * position, and stop pauses and rewinds. Looping is the isContinuously flag, which the completion
 * listener reads.
 */
package com.zalsalix.views

import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.MediaController
import android.widget.ProgressBar

import androidx.appcompat.app.AppCompatActivity

import com.zalsalix.R
import com.zalsalix.media.PlayerSurface
import com.zalsalix.utils.Constants

import kotlinx.android.synthetic.main.activity_native_video_play.*

class NativeVideoPlayActivity : AppCompatActivity() {

    private val SEEK_POSITION_KEY = "SEEK_POSITION_KEY"

    private var vv: PlayerSurface? = null

    private var progressBar: ProgressBar? = null

    private var mediacontroller: MediaController? = null

    private var uri: Uri? = null

    private var btnplay: Button? = null

    private var btnonce: Button? = null

    private var btncontinuously: Button? = null

    private var btnstop: Button? = null

    private var fileName = ""

    private var fileTitle = ""

    private var videoURL = ""

    // Set only by the once and continuous buttons; checked each time the video ends.
    private var isContinuously = false

    private var playMode = PlayMode.SINGLE_VIDEO

    private fun startDemoOfAndroidPlayer() {
        val VIDEO_URL = "https://clips.vorwaerts-gmbh.de/big_buck_bunny.mp4"
        val streamingUri = Uri.parse(VIDEO_URL)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_native_video_play)

        backArrowImage.setOnClickListener {
            finish()
        }

        // getStringExtra returns null when the extra is missing; that reads as an empty name.
        fileName = intent.getStringExtra("file_name") ?: ""
        fileTitle = intent.getStringExtra("file_title") ?: ""
        // Example: a file name of "a.mp4" gives BASE_URL followed by "public/videos/a.mp4".
        videoURL = Constants.BASE_URL + "public/videos/" + fileName
        Log.d("video_", fileName)

        progressBar = findViewById(R.id.progrss)
        btnonce = findViewById(R.id.btnonce)
        btncontinuously= findViewById(R.id.btnconti)
        btnstop = findViewById(R.id.btnstop)
        btnplay = findViewById(R.id.btnplay)

        // The file streams into the PlayerSurface under the MediaController's controls; the
        // progress bar stays until the player is prepared.
        vv = findViewById(R.id.vv)
        mediacontroller = MediaController(this)
        vv!!.setMediaController(mediacontroller)
        uri = Uri.parse(videoURL)
        vv!!.setVideoURI(uri)
        vv!!.setOnPreparedListener { progressBar!!.visibility = View.GONE }
        // In continuous mode each completion starts the video again.
        vv!!.setOnCompletionListener { if (isContinuously) vv!!.start() }
        // Playback is requested right after the URI is set, before preparation finishes.
        vv!!.start()

        btnplay!!.setOnClickListener { vv!!.start() }
        btnonce!!.setOnClickListener {
            isContinuously = false
            vv!!.seekTo(0)
            vv!!.start()
        }
        // Does not rewind, so looping starts only once the current play-through reaches its end.
        btncontinuously!!.setOnClickListener {
            isContinuously = true
            vv!!.start()
        }
        // Rewinding after the pause makes the next play or continuous press start from the
        // beginning.
        btnstop!!.setOnClickListener {
            vv!!.pause()
            vv!!.seekTo(0)
        }
    }

    private enum class PlayMode {
        SINGLE_VIDEO, PLAY_LIST
    }
}
