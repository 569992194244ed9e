/*
 * Keeps the running Application in a static field from construction on, and applicationContext()
 * throws through !! if called any earlier.
 */
package com.zalsalix.utils

import android.app.Application
import android.content.Context

class OrbitApplication : Application() {

    init {
        instance = this
    }

    companion object {
        private var instance: OrbitApplication? = null

        fun applicationContext(): Context = instance!!.applicationContext
    }
}
