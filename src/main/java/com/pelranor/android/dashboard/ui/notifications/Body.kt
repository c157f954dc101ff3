package com.pelranor.android.dashboard.ui.notifications

/**
 * The JSON body of a notice's custom element. type tells administrator notices from comment
 * notices; quoatedPost is present on comment notices only.
 */
class Body(val type: String?, val quoatedPost: QuoatedPost?)
