// Stand-in for the Tencent IM SDK's TIMMessage (com.tencent.imsdk), written from the app's calls; not the SDK.
// A message: its elements, its sender, its time (seconds) and its read mark, in the in-process IM (see TIMManager).
// A run builds one with addElement and hands it to TIMManager.deliver.
package com.tencent.imsdk

class TIMMessage {
    private val elements = ArrayList<TIMElem>()

    /** Who sent it: the peer for a delivered message, the logged-in user for a sent one. */
    var sender: String = ""
        internal set
    var isSelf: Boolean = false
        internal set
    var isRead: Boolean = false
        internal set
    internal var time: Long = System.currentTimeMillis() / 1000

    fun addElement(elem: TIMElem) {
        elements.add(elem)
    }

    val elementCount: Int
        get() = elements.size

    fun getElement(i: Int): TIMElem = elements[i]

    /** Seconds since the epoch. */
    fun timestamp(): Long = time
}
