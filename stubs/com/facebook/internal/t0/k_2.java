// Stand-in for the analytics SDK's stack helpers (not rebuilt).
package com.facebook.internal.t0;

public class k_2 {

    /**
     * The thread's stack as text, one frame a line.
     */
    public static String a(Thread thread) {
        StringBuilder text = new StringBuilder();
        for (StackTraceElement element : thread.getStackTrace()) {
            text.append(element).append('\n');
        }
        return text.toString();
    }

    /**
     * Whether the thread's stack runs through the SDK's own code.
     */
    public static boolean b(Thread thread) {
        for (StackTraceElement element : thread.getStackTrace()) {
            if (element.getClassName().startsWith("com.facebook.")) {
                return true;
            }
        }
        return false;
    }
}
