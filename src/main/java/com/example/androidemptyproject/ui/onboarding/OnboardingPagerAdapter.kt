/*
 * The onboarding pages: each an illustration, a title and a subtitle, shown by ViewPager2 through
 * item_onboarding_page.
 */
package com.example.androidemptyproject.ui.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import androidx.recyclerview.widget.RecyclerView
import com.example.androidemptyproject.R

data class OnboardingPage(
    @DrawableRes val imageRes: Int,
    @StringRes val titleRes: Int,
    @StringRes val subtitleRes: Int,
)

class OnboardingPagerAdapter(
    private val pages: List<OnboardingPage>,
) : RecyclerView.Adapter<OnboardingPagerAdapter.VH>() {

    class VH(v: View) : RecyclerView.ViewHolder(v) {
        val image: ImageView = v.findViewById(R.id.iv_illus)
        val title: TextView = v.findViewById(R.id.tv_title)
        val subtitle: TextView = v.findViewById(R.id.tv_subtitle)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): VH =
        VH(LayoutInflater.from(parent.context).inflate(R.layout.item_onboarding_page, parent, false))

    override fun onBindViewHolder(holder: VH, position: Int) {
        val page = pages[position]
        holder.image.setImageResource(page.imageRes)
        holder.title.setText(page.titleRes)
        holder.subtitle.setText(page.subtitleRes)
    }

    override fun getItemCount() = pages.size
}
