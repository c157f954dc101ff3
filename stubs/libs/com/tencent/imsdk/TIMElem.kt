// Stand-ins for the Tencent IM SDK's message elements (com.tencent.imsdk: TIMElem, TIMElemType, TIMTextElem,
// TIMImageElem, TIMCustomElem), written from the app's calls; not the SDK. TIMImageElem exists so a run can
// deliver a picture message (the app previews the Image type).
package com.tencent.imsdk

enum class TIMElemType { Text, Image, Custom }

abstract class TIMElem {
    abstract val type: TIMElemType
}

class TIMTextElem : TIMElem() {
    override val type get() = TIMElemType.Text
    var text: String = ""
}

class TIMImageElem : TIMElem() {
    override val type get() = TIMElemType.Image
    var path: String = ""
}

class TIMCustomElem : TIMElem() {
    override val type get() = TIMElemType.Custom
    var data: ByteArray = ByteArray(0)
}
