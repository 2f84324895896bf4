/*
 * Static methods take a tag and message per severity level, so call sites keep a logging shape
 * without any output backend. They hold no state and need no setup or call order.
 */
package com.milavio.utils;

/**
 * Logging facade. Messages are discarded; only exceptions print their stack trace.
 */
@SuppressWarnings("unused")
public class Logger {

    public static void e(String TAG, Exception e) {
        // The tag is ignored. The trace goes to standard error, and a null exception throws
        // NullPointerException.
        e.printStackTrace();
    }

    /**
     * The body is empty, but callers still build their message strings before the call.
     */
    public static void e(String TAG, String message) {
    }

    public static void e(String TAG, String message, String TAG2){
    }

    public static void w(String TAG, String message) {
    }

    public static void w(String TAG, String message, String TAG2){
    }

    public static void d(String TAG, String message) {
    }

    public static void d(String TAG, String message, String TAG2){
    }

    public static void i(String TAG, String message) {
    }

    public static void i(String TAG, String message, String TAG2){
    }

    public static void v(String TAG, String message) {
    }

    public static void v(String TAG, String message, String TAG2){
    }
}
