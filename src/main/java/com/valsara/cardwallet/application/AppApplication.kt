package com.valsara.cardwallet.application

import android.app.Application
import android.content.Context
import android.graphics.Point
import android.view.WindowManager
import startup.AppInitializer

/**
 * Providing access to application context, screen size
 */
class AppApplication : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before initialization so getAppContext already works for code run by AppInitializer.
        appContext = applicationContext
        AppInitializer.initialize(this)
        val wm = applicationContext.getSystemService(Context.WINDOW_SERVICE) as WindowManager
        val size = Point()
        screenSize = size
        // getSize fills the Point in place, so the object already stored in screenSize receives
        // the dimensions.
        wm.defaultDisplay.getSize(size)
    }

    companion object {

        /**
         * Application Context class for receiving context
         */
        private lateinit var appContext: Context

        /**
         * Screen size memoization instance
         */
        @Volatile
        private var screenSize: Point? = null

        /**
         * Throws until onCreate has set appContext.
         */
        fun getAppContext(): Context = appContext

        /**
         * utility function to provide available screen size
         */
        fun getScreenSize(): Point = screenSize ?: throw AssertionError("null screen size")
    }
}
