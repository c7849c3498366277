/* Stand-in (stubs/): obfuscated Firebase platform-info type that com/google/firebase/l uses
 * and no registry serves under this name. Only the members those files call. */
package com.google.firebase.l;

/** A library name and its version. */
public abstract class f {
    public abstract String a();

    public abstract String b();

    public static f a(final String name, final String version) {
        return new f() {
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
