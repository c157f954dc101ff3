// Stands in for the app's backend: what the platform's operators (and outside systems: H5 event pages, prize draws)
// do on the real backend, as calls for tests. Every call takes the store lock.
package com.pelranor.stub.server

import java.util.Date

class Operator internal constructor(private val s: Store) {
    private fun <T> tx(f: Store.() -> T): T = synchronized(s) { s.f() }
    private fun Store.b(id: String) = biz[id] ?: throw IllegalArgumentException("No business $id")

    fun approveBusiness(businessId: String) = tx { setAudit(b(businessId), 1) }
    fun rejectBusiness(businessId: String) = tx { setAudit(b(businessId), 2) }

    /** Applies the pending mobile/address/location change (see GET client/v1/business/audit/business_info). */
    fun approveBusinessEdit(businessId: String) = tx {
        val b = b(businessId)
        b.pending?.let {
            b.mobile = it.s("mobile")!!; b.address = it.s("address")!!; b.detailedAddress = it.s("detailedAddress")!!
            b.longitude = it.s("longitude")!!.toDouble(); b.latitude = it.s("latitude")!!.toDouble()
        }
        b.pending = null
    }

    fun rejectBusinessEdit(businessId: String) = tx { b(businessId).pending = null }
    fun approveCertification(businessId: String) = tx { b(businessId).certification!!.addProperty("auditStatus", 1) }

    /** Rejects the certification and gives its points back. */
    fun rejectCertification(businessId: String) = tx {
        val c = b(businessId).certification!!
        c.addProperty("auditStatus", 2)
        users[b(businessId).ownerId]!!.score += c.i("price") ?: 0
    }

    @JvmOverloads
    fun setTop(businessId: String, top: Boolean = true) = tx { b(businessId).isTop = top }
    @JvmOverloads
    fun setEventTop(activitiesId: String, top: Boolean = true) = tx { events[activitiesId]!!.isTop = top }
    fun addScore(userId: String, n: Int): Int = tx { users[userId]!!.let { it.score += n; it.score } }
    fun userIdOf(mobile: String): String? = tx { users.values.find { it.mobile == mobile }?.userId }
    fun businessOf(userId: String): String? = tx { bizOf(users[userId])?.businessId }

    /** Drops every token of the user, so its next call gets 401 and the app refreshes with tokenPassword. */
    fun expireSessions(userId: String) = tx { sessions.values.removeAll { it == userId } }

    /** An event as the H5 publish page would create it; returns activitiesId. */
    @JvmOverloads
    fun createEvent(
        businessId: String, title: String, type: String = tx { seed.arr("eventTypes")[0].asJsonObject.s("type")!! },
        startTime: Date = Date(), endTime: Date = Date(System.currentTimeMillis() + 7 * 86_400_000L), cover: String? = null
    ): String = tx {
        b(businessId)
        val e = EventRow(id(), businessId, type, title, cover ?: "$origin/api/common/v1/placeholder/f2b134.png", startTime.time, endTime.time)
        events[e.activitiesId] = e
        e.activitiesId
    }

    /** A prize template of a business; returns couponId. */
    @JvmOverloads
    fun createCoupon(
        businessId: String, name: String, description: String = name, type: String = "material_object_coupon",
        usedMode: String = "offline", premise: String? = null
    ): String = tx {
        b(businessId)
        val id = id()
        coupons[id] = obj(
            "couponId" to id, "businessId" to businessId, "name" to name, "description" to description,
            "premise" to premise, "type" to type, "usedMode" to usedMode
        )
        id
    }

    /** A prize won by the user (as a draw on an H5 event page would grant it); returns userCouponId. */
    @JvmOverloads
    fun grantCoupon(userId: String, couponId: String = tx { coupons.keys.first() }, expireDays: Int = 30): String = tx {
        require(users.containsKey(userId) && coupons.containsKey(couponId)) { "No user $userId or coupon $couponId" }
        val uc = UserCouponRow(id(), userId, couponId, now() + expireDays * 86_400_000L)
        userCoupons[uc.userCouponId] = uc
        uc.userCouponId
    }

    /** Redeems a prize as the merchant's scan of its QR page does. */
    fun markCouponUsed(userCouponId: String) = tx { userCoupons[userCouponId]!!.usedTime = now() }

    /** Forgets everything the app created and reloads seed.json. */
    fun reset() = tx { load(origin) }
}
