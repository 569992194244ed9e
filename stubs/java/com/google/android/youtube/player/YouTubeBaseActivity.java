// Stand-in for com.google.android.youtube.player.YouTubeBaseActivity: the activity that hosts a
// YouTubePlayerView. The stand-in player needs nothing from its activity.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
