package com.elrorex.crm_mobile.utils

import android.app.Activity
import lokalise.resources.LokaliseSDK
import n.a.d.a.j_2
import n.a.d.a.k_2
import java.util.Locale

/**
 * The impact_lokale_plugin channel's calls. A locale is written as "de" or "de_DE".
 */
object LocaleHandler {

    fun setLocale(activity: Activity, call: j_2, result: k_2.d) {
        // E.g. "de" gives ("de", "") and "de_DE" gives ("de", "DE"). A third part is ignored.
        val parts = (call.b as String).split("_")
        LokaliseSDK.setLocale(parts[0], parts.getOrElse(1) { "" })
        result.success(true)
    }

    fun getLocale(call: j_2, result: k_2.d) {
        result.success(Locale.getDefault().toString())
    }

    /**
     * Answers the texts of the named string resources, in their order, through the activity's
     * translated resources.
     */
    fun getStringArray(activity: Activity, call: j_2, result: k_2.d) {
        val resources = activity.resources
        val texts = (call.b as List<*>).map {
            // An unknown name gives id 0. getString then throws instead of replying.
            resources.getString(resources.getIdentifier(it as String, "string", activity.packageName))
        }
        result.success(texts)
    }
}
