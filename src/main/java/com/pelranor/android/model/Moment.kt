/*
 * Represents a posted moment with text, optional images and videos, author and business info, and
 * its like, comment, light and collection state, and flattens it into a Parcel for passing between
 * Android components. Creator rebuilds it by reading the fields in exactly the order writeToParcel
 * writes them. The companion's load and publish, and the instance actions keyed by dynamicId, each
 * enqueue a Retrofit call from Client.api with the callback wrapped in RetrofitCallback. Each of
 * them returns the Call so the caller can cancel it.
 */
package com.pelranor.android.model

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.pelranor.android.R
import com.pelranor.android.rest.Client
import com.pelranor.android.rest.ListWrapper
import com.pelranor.android.rest.RetrofitCallback
import retrofit2.Call
import java.util.Date

/**
 * The var fields can be changed in place after construction, and writeToParcel writes whatever
 * values they hold at that moment.
 */
class Moment(
    val userId: String,
    val content: String,
    val image: List<Image>?,
    val video: List<Video>?,
    var likeCount: Int = 0,
    var isLike: Boolean = false,
    val userInfo: UserInfo,
    val businessInfo: BusinessInfo,
    var dynamicCommentCount: Int = 0,
    val dynamicId: String,
    val createTime: Date,
    var light: Int,
    var isCollection: Boolean = false,
) : Parcelable {

    /**
     * Writes only url, and Creator reads it back with !!, so a null string at that position
     * throws.
     */
    data class Image(
        val url: String
    ) : Parcelable {
        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(
            dest: Parcel,
            flags: Int
        ) {
            dest.writeString(url)
        }

        class Creator : Parcelable.Creator<Image> {
            override fun createFromParcel(source: Parcel): Image {
                return Image(source.readString()!!)
            }

            override fun newArray(size: Int): Array<Image?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Image> = Creator()
        }
    }

    /**
     * videoUrl is written before coverUrl, and Creator must read them in that same order.
     */
    data class Video(
        val videoUrl: String,
        val coverUrl: String
    ) : Parcelable {

        override fun describeContents(): Int {
            return 0
        }

        override fun writeToParcel(
            dest: Parcel,
            flags: Int
        ) {
            dest.writeString(videoUrl)
            dest.writeString(coverUrl)
        }

        class Creator : Parcelable.Creator<Video> {
            override fun createFromParcel(source: Parcel): Video {
                return Video(source.readString()!!, source.readString()!!)
            }

            override fun newArray(size: Int): Array<Video?> {
                return arrayOfNulls(size)
            }
        }

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<Video> = Creator()
        }
    }

    class Creator : Parcelable.Creator<Moment> {
        override fun createFromParcel(source: Parcel): Moment {
            // The arguments follow the constructor's order, which is also the order writeToParcel
            // writes the fields.
            return Moment(
                source.readString()!!,
                source.readString()!!,
                if (source.readInt() != 0) ArrayList<Image>().apply {
                    source.readInt().let { size ->
                        for (i in 0 until size) {
                            add(Image.CREATOR.createFromParcel(source))
                        }
                    }
                } else null,
                if (source.readInt() != 0) ArrayList<Video>().apply {
                    source.readInt().let { size ->
                        for (i in 0 until size) {
                            add(Video.CREATOR.createFromParcel(source))
                        }
                    }
                } else null,
                source.readInt(),
                if (source.readInt() == 0) false else true,
                UserInfo.CREATOR.createFromParcel(source),
                BusinessInfo.CREATOR.createFromParcel(source),
                source.readInt(),
                source.readString()!!,
                source.readSerializable() as Date,
                source.readInt(),
                if (source.readInt() == 0) false else true
            )
        }

        override fun newArray(size: Int): Array<Moment?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    /**
     * Any new field has to be written here and read in Creator.createFromParcel at the same
     * position, or every later field is read from the wrong offset.
     */
    override fun writeToParcel(
        dest: Parcel,
        flags: Int
    ) {
        dest.writeString(userId)
        dest.writeString(content)
        // A null list writes a single 0. An empty list writes 1 and then size 0, so it comes back
        // as an empty list, not null.
        if (image != null) {
            dest.writeInt(1)
            dest.writeInt(image.size)
            for (item in image) {
                item.writeToParcel(dest, 0)
            }
        } else dest.writeInt(0)
        if (video != null) {
            dest.writeInt(1)
            dest.writeInt(video.size)
            for (item in video) {
                item.writeToParcel(dest, 0)
            }
        } else dest.writeInt(0)
        dest.writeInt(likeCount)
        // Booleans are stored as 1 or 0, and the reader treats any nonzero value as true.
        dest.writeInt(if (isLike) 1 else 0)
        userInfo.writeToParcel(dest, 0)
        businessInfo.writeToParcel(dest, 0)
        dest.writeInt(dynamicCommentCount)
        dest.writeString(dynamicId)
        // The Date goes in as a Serializable, and Creator casts it back to Date.
        dest.writeSerializable(createTime)
        dest.writeInt(light)
        dest.writeInt(if (isCollection) 1 else 0)
    }

    /**
     * Maps light to a drawable using the two thresholds in dynamicLight. With thresholds [10, 50]:
     * 0 gives light, 1 to 10 give light_1, 11 to 50 give light_2, and 51 or more give light_3.
     */
    val lightImageRes: Int
        get() {
            // InitializeInfo.self must be set and dynamicLight must have at least two entries,
            // otherwise this getter throws.
            val dynamicLight = InitializeInfo.self!!.light.dynamicLight
            // The first matching branch wins, so a negative light falls through to light_3. If
            // dynamicLight[0] is not below dynamicLight[1], the light_2 range is empty.
            return when (light) {
                0 -> R.drawable.light
                in 1..dynamicLight[0] -> R.drawable.light_1
                in dynamicLight[0] + 1..dynamicLight[1] -> R.drawable.light_2
                else -> R.drawable.light_3
            }
        }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Moment> = Creator()

        /**
         * 加载动态
         */
        fun load(
            query: Map<String, String>,
            callback: (ok: Boolean, data: ListWrapper<Moment>?, errorMsg: String) -> Unit
        ): Call<*> {
            val call = Client.api.loadMoment(query)

            call.enqueue(RetrofitCallback(callback))

            return call
        }

        /**
         * 发布动态
         */
        fun publish(
            body: JsonObject,
            callback: (ok: Boolean, data: JsonNull?, errorMsg: String) -> Unit
        ): Call<*> {
            val call = Client.api.publishMoment(body)

            call.enqueue(RetrofitCallback(callback))

            return call
        }
    }

    /**
     * 点亮
     */
    fun lightUp(callback: (ok: Boolean, data: JsonNull?, errorMsg: String) -> Unit): Call<*> {
        val body = JsonObject()
        // The body is {"dynamic_id": dynamicId}, the same shape that every instance action here
        // sends.
        body.addProperty("dynamic_id", dynamicId)
        val call = Client.api.lightUpMoment(body)

        // The request runs asynchronously, and cancelling the returned Call stops it.
        call.enqueue(RetrofitCallback(callback))

        return call
    }

    /**
     * 取消点亮
     */
    fun lightOff(callback: (ok: Boolean, data: JsonNull?, errorMsg: String) -> Unit): Call<*> {
        val body = JsonObject()
        body.addProperty("dynamic_id", dynamicId)
        val call = Client.api.lightOffMoment(body)

        call.enqueue(RetrofitCallback(callback))

        return call
    }

    /**
     * 不感兴趣
     */
    fun notInterest(callback: (ok: Boolean, data: JsonNull?, errorMsg: String) -> Unit): Call<*> {
        val body = JsonObject()
        body.addProperty("dynamic_id", dynamicId)
        val call = Client.api.dynamicNotInterest(body)

        call.enqueue(RetrofitCallback(callback))

        return call
    }

    /**
     * 收藏动态
     */
    fun collect(callback: (ok: Boolean, data: JsonNull?, errorMsg: String) -> Unit): Call<*> {
        val body = JsonObject()
        body.addProperty("dynamic_id", dynamicId)
        val call = Client.api.collectMoment(body)

        call.enqueue(RetrofitCallback(callback))

        return call
    }

    /**
     * 取消收藏动态
     */
    fun removeCollect(callback: (ok: Boolean, data: JsonNull?, errorMsg: String) -> Unit): Call<*> {
        val body = JsonObject()
        body.addProperty("dynamic_id", dynamicId)
        val call = Client.api.deleteCollectMoment(body)

        call.enqueue(RetrofitCallback(callback))

        return call
    }

    /**
     * 删除动态
     */
    fun delete(callback: (ok: Boolean, data: JsonNull?, errorMsg: String) -> Unit): Call<*> {
        val body = JsonObject()
        body.addProperty("dynamic_id", dynamicId)
        val call = Client.api.deleteMoment(body)

        call.enqueue(RetrofitCallback(callback))

        return call
    }
}
