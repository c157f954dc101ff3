/*
 * Builds a one-line preview of an IM message from its first element only. A text element gives its
 * own text, an image gives a fixed notice and any other type gives a generic notice.
 */
package com.pelranor.android.dashboard.ui.home

import com.tencent.imsdk.TIMElemType
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem

class MessagePreviewText(private val timMessage: TIMMessage) : () -> String {

    override operator fun invoke(): String {
        // A message with no elements keeps this initial value.
        var preview = ""
        if (timMessage.elementCount > 0) {
            preview = when (timMessage.getElement(0).type) {
                TIMElemType.Text -> (timMessage.getElement(0) as TIMTextElem).text
                TIMElemType.Image -> "[收到一张图片，请点击查看]"
                else -> "[收到新的消息，请点击查看]"
            }
        }
        return preview
    }
}
