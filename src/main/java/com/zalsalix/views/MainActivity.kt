/*
 * Shows the videos for one subject, whose id comes from the launching intent, and reloads them
 * from the server each time the screen resumes. onResume picks one of two background tasks based
 * on the stored account type. Each task posts the stored user id and token with the subject id,
 * rebuilds videoList from the JSON reply and then notifies the adapter. The adapter reads
 * videoList directly on every bind, so the list must be replaced before the notify call. Rows open
 * either a native player for the file or a YouTube player, and thumbnail loaders are recorded so
 * onDestroy can release them.
 */
package com.zalsalix.views

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.zalsalix.R
import com.zalsalix.model.VideoItem
import com.zalsalix.utils.ConnectionDetector
import com.zalsalix.utils.Constants
import com.zalsalix.utils.JsonParser
import com.zalsalix.utils.OrbitApplication
import com.zalsalix.utils.UtilityFunctions
import com.google.android.youtube.player.YouTubeInitializationResult
import com.google.android.youtube.player.YouTubeThumbnailLoader
import com.google.android.youtube.player.YouTubeThumbnailView
import kotlinx.android.synthetic.main.activity_main.*
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Set in onCreate before any task can start; the tasks and the logout handler dereference it
     * with !!, so it must be assigned before onResume runs.
     */
    private var sharedPreferences: SharedPreferences? = null
    private var recyclerView: RecyclerView? = null
    /**
     * Always holds a VideoListAdapter, and onDestroy casts it back to that type to call
     * releaseLoaders.
     */
    private lateinit var viewAdapter: RecyclerView.Adapter<*>
    private lateinit var viewManager: RecyclerView.LayoutManager

    /**
     * Shared data source for the adapter. The tasks assign a fresh ArrayList here rather than
     * clearing the old one, and the adapter picks up the new list on its next bind.
     */
    var videoList: ArrayList<VideoItem> = ArrayList()
    /**
     * Filled from the "subject_id" intent extra in onCreate and sent with every list request.
     */
    var subjectID: String = ""
    /**
     * Only GetAllVideoList writes it, taking class_id from the first returned item. It keeps its
     * previous value for demo accounts or an empty reply.
     */
    var classID: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        sharedPreferences = getSharedPreferences(Constants.PREFS_NAME, Context.MODE_PRIVATE)
        subjectID = intent.getStringExtra("subject_id")

        action_back.setOnClickListener { this@MainActivity.finish() }

        viewManager = LinearLayoutManager(this@MainActivity)
        viewAdapter = VideoListAdapter()

        // Configured once, before any data arrives, so the first layout shows an empty list until
        // a task finishes.
        recyclerView = findViewById<RecyclerView>(R.id.recycler_view).apply {
            // use this setting to improve performance if you know that changes
            // in content do not change the layout size of the RecyclerView
            setHasFixedSize(true)

            // use a linear layout manager
            layoutManager = viewManager

            // specify an viewAdapter
            adapter = viewAdapter

        }

        action_logout.setOnClickListener {
            // On YES, every stored preference is wiped, including the account type, user id and
            // token the tasks read. commit writes synchronously, so the login screen starts with
            // empty preferences, and finishAffinity closes this task's activities so Back cannot
            // return here.
            UtilityFunctions.showAlertOnActivity(this@MainActivity, "Are you sure, logout?", "YES","NO",true, true,
                    {
                        sharedPreferences!!.edit().clear().commit()
                        startActivity(Intent(this@MainActivity, LoginActivity::class.java))
                        finishAffinity()
                    }
                    , {

                    })
        }
    }

    /**
     * Fetching here rather than in onCreate reloads the list whenever the screen comes back to the
     * foreground, for example after returning from a player.
     */
    override fun onResume() {
        super.onResume()

        if (ConnectionDetector.isConnected(this)) {
            // If no account type is stored, STUDENT is assumed. Any stored value other than
            // STUDENT or DEMO closes the screen without fetching.
            when (sharedPreferences!!.getInt(Constants.PREFS_ACCOUNT_TYPE, Constants.STUDENT)) {
                Constants.STUDENT -> GetAllVideoList().execute()
                Constants.DEMO -> GetDemoVideoList().execute()
                else -> finish()
            }
        } else {
            // While offline, no request is made and whatever list was last loaded stays on screen.
            ConnectionDetector.errorSnackbar(coordinator_layout)
        }
    }

    override fun onDestroy() {
        (viewAdapter as VideoListAdapter).releaseLoaders()
        super.onDestroy()
    }

    /**
     * Fetches the full list for a student account. The HTTP call runs on a background thread, and
     * the reply is handled in onPostExecute on the main thread, where views may be changed.
     */
    inner class GetAllVideoList : AsyncTask<Void, Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            // A missing preference is sent as the empty-string default, so the server decides
            // whether an empty id or token is rejected.
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["subject_id"] = subjectID
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            // If makeHttpRequest returns null, onPostExecute does nothing, leaving the current
            // list and showing no message.
            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/get_all_video_list", "POST", params)
        }

        override fun onPostExecute(result: JSONObject?) {
            if (result != null) {
                try {
                    // Expected reply: a boolean "status". On success, "data" is an array of
                    // objects with id, title, file_name, video_id and class_id. On failure, "data"
                    // is a string code and "message" holds the text to show. A missing key throws
                    // JSONException, which is caught below.
                    if (result.getBoolean("status")) {
                        videoList = ArrayList()
                        val jsonArray: JSONArray = result.getJSONArray("data")
                        // Guarded because getJSONObject(0) on an empty array would throw and skip
                        // the empty-list message.
                        if(jsonArray.length() > 0) {
                            classID = jsonArray.getJSONObject(0).getString("class_id")
                        }
                        // Items keep server order; for example, a three-element array yields three
                        // rows, with index 0 at the top.
                        for (i in 0 until jsonArray.length()) {
                            val videoItem = VideoItem()
                            videoItem.videoID = jsonArray.getJSONObject(i).getString("id")
                            videoItem.videoName = jsonArray.getJSONObject(i).getString("title")
                            videoItem.videoFile = jsonArray.getJSONObject(i).getString("file_name")
                            videoItem.youtubeVideoId = jsonArray.getJSONObject(i).getString("video_id")
                            videoList.add(videoItem)
                        }

                        // The empty-state text is toggled on each successful fetch, so it
                        // disappears again once a later fetch returns items.
                        if(videoList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }

                        // Must follow the reassignment of videoList, because the adapter reads
                        // that field when it rebinds.
                        viewAdapter.notifyDataSetChanged()

                    } else {
                        // On an expired token, OK sends the user to the login screen and closes
                        // this task's activities. Unlike logout, stored preferences are not
                        // cleared here.
                        if(result.getString("data") == "token_expired") {
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@MainActivity, message, "OK", "", false, false,
                                    { startActivity(Intent(this@MainActivity, LoginActivity::class.java)); finishAffinity() }
                                    , { } )
                        } else {
                            // Any other failure only shows the server's message and stays on this
                            // screen.
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@MainActivity, message, "OK", "", false, true,
                                    { }
                                    , { } )
                        }
                    }
                } catch (e: JSONException) {
                    // Malformed replies are only logged; no dialog is shown to the user.
                    e.printStackTrace()
                }
            }

        }
    }

    /**
     * Follows the same flow as GetAllVideoList against the demo endpoint, with the same stored
     * user id and token. It never reads class_id, so classID keeps whatever it held before.
     */
    inner class GetDemoVideoList : AsyncTask<Void, Void, JSONObject>() {

        override fun onPreExecute() {
            super.onPreExecute()
        }

        override fun doInBackground(vararg p0: Void): JSONObject? {
            val jsonParser = JsonParser()
            val params = HashMap<String, String>()
            params["user_id"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_USER_ID, "")!!
            params["subject_id"] = subjectID
            params["token"] = sharedPreferences!!.getString(Constants.PREFS_STUDENT_TOKEN, "")!!
            return jsonParser.makeHttpRequest(Constants.BASE_URL + "api/student/get_demo_video_list", "POST", params)
        }

        override fun onPostExecute(result: JSONObject?) {
            if (result != null) {
                try {
                    if (result.getBoolean("status")) {
                        videoList = ArrayList()
                        val jsonArray: JSONArray = result.getJSONArray("data")

                        for (i in 0 until jsonArray.length()) {
                            val videoItem = VideoItem()
                            videoItem.videoID = jsonArray.getJSONObject(i).getString("id")
                            videoItem.videoName = jsonArray.getJSONObject(i).getString("title")
                            videoItem.videoFile = jsonArray.getJSONObject(i).getString("file_name")
                            videoItem.youtubeVideoId = jsonArray.getJSONObject(i).getString("video_id")
                            videoList.add(videoItem)
                        }

                        if(videoList.size == 0) {
                            no_data_text_view.visibility = View.VISIBLE
                        } else {
                            no_data_text_view.visibility = View.GONE
                        }

                        viewAdapter.notifyDataSetChanged()

                    } else {
                        if(result.getString("data") == "token_expired") {
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@MainActivity, message, "OK", "", false, false,
                                    { startActivity(Intent(this@MainActivity, LoginActivity::class.java)); finishAffinity() }
                                    , { } )
                        } else {
                            val message = result.getString("message")
                            UtilityFunctions.showAlertOnActivity(this@MainActivity, message, "OK", "", false, true,
                                    { }
                                    , { } )
                        }
                    }
                } catch (e: JSONException) {
                    e.printStackTrace()
                }
            }

        }
    }

    inner class VideoListAdapter : RecyclerView.Adapter<VideoListAdapter.ViewHolder>() {

        /**
         * Keyed by thumbnail view. Recycled rows reuse views, so a new bind overwrites that view's
         * entry, and the map holds at most one loader per view.
         */
        val mThumbnailViewToLoaderMap = HashMap<View, YouTubeThumbnailLoader>()

        // Provide a reference to the views for each data item
        // Complex data items may need more than one view per item, and
        // you provide access to all the views for a data item in a view holder
        inner class ViewHolder(v: View) : RecyclerView.ViewHolder(v) {
            var videoTitleTextView: TextView = v.findViewById<View>(R.id.videoTitleTextView) as TextView
            var videoImageView: ImageView = v.findViewById<View>(R.id.videoImageView) as ImageView
            var yotubeThumbnailView: YouTubeThumbnailView = v.findViewById<View>(R.id.yotubeThumbnailView) as YouTubeThumbnailView
        }

        // Create new views (invoked by the layout manager)
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VideoListAdapter.ViewHolder {
            // create a new view
            val v = LayoutInflater.from(OrbitApplication.applicationContext())
                    .inflate(R.layout.video_list_item, parent, false)
            return ViewHolder(v)
        }

        // Replace the contents of a view (invoked by the layout manager)
        override fun onBindViewHolder(holder: VideoListAdapter.ViewHolder, position: Int) {
            // - get element from your dataset at this position
            holder.videoTitleTextView.text = videoList[position].videoName
            // The tag carries the file name to the image click listener below.
            holder.videoImageView.tag = videoList[position].videoFile
            // A tap on the image plays that file in the native player, titled with the row's name.
            holder.videoImageView.setOnClickListener {
                startActivity(Intent(this@MainActivity, NativeVideoPlayActivity::class.java)
                        .putExtra("file_name", holder.videoImageView.tag as String)
                        .putExtra("file_title", videoList[position].videoName))
            }
            val youtubeVideoId = videoList[position].youtubeVideoId
            // Each bind starts a new initialization for this holder's thumbnail view; the loader
            // arrives later through the listener. The developer key is joined from four constants.
            holder.yotubeThumbnailView.initialize(Constants.YOUTUBE_API_KEY1 + Constants
                    .YOUTUBE_API_KEY2 + Constants.YOUTUBE_API_KEY3 + Constants.YOUTUBE_API_KEY4,
                    object : YouTubeThumbnailView.OnInitializedListener{

                        override fun onInitializationSuccess(youTubeThumbnailView: YouTubeThumbnailView, youTubeThumbnailLoader: YouTubeThumbnailLoader) {
                            // The loader comes from the initialize callback, so the video id is
                            // the one read when this row was bound, even if a refetch has since
                            // replaced videoList.
                            youTubeThumbnailLoader.setVideo(youtubeVideoId)
                            // Recorded so releaseLoaders can reach the loader if the activity is
                            // destroyed before the thumbnail finishes.
                            mThumbnailViewToLoaderMap[youTubeThumbnailView] = youTubeThumbnailLoader
                            youTubeThumbnailLoader.setOnThumbnailLoadedListener(object : YouTubeThumbnailLoader.OnThumbnailLoadedListener {
                                override fun onThumbnailLoaded(youTubeThumbnailView: YouTubeThumbnailView, s: String) {
                                    // A loader serves one thumbnail here, so it is released as
                                    // soon as that thumbnail loads or fails.
                                    youTubeThumbnailLoader.release()
                                }

                                override fun onThumbnailError(youTubeThumbnailView: YouTubeThumbnailView, errorReason: YouTubeThumbnailLoader.ErrorReason) {
                                    youTubeThumbnailLoader.release()
                                }
                            })
                        }

                        // A failed initialization is ignored; this code draws nothing into the
                        // thumbnail view.
                        override fun onInitializationFailure(
                                youTubeThumbnailView: YouTubeThumbnailView,
                                youTubeInitializationResult: YouTubeInitializationResult
                        ) { }
                    })

            // A tap anywhere else on the row opens the YouTube player, passing both the YouTube id
            // and the server's database id for the video.
            holder.itemView.setOnClickListener(object : View.OnClickListener {
                override fun onClick(view: View) {
                    startActivity(Intent(this@MainActivity, YoutubePlayerActivity::class.java)
                            .putExtra("video_id", videoList[position].youtubeVideoId)
                            .putExtra("video_db_id", videoList[position].videoID))
                }
            })
        }

        /**
         * Called from onDestroy; calls release on every loader recorded in the map.
         */
        fun releaseLoaders() {
            for (loader in mThumbnailViewToLoaderMap.values) {
                loader.release()
            }
        }


        // Return the size of your dataset (invoked by the layout manager)
        override fun getItemCount(): Int {
            // Reads the activity's current list, so the count follows whichever list the last
            // completed task installed.
            return videoList.size
        }

    }


}
