// Stand-in for TUIKit's config.TUIKitConfigs: the one set of configs handed to TUIKit.init.
package com.tencent.qcloud.tim.uikit.config

class TUIKitConfigs private constructor() {
    var generalConfig: GeneralConfig? = null

    companion object {
        private val configs = TUIKitConfigs()

        @JvmStatic
        fun getConfigs(): TUIKitConfigs = configs
    }
}
