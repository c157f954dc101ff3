/*
 * Pairs a resource id with its url and has no behavior.
 */
package com.pelranor.android.model

class OssResource(
    val id: String,
    val url: String
)
