/* Stand-in (stubs/): obfuscated Firebase platform-info type that com/google/firebase/l uses
 * and no registry serves under this name. Only the members those files call. */
package com.google.firebase.l;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The library versions registered at run time. */
public class d {
    private static d instance;
    private final Set<f> versions = new HashSet<>();

    public static synchronized d b() {
        if (instance == null) instance = new d();
        return instance;
    }

    public Set<f> a() {
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
