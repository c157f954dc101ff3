package com.pelranor.android.rest

/**
 * The envelope every Api call answers with: code 0 is success, msg is the server's text and data
 * the payload (null for the Result<JsonNull> calls).
 */
class Result<T>(val code: Int, val msg: String?, val data: T?)
