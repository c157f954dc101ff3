package com.pelranor.android.merchant

import com.pelranor.android.start
import com.pelranor.android.started
import com.pelranor.android.target
import com.pelranor.android.pass
import com.pelranor.android.waitForText
import android.app.Activity
import android.content.Intent
import android.view.View
import com.pelranor.android.App
import com.pelranor.android.R
import com.pelranor.android.TestSupport
import com.pelranor.android.model.User
import com.pelranor.stub.server.BackendServer
import org.robolectric.Shadows.shadowOf

/** The seed shop (Harbour Cafe, b1) and its owner's mobile. */
const val SHOP = "13900000001"
const val SHOP_ID = "b1"
const val SHOP_OWNER = "s1"

/**
 * After each test, lets answers still on their way arrive (a late User.refreshInfo would otherwise
 * land in the next test), then signs the user out, so the next test's app starts with nobody
 * cached and no stored token.
 */
abstract class MerchTest {
    @org.junit.After
    fun signOut() {
        TestSupport.settle()
        User.self = null
    }
}

/** Seed data only, then [mobile] logged in (or nobody). */
fun freshAs(mobile: String?): User? {
    BackendServer.operator.reset()
    User.self = null
    return mobile?.let { TestSupport.loginAs(it) }
}

/** The activity the app asked Android to start last, brought up as Android would. */
fun <T : Activity> started(from: Activity, cls: Class<T>): T {
    val next = from.started()
    require(next.target() == cls.name) { "started ${next.target()}" }
    return start(cls, next)
}

/** The merchant page of the seed shop, once its name shows. */
fun openShop(): MerchantActivity = start(MerchantActivity::class.java,
    Intent(App.self, MerchantActivity::class.java).putExtra("merchantId", SHOP_ID).putExtra("userId", SHOP_OWNER))
    .also { waitForText(it.window.decorView, "Harbour Cafe") }

/** Answers the map picker [host] opened: types [place], waits for the map to move there, confirms. */
fun pickOnMap(host: Activity, place: String) {
    val request = shadowOf(host).nextStartedActivityForResult
    val pick = start(PickOnMapActivity::class.java, request.intent)
    val before = pick.aMap.cameraPosition.target
    pick.findViewById<android.widget.EditText>(R.id.searchField).setText(place)
    TestSupport.waitFor { pass(20); pick.aMap.cameraPosition.target != before }
    pick.findViewById<View>(R.id.confirmButton).performClick()
    TestSupport.waitFor { pass(20); pick.isFinishing }
    shadowOf(host).receiveResult(request.intent, shadowOf(pick).resultCode, shadowOf(pick).resultIntent)
}

/** Asks for an SMS code with [button] and types it into [field] once sent to [mobile]. */
fun smsCode(button: View, mobile: String, field: android.widget.EditText) {
    synced { codes.remove(mobile) }
    button.performClick()
    TestSupport.waitFor { BackendServer.lastCode(mobile) != null }
    field.setText(BackendServer.lastCode(mobile))
}

fun <T> synced(f: com.pelranor.stub.server.Store.() -> T): T = synchronized(BackendServer.store) { BackendServer.store.f() }
