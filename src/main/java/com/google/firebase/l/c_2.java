package com.google.firebase.l;

import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class c_2 implements i {
    private final d b;
    private final String a;

    c_2(Set<f> set, d registrar) {
        this.a = a(set);
        this.b = registrar;
    }

    /**
     * Joins each entry as a()/b(), with one space between entries and none trailing. For example,
     * entries x/1 and y/2 give "x/1 y/2". An empty set gives an empty string.
     */
    private static String a(Set<f> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<f> it = set.iterator();
        while (it.hasNext()) {
            f next = it.next();
            sb.append(next.a());
            sb.append('/');
            sb.append(next.b());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    public static com.google.firebase.components.Component<i> b() {
        com.google.firebase.components.Component.Builder a2 = com.google.firebase.components.Component.builder(i.class);
        a2.add(Dependency.setOf(f.class));
        a2.factory(b_2.a());
        return a2.build();
    }

    @Override
    public String a() {
        // The first part is fixed at construction. The registrar's set is read again on every
        // call, and the separating space is added only when that set is non-empty.
        if (this.b.a().isEmpty()) {
            return this.a;
        }
        return this.a + ' ' + a(this.b.a());
    }
}
