/*
 * Tests the invite poster screen with a simulated WeChat client. Setup logs in, installs the fake
 * client, and waits for the WeChat API object of the app and for the poster image to be drawn.
 * share then opens the sheet, finds the ShareActionDialog fragment and taps an option by its
 * label. The tests check the WeChat image request and its success toast, that the sheet fragment
 * survives activity recreation, and that saving writes a non-empty PNG into the public DCIM
 * folder.
 */
package com.pelranor.android.screens

import com.pelranor.android.find
import com.pelranor.android.pass
import android.os.Environment
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.invite.InviteMerchantActivity
import com.pelranor.android.invite.ShareActionDialog
import com.pelranor.android.model.User
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX
import com.tencent.mm.opensdk.modelmsg.WXImageObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/** Inviting merchants with my shop's QR poster: share it to a WeChat friend, or save it. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class InviteMerchantTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    /**
     * The controller is kept alongside the activity so a test can recreate the screen.
     */
    private lateinit var screen: ActivityController<InviteMerchantActivity>
    private lateinit var activity: InviteMerchantActivity

    @Before
    fun posterShown() {
        User.self = null
        TestSupport.loginAs("13900000001")
        WeChat.install()
        // The screen is built only after the WeChat API object exists, so a share has a client to
        // go to.
        waitFor { App.self.wxApi != null }
        screen = Robolectric.buildActivity(InviteMerchantActivity::class.java).setup()
        activity = screen.get()
        // The poster gets a larger wait limit, and each check first lets time pass so its load can
        // progress.
        waitFor(20_000) { pass(50); activity.findViewById<ImageView>(R.id.posterView).drawable != null }
    }

    private fun share(option: String) {
        activity.findViewById<View>(R.id.shareButton).performClick()
        // Idling lets the sheet fragment attach; single() fails if it is missing or shown more
        // than once.
        TestSupport.idleMain()
        val sheet = activity.supportFragmentManager.fragments.filterIsInstance<ShareActionDialog>().single()
        sheet.requireView().find<TextView> { it.text == option }.performClick()
    }

    @Test
    fun shareThePosterToAWeChatFriend() {
        // Recording begins before the tap so the outgoing share request is captured.
        val toWeChat = WeChat.recordRequests()
        share("WeChat friend")
        val req = toWeChat.single() as SendMessageToWX.Req
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene)
        // The response below repeats this transaction tag, as a reply from WeChat would.
        assertEquals("share_session", req.transaction)
        assertTrue(req.message.mediaObject is WXImageObject)
        WeChat.answer(SendMessageToWX.Resp().apply {
            errCode = BaseResp.ErrCode.ERR_OK
            transaction = "share_session"
        })
        assertEquals("Shared to WeChat", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun theShareSheetComesBackAfterARotation() {
        activity.findViewById<View>(R.id.shareButton).performClick()
        TestSupport.idleMain()
        // Recreating the activity stands in for a rotation; the sheet must come back from the
        // fragment manager without another tap.
        screen.recreate()
        TestSupport.idleMain()
        assertTrue(screen.get().supportFragmentManager.fragments.any { it is ShareActionDialog })
    }

    @Test
    fun saveThePosterToThePhotos() {
        // The folder is created first, because File.listFiles returns null for a directory that
        // does not exist.
        val dcim = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).apply { mkdirs() }
        share("Save image")
        assertEquals("Image saved", ShadowToast.getTextOfLatestToast())
        assertTrue(dcim.listFiles()!!.any { it.name.endsWith(".png") && it.length() > 0 })
    }
}
