/*
 * Finds the name of the current process by trying three sources in order, caching the result in a
 * static field. The sources are the ActivityManager list of running processes matched by pid, a
 * reflective walk from the context through its loaded APK to the activity thread, and the /proc
 * command line. Each source is wrapped so that a failure falls through to the next one.
 * getAppProcessName instead returns the process name declared in the application info, which need
 * not match the process that is running.
 */
package app.installation;

import android.app.ActivityManager;
import android.content.Context;

import app.sdk.android.core.common.StringUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

public final class ProcessName {

    private static String cachedName;

    public static String getProcessName(Context context) {
        String processName = "";

        // The cache is checked first, so later calls ignore their context. An empty string is
        // cached too, and is returned as it is.
        if (cachedName != null) {
            return cachedName;
        }

        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }

        try {
            int pid = android.os.Process.myPid();
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> runningApps = activityManager.getRunningAppProcesses();
            // getRunningAppProcesses may return null, which would leave processName empty for the
            // next source to fill.
            if (runningApps != null) {
                for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
                    if (procInfo.pid == pid) {
                        processName = procInfo.processName;
                        break;
                    }
                }
            }
        } catch (Exception e) {}

        // Fall back to the name held by the hidden ActivityThread
        if (StringUtils.isEmpty(processName)) {
            try {
                // Walks from context.mLoadedApk to mActivityThread and calls its getProcessName.
                // Any missing member throws, and processName stays empty.
                Field loadedApkField = context.getClass().getField("mLoadedApk");
                loadedApkField.setAccessible(true);
                Object loadedApk = loadedApkField.get(context);
                Field activityThreadField = loadedApk.getClass().getDeclaredField("mActivityThread");
                activityThreadField.setAccessible(true);
                Object activityThread = activityThreadField.get(loadedApk);
                Method getProcessName = activityThread.getClass().getDeclaredMethod("getProcessName");
                processName = (String) getProcessName.invoke(activityThread);
            } catch (Exception e) {}
        }

        // Last resort: read the command line of the current process
        if (StringUtils.isEmpty(processName)) {
            BufferedReader cmdlineReader = null;
            try {
                cmdlineReader = new BufferedReader(new InputStreamReader(new FileInputStream("/proc/" + android.os.Process.myPid() + "/cmdline"), "iso-8859-1"));
                int c;
                StringBuilder processNameBuilder = new StringBuilder();
                // cmdline separates arguments with NUL bytes, and read() returns 0 for NUL and -1
                // at the end. The loop therefore stops after the first argument, which is the
                // process name. ISO-8859-1 maps each byte to exactly one char.
                while ((c = cmdlineReader.read()) > 0) {
                    processNameBuilder.append((char) c);
                }
                processName = processNameBuilder.toString();
            } catch (Exception e) {} finally {
                if (cmdlineReader != null) {
                    try {
                        cmdlineReader.close();
                    } catch (Exception e) {}
                }
            }
        }

        // The result is cached even when every source failed, so an empty name then persists for
        // the life of the process.
        cachedName = processName;
        return processName;
    }

    public static String getAppProcessName(Context context) {
        if (context.getApplicationContext() != null) {
            context = context.getApplicationContext();
        }
        return context.getApplicationInfo().processName;
    }

}
