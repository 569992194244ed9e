package com.zalsalix.utils

object Constants {

    // The server address comes from the JVM system property "zalsalix.base_url"; it always ends with "/".
    val BASE_URL: String get() = System.getProperty("zalsalix.base_url") ?: "http://localhost:8080/"

    /**
     * These are keys inside the preferences file named PREFS_NAME. Renaming a key leaves values
     * saved under the old name unread.
     */
    const val PREFS_NAME = "zalsalix_prefs"
    const val PREFS_ACCOUNT_TYPE = "account_type"
    const val PREFS_STUDENT_USER_ID = "user_id"
    const val PREFS_STUDENT_TOKEN = "token"
    const val PREFS_STUDENT_NAME = "name"
    const val PREFS_STUDENT_USERNAME = "username"
    const val PREFS_IS_LOGIN = "is_login"
    const val PREFS_IS_DEMO_ACCOUNT = "is_demo_account"

    /**
     * Account type codes. Each value must stay distinct so that one code maps to one kind of
     * account.
     */
    const val STUDENT = 1
    const val TEACHER = 2
    const val DEMO = 3

    const val TYPE_IMAGE = "image"

    // The YouTube API key is not in the code, so its four parts stay empty.
    const val YOUTUBE_API_KEY1 = ""
    const val YOUTUBE_API_KEY2 = ""
    const val YOUTUBE_API_KEY3 = ""
    const val YOUTUBE_API_KEY4 = ""

    object NotifnObj {
        const val NEW_VIDEO = "new_video"
        const val EXAM_ACTIVE = "exam_active"
        const val NEW_STUDY_MAT = "new_study_material"
        const val QN_ANSWERED = "question_answered"
        const val NEW_AUDIO_CLASS = "new_audio_class"
    }
}
