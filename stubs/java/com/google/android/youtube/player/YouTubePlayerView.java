// Stand-in for com.google.android.youtube.player.YouTubePlayerView: YouTube's service and renderer
// can't be had, so the view shows as text the id of the video it was given to play. It asks no
// service and checks no key.
package com.google.android.youtube.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.TextView;

public class YouTubePlayerView extends FrameLayout implements YouTubePlayer.Provider {
    private final TextView videoIdView;

    public YouTubePlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public YouTubePlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        videoIdView = new TextView(context);
        addView(videoIdView);
    }

    /** Always succeeds: hands a player showing its video id here to the listener on the main looper. */
    @Override
    public void initialize(String developerKey, final YouTubePlayer.OnInitializedListener listener) {
        final YouTubePlayer player = new YouTubePlayer() {
            @Override
            public void cueVideo(String videoId) {
                videoIdView.setText(videoId);
            }
        };
        // wasRestored is always false, even on recreation.
        new Handler(Looper.getMainLooper()).post(() -> listener.onInitializationSuccess(this, player, false));
    }
}
