/*
 * Receives WeChat SDK callbacks in a short-lived activity: onCreate passes the launching intent to
 * the shared API, which calls back into onResp. The response's error code and transaction tag
 * decide the outcome: a login code is saved in the companion, a share result or failure is shown
 * as a toast, and the activity then closes.
 */
package com.pelranor.android.wxapi

import android.os.Bundle
import android.util.Log
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.pelranor.android.App
import com.pelranor.android.R
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler

private const val TAG = "WXEntryActivity"

class WXEntryActivity : AppCompatActivity(), IWXAPIEventHandler {
    companion object {
        /**
         * Last authorization code from a successful "wx_login"; null until one arrives, and
         * overwritten by each later login.
         */
        var code: String? = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        Log.d(TAG, "onCreate() called with: savedInstanceState = [$savedInstanceState]")
        super.onCreate(savedInstanceState)
        // If the API object is null, no callback runs and the activity stays open.
        App.self.wxApi?.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq?) {}

    override fun onResp(resp: BaseResp?) {
        Log.d(TAG, "onResp() called with: p0 = [$resp]")
        if (resp == null) {
            finish()
            return
        }
        Log.d(TAG, "onResp: transaction = ${resp.transaction}, code = ${resp.errCode}")
        when (resp.errCode) {
            BaseResp.ErrCode.ERR_AUTH_DENIED,
            BaseResp.ErrCode.ERR_USER_CANCEL -> {
                Toast.makeText(this, R.string.login_failed, Toast.LENGTH_SHORT).show()
            }
            BaseResp.ErrCode.ERR_OK -> {
                // The transaction tag is the one set on the outgoing request; an unknown tag shows
                // nothing.
                when (resp.transaction) {
                    "wx_login" -> {
                        // Throws ClassCastException if a "wx_login" response is not a
                        // SendAuth.Resp.
                        val code = (resp as SendAuth.Resp).code
                        Log.d(TAG, "onResp: code = $code")
                        Companion.code = code
                    }
                    "share_session" -> Toast.makeText(this, R.string.share_wx_session_success, Toast.LENGTH_SHORT).show()
                    "share_moments" -> Toast.makeText(this, R.string.share_wx_moments_success, Toast.LENGTH_SHORT).show()
                }
            }
            BaseResp.ErrCode.ERR_SENT_FAILED -> {
                Toast.makeText(this, R.string.sent_wx_failed, Toast.LENGTH_SHORT).show()
                finish()
            }
            else -> {
                Toast.makeText(this, R.string.operation_failed, Toast.LENGTH_SHORT).show()
            }
        }
        // Reached by every non-null response, so each result closes the activity.
        finish()
    }
}
