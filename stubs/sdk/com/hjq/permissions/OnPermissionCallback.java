// A stand-in for XXPermissions (com.hjq.permissions), which no registry serves: the answer to a
// permission request. Java, as the library's own: callers override it with List parameters both
// nullable and not, which only a Java interface allows.
package com.hjq.permissions;

import java.util.List;

public interface OnPermissionCallback {

    /** permissions: those granted; all: every requested one was granted. */
    void onGranted(List<String> permissions, boolean all);

    /** permissions: those denied; never: at least one of them may not be asked for again. */
    default void onDenied(List<String> permissions, boolean never) {
    }
}
