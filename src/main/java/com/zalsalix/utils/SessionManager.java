/*
 * Keeps boolean flags in a private SharedPreferences file: whether a permission is being asked for
 * the first time, keyed by the name the caller passes, and whether audio-record, write-storage and
 * read-storage permission were recorded as granted. Each setter opens an editor through doEdit,
 * puts one value, then doCommit writes it and drops the editor. Getters return defaults for keys
 * never written.
 */
package com.zalsalix.utils;

import android.content.Context;
import android.content.SharedPreferences;

public class SessionManager {

    private SharedPreferences sharedPreferences;
    private SharedPreferences.Editor editor;

    private final String MY_PREF = "my_preferences";

    private final String AUDIO_PERMISSION = "audio_permission";
    private final String WRITE_STORAGE_PERMISSION = "write_storage_permission";
    private final String READ_STORAGE_PERMISSION = "read_storage_permission";

    public SessionManager(Context context) {
        sharedPreferences = context.getSharedPreferences(MY_PREF, Context.MODE_PRIVATE);
    }

    public void firstTimeAskingPermission(String permission, boolean isFirstTime){
        doEdit();
        editor.putBoolean(permission,isFirstTime);
        doCommit();
    }

    public boolean isFirstTimeAskingPermission(String permission){
        // Defaults to true, so a permission never recorded counts as being asked for the first
        // time.
        return sharedPreferences.getBoolean(permission, true);
    }

    public boolean isAudioRecordPermissionGranted() {
        // Stays false until setAudioPermission(true) has been committed.
        return sharedPreferences.getBoolean(AUDIO_PERMISSION, false);
    }

    public void setAudioPermission(boolean isGranted) {
        doEdit();
        editor.putBoolean(AUDIO_PERMISSION, isGranted);
        doCommit();
    }

    public boolean isWriteStoragePermissionGranted() {
        return sharedPreferences.getBoolean(WRITE_STORAGE_PERMISSION, false);
    }

    public void setWriteStoragePermission(boolean isGranted) {
        doEdit();
        editor.putBoolean(WRITE_STORAGE_PERMISSION, isGranted);
        doCommit();
    }

    public boolean isReadStoragePermission() {
        return sharedPreferences.getBoolean(READ_STORAGE_PERMISSION, false);
    }

    public void setReadStoragePermission(boolean isGranted) {
        doEdit();
        editor.putBoolean(READ_STORAGE_PERMISSION, isGranted);
        doCommit();
    }

    private void doEdit(){
        if(editor == null)
            editor = sharedPreferences.edit();
    }

    private void doCommit(){
        if(editor != null){
            // commit writes synchronously on the calling thread before returning.
            editor.commit();
            // Clearing the editor makes the next doEdit obtain a fresh one.
            editor = null;
        }
    }

}
