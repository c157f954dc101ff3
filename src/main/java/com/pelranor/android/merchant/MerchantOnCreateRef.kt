/*
 * A mutable property reference bound to one MerchantActivity that reads and writes its merchant
 * property by casting the receiver. It reports the name "merchant", MerchantActivity as owner, and
 * the JVM descriptor of the getter. Setting a non-Merchant value throws on the cast.
 */
package com.pelranor.android.merchant

import com.pelranor.android.model.Merchant
import kotlin.jvm.internal.MutablePropertyReference0
import kotlin.jvm.internal.Reflection
import kotlin.reflect.KDeclarationContainer

internal class MerchantOnCreateRef(receiver: MerchantActivity) : MutablePropertyReference0(receiver) {
	override fun get(): Any? = (receiver as MerchantActivity).merchant
	override fun set(v: Any?) { (receiver as MerchantActivity).merchant = v as Merchant }
	override val name: String get() = "merchant"
	override fun getOwner(): KDeclarationContainer = Reflection.getOrCreateKotlinClass(MerchantActivity::class.java)
	override fun getSignature(): String = "getMerchant()Lcom/pelranor/android/model/Merchant;"
}
