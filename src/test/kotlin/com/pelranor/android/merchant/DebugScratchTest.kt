package com.pelranor.android.merchant

import com.pelranor.android.TestSupport
import com.pelranor.android.model.Merchant
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.LooperMode

@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class DebugScratchTest {
    companion object {
        @BeforeClass @JvmStatic fun backend() { TestSupport.backend() }
    }

    @Test
    fun scratch() {
        freshAs("13840000001")
        var r: String? = null
        try {
            Merchant.getInfo(SHOP_ID) { ok, m, msg -> r = "ok=$ok name=${(m as Merchant?)?.name} msg=$msg" }
        } catch (e: Throwable) { e.printStackTrace() }
        try { TestSupport.waitFor(5000) { r != null } } catch (e: Throwable) { println("DEBUG timeout") }
        println("DEBUG r=$r")
        org.robolectric.shadows.ShadowLog.stream = System.out
        val page = start(MerchantActivity::class.java, android.content.Intent(com.pelranor.android.App.self, MerchantActivity::class.java).putExtra("merchantId", SHOP_ID).putExtra("userId", SHOP_OWNER))
        for (i in 0 until 50) { pass(100); Thread.sleep(100) }
        println("DEBUG texts=" + page.window.decorView.texts())
        println("DEBUG init=" + page.javaClass.getDeclaredField("call").let { it.isAccessible = true; it.get(page) })
    }
}
