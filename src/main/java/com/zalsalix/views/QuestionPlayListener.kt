/*
 * Handles a tap on the question's play button. It asks for storage permission, passes an existing
 * audioFileQn to the activity's loadAudioQuestion, and otherwise downloads the question audio from
 * the server into that file. The download runs in an AsyncTask: the question progress bar is shown
 * and its play button hidden first, and onPostExecute restores both when doInBackground returns,
 * on success or failure. Only after a complete copy does a block posted to the main thread show
 * the button and call loadAudioQuestion, so the activity never gets a partly written file from
 * this path.
 */
package com.zalsalix.views

import android.Manifest
import android.content.pm.PackageManager
import android.os.AsyncTask
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ProgressBar
import androidx.core.app.ActivityCompat
import com.zalsalix.R
import com.zalsalix.utils.Constants
import com.ohoussein.playpause.PlayPauseView
import java.io.DataInputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.net.URL

internal class QuestionPlayListener(private val activity: AnswerQuestionActivity, private val audioFileQn: File) : View.OnClickListener {

    override fun onClick(view: View) {

        // Permissions are requested only when neither storage permission is granted; if one of
        // them is granted, the tap proceeds to play or download.
        if (ActivityCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // The answer arrives in the activity's permission callback with
            // MY_PERMISSIONS_REQUEST_STORAGE, and nothing else happens on this tap.
            ActivityCompat.requestPermissions(activity, arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE), activity.MY_PERMISSIONS_REQUEST_STORAGE)
        } else {

            // Any file already at audioFileQn is treated as complete and played, so each question
            // clip is downloaded once.
            if (audioFileQn.exists()) {
                activity.loadAudioQuestion()
            } else {
                val dir_path = Environment.getDataDirectory()
                val path = activity.getExternalFilesDir(dir_path.absolutePath)?.absolutePath + File.separator + "audio"
                val folder = File(path)
                val success = folder.exists()

                // Downloading proceeds only if the audio folder under the app's external files dir
                // already exists or mkdirs succeeds; otherwise the tap does nothing.
                if (success || folder.mkdirs()) {
                    val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar_question)
                    progressBar.visibility = View.VISIBLE

                    val playPauseView = activity.findViewById<PlayPauseView>(R.id.play_pause_view_question)
                    // The play button stays hidden while downloading and is shown again when it ends.
                    playPauseView.visibility = View.GONE

                    // onPreExecute and onPostExecute run on the main thread and doInBackground on
                    // a worker, so the UI is changed only in those callbacks and the posted block.
                    object : AsyncTask<Void, Void, Void>() {

                        override fun onPreExecute() {
                            super.onPreExecute()
                            val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar_question)
                            progressBar.visibility = View.VISIBLE
                        }

                        override fun onPostExecute(result: Void?) {
                            super.onPostExecute(result)
                            val progressBar = activity.findViewById<ProgressBar>(R.id.progressBar_question)
                            progressBar.visibility = View.GONE
                            activity.findViewById<PlayPauseView>(R.id.play_pause_view_question).visibility = View.VISIBLE
                        }

                        override fun doInBackground(vararg params: Void?): Void? {

                            try {
                                // qn_url is a path relative to the server and is appended to
                                // BASE_URL as it stands.
                                val url = URL(Constants.BASE_URL + activity.qnAnswer.qn_url)
                                val dis = DataInputStream(url.openStream())
                                try {
                                    val fos = FileOutputStream(audioFileQn)
                                    try {
                                        val readBytes = ByteArray(1024)
                                        var length = 0
                                        // Each read fills up to 1024 bytes and returns -1 at the
                                        // end of the stream. Writing only length bytes keeps a
                                        // short final chunk, for example 300 bytes, from padding
                                        // the file with stale buffer data.
                                        while (dis.read(readBytes).also { length = it } > 0) {
                                            fos.write(readBytes, 0, length)
                                        }
                                    } finally {
                                        // The file output is closed before the input stream, and
                                        // the finally blocks guarantee both closes even if copying
                                        // throws.
                                        fos.close()
                                    }
                                } finally {
                                    dis.close()
                                }
                                // Views can't be touched from the worker thread, so this block
                                // goes through the main looper. It runs only when the copy
                                // completed without throwing, and it is queued before
                                // doInBackground returns.
                                val mHandler = Handler(Looper.getMainLooper())
                                mHandler.post {
                                    val playPauseView = activity.findViewById<PlayPauseView>(R.id.play_pause_view_question)
                                    playPauseView.visibility = View.VISIBLE

                                    activity.loadAudioQuestion()

                                }

                            } catch (e: FileNotFoundException) {
                                // FileNotFoundException must precede its superclass IOException
                                // here, and in this branch audioFileQn is left in place.
                                e.printStackTrace()
                            } catch (e: IOException) {
                                // A download cut off midway leaves no partial file to play.
                                audioFileQn.delete()
                                e.printStackTrace()
                            }

                            // onPostExecute runs even with a null result, so the progress bar is
                            // hidden after success and failure alike.
                            return null
                        }
                    }.execute()

                }
            }
        }
    }
}
