/* Stand-in (stubs/): the obfuscated name under which com/google/firebase/l calls the Firebase
 * component library; no registry serves these names. Only the members those files call. */
package com.google.firebase.components;

/** Makes a component's value from the container. */
public interface g {
    Object a(e container);
}
