/*
 * Component factory that, when the container creates it, gets the Android Context from the
 * container, runs the stored extractor on it, and returns a LibraryVersion built from the stored
 * string and the extracted one.
 */
package com.google.firebase.l;

import android.content.Context;

final class g implements com.google.firebase.components.ComponentFactory {
    private final h.VersionExtractor b;
    private final String a;

    private g(String str, h.VersionExtractor extractor) {
        this.a = str;
        this.b = extractor;
    }

    public static com.google.firebase.components.ComponentFactory a(String str, h.VersionExtractor extractor) {
        return new g(str, extractor);
    }

    @Override // com.google.firebase.components.ComponentFactory
    public Object create(com.google.firebase.components.ComponentContainer container) {
        return LibraryVersion.a(this.a, this.b.a((Context) container.get(Context.class)));
    }
}
