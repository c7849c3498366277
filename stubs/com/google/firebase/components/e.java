/* Stand-in (stubs/): the obfuscated name under which com/google/firebase/l calls the Firebase
 * component library; no registry serves these names. Only the members those files call. */
package com.google.firebase.components;

import java.util.Set;

/** The container a factory asks for its dependencies. */
public interface e {
    <T> T get(Class<T> type);

    <T> Set<T> a(Class<T> type);
}
