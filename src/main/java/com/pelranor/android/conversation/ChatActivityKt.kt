package com.pelranor.android.conversation

/**
 * File-level so the listener can log under one tag. Internal keeps it within this module.
 */
internal const val TAG = "ChatActivity"
