package com.pelranor.android.dashboard.ui.notifications

/**
 * A post quoted in a comment notice: its id and who quoted it. Read from a notice's custom body.
 */
class QuoatedPost(val id: String?, val quoter: Quoter?) {
    class Quoter(val id: String?)
}
