package com.dorlaria.driver

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

/** Every text the activity's views show, in order, one per line. */
fun screenText(activity: Activity): String = texts(activity.window.decorView).joinToString("\n")

private fun texts(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else -> emptyList()
}
