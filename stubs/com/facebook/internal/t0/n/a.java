// Stand-in for the analytics SDK's crash guard (not rebuilt): a class that crashed is switched off.
package com.facebook.internal.t0.n;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class a {

    private static final Set<Object> switchedOff = Collections.synchronizedSet(new HashSet<>());

    public static boolean a(Object o) {
        return switchedOff.contains(o);
    }

    public static void a(Throwable t, Object o) {
        switchedOff.add(o);
    }
}
