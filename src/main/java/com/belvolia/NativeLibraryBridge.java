/*
 * Loads one native library when the class is first initialized, then exposes three static native
 * methods that each take an int.
 */
package com.belvolia;

public class NativeLibraryBridge {
    static {
        System.loadLibrary("HxBuSGUQLGG");
    }

    public static native void classesab0(int tag);
    public static native void classes2ab0(int tag);
    public static native void classes3ab0(int tag);
}
