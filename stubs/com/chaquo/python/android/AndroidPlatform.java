// Stand-in for Chaquopy's AndroidPlatform: Chaquopy's Android runtime can't run on this host, so
// the Python side runs in a /usr/bin/python3 child process (see Python.java); this only marks the start.
package com.chaquo.python.android;

public class AndroidPlatform {
    public AndroidPlatform(android.content.Context context) {
    }
}
