/*
 * Serializable record of four empty-default strings, with youtubeVideoId kept apart from
 * videoFile.
 */
package com.zalsalix.model

import java.io.Serializable

class VideoItem : Serializable {
    var videoID = ""
    var videoName = ""
    var videoFile = ""
    var youtubeVideoId = ""
}
