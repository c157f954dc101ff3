// Stands in for the app's backend: the in-memory data (rows, seed loading from seed.json) and the JSON views the
// app reads. Everything only an operator sets comes from stubs/server/seed.json.
package com.pelranor.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonPrimitive
import java.io.File
import java.net.URLEncoder
import java.util.UUID
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec
import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Holds the backend's data in memory: user, business, moment, comment, event and coupon rows, plus
 * relations stored as "kind|a|b" keys mapped to their creation time. load clears every collection,
 * restarts ids after 1000 and rebuilds the rows from the seed JSON. Before that, prep rewrites the
 * seed so booleans become 1/0 and strings starting with "/" become URLs on origin. The view
 * methods build the JSON that clients read, counting fans, likes and comments by scanning the maps
 * on each call. Nothing here locks; BackendServer and Operator wrap their calls into it in
 * synchronized(store).
 */
class UserRow(
    val userId: String, var mobile: String?, var wxKey: String?, var nickName: String?,
    var headImage: String? = null, var introduction: String? = null, var score: Int = 0, var tokenPassword: String = rnd()
)

class BizRow(val businessId: String, val ownerId: String) {
    var name = ""; var address = ""; var detailedAddress = ""; var city = ""; var mobile = ""
    var longitude = 0.0; var latitude = 0.0
    var insideEnvs = JsonArray(); var outsideEnvs = JsonArray()
    var tagId: String? = null; var serviceTags = listOf<String>()
    var startTime: String? = null; var endTime: String? = null; var background: String? = null
    var auditStatus = 0; var isTop = false; var qrCode: String? = null
    var certification: JsonObject? = null
    /** newBusinessInfo of an edit under review, or null. */
    var pending: JsonObject? = null
    val createTime = now()
}

class MomentRow(val dynamicId: String, val userId: String, val businessId: String, val content: String, val image: JsonArray?, val video: JsonArray?) {
    val createTime = now()
}

class CommentRow(
    val dynamicCommentId: String, val dynamicId: String, val userId: String, val content: String,
    val replyDynamicCommentId: String?, val topDynamicCommentId: String, val replyUserId: String
) {
    val createTime = now()
}

class EventRow(val activitiesId: String, val businessId: String, val type: String, var title: String, var cover: String, var startTime: Long, var endTime: Long) {
    var isTop = false; var isBusinessTop = false; var showCollect = false; var showResult = false
    var createTime = now()
    /** 1 = not started, 2 = running, 4 = ended (time_status in queries is a mask of these: 3 = not ended). */
    fun timeStatus(t: Long = now()) = if (t < startTime) 1 else if (t < endTime) 2 else 4
}

/** A booked 2-hour promotion slot of an event in a city. */
class SlotRow(val activitiesId: String, val city: String, val start: Long, val cost: Int)

class UserCouponRow(val userCouponId: String, val userId: String, val couponId: String, val expireTime: Long?) {
    var usedTime: Long? = null
}

class Code(val code: String, val expires: Long, var used: Boolean = false)

fun rnd() = UUID.randomUUID().toString().replace("-", "")

class Store {
    var origin = ""
    var seed = JsonObject()
    val users = LinkedHashMap<String, UserRow>()
    val sessions = HashMap<String, String>()
    val codes = HashMap<String, Code>()
    /** mobileCheckCode -> (mobile, expiry) */
    val checkCodes = HashMap<String, Pair<String, Long>>()
    val biz = LinkedHashMap<String, BizRow>()
    /** Relations "kind|a|b" -> time, in insertion order: follow|user|business, black|user|user, like|user|moment,
     *  mcollect|user|moment, mnoint|user|moment, ecollect|user|event, enoint|user|event. */
    val rel = LinkedHashMap<String, Long>()
    val moments = LinkedHashMap<String, MomentRow>()
    val comments = LinkedHashMap<String, CommentRow>()
    val events = LinkedHashMap<String, EventRow>()
    val slots = mutableListOf<SlotRow>()
    /** Coupon templates (seed "coupons" or Operator.createCoupon), by couponId. */
    val coupons = LinkedHashMap<String, JsonObject>()
    val userCoupons = LinkedHashMap<String, UserCouponRow>()
    val uploads = HashMap<String, Pair<String, ByteArray>>()
    val reports = mutableListOf<JsonObject>()
    val feedbacks = mutableListOf<JsonObject>()
    val cityPartners = mutableListOf<JsonObject>()
    val tags = LinkedHashMap<String, JsonObject>()
    private var seq = 1000L

    fun id() = (++seq).toString()

    /** (Re)loads seed.json, dropping everything the app created. */
    fun load(origin: String) {
        this.origin = origin
        listOf(users, sessions, codes, checkCodes, biz, rel, moments, comments, events, coupons, userCoupons, uploads, tags)
            .forEach { it.clear() }
        listOf(slots, reports, feedbacks, cityPartners).forEach { it.clear() }
        seq = 1000L
        val file = System.getProperty("stub.server.seed") ?: (System.getProperty("user.dir") + "/stubs/server/seed.json")
        seed = prep(JsonParser.parseString(File(file).readText(Charsets.UTF_8))).asJsonObject
        seed.arr("businessTags").forEach { p ->
            val parent = p.asJsonObject
            tags[parent.s("businessTagId")!!] = parent.apply { if (!has("parentId")) add("parentId", JsonNull.INSTANCE) }
            parent.arr("children").forEach {
                tags[it.asJsonObject.s("businessTagId")!!] = it.asJsonObject.put("parentId" to parent.s("businessTagId"))
            }
            listOf(parent).plus(parent.arr("children").map { it.asJsonObject }).forEach {
                if (!it.has("light")) it.add("light", JsonArray())
                if (!it.has("children")) it.add("children", JsonArray())
            }
        }
        seed.arr("users").map { it.asJsonObject }.forEach {
            users[it.s("userId")!!] = UserRow(it.s("userId")!!, it.s("mobile"), null, it.s("nickName"), it.s("headImage"), it.s("introduction"), it.i("score") ?: newUserScore())
        }
        seed.arr("merchants").map { it.asJsonObject }.forEach { m ->
            biz[m.s("businessId")!!] = BizRow(m.s("businessId")!!, m.s("userId")!!).apply {
                name = m.s("name")!!; address = m.s("address") ?: ""; detailedAddress = m.s("detailedAddress") ?: ""
                city = m.s("city") ?: ""; mobile = m.s("mobile") ?: ""
                longitude = m.s("longitude")!!.toDouble(); latitude = m.s("latitude")!!.toDouble()
                insideEnvs = m.arr("insideEnvs"); outsideEnvs = m.arr("outsideEnvs"); tagId = m.s("businessTagId")
                serviceTags = m.arr("serviceTags").map { it.asString }
                startTime = m.s("startTime"); endTime = m.s("endTime"); background = m.s("background")
                isTop = m.i("isTop") == 1
                setAudit(this, m.i("auditStatus") ?: 1)
            }
        }
        seed.arr("events").map { it.asJsonObject }.forEach { e ->
            events[e.s("activitiesId")!!] = EventRow(
                e.s("activitiesId")!!, e.s("businessId")!!, e.s("type")!!, e.s("title")!!, e.s("cover") ?: "",
                parseTime(e.s("startTime")), parseTime(e.s("endTime"))
            ).apply { isTop = e.i("isTop") == 1; e.s("createTime")?.let { createTime = parseTime(it) } }
        }
        seed.arr("coupons").forEach { coupons[it.asJsonObject.s("couponId")!!] = it.asJsonObject }
    }

    /** Seed strings starting with "/" are paths on this server; seed true/false become 1/0 as the app reads them. */
    private fun prep(e: JsonElement): JsonElement = when {
        e.isJsonObject -> JsonObject().also { o -> e.asJsonObject.entrySet().forEach { (k, v) -> o.add(k, prep(v)) } }
        e.isJsonArray -> JsonArray().also { a -> e.asJsonArray.forEach { a.add(prep(it)) } }
        e.isJsonPrimitive && e.asJsonPrimitive.isBoolean -> JsonPrimitive(if (e.asBoolean) 1 else 0)
        e.isJsonPrimitive && e.asJsonPrimitive.isString && e.asString.startsWith("/") -> JsonPrimitive(origin + e.asString)
        else -> e
    }

    fun newUserScore() = seed.i("newUserScore") ?: 0
    fun init(): JsonObject = seed.getAsJsonObject("init").deepCopy().apply {
        getAsJsonObject("ossOption").let { if (it.s("domain").isNullOrEmpty()) it.addProperty("domain", origin) }
    }

    fun initInt(k: String) = seed.getAsJsonObject("init").i(k) ?: 0

    fun imSig(userId: String): String {
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec((seed.getAsJsonObject("im").s("secretKey") ?: "").toByteArray(), "HmacSHA256"))
        return mac.doFinal(userId.toByteArray()).joinToString("") { "%02x".format(it) }
    }

    fun qrUrl(text: String) = "$origin/api/common/v1/qrcode?text=" + URLEncoder.encode(text, "UTF-8")

    /** Audit status of a business; an approved business gets its invite QR poster. */
    fun setAudit(b: BizRow, status: Int) {
        b.auditStatus = status
        b.qrCode = if (status == 1) qrUrl("$origin/h5/invite?business_id=${b.businessId}") else null
    }

    fun newToken(u: UserRow): String = rnd().also { sessions[it] = u.userId }
    fun creds(u: UserRow) = obj("userId" to u.userId, "token" to newToken(u), "tokenPassword" to u.tokenPassword)

    // ---- relations ----
    private fun key(kind: String, a: String, b: String) = "$kind|$a|$b"
    fun has(kind: String, a: String, b: String) = rel.containsKey(key(kind, a, b))
    fun relPut(kind: String, a: String, b: String) { rel.putIfAbsent(key(kind, a, b), now()) }
    fun relDel(kind: String, a: String, b: String) = rel.remove(key(kind, a, b)) != null
    /** (a, b) pairs of one kind, newest first, filtered by a and/or b. */
    fun rels(kind: String, a: String? = null, b: String? = null): List<Pair<String, String>> =
        rel.keys.map { it.split('|') }.filter { it[0] == kind && (a == null || it[1] == a) && (b == null || it[2] == b) }
            .map { it[1] to it[2] }.reversed()

    // ---- lookups ----
    fun bizOf(u: UserRow?): BizRow? = u?.let { x -> biz.values.find { it.ownerId == x.userId } }
    fun user(id: String) = users[id] ?: throw Fail(404, "No such user")
    fun parentOf(tagId: String?) = tagId?.let { tags[it]?.s("parentId") }
    fun tagMatch(tagId: String?, filter: String?) = filter == null || tagId == filter || parentOf(tagId) == filter
    fun sameCity(a: String, b: String) = a.removeSuffix("市") == b.removeSuffix("市")
    fun likes(m: MomentRow) = rels("like", b = m.dynamicId).size
    fun light(b: BizRow) = moments.values.filter { it.businessId == b.businessId }.sumOf { likes(it) }
    fun eventType(type: String) = seed.arr("eventTypes").map { it.asJsonObject }.find { it.s("type") == type }

    // ---- views (what the app reads) ----
    fun brief(u: UserRow) = obj("userId" to u.userId, "nickName" to u.nickName, "headImage" to u.headImage, "introduction" to u.introduction)

    fun userJson(u: UserRow) = brief(u).put(
        "mobile" to u.mobile, "score" to u.score, "businessInfo" to bizOf(u)?.let { bizJson(it, u) },
        "focusBusinessCount" to rels("follow", a = u.userId).size
    )

    fun bizInfo(b: BizRow) = obj(
        "name" to b.name, "businessId" to b.businessId, "address" to b.address, "detailedAddress" to b.detailedAddress,
        "latitude" to b.latitude, "longitude" to b.longitude
    )

    fun bizJson(b: BizRow, v: UserRow?) = bizInfo(b).put(
        "city" to b.city, "mobile" to b.mobile, "insideEnvs" to b.insideEnvs, "outsideEnvs" to b.outsideEnvs,
        "auditStatus" to b.auditStatus, "userInfo" to brief(user(b.ownerId)),
        "serviceTags" to b.serviceTags.map { mapOf("name" to it) }, "businessTags" to listOfNotNull(b.tagId?.let { tags[it] }),
        "fansCount" to rels("follow", b = b.businessId).size, "light" to light(b),
        "isFocus" to (v != null && has("follow", v.userId, b.businessId)),
        "isFans" to (v != null && bizOf(v)?.let { has("follow", b.ownerId, it.businessId) } == true),
        "startTime" to b.startTime, "endTime" to b.endTime, "background" to b.background,
        "certification" to b.certification, "qrCode" to b.qrCode, "isTop" to b.isTop, "createTime" to fmt(b.createTime)
    )

    fun momentJson(m: MomentRow, v: UserRow?): JsonObject {
        val n = likes(m)
        return obj(
            "dynamicId" to m.dynamicId, "userId" to m.userId, "businessId" to m.businessId, "content" to m.content,
            "image" to m.image, "video" to m.video, "likeCount" to n, "light" to n,
            "isLike" to (v != null && has("like", v.userId, m.dynamicId)),
            "isCollection" to (v != null && has("mcollect", v.userId, m.dynamicId)),
            "userInfo" to brief(user(m.userId)), "businessInfo" to bizInfo(biz[m.businessId]!!),
            "dynamicCommentCount" to comments.values.count { it.dynamicId == m.dynamicId }, "createTime" to fmt(m.createTime)
        )
    }

    fun commentJson(c: CommentRow, v: UserRow?) = obj(
        "dynamicCommentId" to c.dynamicCommentId, "dynamicId" to c.dynamicId, "userId" to c.userId, "content" to c.content,
        "createTime" to fmt(c.createTime), "replyDynamicCommentId" to c.replyDynamicCommentId,
        "topDynamicCommentId" to c.topDynamicCommentId, "replyUserId" to c.replyUserId,
        "userInfo" to brief(user(c.userId)), "replyUserInfo" to brief(user(c.replyUserId)),
        "dynamicCommentCount" to if (c.topDynamicCommentId.isEmpty()) comments.values.count { it.topDynamicCommentId == c.dynamicCommentId } else 0,
        "dynamic" to moments[c.dynamicId]?.let { momentJson(it, v) }
    )

    fun eventJson(e: EventRow, v: UserRow?): JsonObject {
        val b = biz[e.businessId]!!
        return obj(
            "activitiesId" to e.activitiesId, "businessId" to e.businessId, "type" to e.type,
            "typeName" to (eventType(e.type)?.s("name") ?: e.type), "preview" to "$origin/h5/event?activities_id=${e.activitiesId}",
            "title" to e.title, "cover" to e.cover, "startTime" to fmt(e.startTime), "endTime" to fmt(e.endTime),
            "createTime" to fmt(e.createTime), "city" to b.city, "businessInfo" to bizInfo(b), "userInfo" to brief(user(b.ownerId)),
            "isBusinessTop" to e.isBusinessTop, "isTop" to e.isTop, "isCollection" to (v != null && has("ecollect", v.userId, e.activitiesId)),
            "option" to mapOf("showResult" to e.showResult, "showCollect" to e.showCollect), "timeStatus" to e.timeStatus()
        )
    }

    fun couponJson(uc: UserCouponRow): JsonObject {
        val c = coupons[uc.couponId]!!
        val b = biz[c.s("businessId")]!!
        val owner = user(b.ownerId)
        val logo = b.outsideEnvs.firstOrNull()?.asJsonObject?.s("url") ?: owner.headImage ?: ""
        return obj(
            "userCouponId" to uc.userCouponId, "userId" to uc.userId, "couponId" to uc.couponId,
            "usedTime" to fmt(uc.usedTime), "expireTime" to fmt(uc.expireTime), "isUsed" to (uc.usedTime != null),
            "qrCode" to qrUrl("$origin/h5/coupon/use?user_coupon_id=${uc.userCouponId}"),
            "coupon" to c.deepCopy().put(
                "userId" to owner.userId,
                "userInfo" to obj("userId" to owner.userId, "nickName" to owner.nickName, "headImage" to (owner.headImage ?: "")),
                "businessInfo" to bizInfo(b).put("businessName" to b.name, "businessLogo" to logo)
            )
        )
    }

    /** Great-circle distance in km. */
    fun km(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
        val r = Math.PI / 180
        val h = sin((lat2 - lat1) * r / 2).pow(2) + cos(lat1 * r) * cos(lat2 * r) * sin((lng2 - lng1) * r / 2).pow(2)
        return 2 * 6371.0 * asin(sqrt(h))
    }
}
