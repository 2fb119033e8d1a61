/*
 * Builds tappable rows inside the parent layout and keeps each subtitle TextView with the function
 * that produced it. That lets refresh recompute every subtitle, in the order the rows were added.
 */
package com.telsavio.pocptt

import android.widget.LinearLayout
import android.widget.TextView

/** The rows of a settings screen: a title, a subtitle re-read on [refresh], and a tap action. */
internal class RowList(private val parent: LinearLayout) {
    private val subtitles = ArrayList<Pair<TextView, () -> String>>()

    fun add(title: String, subtitle: () -> String, onTap: () -> Unit) {
        val ctx = parent.context
        // 16 dp converted to pixels, for example 32 at density 2.0.
        val pad = (16 * ctx.resources.displayMetrics.density).toInt()
        val sub = TextView(ctx).apply { text = subtitle() }
        parent.addView(LinearLayout(ctx).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(pad, pad, pad, pad)
            addView(TextView(ctx).apply { text = title; textSize = 18f })
            addView(sub)
            // The listener sits on the row layout, so a tap anywhere on the title, the subtitle or
            // the padding runs onTap.
            setOnClickListener { onTap() }
        })
        subtitles.add(sub to subtitle)
    }

    fun refresh() {
        for ((view, subtitle) in subtitles) view.text = subtitle()
    }
}
