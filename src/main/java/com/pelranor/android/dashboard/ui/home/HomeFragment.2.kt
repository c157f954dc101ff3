package com.pelranor.android.dashboard.ui.home

/**
 * Log tag for this file, kept private to the file.
 */
private const val TAG = "HomeFragment"
