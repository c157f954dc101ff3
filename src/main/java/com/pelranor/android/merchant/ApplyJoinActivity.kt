package com.pelranor.android.merchant

/**
 * Log tag carrying the name of ApplyJoinActivity.
 */
private const val TAG = "ApplyJoinActivity"
