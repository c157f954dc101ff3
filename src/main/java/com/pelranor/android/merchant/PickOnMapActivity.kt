package com.pelranor.android.merchant

/**
 * Log tag; the geocode listener logs under the same literal string.
 */
private const val TAG = "PickOnMapActivity"
