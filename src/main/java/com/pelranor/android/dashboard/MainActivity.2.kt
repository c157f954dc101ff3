package com.pelranor.android.dashboard

/**
 * Tag for log messages written from this activity.
 */
private const val TAG = "MainActivity"
