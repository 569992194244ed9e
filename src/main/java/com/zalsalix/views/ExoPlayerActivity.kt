/*
 * Reads a file name and title from the launching intent, then builds a video address under
 * Constants.BASE_URL from that name and logs it.
 */
package com.zalsalix.views

import android.os.Bundle
import android.util.Log
import android.widget.Button

import androidx.appcompat.app.AppCompatActivity

import com.zalsalix.R
import com.zalsalix.utils.Constants

class ExoPlayerActivity : AppCompatActivity() {

    private var startButton: Button? = null
    private var stopButton: Button? = null
    private val songUrl = "http://www.mfiles.co.uk/mp3-downloads/edvard-grieg-peer-gynt1-morning-mood-piano.mp3"
    private var fileName = ""
    private var fileTitle = ""
    private var videoURL = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_exo_player)

        // Both extras must be present, because the !! makes onCreate throw if the intent lacks
        // "file_name" or "file_title".
        fileName = intent.getStringExtra("file_name")!!
        fileTitle = intent.getStringExtra("file_title")!!
        // For example, a file name of a.mp4 yields BASE_URL followed by public/videos/a.mp4, with
        // the name appended unchanged.
        videoURL = Constants.BASE_URL+"public/videos/"+fileName

        Log.d("video_", fileName)
    }
}
