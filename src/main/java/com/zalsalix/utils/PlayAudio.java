package com.zalsalix.utils;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;

/**
 * Streams one fixed remote audio file while the service runs.
 */
public class PlayAudio extends Service {
    private static final String LOGCAT =null;
    MediaPlayer objPlayer;
    @Override
    public void onCreate() {
        super.onCreate();
        Log.e(LOGCAT, "Service Started!");
        // create prepares the stream synchronously, so this blocks onCreate until the source is
        // reachable; it gives null when the source can't be had (offline, say).
        objPlayer = MediaPlayer.create(this, Uri.parse("http://media.example/apps/aims/public/audio/2_cl_1592720058.mp3"));
        if (objPlayer == null) return;
        objPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC); // Setting the stream of audio to help Android OS to Handle Volume
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start command restarts the same player; it is created only once in onCreate.
        if (objPlayer == null) return START_STICKY_COMPATIBILITY;
        objPlayer.start(); // Start playback of the streamed audio
        Log.e(LOGCAT, "Media Player started!");
        // Looping is never enabled here, so this message is logged on every start.
        if (!objPlayer.isLooping()) {
            Log.e(LOGCAT, "Problem in Playing Audio");
        }

        // The compatibility variant does not promise redelivery of the intent after the service is
        // killed.
        return START_STICKY_COMPATIBILITY;
    }
    public void onStop() {
        if (objPlayer == null) return;
        objPlayer.stop();
        objPlayer.release();
    }
    public void onPause() {
        if (objPlayer == null) return;
        objPlayer.stop();
        objPlayer.release();
    }
    @Override
    public void onDestroy() {
        if (objPlayer == null) return;
        objPlayer.stop();
        objPlayer.release();
    }
    @Override
    public IBinder onBind(Intent intent) { // Should be Overridden When Extending Services! Kept Null
        return null;
    }
}
