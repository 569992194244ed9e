/*
 * Handles a tap on a row's download control. It checks storage permissions, calls loadAudioClass
 * at once if the file is already on disk, and otherwise streams the file from the server into an
 * audio folder under the app's external files directory. The download runs in an AsyncTask while
 * the row shows a progress bar instead of the play control.
 */
package com.zalsalix.views

import android.Manifest
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.core.app.ActivityCompat

import com.zalsalix.utils.Constants

import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.io.InputStream
import java.net.URL

class AudioDownloadClickListener(
    private val adapter: ListAudioClassesActivity.AudioClassListAdapter,
    private val audioFile: File,
    private val loadAudioClass: () -> Unit,
    private val holder: ListAudioClassesActivity.AudioClassListAdapter.ViewHolder,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Permission is requested only when both read and write are missing; if either one is
        // granted, the code goes on to the file check.
        if (ActivityCompat.checkSelfPermission(
                adapter.activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED &&
            ActivityCompat.checkSelfPermission(
                adapter.activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            // The result goes back to the activity under MY_PERMISSIONS_REQUEST_STORAGE; this
            // click does not resume afterwards, so the user taps again.
            ActivityCompat.requestPermissions(
                adapter.activity,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                adapter.activity.MY_PERMISSIONS_REQUEST_STORAGE
            )
        } else if (audioFile.exists()) {
            loadAudioClass()
        } else {
            val audioDirectory =
                File("${adapter.activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}${File.separator}audio")
            // If the folder is missing and mkdirs fails, the click does nothing.
            if (audioDirectory.exists() || audioDirectory.mkdirs()) {
                // The spinner replaces the play control here; onPostExecute swaps them back.
                holder.progressBar.visibility = View.VISIBLE
                holder.playPauseView.visibility = View.GONE
                object : AsyncTask<Void, Void, Void>() {
                    override fun onPreExecute() {
                        super.onPreExecute()
                        holder.progressBar.visibility = View.VISIBLE
                    }

                    override fun onPostExecute(result: Void?) {
                        super.onPostExecute(result)
                        holder.progressBar.visibility = View.GONE
                        holder.playPauseView.visibility = View.VISIBLE
                    }

                    override fun doInBackground(vararg params: Void?): Void? {
                        try {
                            // The filename is read from audioClassList when the task runs, so the
                            // entry at position must still be the same class.
                            val url =
                                URL(Constants.BASE_URL + adapter.activity.audioClassList[position].filename)
                            val dis: InputStream =
                                DataInputStream(url.openStream())

                            dis.use { input ->
                                audioFile.outputStream().use { fos ->
                                    val buffer = ByteArray(1024)    // 1 KB buffer
                                    while (true) {
                                        // read returns -1 at end of stream; a 2500-byte file
                                        // writes 1024, 1024 and 452 bytes, then stops.
                                        val readBytes = input.read(buffer)
                                        if (readBytes <= 0) break
                                        fos.write(buffer, 0, readBytes)
                                    }
                                }
                            }

                            // Views must be touched on the main thread, so the completion work is
                            // posted there from the background thread.
                            Handler(Looper.getMainLooper()).post(ShowPlayPauseRunnable(holder, loadAudioClass))

                        } catch (e: FileNotFoundException) {
                            // This catch must stay before IOException, its superclass; on this
                            // path audioFile is not deleted.
                            e.printStackTrace()
                        } catch (e: IOException) {
                            // A download cut off midway leaves no partial file to play.
                            audioFile.delete()
                            e.printStackTrace()
                        }

                        // On failure the error is only printed and the done callback is never
                        // posted; onPostExecute shows the play control again for another try.
                        return null
                    }
                }.execute()
            }
        }
    }
}
