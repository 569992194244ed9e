package com.zalsalix.views

import android.content.Intent
import android.os.Bundle

import com.zalsalix.R
import com.zalsalix.utils.Constants
import com.google.android.youtube.player.YouTubeBaseActivity
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubePlayer

import kotlinx.android.synthetic.main.activity_youtube_player.*

/**
 * Plays one video through the YouTube player and opens that video's questions, study materials and
 * audio classes.
 */
class YoutubePlayerActivity : YouTubeBaseActivity() {

    var youtubeVideoID = ""
    var videoDBID = ""

    // YouTubePlayerView must live in a YouTubeBaseActivity, so this screen has no supportActionBar
    // to hide.
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_youtube_player)

        action_back.setOnClickListener {
            finish()
        }

        // MainActivity passes the YouTube id to play as "video_id" and the server id as
        // "video_db_id"; the screens opened from here get the server id as their "video_id".
        youtubeVideoID = intent.getStringExtra("video_id")!!
        // Both extras are required. A missing one throws here and the screen does not open.
        videoDBID = intent.getStringExtra("video_db_id")!!

        // The key is passed as four concatenated constants, as for the thumbnails in MainActivity.
        youtube_player_view.initialize(Constants.YOUTUBE_API_KEY1 + Constants
                .YOUTUBE_API_KEY2 + Constants.YOUTUBE_API_KEY3 + Constants.YOUTUBE_API_KEY4,
                object : YouTubePlayer.OnInitializedListener {

                    override fun onInitializationSuccess(provider: YouTubePlayer.Provider, youTubePlayer: YouTubePlayer, wasRestored: Boolean) {
                        // A restored player keeps its previous state. cueVideo loads the video
                        // without starting playback.
                        if (!wasRestored) {
                            youTubePlayer.cueVideo(youtubeVideoID)
                        }
                    }

                    // Initialization failure leaves the player view empty; the buttons still work.
                    override fun onInitializationFailure(provider: YouTubePlayer.Provider, youTubeInitializationResult: YouTubeInitializationResult) { }
                })

        // Each of the three screens receives videoDBID, not the YouTube id, under "video_id".
        questionsButton.setOnClickListener {
            startActivity(Intent(this@YoutubePlayerActivity, QuestionAnswerActivity::class.java).putExtra("video_id", videoDBID))
        }

        studyMaterialsButton.setOnClickListener {
            startActivity(Intent(this@YoutubePlayerActivity, ListStudyMaterialsActivity::class.java).putExtra("video_id", videoDBID))
        }

        audioClassesButton.setOnClickListener {
            startActivity(Intent(this@YoutubePlayerActivity, ListAudioClassesActivity::class.java).putExtra("video_id", videoDBID))
        }
    }
}
