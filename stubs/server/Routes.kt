// Stands in for the app's backend: every route the app calls (rest/Api.kt), plus uploads, generated images and the
// H5 pages this server links to. Each handler runs under the store lock; it returns the payload (null = no data) or a
// Raw answer, and throws Fail(status, msg) to refuse.
package com.pelranor.stub.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import java.net.URLConnection

object Routes {
    /**
     * Order matters here. /h5/ pages and the two pattern routes (stored files and placeholder
     * PNGs) carry ids in their paths, so no fixed table key could match them. They are therefore
     * tried before the exact table lookup. A trailing slash is trimmed first, so "api/x/" and
     * "api/x" reach the same handler.
     */
    fun dispatch(r: Req): Any? {
        val s = r.store
        val p = r.path.trimEnd('/')
        // Errors thrown from here come back as HTML rather than the JSON envelope, because
        // BackendServer.handle picks the error format by the /h5/ path prefix.
        if (p.startsWith("/h5/")) return s.h5(r, p.removePrefix("/h5/"))
        if (!p.startsWith("/api/")) throw Fail(404, "No route ${r.method} $p")
        val sub = p.removePrefix("/api/")
        // A POST to .../{project}/upload stores the body's files. Any other request to
        // .../{project}/{file} serves a stored upload by its file name alone, whatever the project
        // segment is, or gives 404.
        Regex("common/v1/oss/([^/]+)/([^/]+)").matchEntire(sub)?.let { m ->
            return if (r.method == "POST" && m.groupValues[2] == "upload") s.upload(r, m.groupValues[1])
            else s.uploads[m.groupValues[2]]?.let { Raw(it.first, it.second) } ?: throw Fail(404, "No such file")
        }
        // Six hex digits give a 96x96 PNG of one colour. For example, placeholder/f2b134.png is
        // the default event cover that Operator.createEvent links to.
        Regex("common/v1/placeholder/([0-9a-fA-F]{6})\\.png").matchEntire(sub)?.let { return Raw("image/png", solidPng(it.groupValues[1])) }
        // Keys are the upper-cased method, a space and the sub-path, e.g. "GET client/v1/user". A
        // known path with an unregistered method gets the same 404 as an unknown path.
        val h = table["${r.method} $sub"] ?: throw Fail(404, "No route ${r.method} $p")
        // The handler runs as an extension on the store. BackendServer.handle already calls
        // dispatch inside synchronized(store).
        return s.h(r)
    }
}

/**
 * The twelve two-hour promotion slots of a day as labels, from "00:00-02:00" to "22:00-24:00". A
 * slot's index is its start hour divided by 2, which recommend/datetime uses to map a booked start
 * back to its label.
 */
private val SLOTS = (0 until 12).map { "%02d:00-%02d:00".format(it * 2, it * 2 + 2) }
private const val HOUR = 3_600_000L


/** page/page_size (1-based, default 20) over a list; total counts every matching item. */
private fun <T> page(r: Req, all: List<T>, view: (T) -> Any?): JsonObject {
    // A page that is missing, non-numeric or below 1 becomes 1. For example, page=3&page_size=10
    // over 25 items drops 20 and takes 10, giving items 21-25 with total 25. A page past the end
    // gives an empty data list, not an error.
    val p = r.q["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
    // page_size is clamped into 1..100, so page_size=500 serves 100 rows and reports pageSize 100.
    val size = r.q["page_size"]?.toIntOrNull()?.coerceIn(1, 100) ?: 20
    return obj("data" to all.drop((p - 1) * size).take(size).map(view), "total" to all.size, "page" to p, "pageSize" to size)
}

/** sort = "col,dir|col,dir" (snake columns; dir asc|desc, default asc); ties keep creation order in the first direction. */
private fun <T> sorted(list: List<T>, sort: String?, default: String, col: (T, String) -> Comparable<*>?): List<T> {
    // For example, "is_top,desc|create_time" parses to [(is_top, true), (create_time, false)]. A
    // missing or unrecognised direction means ascending. Column names are not checked here: each
    // caller's col lambda maps names it does not know to its own default key.
    val specs = (sort?.takeIf { it.isNotBlank() } ?: default).split('|').map { it.split(',') }
        .map { it[0].trim() to (it.getOrNull(1)?.trim()?.lowercase() == "desc") }
    // The cast is unchecked but only ever compares two values of the same column. compareValues
    // sorts null before any non-null value.
    @Suppress("UNCHECKED_CAST")
    return list.withIndex().sortedWith { a, b ->
        for ((c, desc) in specs) {
            val x = compareValues(col(a.value, c) as Comparable<Any>?, col(b.value, c) as Comparable<Any>?)
            // The first column that differs decides, negated for desc.
            if (x != 0) return@sortedWith if (desc) -x else x
        }
        // When every column ties, input position decides, reversed if the first spec is
        // descending. With the common default "create_time,desc", two rows with equal times come
        // out in reverse input order.
        if (specs.first().second) b.index - a.index else a.index - b.index
    }.map { it.value }
}

/**
 * The code must exist for this mobile, be unused, not yet expired and match exactly. Otherwise
 * every case gets the same 400.
 */
private fun Store.useCode(mobile: String, code: String) {
    val c = codes[mobile]
    if (c == null || c.used || c.expires < now() || c.code != code) throw Fail(400, "Wrong or expired verification code")
    // The code is marked used only after all checks pass, so a wrong guess leaves it usable, but a
    // successful use cannot be repeated.
    c.used = true
}

/**
 * A check code, issued by PUT common/v1/validate_code, is tied to the mobile it was issued for and
 * to an expiry time. Once it passes, it is removed, so each one works once.
 */
private fun Store.useCheckCode(mobile: String, checkCode: String?) {
    val c = checkCodes[checkCode ?: ""]
    if (c == null || c.first != mobile || c.second < now()) throw Fail(400, "Mobile number $mobile is not verified")
    checkCodes.remove(checkCode)
}

/**
 * The row is stored right away so a later lookup by mobile or wxKey finds it. The nickname is
 * "User " plus the mobile's last four digits, or plus the user id when there is no mobile.
 */
private fun Store.newUser(mobile: String?, wxKey: String?) = UserRow(id(), mobile, wxKey, null, score = newUserScore()).also {
    it.nickName = "User " + (mobile?.takeLast(4) ?: it.userId)
    users[it.userId] = it
}

/**
 * Callers pass approved = false for actions allowed while the merchant is still under review or
 * was rejected, such as removing a fan.
 */
private fun Store.myBiz(r: Req, approved: Boolean = true): BizRow {
    val b = bizOf(r.me) ?: throw Fail(400, "You have no merchant yet")
    if (approved && b.auditStatus != 1) throw Fail(400, "Your merchant is not approved yet")
    return b
}

/**
 * An unknown id gives 404 before ownership is checked. A merchant owned by someone else gives 403.
 */
private fun Store.ownBiz(r: Req, id: String) = (biz[id] ?: throw Fail(404, "No such merchant")).also {
    if (it.ownerId != r.me.userId) throw Fail(403, "Not your merchant")
}

private fun Store.moment(id: String) = moments[id] ?: throw Fail(404, "No such moment")
private fun Store.event(id: String) = events[id] ?: throw Fail(404, "No such event")
/**
 * By default the id comes from the body's activities_id. GET routes pass the query value instead.
 */
private fun Store.ownEvent(r: Req, id: String = r.need("activities_id")) = event(id).also {
    if (biz[it.businessId]?.ownerId != r.me.userId) throw Fail(403, "Not your event")
}

/** [{url}] from a body array, each url required; ids of our own uploads are kept. */
private fun Store.resources(r: Req, k: String): JsonArray = JsonArray().also { out ->
    r.arr(k)?.forEach { e ->
        val url = e.takeIf { it.isJsonObject }?.asJsonObject?.s("url")?.takeIf { it.isNotBlank() } ?: throw Fail(400, "$k needs an uploaded image")
        out.add(obj("id" to (uploads.keys.find { url.endsWith("/$it") } ?: id()), "url" to url))
    }
}

private fun Store.upload(r: Req, project: String): Any {
    // Reading r.me turns an upload without a valid token into 401.
    r.me
    // Parts with no bytes and no filename are dropped. An empty part that still names a file is
    // kept.
    val parts = multipart(r).filter { it.third.isNotEmpty() || it.first != null }
    if (parts.isEmpty()) throw Fail(400, "No file uploaded")
    return parts.map { (name, type, bytes) ->
        val ext = name?.substringAfterLast('.', "")?.takeIf { it.isNotEmpty() && it.length <= 5 }?.let { ".$it" } ?: ""
        val file = id() + ext
        // The content type comes from the part's own header, then from a guess on the stored name,
        // then defaults to application/octet-stream.
        uploads[file] = (type ?: URLConnection.guessContentTypeFromName(file) ?: "application/octet-stream") to bytes
        // The url embeds the project segment. Serving ignores that segment and finds the file by
        // name only.
        obj("id" to file, "url" to "$origin/api/common/v1/oss/$project/$file")
    }.also { r.msg = "Uploaded" }
}

private fun Store.h5(r: Req, page: String): Raw = when (page) {
    "event" -> event(r.q["activities_id"] ?: "").let {
        html(it.title, "${biz[it.businessId]!!.name}: ${fmt(it.startTime)} - ${fmt(it.endTime)}")
    }
    "invite" -> (biz[r.q["business_id"] ?: ""] ?: throw Fail(404, "No such merchant")).let {
        html("Join us", "${it.name} invites you to open your shop here.")
    }
    "coupon/use" -> {
        val uc = userCoupons[r.q["user_coupon_id"] ?: ""] ?: throw Fail(404, "No such prize")
        val c = coupons[uc.couponId]!!
        if (biz[c.s("businessId")]?.ownerId != r.me.userId) throw Fail(403, "Only the merchant of this prize can redeem it")
        if (uc.usedTime != null) throw Fail(400, "This prize was already redeemed at ${fmt(uc.usedTime)}")
        if (uc.expireTime != null && uc.expireTime < now()) throw Fail(400, "This prize has expired")
        uc.usedTime = now()
        html("Redeemed", "${c.s("name")} for ${user(uc.userId).nickName} is now used.")
    }
    else -> {
        // "page/about" looks up "about" in the seed's pages. A name without the prefix is looked
        // up as given.
        val name = page.removePrefix("page/")
        html(name, seed.getAsJsonObject("pages").s(name) ?: throw Fail(404, "No such page"))
    }
}

private val table = HashMap<String, Store.(Req) -> Any?>().apply {
    // Registering the same key twice keeps only the later handler, because this is a HashMap put.
    fun on(key: String, h: Store.(Req) -> Any?) = put(key, h)

    // ---- accounts ----
    on("POST client/v1/token") { r ->
        val u = when (r.str("mode")) {
            "mobileValidateCode" -> {
                val m = r.need("mobile")
                useCode(m, r.need("validate_code"))
                users.values.find { it.mobile == m } ?: newUser(m, null)
            }
            // The stand-in cannot reach WeChat: the auth code itself stands for the WeChat account.
            "weixin" -> "wx:${r.need("weixin_code")}".let { k -> users.values.find { it.wxKey == k } ?: newUser(null, k) }
            "tokenPassword" -> users[r.need("user_id")]?.takeIf { it.tokenPassword == r.need("token_password") }
                ?: throw Fail(400, "Session expired, please log in again")
            else -> throw Fail(400, "Unknown login mode")
        }
        r.msg = "Logged in"
        creds(u)
    }
    // Without a token, or with one that is already gone, logging out still succeeds.
    on("DELETE client/v1/token") { r -> r.token?.let { sessions.remove(it) }; r.msg = "Logged out"; null }
    on("GET common/v1/init") { init() }
    on("GET common/v1/im") { r -> obj("appId" to seed.getAsJsonObject("im").i("appId"), "sig" to imSig(r.me.userId)) }
    on("GET client/v1/user") { r -> userJson(r.me) }
    on("PATCH client/v1/user") { r ->
        val u = r.me
        // An absent nick_name leaves the name unchanged. A present but blank one gives 400.
        r.str("nick_name")?.let { u.nickName = it.trim().ifEmpty { throw Fail(400, "Nickname is required") } }
        // has() is checked rather than str(), so "head_image": null clears the image (str gives
        // null for JSON null), while leaving the key out keeps the image.
        if (r.body.has("head_image")) u.headImage = r.str("head_image")
        r.str("introduction")?.let { u.introduction = it.trim() }
        r.msg = "Profile saved"; null
    }
    on("GET common/v1/validate_code") { r ->
        val m = r.qneed("mobile")
        // The mobile must be 11 digits starting with 1, such as 13800000000.
        if (!Regex("1\\d{10}").matches(m)) throw Fail(400, "Invalid mobile number")
        val code = (100000..999999).random().toString()
        // A new request replaces the mobile's earlier code, so only the latest code works. It
        // lasts 10 minutes.
        codes[m] = Code(code, now() + 10 * 60_000)
        println("[SMS to $m] Your verification code is $code. It expires in 10 minutes.")
        r.msg = "Verification code sent"; null
    }
    on("PUT common/v1/validate_code") { r ->
        val m = r.need("mobile")
        useCode(m, r.need("validate_code"))
        // This trades a valid SMS code for a check code worth 30 minutes. Merchant apply and the
        // mobile edit then prove the mobile with it instead of a second SMS.
        val cc = rnd()
        checkCodes[cc] = m to now() + 30 * 60_000
        obj("mobileCheckCode" to cc)
    }
    on("POST client/v1/user/mobile") { r ->
        val u = r.me
        // The body's user_id must equal the token's own user, or the call gets 403.
        if (r.need("user_id") != u.userId) throw Fail(403, "You can only bind your own account")
        val m = r.need("mobile")
        // The SMS code is consumed before the conflict checks below, so a refused bind still uses
        // it up.
        useCode(m, r.need("validate_code"))
        val other = users.values.find { it.mobile == m && it !== u }
        r.msg = "Mobile bound"
        // If no other account has this mobile, it is simply set on the caller's own account.
        if (other == null) creds(u.also { it.mobile = m }) else {
            // The mobile already has an account: the WeChat login moves onto it.
            if (other.wxKey != null && other.wxKey != u.wxKey) throw Fail(400, "This mobile is bound to another WeChat account")
            other.wxKey = u.wxKey; u.wxKey = null
            // The caller's old account loses its WeChat key and every token. The answer carries
            // the credentials of the account that owns the mobile.
            sessions.values.removeAll { it == u.userId }
            creds(other)
        }
    }

    // ---- merchants ----
    on("GET client/v1/business/range") { r ->
        val lat = r.qd("latitude"); val lng = r.qd("longitude"); val range = r.qd("range")
        val tag = r.qp("business_tag_id"); val top = r.q["is_top"] == "1"
        // Only approved merchants are listed. With is_top=1, only pinned ones. Each is paired with
        // km(...), kept if that value is not above range, and sorted smallest first. The value is
        // returned as distance. There is no paging, and total is the full count.
        val list = biz.values.filter { it.auditStatus == 1 && (!top || it.isTop) && tagMatch(it.tagId, tag) }
            .map { it to km(lat, lng, it.latitude, it.longitude) }.filter { it.second <= range }.sortedBy { it.second }
        obj("data" to list.map { bizJson(it.first, r.viewer).put("distance" to it.second) }, "total" to list.size)
    }
    on("GET client/v1/business/pagination") { r ->
        val name = r.qp("name") ?: ""
        val list = biz.values.filter { it.auditStatus == 1 && it.name.contains(name, true) }
        // The default sort puts pinned merchants first, then the newest. Any column other than
        // is_top sorts by createTime.
        page(r, sorted(list, r.q["sort"], "is_top,desc|create_time,desc") { b, c -> if (c == "is_top") b.isTop else b.createTime }) { bizJson(it, r.viewer) }
    }
    on("GET client/v1/business/city") { r ->
        val city = r.q["city"] ?: ""
        obj("businessCount" to biz.values.count { it.auditStatus == 1 && sameCity(it.city, city) })
    }
    on("GET client/v1/business") { r ->
        val b = biz[r.qneed("business_id")]?.takeIf { it.auditStatus == 1 || it.ownerId == r.viewer?.userId }
            ?: throw Fail(404, "No such merchant")
        bizJson(b, r.viewer)
    }
    on("GET client/v1/business/audit/business_info") { r ->
        val b = ownBiz(r, r.qneed("business_id"))
        // Gives null data when no change is waiting. Otherwise it wraps the pending values with
        // auditStatus 0.
        b.pending?.let { obj("businessId" to b.businessId, "auditStatus" to 0, "data" to obj("newBusinessInfo" to it)) }
    }
    on("POST client/v1/business") { r ->
        val u = r.me
        val old = bizOf(u)
        // A new application is allowed only when there is none or the last one was rejected (2).
        // Under review (0) and approved (1) are refused with different messages.
        if (old != null && old.auditStatus != 2) throw Fail(400, if (old.auditStatus == 0) "Your application is under review" else "You already own a merchant")
        val mobile = r.need("mobile")
        val name = r.need("name"); val address = r.need("address")
        val inside = resources(r, "inside_envs"); val outside = resources(r, "outside_envs")
        // Both photo sets need at least one entry, each with a url.
        if (inside.size() == 0 || outside.size() == 0) throw Fail(400, "Shop front and inside photos are required")
        val tag = r.str("business_tag_id")?.also { if (!tags.containsKey(it)) throw Fail(400, "Unknown merchant type") }
        // The check code is consumed after every other check, so a refused application leaves it
        // valid for a retry.
        useCheckCode(mobile, r.str("mobile_check_code"))
        // A rejected merchant's row is reused, keeping its businessId.
        val b = old ?: BizRow(id(), u.userId).also { biz[it.businessId] = it }
        b.name = name; b.address = address; b.detailedAddress = r.str("detailed_address")?.trim() ?: ""; b.mobile = mobile
        // Missing or non-numeric coordinates and a missing city keep the row's previous values.
        b.longitude = r.str("longitude")?.toDoubleOrNull() ?: b.longitude; b.latitude = r.str("latitude")?.toDoubleOrNull() ?: b.latitude
        b.city = r.str("city") ?: b.city; b.insideEnvs = inside; b.outsideEnvs = outside; b.tagId = tag
        setAudit(b, 0)
        r.msg = "Application submitted, please wait for review"; null
    }
    // start_time/end_time ("HH:mm") and background apply at once; mobile/address/detailed_address/longitude/latitude
    // go to review (a changed mobile needs mobile_check_code from PUT common/v1/validate_code).
    on("PATCH client/v1/business") { r ->
        val b = myBiz(r)
        // Times only need the shape H:mm or HH:mm. "9:30" passes, and "930" gives 400.
        val times = listOf("start_time", "end_time").map { k -> r.str(k)?.also { if (!Regex("\\d{1,2}:\\d{2}").matches(it)) throw Fail(400, "Bad $k") } }
        val bg = r.str("background")?.also { if (it.isBlank()) throw Fail(400, "Bad background") }
        // cur is a snapshot of the reviewable fields, and next is a copy with the body's values
        // laid over it.
        val cur = obj("mobile" to b.mobile, "address" to b.address, "detailedAddress" to b.detailedAddress, "longitude" to b.longitude, "latitude" to b.latitude)
        val next = cur.deepCopy()
        mapOf("mobile" to "mobile", "address" to "address", "detailed_address" to "detailedAddress").forEach { (k, c) -> r.str(k)?.trim()?.let { next.addProperty(c, it) } }
        // A longitude or latitude that is not a number is ignored, not refused.
        listOf("longitude", "latitude").forEach { k -> r.str(k)?.toDoubleOrNull()?.let { next.addProperty(k, it) } }
        // JsonObject equality compares contents, so resending the current mobile or address starts
        // no review.
        if (next != cur) {
            if (b.pending != null) throw Fail(400, "A change is already under review")
            // Only a changed mobile needs a check code, and the code must be issued for the new
            // number.
            if (next.s("mobile") != b.mobile) useCheckCode(next.s("mobile")!!, r.str("mobile_check_code"))
            b.pending = next
        }
        // Times and background apply only after the review checks above pass, so a refused change
        // saves none of them.
        times[0]?.let { b.startTime = it }; times[1]?.let { b.endTime = it }; bg?.let { b.background = it }
        r.msg = if (next == cur) "Saved" else "Saved; the new mobile/address is under review"
        null
    }
    on("POST client/v1/business/certification") { r ->
        val u = r.me
        val b = myBiz(r)
        // Submission is refused while a certification is pending (0) or approved (1). None at all,
        // or a rejected one (2), may be resubmitted.
        if (b.certification?.i("auditStatus").let { it == 0 || it == 1 }) throw Fail(400, "Certification already submitted")
        val keys = listOf("legal_person", "business_license", "name", "legal_person_name", "legal_person_mobile",
            "business_license_address", "business_license_no", "business_license_time")
        // Every field is required before the SMS code is touched.
        keys.forEach { r.need(it) }
        // The code must be one sent to legal_person_mobile. It is consumed before the points
        // check, so a user short of points uses up the code.
        useCode(r.need("legal_person_mobile"), r.need("validate_code"))
        val price = initInt("businessCertificationScore")
        if (u.score < price) throw Fail(400, "Not enough points: $price needed, you have ${u.score}")
        u.score -= price
        // Keys are camelCased (legal_person_name becomes legalPersonName). The price is stored so
        // Operator.rejectCertification can refund exactly what was paid.
        b.certification = camel(obj(*keys.map { it to r.need(it) }.toTypedArray())).asJsonObject.put(
            "businessCertificationId" to id(), "businessCertificationOrderId" to id(), "businessId" to b.businessId,
            "auditStatus" to 0, "price" to price
        )
        r.msg = "Certification submitted"; null
    }
    on("PATCH client/v1/business/service_tags") { r ->
        val b = myBiz(r)
        val names = (r.arr("service_tags") ?: throw Fail(400, "service_tags is required"))
            .map { it.takeIf { e -> e.isJsonObject }?.asJsonObject?.s("name")?.trim() ?: "" }
        // There must be 1 to 6 tags, each 1 to 12 characters after trimming.
        if (names.isEmpty() || names.size > 6 || names.any { it.isEmpty() || it.length > 12 }) throw Fail(400, "1 to 6 tags of 1 to 12 characters")
        // Duplicates are dropped after the count check, so ["a", "a"] passes and stores ["a"].
        b.serviceTags = names.distinct()
        r.msg = "Tags saved"; null
    }
    on("GET client/v2/business_tag/city") { r ->
        val d = seed.getAsJsonObject("cityDefaultTags")
        val city = r.q["city"] ?: ""
        // The first city key other than "*" that matches wins. If none does, the "*" entry is the
        // fallback.
        d.entrySet().find { it.key != "*" && sameCity(it.key, city) }?.value ?: d.get("*")
    }
    on("GET client/v2/business_tag") { seed.arr("businessTags") }
    on("GET client/v1/business/focus/pagination") { r ->
        val uid = r.qp("user_id") ?: r.me.userId
        // Login is required even when listing someone else's follows.
        r.me
        page(r, rels("follow", a = uid).mapNotNull { biz[it.second] }) { bizJson(it, r.viewer) }
    }
    on("GET client/v1/business/fans/pagination") { r ->
        val b = ownBiz(r, r.qneed("business_id"))
        // Only the merchant's owner may list its fans. An unknown merchant gives 404 and someone
        // else's gives 403.
        page(r, rels("follow", b = b.businessId).map { user(it.first) }) { brief(it) }
    }
    on("POST client/v1/blacklist") { r ->
        val me = r.me
        val other = user(r.need("black_user_id"))
        if (other === me) throw Fail(400, "You cannot block yourself")
        relPut("black", me.userId, other.userId)
        // Blocking also removes the blocked user's follow of the blocker's merchant, if there is
        // one.
        bizOf(me)?.let { relDel("follow", other.userId, it.businessId) }
        r.msg = "Blocked"; null
    }
    on("DELETE client/v1/business/fans") { r ->
        val b = myBiz(r, false)
        // relDel's result tells whether the user was a follower. If not, the call gets 404.
        if (!relDel("follow", r.need("user_id"), b.businessId)) throw Fail(404, "Not your fan")
        r.msg = "Fan removed"; null
    }
    on("POST client/v1/business/focus") { r ->
        val me = r.me
        // Only approved merchants can be followed. Others give 404.
        val b = biz[r.need("business_id")]?.takeIf { it.auditStatus == 1 } ?: throw Fail(404, "No such merchant")
        if (b.ownerId == me.userId) throw Fail(400, "You cannot follow your own merchant")
        // The merchant's owner blocking the caller gives 403.
        if (has("black", b.ownerId, me.userId)) throw Fail(403, "This merchant has blocked you")
        relPut("follow", me.userId, b.businessId)
        r.msg = "Followed"; null
    }
    // Unfollowing does not check that a follow existed, so it always succeeds for a logged-in
    // user.
    on("DELETE client/v1/business/focus") { r -> relDel("follow", r.me.userId, r.need("business_id")); r.msg = "Unfollowed"; null }

    // ---- moments and comments ----
    // Query: page, page_size, sort (create_time|like_count), user_id, business_id, city, is_focus=1 (merchants I follow),
    // is_collection=1 (my collection), exclude_user_blacklist=1, exclude_user_uninterested=1.
    on("GET client/v1/dynamic/pagination") { r ->
        val v = r.viewer
        val focus = r.q["is_focus"] == "1"; val coll = r.q["is_collection"] == "1"
        // Only the focus and collection filters need a login. The blacklist and uninterested
        // filters are skipped for anonymous callers.
        if ((focus || coll) && v == null) throw Fail(401, "Please log in first")
        // Each optional filter compares a field with itself when its parameter is absent, so that
        // term always passes.
        val list = moments.values.filter { m ->
            (r.qp("user_id") ?: m.userId) == m.userId && (r.qp("business_id") ?: m.businessId) == m.businessId &&
                (r.qp("city")?.let { sameCity(biz[m.businessId]!!.city, it) } ?: true) &&
                (!focus || has("follow", v!!.userId, m.businessId)) && (!coll || has("mcollect", v!!.userId, m.dynamicId)) &&
                (v == null || r.q["exclude_user_blacklist"] != "1" || !has("black", v.userId, m.userId)) &&
                (v == null || r.q["exclude_user_uninterested"] != "1" || !has("mnoint", v.userId, m.dynamicId))
        }
        // sort=like_count orders by likes(m). Every other column orders by createTime.
        page(r, sorted(list, r.q["sort"], "create_time,desc") { m, c -> if (c == "like_count") likes(m) else m.createTime }) { momentJson(it, v) }
    }
    on("POST client/v1/dynamic") { r ->
        val b = myBiz(r)
        // Images go through resources, so each needs a url. The ids are then removed from what the
        // moment stores.
        val image = r.arr("image")?.let { resources(r, "image").onEach { it.asJsonObject.remove("id") } }
        // The video array is camelCased first, so each item needs video_url and cover_url in the
        // body.
        val video = r.arr("video")?.let { a ->
            camel(a).asJsonArray.onEach { v -> listOf("videoUrl", "coverUrl").forEach { if (v.asJsonObject.s(it).isNullOrBlank()) throw Fail(400, "video needs $it") } }
        }
        val content = r.str("content")?.trim() ?: ""
        // A moment needs text or at least one image or video.
        if (content.isEmpty() && (image?.size() ?: 0) + (video?.size() ?: 0) == 0) throw Fail(400, "Write something or add media")
        // Empty media arrays are stored as null. The author is the merchant's owner.
        MomentRow(id(), b.ownerId, b.businessId, content, image?.takeIf { it.size() > 0 }, video?.takeIf { it.size() > 0 })
            .also { moments[it.dynamicId] = it }
        r.msg = "Published"; null
    }
    on("DELETE client/v1/dynamic") { r ->
        val m = moment(r.need("dynamic_id"))
        if (m.userId != r.me.userId) throw Fail(403, "Not your moment")
        moments.remove(m.dynamicId)
        // Deleting a moment also deletes all of its comments.
        comments.values.removeAll { it.dynamicId == m.dynamicId }
        r.msg = "Deleted"; null
    }
    // Registers four routes: POST and DELETE for like and collection. Each checks that the moment
    // exists (404) and then sets or clears the "like" or "mcollect" relation.
    for ((route, kind, text) in listOf(Triple("like", "like", "Lit up"), Triple("collection", "mcollect", "Collected"))) {
        on("POST client/v1/dynamic/$route") { r -> relPut(kind, r.me.userId, moment(r.need("dynamic_id")).dynamicId); r.msg = text; null }
        on("DELETE client/v1/dynamic/$route") { r -> relDel(kind, r.me.userId, moment(r.need("dynamic_id")).dynamicId); r.msg = "Cancelled"; null }
    }
    // This DELETE records a relation rather than removing one. exclude_user_uninterested=1 in the
    // moment list then hides the moment from this user.
    on("DELETE client/v1/uninterested/dynamic") { r ->
        relPut("mnoint", r.me.userId, moment(r.need("dynamic_id")).dynamicId); r.msg = "You will see less of this"; null
    }
    on("POST client/v1/dynamic/comment") { r ->
        val me = r.me
        val m = moment(r.need("dynamic_id"))
        val content = r.need("content")
        // If the moment's author blocked the caller, the comment is refused with 403.
        if (has("black", m.userId, me.userId)) throw Fail(403, "The author has blocked you")
        // The reply target must belong to the same moment. Otherwise the call gets 404.
        val target = r.str("reply_dynamic_comment_id")?.let { comments[it]?.takeIf { c -> c.dynamicId == m.dynamicId } ?: throw Fail(404, "No such comment") }
        // The thread id is the target's own thread, or the target itself when it is top-level. For
        // example, replying to top-level A, or to B inside A's thread, both give thread A. The
        // replied user is the target's author, or the moment's author for a new top-level comment.
        CommentRow(
            id(), m.dynamicId, me.userId, content, target?.dynamicCommentId,
            target?.let { it.topDynamicCommentId.ifEmpty { it.dynamicCommentId } } ?: "", target?.userId ?: m.userId
        ).also { comments[it.dynamicCommentId] = it }
        r.msg = "Comment posted"; null
    }
    // top_dynamic_comment_id: absent = top-level comments only, "" = no thread filter, an id = the replies in that thread.
    // user_comment=1: comments I wrote or that reply to me.
    on("GET client/v1/dynamic/comment/pagination") { r ->
        val mine = r.q["user_comment"] == "1"
        // user_comment=1 needs a login. It keeps comments the caller wrote or that reply to the
        // caller.
        val me = if (mine) r.me.userId else null
        val top = r.q["top_dynamic_comment_id"]
        val list = comments.values.filter { c ->
            (r.qp("dynamic_id") ?: c.dynamicId) == c.dynamicId && (r.qp("user_id") ?: c.userId) == c.userId &&
                (r.qp("reply_user_id") ?: c.replyUserId) == c.replyUserId &&
                (me == null || c.userId == me || c.replyUserId == me) &&
                (if (top == null) c.topDynamicCommentId.isEmpty() else top.isEmpty() || c.topDynamicCommentId == top)
        }
        // The comment list always sorts by createTime whatever column is named. Only the direction
        // from sort counts.
        page(r, sorted(list, r.q["sort"], "create_time,desc") { c, _ -> c.createTime }) { commentJson(it, r.viewer) }
    }

    // ---- events and promotion ----
    on("GET client/v1/activities/pagination") { r ->
        val v = r.viewer
        // time_status is a bit mask. An event passes when the mask and its timeStatus() share a
        // bit, so time_status=6 keeps events whose status has bit 2 or bit 4 set.
        val mask = r.q["time_status"]?.toIntOrNull()
        val list = events.values.filter { e ->
            val b = biz[e.businessId]!!
            (r.qp("user_id") ?: b.ownerId) == b.ownerId && (r.qp("business_id") ?: b.businessId) == b.businessId &&
                (r.qp("city")?.let { sameCity(b.city, it) } ?: true) && (mask == null || mask and e.timeStatus() != 0) &&
                (v == null || r.q["exclude_user_blacklist"] != "1" || !has("black", v.userId, b.ownerId)) &&
                (v == null || r.q["exclude_user_uninterested"] != "1" || !has("enoint", v.userId, e.activitiesId))
        }
        // Sortable columns are is_top, is_business_top and start_time. Anything else sorts by
        // createTime.
        page(r, sorted(list, r.q["sort"], "create_time,desc") { e, c ->
            when (c) { "is_top" -> e.isTop; "is_business_top" -> e.isBusinessTop; "start_time" -> e.startTime; else -> e.createTime }
        }) { eventJson(it, v) }
    }
    on("GET client/v1/activities/recommend") { r ->
        val t = now()
        val tag = r.qp("business_tag_id")
        // One timestamp t serves every check. An event shows only while one of its booked slots
        // covers t (start <= t < start + 2h) and its tag and city match.
        events.values.filter { e ->
            val b = biz[e.businessId]!!
            e.timeStatus(t) != 4 && tagMatch(b.tagId, tag) && (r.qp("city")?.let { sameCity(b.city, it) } ?: true) &&
                slots.any { it.activitiesId == e.activitiesId && it.start <= t && t < it.start + 2 * HOUR }
        }.map { eventJson(it, r.viewer) }
    }
    // Reading r.me makes login required for the type list.
    on("GET client/v1/activities/type") { r -> r.me; seed.arr("eventTypes") }
    on("POST client/v1/activities/collection") { r -> relPut("ecollect", r.me.userId, event(r.need("activities_id")).activitiesId); r.msg = "Collected"; null }
    on("DELETE client/v1/activities/collection") { r -> relDel("ecollect", r.me.userId, event(r.need("activities_id")).activitiesId); r.msg = "Cancelled"; null }
    on("DELETE client/v1/uninterested/activities") { r ->
        relPut("enoint", r.me.userId, event(r.need("activities_id")).activitiesId); r.msg = "You will see less of this"; null
    }
    on("DELETE client/v1/activities") { r ->
        val e = ownEvent(r)
        // Deleting an event also removes its booked promotion slots.
        events.remove(e.activitiesId); slots.removeAll { it.activitiesId == e.activitiesId }
        r.msg = "Deleted"; null
    }
    // These toggles flip the flag on each call, and the message reports the new state.
    on("PATCH client/v1/activities/is_business_top") { r -> ownEvent(r).run { isBusinessTop = !isBusinessTop; r.msg = if (isBusinessTop) "Pinned" else "Unpinned" }; null }
    on("PATCH client/v1/activities/collect_works/show_collect") { r -> ownEvent(r).run { showCollect = !showCollect; r.msg = if (showCollect) "Entries open" else "Entries closed" }; null }
    on("PATCH client/v1/activities/collect_works/show_result") { r -> ownEvent(r).run { showResult = !showResult; r.msg = if (showResult) "Results shown" else "Results hidden" }; null }
    on("GET client/v1/activities/recommend/date") { r ->
        val e = ownEvent(r, r.qneed("activities_id"))
        val city = biz[e.businessId]!!.city
        val date = r.qneed("date")
        // Returns the labels of slots that cannot be booked. A slot is blocked if it has ended,
        // starts at or after the event's end, is already booked by this event, or is full. A slot
        // is full when the count of bookings in the city reaches recommendCapacity, which defaults
        // to 1.
        obj("disableRecommendDate" to SLOTS.filter { s ->
            val start = parseTime("$date ${s.take(5)}:00")
            start + 2 * HOUR <= now() || start >= e.endTime || slots.any { it.start == start && it.activitiesId == e.activitiesId } ||
                slots.count { it.start == start && sameCity(it.city, city) } >= (seed.i("recommendCapacity") ?: 1)
        })
    }
    on("GET client/v1/activities/recommend/datetime") { r ->
        val e = ownEvent(r, r.qneed("activities_id"))
        // Booked slots are sorted by start and grouped per day, with the day formatted by the
        // pattern shown. Each start hour maps back to its SLOTS label, so 14:00 becomes index 7,
        // "14:00-16:00".
        obj("dateOption" to slots.filter { it.activitiesId == e.activitiesId }.sortedBy { it.start }.groupBy { fmt(it.start, "yyyy年MM月dd日") }
            .map { (d, l) -> mapOf("date" to d, "option" to l.map { SLOTS[fmt(it.start, "HH")!!.toInt() / 2] }) })
    }
    on("POST client/v1/activities/recommend") { r ->
        val e = ownEvent(r)
        val owner = r.me
        val city = biz[e.businessId]!!.city
        val cap = seed.i("recommendCapacity") ?: 1
        val wanted = (r.arr("recommend") ?: JsonArray()).map { it.asJsonObject }.map { o ->
            val s = o.s("start_time") ?: ""
            val m = Regex("(\\d{4}-\\d{2}-\\d{2}) (\\d{2}):00:00").matchEntire(s)
            // A start must be on an even hour from 00 to 22 with :00:00, matching a SLOTS
            // boundary.
            if (m == null || m.groupValues[2].toInt() % 2 != 0 || m.groupValues[2].toInt() > 22) throw Fail(400, "Bad slot start $s")
            val start = parseTime(s)
            // The end must be exactly two hours after the start. A missing or malformed end gives
            // 400.
            if (parseTime(o.s("end_time")) - start != 2 * HOUR) throw Fail(400, "A slot lasts 2 hours: $s")
            if (start + 2 * HOUR <= now() || start >= e.endTime) throw Fail(400, "Slot $s is over or after the event")
            if (slots.any { it.start == start && it.activitiesId == e.activitiesId }) throw Fail(400, "Slot $s is already booked")
            // Capacity counts only bookings already stored in the city, not the other slots in
            // this same request.
            if (slots.count { it.start == start && sameCity(it.city, city) } >= cap) throw Fail(400, "Slot $s is full")
            start
        }.distinct()
        if (wanted.isEmpty()) throw Fail(400, "Pick at least one slot")
        // Each slot costs twice recommendScore. With recommendScore 5, three slots cost 30 points.
        val each = initInt("recommendScore") * 2
        // The check covers the whole request. If points fall short, no slot is booked and nothing
        // is deducted.
        if (owner.score < each * wanted.size) throw Fail(400, "Not enough points: ${each * wanted.size} needed, you have ${owner.score}")
        owner.score -= each * wanted.size
        wanted.forEach { slots += SlotRow(e.activitiesId, city, it, each) }
        r.msg = "Promotion booked"; null
    }

    // ---- misc ----
    on("GET client/v1/report/type") { seed.arr("reportTypes") }
    on("POST client/v1/report") { r ->
        val me = r.me
        val id = r.need("table_id")
        // table must name one of the three stored kinds, and the id must exist in that kind's map.
        val exists = when (r.need("table")) {
            "Dynamic" -> moments.containsKey(id); "DynamicComment" -> comments.containsKey(id); "Activities" -> events.containsKey(id)
            else -> throw Fail(400, "Unknown table; use Dynamic, DynamicComment or Activities")
        }
        if (!exists) throw Fail(404, "Nothing to report")
        // type must equal one of the seed's reportTypes strings exactly.
        if (seed.arr("reportTypes").none { it.asString == r.need("type") }) throw Fail(400, "Unknown report type")
        // The whole body is stored camelCased, stamped with the reporter's userId and createTime.
        reports += camel(r.body).asJsonObject.put("userId" to me.userId, "createTime" to fmt(now()))
        r.msg = "Thanks, we will look into it"; null
    }
    on("POST client/v1/feedback") { r ->
        val me = r.me
        r.need("content")
        feedbacks += camel(r.body).asJsonObject.put("userId" to me.userId, "createTime" to fmt(now()))
        r.msg = "Thanks for your feedback"; null
    }
    on("POST client/v1/city_partner") { r ->
        val me = r.me
        r.need("name"); r.need("mobile")
        cityPartners += camel(r.body).asJsonObject.put("userId" to me.userId, "createTime" to fmt(now()))
        r.msg = "Application received, we will call you"; null
    }
    on("GET client/v1/user_coupon/pagination") { r ->
        val me = r.me
        val type = r.qp("coupon_type")
        // coupon_type filters by the prize template's type. The list is reversed from the store's
        // iteration order.
        page(r, userCoupons.values.filter { it.userId == me.userId && (type == null || coupons[it.couponId]?.s("type") == type) }.reversed()) { couponJson(it) }
    }
    on("GET client/v1/user_coupon") { r ->
        val uc = userCoupons[r.qneed("user_coupon_id")]?.takeIf { it.userId == r.me.userId } ?: throw Fail(404, "No such prize")
        obj("isUsed" to (uc.usedTime != null), "usedTime" to fmt(uc.usedTime))
    }
    on("GET client/v1/business_background/pagination") { r ->
        r.me
        // Wallpapers sort by their numeric sort field, descending by default, and are returned
        // exactly as stored in the seed.
        page(r, sorted(seed.arr("wallpapers").map { it.asJsonObject }, r.q["sort"], "sort,desc") { w, _ -> w.i("sort") }) { it }
    }
    // No login is needed. The text is encoded as a 360x360 black-and-white QR PNG.
    on("GET common/v1/qrcode") { r -> Raw("image/png", qrPng(r.qneed("text"))) }
}
