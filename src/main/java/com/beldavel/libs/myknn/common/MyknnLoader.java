/*
 * The native myknn library is loaded in the static initializer. Calling the empty loadNativeLibs
 * forces class initialization and so triggers the load.
 */
package com.beldavel.libs.myknn.common;

public class MyknnLoader {
    static {
        System.loadLibrary("myknn");
    }

    public static void loadNativeLibs() {

    }
}
