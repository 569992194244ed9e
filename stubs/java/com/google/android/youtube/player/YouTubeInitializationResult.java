// Stand-in for com.google.android.youtube.player.YouTubeInitializationResult: the reason an
// initialization fails. The stand-in asks no service and never fails, so it has no values.
package com.google.android.youtube.player;

public enum YouTubeInitializationResult {
}
