/*
 * Models a comment on a moment, with its author info and an optional moment, and carries it
 * through Parcels. writeToParcel and CREATOR walk the fields in one fixed order, nesting UserInfo
 * and a flagged Moment inline. The companion's load and reply start Retrofit calls through
 * Client.api, enqueue them with the caller's lambda wrapped in RetrofitCallback, and return the
 * Call.
 */
package com.pelranor.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.rest.Client
import com.pelranor.android.rest.ListWrapper
import com.pelranor.android.rest.RetrofitCallback
import retrofit2.Call
import java.util.Date

class Comment(
    val userId: String,
    val dynamicId: String,
    val content: String,
    val createTime: Date,
    val userInfo: UserInfo,
    var dynamicCommentCount: Int = 0,
    val dynamicCommentId: String,
    val dynamic: Moment?
) : Parcelable {


    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(userId)
        parcel.writeString(dynamicId)
        parcel.writeString(content)
        // The Date goes in as a Serializable, so CREATOR casts readSerializable back to Date.
        parcel.writeSerializable(createTime)
        // UserInfo is written inline at this position, so CREATOR reads it straight back with
        // UserInfo.CREATOR at the same point.
        userInfo.writeToParcel(parcel, 0)
        parcel.writeInt(dynamicCommentCount)
        parcel.writeString(dynamicCommentId)
        // A presence flag comes before the moment: 1 means a Moment follows and 0 means none,
        // matching the readInt check in CREATOR.
        if (dynamic != null) {
            parcel.writeInt(1)
            dynamic.writeToParcel(parcel, 0)
        } else {
            parcel.writeInt(0)
        }
    }

    override fun describeContents() = 0

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Comment> = object : Parcelable.Creator<Comment> {
            override fun createFromParcel(source: Parcel) = Comment(
                source.readString(),
                source.readString(),
                source.readString(),
                source.readSerializable() as Date,
                UserInfo.CREATOR.createFromParcel(source),
                source.readInt(),
                source.readString(),
                if (source.readInt() == 0) null else Moment.CREATOR.createFromParcel(source)
            )

            override fun newArray(size: Int) = arrayOfNulls<Comment>(size)
        }

        /**
         * Returns the already-enqueued Call so the caller can keep it, for example to cancel the
         * request.
         */
        fun load(
            queryMap: Map<String, String>,
            callback: (success: Boolean, data: ListWrapper<Comment>?, msg: String) -> Unit
        ): Call<*> {
            return Client.api.loadComments(queryMap).also {
                it.enqueue(RetrofitCallback(callback))
            }
        }

        fun reply(
            content: String,
            momentId: String,
            commentId: String? = null,
            callback: (success: Boolean, data: JsonNull?, msg: String) -> Unit
        ): Call<*> {
            // Content and dynamic_id are always sent; reply_dynamic_comment_id is added only when
            // commentId is given, so a null commentId yields a two-property body.
            return Client.api.postComment(JsonObject().run {
                addProperty("content", content)
                addProperty("dynamic_id", momentId)
                commentId?.let { addProperty("reply_dynamic_comment_id", it) }
                this
            }).also {
                it.enqueue(RetrofitCallback(callback))
            }
        }
    }

    /**
     * Comment author. The nickname and head image may be null, and the three fields are parcelled
     * in declaration order.
     */
    data class UserInfo(
        val nickName: String?,
        val headImage: String?,
        val userId: String
    ) : Parcelable {
        override fun writeToParcel(parcel: Parcel, flags: Int) {
            parcel.writeString(nickName)
            parcel.writeString(headImage)
            parcel.writeString(userId)
        }

        override fun describeContents() = 0

        companion object {

            @JvmField
            val CREATOR: Parcelable.Creator<UserInfo> = object : Parcelable.Creator<UserInfo> {
                override fun createFromParcel(source: Parcel) = UserInfo(
                    source.readString(),
                    source.readString(),
                    source.readString()
                )

                override fun newArray(size: Int) = arrayOfNulls<UserInfo>(size)
            }
        }
    }
}
