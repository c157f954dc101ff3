package com.pelranor.android

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.edit
import androidx.preference.PreferenceManager
import com.pelranor.android.model.InitializeInfo
import com.pelranor.android.model.User
import com.pelranor.android.rest.CommonApi
import com.pelranor.stub.server.BackendServer
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * Test plumbing: the backend stand-in on loopback (the app's api.base.url setting points at it),
 * a real SMS login through the app's own model calls, and waiting on the main looper while
 * OkHttp's threads answer.
 */
object TestSupport {

    init {
        // The build reserves the port and sets api.base.url to it before the app's first request
        BackendServer.start(System.getProperty("backend.port")?.toInt() ?: 0)
        if (System.getProperty("api.base.url") == null) System.setProperty("api.base.url", BackendServer.baseUrl)
    }

    /** Starts the backend stand-in once per JVM; call it before the app's first request. */
    fun backend(): BackendServer = BackendServer

    /** Runs what is queued on the main looper. */
    fun idleMain() = shadowOf(Looper.getMainLooper()).idle()

    /** Lets answers still in flight from the previous test arrive, so they can't touch this one. */
    fun settle() {
        Thread.sleep(300)
        idleMain()
    }

    /** Idles the main looper until [done] holds, failing after [timeoutMs]. */
    fun waitFor(timeoutMs: Long = 10_000, done: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            idleMain()
            if (done()) return
            assertTrue("timed out waiting", System.currentTimeMillis() < end)
            Thread.sleep(20)
        }
    }

    /**
     * Logs in by mobile and SMS code the way LoginActivity does: the code is read from what the
     * SMS gateway was asked to send, the three credentials are stored, then the user is loaded.
     */
    fun loginAs(mobile: String): User {
        backend()
        var loaded = false
        InitializeInfo.load { loaded = true }
        waitFor { loaded }
        var sent: Boolean? = null
        CommonApi.requestValidateCode(mobile) { success, _, _ -> sent = success }
        waitFor { sent != null }
        var done: Boolean? = null
        User.login(mobile, BackendServer.lastCode(mobile)!!) { success, body, _ ->
            if (success) PreferenceManager.getDefaultSharedPreferences(App.self).edit(commit = true) {
                putString("userId", body!!.get("userId").asString)
                putString("token", body.get("token").asString)
                putString("tokenPassword", body.get("tokenPassword").asString)
            }
            done = success
        }
        waitFor { done != null }
        assertTrue(done!!)
        var refreshed = false
        User.refreshInfo { refreshed = true }
        waitFor { refreshed }
        return User.self!!
    }
}

/** Lets [ms] of app time pass on the main looper (timers, delayed posts, animations, frames). */
fun pass(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

/** What a user reads: the texts of the visible TextViews under this view. */
fun View.texts(): List<String> = when {
    visibility != View.VISIBLE -> emptyList()
    this is ViewGroup -> (0 until childCount).flatMap { getChildAt(it).texts() }
    this is TextView -> listOfNotNull(text?.toString()?.takeIf { it.isNotEmpty() })
    else -> emptyList()
}

/** Waits until the screen under [view] shows [text], letting frames pass so lists lay out. */
fun waitForText(view: View, text: String) = TestSupport.waitFor {
    pass(20)
    view.texts().any { it.contains(text) }
}

/** Runs a model call and waits for its callback; returns (success, data). */
fun <T> call(start: ((Boolean, T?, String?) -> Unit) -> Any): Pair<Boolean, T?> {
    var result: Pair<Boolean, T?>? = null
    start { ok, data, _ -> result = ok to data }
    TestSupport.waitFor { result != null }
    return result!!
}

/** The visible TextView under this view whose text contains [text]. */
fun View.textView(text: String): TextView = when {
    visibility != View.VISIBLE -> null
    this is TextView -> takeIf { it.text.contains(text) }
    this is ViewGroup -> (0 until childCount).asSequence().mapNotNull { runCatching { getChildAt(it).textView(text) }.getOrNull() }.firstOrNull()
    else -> null
} ?: throw AssertionError("no \"$text\" on screen")

/** The first view of type [T] under this one that satisfies [test]. */
inline fun <reified T : View> View.find(noinline test: (T) -> Boolean): T =
    views().filterIsInstance<T>().firstOrNull(test) ?: throw AssertionError("no such ${T::class.java.simpleName} on screen")

/** This view and all views under it. */
fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())

/** Brings [cls] up as Android would, with [intent] or a plain one. */
fun <T : Activity> start(cls: Class<T>, intent: Intent? = null): T =
    Robolectric.buildActivity(cls, intent ?: Intent(App.self, cls)).setup().get().also { pass(50) }

/** The activity this one started last. */
fun Activity.started(): Intent = shadowOf(this).nextStartedActivity

fun Intent.target(): String = component!!.className

/** Puts a picture file where the device's gallery finds it. */
fun galleryFile(name: String): java.io.File =
    java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), name)
        .apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)) }

/**
 * The user picks [names] in the picker [host] just opened and taps Done; the picker's answer goes back
 * to [host] as the system would deliver it.
 */
fun pickInGallery(host: Activity, vararg names: String) {
    val request = shadowOf(host).nextStartedActivityForResult
    val picker = start(com.luck.picture.lib.PictureSelectorActivity::class.java, request.intent)
    val root = picker.window.decorView
    names.forEach { name -> root.find<android.widget.CheckBox> { it.text == name }.isChecked = true }
    root.find<android.widget.Button> { it.text == "Done" }.performClick()
    shadowOf(host).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
}

/** The showing dialog (or sheet) that shows [text], once it is up. */
fun dialogWith(text: String): android.app.Dialog {
    var found: android.app.Dialog? = null
    TestSupport.waitFor {
        pass(20)
        found = org.robolectric.shadows.ShadowDialog.getShownDialogs().lastOrNull { it.isShowing && it.window!!.decorView.texts().any { t -> t.contains(text) } }
        found != null
    }
    return found!!
}

/** Taps the row [text] of the dialog or sheet that shows it. */
fun tapInDialog(text: String) {
    dialogWith(text).window!!.decorView.textView(text).performClick()
    pass(50)
}
