package com.pelranor.android.screens

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.pelranor.android.TestSupport.waitFor
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/** Puts a picture file where the device's gallery finds it. */
fun galleryFile(name: String): java.io.File =
    java.io.File(android.os.Environment.getExternalStoragePublicDirectory(android.os.Environment.DIRECTORY_PICTURES), name)
        .apply { parentFile!!.mkdirs(); writeBytes(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte(), 1, 2, 3)) }

/**
 * The user picks [names] in the picker [host] just opened and taps Done; the picker's answer goes back
 * to [host] as the system would deliver it.
 */
fun pickInGallery(host: android.app.Activity, vararg names: String) {
    val request = shadowOf(host).nextStartedActivityForResult
    val picker = org.robolectric.Robolectric.buildActivity(com.luck.picture.lib.PictureSelectorActivity::class.java, request.intent).setup().get()
    val root = picker.window.decorView
    names.forEach { name -> root.find<android.widget.CheckBox> { it.text == name }.isChecked = true }
    root.find<android.widget.Button> { it.text == "Done" }.performClick()
    shadowOf(host).receiveResult(request.intent, shadowOf(picker).resultCode, shadowOf(picker).resultIntent)
}

/** The first view of type [T] under this one that satisfies [test]. */
inline fun <reified T : View> View.find(noinline test: (T) -> Boolean): T =
    views().filterIsInstance<T>().firstOrNull(test) ?: throw AssertionError("no such ${T::class.java.simpleName} on screen")

/** This view and all views under it. */
fun View.views(): List<View> = listOf(this) + ((this as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { g.getChildAt(it).views() } } ?: emptyList())
