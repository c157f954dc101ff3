// Stand-in for TUIKit's config.GeneralConfig: the app only creates one with the defaults; it holds nothing here.
package com.tencent.qcloud.tim.uikit.config

class GeneralConfig
