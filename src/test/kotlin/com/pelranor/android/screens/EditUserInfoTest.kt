/*
 * Drives the profile editing screen end to end against the stub backend. It logs in, edits the
 * nickname and introduction fields, picks an avatar through the album entry of the options sheet,
 * then taps the toolbar save action. Success is judged on the backend store, which must hold the
 * new texts and an upload whose key is the last path segment of the saved head image. The cached
 * User.self must also catch up with the new nickname.
 */
package com.pelranor.android.screens

import com.pelranor.android.find
import com.pelranor.android.galleryFile
import com.pelranor.android.pickInGallery
import com.pelranor.android.pass
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.TestSupport.waitFor
import com.pelranor.android.model.User
import com.pelranor.android.user.AvatarOptions
import com.pelranor.android.user.EditUserInfoActivity
import com.pelranor.stub.server.BackendServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode
import org.robolectric.shadows.ShadowToast

/** Editing my nickname, introduction and avatar. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class EditUserInfoTest {
    companion object {
        /**
         * Runs once for the class, before any test, so the stub backend exists before the first
         * login.
         */
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Test
    fun changeNicknameIntroductionAndAvatarFromTheAlbum() {
        // Clearing the cached user first means the prefilled nickname checked below comes from
        // this login and not one left by another test.
        User.self = null
        val me = TestSupport.loginAs("13850000001")
        val activity = Robolectric.buildActivity(EditUserInfoActivity::class.java).setup().get()
        val nickname = activity.findViewById<EditText>(R.id.usernameField)
        assertEquals(me.nickName, nickname.text.toString())
        nickname.setText("Latte Lover")
        activity.findViewById<EditText>(R.id.descField).setText("Coffee every morning")

        // The file is registered before the picker opens and is then chosen by the same name in
        // pickInGallery.
        galleryFile("me.png")
        activity.findViewById<ImageView>(R.id.picCoverView).performClick()
        // Idling the main looper lets the options sheet attach; single() below fails if no sheet
        // or more than one is found.
        TestSupport.idleMain()
        val options = activity.supportFragmentManager.fragments.filterIsInstance<AvatarOptions>().single()
        options.requireView().find<TextView> { it.text == "Choose from album" }.performClick()
        pickInGallery(activity, "me.png")

        pass(100)
        // The save button is the action view of the first toolbar menu item, so it is clicked
        // directly rather than through the menu.
        activity.findViewById<Toolbar>(R.id.toolbar).menu.getItem(0).actionView!!.performClick()
        waitFor { ShadowToast.getTextOfLatestToast() == "Profile saved" }
        // The non-null assertion makes the test fail if the backend has no user row for the
        // logged-in id.
        val row = BackendServer.store.users[me.userId]!!
        assertEquals("Latte Lover", row.nickName)
        assertEquals("Coffee every morning", row.introduction)
        // The last path segment of the head image URL is the upload key, which ties the saved
        // profile to the uploaded file.
        assertTrue(BackendServer.store.uploads.containsKey(row.headImage!!.substringAfterLast('/')))
        // The cached user is polled rather than asserted at once, so the check tolerates an update
        // that lands after the toast.
        waitFor { User.self!!.nickName == "Latte Lover" }
    }
}
