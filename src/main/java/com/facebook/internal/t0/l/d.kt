/*
 * Polls every 500 ms on a single background thread to check whether this process is reported as
 * not responding. c() starts the schedule; each tick fetches the ActivityManager from k0.c() and
 * passes it to a(am). a(am) compares the main thread's stack string with previousStackTrace and
 * hands a new one, together with the process message, to i_2.a. Each entry point returns early
 * when a.a(javaClass) is true and sends Throwables to a.a(t, javaClass).
 */
package com.facebook.internal.t0.l

import android.app.ActivityManager
import android.content.Context
import android.os.Looper
import android.os.Process
import com.facebook.internal.t0.i_2
import com.facebook.internal.t0.k_2
import com.facebook.internal.t0.n.a
import com.facebook.k0
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

object d {
    /**
     * A single thread runs every tick, so checks never overlap one another.
     */
    private val scheduledExecutor = Executors.newSingleThreadScheduledExecutor()
    /**
     * Starts empty, so the first not-responding stack that passes the k_2.b check is always
     * treated as new.
     */
    private var previousStackTrace: String = ""
    private val myUid = Process.myUid()
    private val anrDetectorRunnable = Runnable { checkForAnr() }

    @JvmStatic
    private fun checkForAnr() {
        if (a.a(javaClass)) {
            return
        }
        try {
            val activityManager = k0.c()
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Exceptions from fetching the service or checking it are dropped silently; any other
            // Throwable is passed to a.a.
            a(activityManager)
        } catch (ignored: Exception) {
            // Swallow any exception
        } catch (t: Throwable) {
            a.a(t, javaClass)
            return
        }
    }

    // Reports a not-responding state of this process once per distinct main thread stack
    @JvmStatic
    fun a(am: ActivityManager?) {
        if (a.a(javaClass)) {
            return
        }
        try {
            if (am == null) {
                return
            }
            // A null list means no process is in an error state, so nothing is reported.
            val processes = am.processesInErrorState ?: return
            for (process in processes) {
                // Only entries that are NOT_RESPONDING and belong to this app's uid count; crashed
                // or foreign processes are skipped.
                if (process.condition == ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING && process.uid == myUid) {
                    val mainThread = Looper.getMainLooper().thread
                    val threadDetails = k_2.a(mainThread)

                    // The last reported stack is kept in previousStackTrace, so an unchanged stack
                    // is reported at most once while the process stays not-responding.
                    if (threadDetails != previousStackTrace && k_2.b(mainThread)) {
                        previousStackTrace = threadDetails
                        val analysisReport = i_2.a
                            .a(process.shortMsg, previousStackTrace)
                        analysisReport.c()
                    }
                }
            }
        } catch (t: Throwable) {
            a.a(t, javaClass)
        }
    }

    @JvmStatic
    fun c() {
        if (a.a(javaClass)) {
            return
        }
        try {
            // The first check runs at once, then every 500 ms; each call to c() adds another
            // fixed-rate schedule to the same thread.
            scheduledExecutor.scheduleAtFixedRate(
                anrDetectorRunnable,
                0,
                500L,
                TimeUnit.MILLISECONDS
            )
        } catch (t: Throwable) {
            a.a(t, javaClass)
        }
    }
}
