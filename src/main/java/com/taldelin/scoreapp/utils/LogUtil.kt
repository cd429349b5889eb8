/*
 * Writes info and warning messages to the Android log under one fixed tag.
 */
package com.taldelin.scoreapp.utils

import android.util.Log

/**
 * 应用日志
 */
object LogUtil {
    private const val TAG = "ScoreApp"

    fun info(msg: String) {
        Log.i(TAG, msg)
    }

    fun warn(msg: String) {
        Log.w(TAG, msg)
    }
}
