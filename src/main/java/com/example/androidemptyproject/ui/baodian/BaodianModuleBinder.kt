/*
 * Builds the 宝典 module row: one tile per module (icon and name), tagged with its code, and marks
 * the selected one. The "folio_ttb_hub" style that CategoryFragment passes is the one row style
 * the app has, so bind and updateSelection take it only to stay paired.
 */
package com.example.androidemptyproject.ui.baodian

import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.example.androidemptyproject.R
import com.example.androidemptyproject.net.api.FlowerModuleDto

object BaodianModuleBinder {

    fun bind(
        style: String,
        row: LinearLayout,
        items: List<FlowerModuleDto>,
        inflater: LayoutInflater,
        icons: Map<String, Int>,
        onSelect: (String) -> Unit,
    ) {
        row.removeAllViews()
        items.sortedBy { it.sort }.forEach { module ->
            val tile = inflater.inflate(R.layout.item_module_tab, row, false)
            tile.tag = module.code
            tile.findViewById<TextView>(R.id.tv_name).text = module.name.ifBlank { module.code }
            tile.findViewById<ImageView>(R.id.iv_icon).setImageResource(icons[module.code] ?: R.drawable.ic_mod_wiki)
            tile.setOnClickListener { onSelect(module.code) }
            row.addView(tile)
        }
    }

    fun updateSelection(row: LinearLayout, code: String, style: String) {
        for (i in 0 until row.childCount) {
            val tile = row.getChildAt(i)
            val selected = tile.tag == code
            tile.isSelected = selected
            tile.setBackgroundResource(if (selected) R.drawable.bg_chip_selected else R.drawable.bg_chip_outline)
            tile.findViewById<TextView>(R.id.tv_name).setTextColor(
                ContextCompat.getColor(row.context, if (selected) R.color.leaf else R.color.ink_muted),
            )
        }
    }
}
