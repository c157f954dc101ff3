@file:JvmName("XiaomiMsgReceiverKt")

package com.pelranor.android.receiver

/**
 * Same text as the log tag literals written inside XiaomiMsgReceiver.
 */
private const val TAG = "XiaomiMsgReceiver"
