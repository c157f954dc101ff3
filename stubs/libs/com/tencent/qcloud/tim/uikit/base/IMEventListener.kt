// Stand-in for TUIKit's base.IMEventListener: IM session events; onForceOffline runs (main thread) when
// TIMManager.getInstance().forceOffline() ends the session.
package com.tencent.qcloud.tim.uikit.base

abstract class IMEventListener {
    open fun onForceOffline() {}
}
