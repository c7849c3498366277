/* Stand-in (stubs/): the obfuscated name under which com/google/firebase/l calls the Firebase
 * component library; no registry serves these names. Only the members those files call. */
package com.google.firebase.components;

/** A dependency of a component: one value of a type, or the set of them. */
public final class n {
    public final Class<?> type;
    public final boolean set;

    private n(Class<?> type, boolean set) {
        this.type = type;
        this.set = set;
    }

    public static n c(Class<?> type) {
        return new n(type, false);
    }

    public static n d(Class<?> type) {
        return new n(type, true);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof n && ((n) o).type == type && ((n) o).set == set;
    }

    @Override
    public int hashCode() {
        return type.hashCode() * 2 + (set ? 1 : 0);
    }
}
