package com.elrorex.crm_mobile

import android.app.Application
import android.content.Context
import lokalise.resources.LokaliseSDK
import n.a.d.a.k_2

open class AppInstance : Application() {

    override fun onCreate() {
        super.onCreate()
        // Set before anything else so appContext() works for the code that follows.
        instance = this
        // Start the translation SDK and look for a newer translation bundle.
        LokaliseSDK.init(getString(R.string.lokalise_api_key), getString(R.string.lokalise_project_id), this)
        LokaliseSDK.forceUpdate()
    }

    companion object {
        /**
         * appContext() throws until onCreate has run.
         */
        private lateinit var instance: AppInstance

        // The image picker's pending reply, answered when the picked image comes back.
        private var imageResult: k_2.d? = null

        @JvmStatic
        fun appContext(): Context = instance.applicationContext

        @JvmStatic
        fun logTag(): String = "crm_mobile"

        @JvmStatic
        fun setImageResult(result: k_2.d?) {
            // Only one reply is kept. Setting a new one drops the previous reply without answering
            // it.
            imageResult = result
        }

        @JvmStatic
        fun imageResult(): k_2.d? = imageResult
    }
}
