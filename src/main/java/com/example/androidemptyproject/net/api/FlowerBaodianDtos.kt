/*
 * The content server's data types. Properties are named as the app reads them; the JSON names
 * are snake_case.
 */
package com.example.androidemptyproject.net.api

import com.google.gson.annotations.SerializedName

/** A plain list payload: `{"items": [...]}`. */
data class FlowerItemsData<T>(
    val items: List<T>,
)

data class FlowerModuleDto(
    val code: String,
    val name: String,
    val subtitle: String,
    val sort: Int,
)

data class FlowerCategoryDto(
    val id: Int,
    @SerializedName("module_code") val moduleCode: String,
    @SerializedName("module_name") val moduleName: String,
    val name: String,
    @SerializedName("icon_emoji") val iconEmoji: String,
    @SerializedName("cover_url") val coverUrl: String?,
    /** The parent type key (succulent, foliage, …) that CareParentTypeLabels groups by. */
    @SerializedName("parent_type_key") val parentTypeValue: String?,
    val sort: Int,
)

data class FlowerArticleDto(
    val id: Int,
    @SerializedName("module_code") val moduleCode: String,
    @SerializedName("module_name") val moduleName: String,
    @SerializedName("category_id") val categoryId: Int,
    val title: String,
    val subtitle: String?,
    val summary: String?,
    @SerializedName("cover_url") val coverUrl: String?,
    @SerializedName("view_count") val viewCount: Int,
    @SerializedName("like_count") val likeCount: Int,
    @SerializedName("content_html") val contentHtml: String?,
    val sort: Int,
    @SerializedName("category_name") val categoryName: String? = null,
)

data class FlowerArticleListData(
    val items: List<FlowerArticleDto>,
    val total: Int,
    val page: Int,
    @SerializedName("page_size") val pageSize: Int,
)

/**
 * One month of a sowing calendar. Each task field lists plant names joined with "、", or "—"
 * when there is nothing to do.
 */
data class FlowerCalendarRowDto(
    val id: Int,
    @SerializedName("module_code") val moduleCode: String,
    val region: String,
    val month: Int,
    val sowing: String?,
    val planting: String?,
    val cutting: String?,
    val repotting: String?,
    val highlight: String?,
)
