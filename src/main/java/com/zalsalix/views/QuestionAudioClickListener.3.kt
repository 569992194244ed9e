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
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

/**
 * Click handler for a question's audio. It plays the cached file if it exists; otherwise it
 * downloads the audio into audioFileQn and then plays it.
 */
class QuestionAudioClickListener(
    private val activity: QuestionAnswerActivity,
    private val audioFileQn: File,
    private val loadAudioQuestion: () -> Unit,
    private val holder: QuestionAnswerActivity.QnListAdapter.ViewHolder,
    private val position: Int
) : View.OnClickListener {

    override fun onClick(v: View) {
        // Permission is requested only when both read and write storage are denied. If either one
        // is granted, the code goes on to the file path.
        if ((ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
                    && (ActivityCompat.checkSelfPermission(
                activity,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED))
        ) {
            ActivityCompat.requestPermissions(
                activity,
                arrayOf(
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
                ),
                activity.MY_PERMISSIONS_REQUEST_STORAGE
            )
        } else {
            // A cached file is played at once, with no network access.
            if (audioFileQn.exists()) {
                loadAudioQuestion()
            } else {
                val file = File(
                    "${activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)?.absolutePath}${File.separator}audio"
                )
                // mkdirs returns false when the directory cannot be created. In that case nothing
                // is shown and no download starts.
                val success = if (!file.exists()) file.mkdirs() else true
                if (success) {
                    holder.progressBar_question.visibility = View.VISIBLE
                    holder.play_pause_view_question.visibility = View.GONE
                    // The copy runs on a worker thread. onPreExecute and onPostExecute run on the
                    // main thread, which is why they may touch the progress bar.
                    object : AsyncTask<Void, Void, Void>() {
                        override fun onPreExecute() {
                            super.onPreExecute()
                            holder.progressBar_question.visibility = View.VISIBLE
                        }

                        override fun onPostExecute(result: Void?) {
                            super.onPostExecute(result)
                            holder.progressBar_question.visibility = View.GONE
                        }

                        override fun doInBackground(vararg params: Void): Void? {
                            try {
                                // The URL is BASE_URL followed by the item's qn_url, so qn_url
                                // must be a path relative to BASE_URL.
                                val audioUrl = URL(Constants.BASE_URL + (activity.qnAnswerList[position]).qn_url)
                                DataInputStream(audioUrl.openStream())
                                // Copy the remote audio into the local file in 1 KB chunks
                                DataInputStream(audioUrl.openStream()).use { inputStream ->
                                    FileOutputStream(audioFileQn).use { outputStream ->
                                        val buffer = ByteArray(1024)
                                        var length: Int
                                        // read returns -1 at end of stream, which ends the loop. A
                                        // 3000-byte file is written as 1024 + 1024 + 952 bytes.
                                        while (inputStream.read(buffer).also { length = it } > 0) {
                                            outputStream.write(buffer, 0, length)
                                        }
                                    }
                                }
                                // doInBackground is not on the main thread, so showing the play
                                // control and starting playback are posted to the main looper.
                                Handler(Looper.getMainLooper()).post {
                                    holder.play_pause_view_question.visibility = View.VISIBLE
                                    loadAudioQuestion()
                                }
                            } catch (e: FileNotFoundException) {
                                e.printStackTrace()
                            } catch (e: IOException) {
                                e.printStackTrace()
                            }
                            return null
                        }
                    }.execute()
                }
            }
        }
    }
}
