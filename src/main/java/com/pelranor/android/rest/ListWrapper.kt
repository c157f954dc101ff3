package com.pelranor.android.rest

/**
 * One page of a paginated list; total is the number of items on all pages, so screens load more
 * while total is greater than what they hold.
 */
class ListWrapper<T>(val data: List<T>, val total: Int)
