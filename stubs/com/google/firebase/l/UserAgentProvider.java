/* Stand-in (stubs/): a Firebase platform-info type that com/google/firebase/l uses and no
 * registry serves. Only the members those files call. */
package com.google.firebase.l;

/** Gives the user-agent text built from the library versions. */
public interface UserAgentProvider {
    String a();
}
