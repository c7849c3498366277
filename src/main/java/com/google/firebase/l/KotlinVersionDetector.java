/*
 * Reports the Kotlin runtime's version as text, or null when that runtime is absent.
 */
package com.google.firebase.l;

import androidx.annotation.Nullable;

import kotlin.KotlinVersion;

public final class KotlinVersionDetector {
    @Nullable
    public static String a() {
        // Returns null instead of throwing when the Kotlin runtime is missing.
        try {
            // The text has the dotted major, minor and patch form.
            return KotlinVersion.CURRENT.toString();
        } catch (NoClassDefFoundError error) {
            return null;
        }
    }
}
