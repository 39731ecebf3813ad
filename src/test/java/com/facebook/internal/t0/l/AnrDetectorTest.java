/*
 * Feeds d.a an ActivityManager whose error-state list is one the test fills itself. It then counts
 * the JSON reports written under the cache's anr_reports folder, so the number of files is the
 * number of reports. The test checks which error states produce a report, that the same stack is
 * reported only once, and that reports stop after the crash guard in com.facebook.internal.t0.n.a
 * switches d.class off.
 */
package com.facebook.internal.t0.l;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.os.Process;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

// In com.facebook's own package, so that the main thread's stack runs through it, as an ANR the
// detector reports does.
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AnrDetectorTest.ShadowErrorStates.class)
public class AnrDetectorTest {

    @Implements(ActivityManager.class)
    public static class ShadowErrorStates extends ShadowActivityManager {
        /**
         * The list is static so that the test and the shadow share it. It is synchronized because
         * a scheduled check can read it from another thread while the test edits it.
         */
        static final List<ActivityManager.ProcessErrorStateInfo> states = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        protected List<ActivityManager.ProcessErrorStateInfo> getProcessesInErrorState() {
            // Returns a copy, so a caller iterates a snapshot even while the test adds or removes
            // entries.
            return new ArrayList<>(states);
        }
    }

    private static ActivityManager.ProcessErrorStateInfo state(int condition, int uid, String message) {
        ActivityManager.ProcessErrorStateInfo info = new ActivityManager.ProcessErrorStateInfo();
        info.condition = condition;
        info.uid = uid;
        info.shortMsg = message;
        return info;
    }

    private static File[] reports(Application app) {
        File[] files = new File(app.getCacheDir(), "anr_reports").listFiles();
        // listFiles gives null while the folder does not exist yet; an empty array makes the count
        // read 0 instead.
        return files == null ? new File[0] : files;
    }

    /**
     * Waits at most five seconds, polling every 50 ms. Once the deadline passes, the assertion
     * fails the test.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    @Test
    public void reportsThisAppsAnrOncePerStackAndStopsAfterACrash() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ActivityManager am = (ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE);
        // Three entries go in: another uid's NOT_RESPONDING, this uid's CRASHED and this uid's
        // NOT_RESPONDING. The assertions expect a report for the last one only.
        ShadowErrorStates.states.add(state(ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING, Process.myUid() + 1, "other app"));
        ShadowErrorStates.states.add(state(ActivityManager.ProcessErrorStateInfo.CRASHED, Process.myUid(), "crashed"));
        ShadowErrorStates.states.add(state(ActivityManager.ProcessErrorStateInfo.NOT_RESPONDING, Process.myUid(), "Input dispatching timed out"));

        // Two calls come from the same main-thread stack, and exactly one report must follow.
        for (int i = 0; i < 2; i++) {
            d.a(am);
        }
        assertEquals(1, reports(app).length);
        JSONObject report = new JSONObject(new String(Files.readAllBytes(reports(app)[0].toPath()), "UTF-8"));
        assertEquals("Input dispatching timed out", report.getString("cause"));
        // The report's stack must run through this test method, which is where the main thread was
        // when d.a ran.
        assertTrue(report.getString("stack").contains(AnrDetectorTest.class.getName() + ".reportsThisAppsAnrOncePerStack"));

        // the schedule's first check runs at once, while the main thread waits here on another stack
        d.c();
        // A second report shows up because the main thread's stack is now different from the one
        // already reported.
        waitFor(() -> reports(app).length >= 2);

        // a failing check switches the detector off: no report follows
        ShadowErrorStates.states.add(0, null);
        waitFor(() -> com.facebook.internal.t0.n.a.a(d.class));
        // The null entry is removed so the list is well-formed again. The report count must still
        // not change, even after a direct call and a 600 ms wait.
        ShadowErrorStates.states.remove(0);
        int saved = reports(app).length;
        d.a(am);
        Thread.sleep(600);
        assertEquals(saved, reports(app).length);
    }
}
