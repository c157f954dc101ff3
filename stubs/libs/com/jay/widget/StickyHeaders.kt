// Stand-in for sticky-layoutmanager: com.jay.widget.StickyHeaders, the adapter interface that tells which
// positions are header rows.
package com.jay.widget

interface StickyHeaders {
    fun isStickyHeader(position: Int): Boolean
}
