/* Stand-in (stubs/): a Firebase platform-info type that com/google/firebase/l uses and no
 * registry serves. Only the members those files call. */
package com.google.firebase.l;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** The library versions registered at run time. */
public class LibraryVersionRegistry {
    private static LibraryVersionRegistry instance;
    private final Set<LibraryVersion> versions = new HashSet<>();

    public static synchronized LibraryVersionRegistry b() {
        if (instance == null) instance = new LibraryVersionRegistry();
        return instance;
    }

    public Set<LibraryVersion> a() {
        synchronized (versions) {
            return Collections.unmodifiableSet(new HashSet<>(versions));
        }
    }
}
