package com.pelranor.android.dashboard.ui.notifications

import com.tencent.imsdk.TIMCustomElem
import com.tencent.imsdk.TIMMessage

/**
 * The message's first custom element, or null when it has none.
 */
val TIMMessage.customElem: TIMCustomElem?
    get() = (0 until elementCount).map { getElement(it) }.firstOrNull { it is TIMCustomElem } as TIMCustomElem?
