package com.google.firebase.l;

import android.content.Context;

import com.google.firebase.components.n;

public class h {

    public interface a_2<T> {
        String a(T t);
    }

    /**
     * The value needs a Context, so Context is declared as a dependency, and g builds the value
     * when it is requested.
     */
    public static com.google.firebase.components.d<?> a(String str, a_2<Context> extractor) {
        com.google.firebase.components.d.b_2 b = com.google.firebase.components.d.b(f.class);
        b.a(n.c(Context.class));
        b.a(g.a(str, extractor));
        return b.a();
    }

    /**
     * Both values are known up front, so a ready instance is registered with no dependencies.
     */
    public static com.google.firebase.components.d<?> a(String str, String str2) {
        return com.google.firebase.components.d.a(f.a(str, str2), f.class);
    }
}
