/*
 * Builds a user-agent string of name/version pairs from two sources. One is a set given at
 * construction, which is joined once and cached. The other is a registrar, whose set is joined
 * afresh on each call to a(). b() describes the component that supplies this provider: it declares
 * a dependency on the set of all LibraryVersion entries and takes its factory from b_2.a().
 */
package com.google.firebase.l;

import com.google.firebase.components.Dependency;

import java.util.Iterator;
import java.util.Set;

public class LibraryVersionsUserAgent implements UserAgentProvider {
    private final LibraryVersionRegistry b;
    private final String a;

    LibraryVersionsUserAgent(Set<LibraryVersion> set, LibraryVersionRegistry registrar) {
        this.a = a(set);
        this.b = registrar;
    }

    /**
     * Joins each entry as a()/b(), with one space between entries and none trailing. For example,
     * entries x/1 and y/2 give "x/1 y/2". An empty set gives an empty string.
     */
    private static String a(Set<LibraryVersion> set) {
        StringBuilder sb = new StringBuilder();
        Iterator<LibraryVersion> it = set.iterator();
        while (it.hasNext()) {
            LibraryVersion next = it.next();
            sb.append(next.a());
            sb.append('/');
            sb.append(next.b());
            if (it.hasNext()) {
                sb.append(' ');
            }
        }
        return sb.toString();
    }

    public static com.google.firebase.components.Component<UserAgentProvider> b() {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.builder(UserAgentProvider.class);
        builder.add(Dependency.setOf(LibraryVersion.class));
        builder.factory(b_2.a());
        return builder.build();
    }

    @Override
    public String a() {
        // The first part is fixed at construction. The registrar's set is read again on every
        // call, and the separating space is added only when that set is non-empty.
        if (this.b.a().isEmpty()) {
            return this.a;
        }
        // For example, a fixed part "x/1" and a registrar holding z/3 give "x/1 z/3". An empty
        // fixed part with a non-empty registrar set gives a leading space.
        return this.a + ' ' + a(this.b.a());
    }
}
