/* Stand-in (stubs/): the obfuscated name under which com/google/firebase/l calls the Firebase
 * component library; no registry serves these names. Only the members those files call. */
package com.google.firebase.components;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/** A component: the type it provides, what it depends on, and the factory that makes it. */
public class d<T> {
    public final Class<T> type;
    public final Set<n> dependencies;
    public final g factory;
    public final boolean intoSet;

    private d(Class<T> type, Set<n> dependencies, g factory, boolean intoSet) {
        this.type = type;
        this.dependencies = Collections.unmodifiableSet(dependencies);
        this.factory = factory;
        this.intoSet = intoSet;
    }

    public static <T> b_2<T> a(Class<T> type) {
        return new b_2<>(type, false);
    }

    public static <T> b_2<T> b(Class<T> type) {
        return new b_2<>(type, true);
    }

    /** A component of the set of type's, holding a ready value. */
    public static <T> d<T> a(final T value, Class<T> type) {
        return b(type).a(new g() {
            @Override
            public Object a(e container) {
                return value;
            }
        }).a();
    }

    public static class b_2<T> {
        private final Class<T> type;
        private final boolean intoSet;
        private final Set<n> dependencies = new HashSet<>();
        private g factory;

        private b_2(Class<T> type, boolean intoSet) {
            this.type = type;
            this.intoSet = intoSet;
        }

        public b_2<T> a(n dependency) {
            dependencies.add(dependency);
            return this;
        }

        public b_2<T> a(g factory) {
            this.factory = factory;
            return this;
        }

        public d<T> a() {
            if (factory == null) throw new IllegalStateException("no factory for " + type);
            return new d<>(type, dependencies, factory, intoSet);
        }
    }
}
