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

internal class QuestionAudioClickListener(
    private val adapter: ListQuestionAnswersActivity.QnListAdapter,
    private val audioFileQn: File,
    private val loadAudioQuestion: () -> Unit,
    private val holder: ListQuestionAnswersActivity.QnListAdapter.ViewHolder,
    private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        // Permission is requested only when both READ and WRITE are denied. If either one is
        // granted, the code goes on to the file branch.
        if (ActivityCompat.checkSelfPermission(
                adapter.activity,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(
                adapter.activity, Manifest.permission.WRITE_EXTERNAL_STORAGE
            ) != PackageManager.PERMISSION_GRANTED
        ) {
            ActivityCompat
                .requestPermissions(
                    adapter.activity, arrayOf(
                        Manifest.permission.READ_EXTERNAL_STORAGE,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                    ),
                    adapter.activity.MY_PERMISSIONS_REQUEST_STORAGE
                )
        } else {
            // An existing file is treated as a complete cached copy and played without
            // downloading.
            if (audioFileQn.exists()) {
                loadAudioQuestion()
            } else {
                var mediaPath =
                    adapter.activity.getExternalFilesDir(Environment.getDataDirectory().absolutePath)
                val mediaDir = File("${mediaPath?.absolutePath}${File.separator}audio")
                // The download runs only if the audio directory exists or can be created.
                // Otherwise the click does nothing visible.
                if (mediaDir.exists() || mediaDir.mkdirs()) {
                    holder.progressBar_question.visibility = View.VISIBLE
                    // The play button stays hidden until the download posts back to the main
                    // thread. After a failed download it is never shown again.
                    holder.play_pause_view_question.visibility = View.GONE
                    object : AsyncTask<Void, Void, Void>() {
                        override fun onPreExecute() {
                            super.onPreExecute()
                            holder.progressBar_question.visibility = View.VISIBLE
                        }

                        override fun onPostExecute(result: Void?) {
                            super.onPostExecute(result)
                            holder.progressBar_question.visibility = View.GONE
                        }

                        override fun doInBackground(vararg p0: Void?): Void? {
                            try {
                                val url =
                                    URL(Constants.BASE_URL + adapter.activity.qnAnswerList[position].qn_url)
                                val inputStream = DataInputStream(url.openStream())

                                // This opens a second stream to the same URL. Only dis is read and
                                // closed.
                                val dis = DataInputStream(url.openStream())
                                try {
                                    val fos = FileOutputStream(audioFileQn)
                                    try {
                                        val buffer = ByteArray(1024)
                                        var read = dis.read(buffer)
                                        // read() returns -1 at end of stream, so the loop stops
                                        // there. A 0 return would also stop it early.
                                        while (read > 0) {
                                            fos.write(buffer, 0, read)
                                            read = dis.read(buffer)
                                        }
                                    } finally {
                                        fos.close()
                                    }
                                } finally {
                                    dis.close()
                                }
                                // The view changes and playback must run on the main thread, since
                                // doInBackground runs on a worker thread.
                                Handler(Looper.getMainLooper()).post {
                                    holder.play_pause_view_question.visibility = View.VISIBLE
                                    loadAudioQuestion()
                                }

                            } catch (e: FileNotFoundException) {
                                // Errors are only printed. onPostExecute still hides the progress
                                // bar, and a partly written file may stay and count as cached next
                                // time.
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
