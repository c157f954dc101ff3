/*
 * Logs in, starts the IM login through App.self, then opens ChatActivity for the seed shop's owner
 * and sends and receives one text message. The IM login finishes later, so the test waits until
 * TIMManager reports the logged-in user before opening the screen. The reply is injected with
 * deliver on TIMManager as a message from s1, and both texts are looked for inside the ChatLayout.
 */
package com.pelranor.android.screens

import com.pelranor.android.find
import com.pelranor.android.waitForText
import android.content.Intent
import com.pelranor.android.App
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.conversation.ChatActivity
import com.pelranor.android.model.User
import com.tencent.imsdk.TIMConversationType
import com.tencent.imsdk.TIMManager
import com.tencent.imsdk.TIMMessage
import com.tencent.imsdk.TIMTextElem
import com.tencent.qcloud.tim.uikit.modules.chat.ChatLayout
import com.tencent.qcloud.tim.uikit.modules.chat.base.ChatInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

/** Chatting with a merchant over IM. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class ChatTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Test
    fun chatWithAMerchant() {
        // Clears any cached user first, because this class does not extend MerchTest and so has no
        // sign-out step after each test.
        User.self = null
        val me = TestSupport.loginAs("13880000001")
        App.self.initialIMAndLogin()
        waitFor { TIMManager.getInstance().loginUser == me.userId }

        // s1 is the seed shop owner's user id, and the chat name becomes the activity title.
        val chat = ChatInfo().apply { id = "s1"; chatName = "Harbour Cafe" }
        val activity = Robolectric.buildActivity(ChatActivity::class.java,
            Intent(App.self, ChatActivity::class.java).putExtra("chatInfo", chat)).setup().get()
        assertEquals("Harbour Cafe", activity.title)
        // find with a test that always passes returns the first ChatLayout under the decor view.
        val layout = activity.window.decorView.find<ChatLayout> { true }
        layout.input.setText("Are you open tonight?")
        layout.sendButton.performClick()
        waitForText(layout, "Are you open tonight?")

        // The merchant answers
        TIMManager.getInstance().deliver("s1", TIMMessage().apply { addElement(TIMTextElem().also { it.text = "Until 22:00" }) })
        waitForText(layout, "Until 22:00")
        val sent = TIMManager.getInstance().getConversation(TIMConversationType.C2C, "s1")!!
        // The last message in the conversation with s1 is the incoming one, so its sender is s1.
        assertTrue(sent.lastMsg!!.sender == "s1")
    }
}
