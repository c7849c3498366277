/* Stand-in (stubs/): a Firebase platform-info type that com/google/firebase/l uses and no
 * registry serves. Only the members those files call. */
package com.google.firebase.l;

/** A library name and its version. */
public abstract class LibraryVersion {
    public abstract String a();

    public abstract String b();

    public static LibraryVersion a(final String name, final String version) {
        return new LibraryVersion() {
            @Override
            public String a() {
                return name;
            }

            @Override
            public String b() {
                return version;
            }
        };
    }
}
