/*
 * Represents one activity listing and sends its actions and list queries to the REST API. Each
 * instance method puts activitiesId into a JSON body under activities_id, enqueues the call with a
 * RetrofitCallback bound to the caller's callback, and returns the Call so it can be cancelled.
 * The companion does the same for queries that need no instance. Equality depends on activitiesId
 * alone.
 */
package com.pelranor.android.model

import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.rest.Client
import com.pelranor.android.rest.ListWrapper
import com.pelranor.android.rest.RetrofitCallback

import retrofit2.Call

import java.util.Date

class Event(
    val activitiesId: String,
    val type: String,
    val typeName: String,
    val preview: String,
    val title: String,
    val cover: String,
    val startTime: Date,
    val endTime: Date,
    val businessInfo: BusinessInfo,
    val userInfo: UserInfo,
    var isBusinessTop: Boolean,
    var isTop: Boolean,
    var isCollection: Boolean,
    val option: Option,
    val timeStatus: Int
) {
    /**
     * Every action method below follows this shape, and none of them changes isCollection, isTop,
     * isBusinessTop or option, so those keep their loaded values until assigned.
     */
    fun collect(callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val req = Client.api.collectEvent(JsonObject().apply {
            addProperty("activities_id", activitiesId) // 活动表id
        })
        // The request is enqueued asynchronously, so the callback fires later and the returned
        // Call may still be in flight.
        req.enqueue(RetrofitCallback(callback))
        return req
    }

    fun deleteCollect(callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val req = Client.api.deleteCollectEvent(JsonObject().apply {
            addProperty("activities_id", activitiesId) // 活动表id
        })
        req.enqueue(RetrofitCallback(callback))
        return req
    }

    /**
     * The request carries only activities_id and no target value; the current showCollect flag is
     * not sent.
     */
    fun toggleShowCollect(callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val req = Client.api.toggleShowEventCollect(JsonObject().apply {
            addProperty("activities_id", activitiesId) // 活动表id
        })
        req.enqueue(RetrofitCallback(callback))
        return req
    }

    fun toggleShowResult(callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val req = Client.api.toggleShowEventResult(JsonObject().apply {
            addProperty("activities_id", activitiesId) // 活动表id
        })
        req.enqueue(RetrofitCallback(callback))
        return req
    }

    fun toggleStickTop(callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val req = Client.api.toggleEventStickTop(JsonObject().apply {
            addProperty("activities_id", activitiesId) // 活动表id
        })
        req.enqueue(RetrofitCallback(callback))
        return req
    }

    fun notInterest(callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val req = Client.api.eventNotInterest(JsonObject().apply {
            addProperty("activities_id", activitiesId) // 活动表id
        })
        req.enqueue(RetrofitCallback(callback))
        return req
    }

    fun delete(callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
        val req = Client.api.delEvent(JsonObject().apply {
            addProperty("activities_id", activitiesId) // 活动表id
        })
        req.enqueue(RetrofitCallback(callback))
        return req
    }

    /**
     * Equality ignores every field except activitiesId, so an Event reloaded with isTop flipped
     * still equals the old one, and set or map lookups match across reloads.
     */
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // Comparing javaClass instead of using is rejects subclasses, which keeps equals
        // symmetric.
        if (javaClass != other?.javaClass) return false

        other as Event

        if (activitiesId != other.activitiesId) return false

        return true
    }

    /**
     * Hashes the same single field that equals compares, as the equals/hashCode contract requires.
     */
    override fun hashCode(): Int {
        return activitiesId.hashCode()
    }


    /**
     * Being a data class, Option compares both flags, unlike Event's id-only equality.
     */
    data class Option(

        /**
         * 是否可以公布比赛结果
         */
        var showResult: Boolean,
        /**
         * 是否可以关注活动
         */
        var showCollect: Boolean
    )

    companion object {
        /**
         * The query map is passed on unchanged, and the result comes wrapped in ListWrapper, while
         * recommendEvent returns a bare list.
         */
        fun load(query: Map<String, String>, callback: (Boolean, ListWrapper<Event>?, String) -> Unit): Call<*> {
            val req = Client.api.loadEvent(query)
            req.enqueue(RetrofitCallback(callback))
            return req
        }

        fun recommendEvent(city: String, tagId: String, callback: (Boolean, List<Event>?, String) -> Unit): Call<*> {
            val req = Client.api.recommendEvent(city, tagId)
            req.enqueue(RetrofitCallback(callback))
            return req
        }

        fun selectedSpreadTime(
            query: Map<String, String>, callback: (Boolean, JsonObject?, String) -> Unit
        ): Call<*> {
            val req = Client.api.loadSelectedSpreadTime(query)
            req.enqueue(RetrofitCallback(callback))
            return req
        }

        /**
         * 借助此接口将禁用时间点出来
         */
        fun disableSpreadDate(
            query: Map<String, String>, callback: (Boolean, JsonObject?, String) -> Unit
        ): Call<*> {
            val req = Client.api.loadDisableSpreadDate(query)
            req.enqueue(RetrofitCallback(callback))
            return req
        }

        /**
         * Nothing is added to the body here, so the caller builds the whole JsonObject.
         */
        fun newSpreadTime(body: JsonObject, callback: (Boolean, JsonNull?, String) -> Unit): Call<*> {
            val req = Client.api.newSpreadTime(body)
            req.enqueue(RetrofitCallback(callback))
            return req
        }
    }
}
