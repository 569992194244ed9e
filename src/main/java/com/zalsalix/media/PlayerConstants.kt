/*
 * Compile-time constants: one user-agent string and three media format tags.
 */
package com.zalsalix.media

object PlayerConstants {
    const val USER_AGENT = "Navi-Android-Play"

    const val FORMAT_M3U8 = "m3u8"
    const val FORMAT_MP4 = "mp4"
    const val FORMAT_MP3 = "mp3"
}
