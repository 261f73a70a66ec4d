/*
 * Wraps an article's HTML body in a page styled with the app's colours for the WebView.
 */
package com.example.androidemptyproject.util

import android.content.Context
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R

object HtmlThemeHelper {
    fun wrapArticleHtml(context: Context, html: String): String {
        val ink = cssColor(context, R.color.ink)
        val leaf = cssColor(context, R.color.leaf)
        val muted = cssColor(context, R.color.ink_muted)
        return """<!DOCTYPE html><html><head><meta charset="utf-8">
<meta name="viewport" content="width=device-width, initial-scale=1">
<style>body{color:$ink;font-size:16px;line-height:1.7;margin:0;padding:0 4px}
h2,h3{color:$leaf}li{margin:4px 0}small{color:$muted}img{max-width:100%}</style>
</head><body>$html</body></html>"""
    }

    private fun cssColor(context: Context, res: Int): String =
        String.format("#%06X", ContextCompat.getColor(context, res) and 0xFFFFFF)
}
