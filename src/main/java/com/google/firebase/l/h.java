/*
 * Builds components that each add one LibraryVersion to the container's set of them. The
 * two-string form fixes both values at once; the other form declares a required Context and
 * computes the second value through a VersionExtractor only when the component is created, through
 * factory g.
 */
package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.Dependency;

public class h {

    public interface VersionExtractor<T> {
        String a(T t);
    }

    public static com.google.firebase.components.Component<?> a(String str, VersionExtractor<Context> extractor) {
        com.google.firebase.components.Component.Builder builder = com.google.firebase.components.Component.intoSetBuilder(LibraryVersion.class);
        builder.add(Dependency.required(Context.class));
        builder.factory(g.a(str, extractor));
        return builder.build();
    }

    public static com.google.firebase.components.Component<?> a(String str, String str2) {
        return com.google.firebase.components.Component.intoSet(LibraryVersion.a(str, str2), LibraryVersion.class);
    }
}
