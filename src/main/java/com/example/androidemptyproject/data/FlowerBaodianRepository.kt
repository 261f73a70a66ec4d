/*
 * Each query goes to the network through safeApiCall. If that call fails, or if some list calls
 * return no items, the answer comes from BaodianOfflineFallback instead, always wrapped as
 * Success. The fallback exists only when a Context was given. Without one, callers get the network
 * Failure or an empty Success.
 */
package com.example.androidemptyproject.data

import android.content.Context
import com.example.androidemptyproject.net.api.FlowerArticleDto
import com.example.androidemptyproject.net.api.FlowerArticleListData
import com.example.androidemptyproject.net.api.FlowerBaodianApi
import com.example.androidemptyproject.net.api.FlowerCalendarRowDto
import com.example.androidemptyproject.net.api.FlowerCategoryDto
import com.example.androidemptyproject.net.api.FlowerModuleDto
import com.example.androidemptyproject.net.base.BaseRepository
import com.example.androidemptyproject.net.base.NetworkResult

class FlowerBaodianRepository(private val context: Context? = null) : BaseRepository() {

    private val api: FlowerBaodianApi by lazy { retrofitClient.flowerBaodianService }

    /**
     * Built lazily from the application context. It is null when no context was passed, so every
     * `fallback?.let` below then yields null.
     */
    private val fallback by lazy {
        context?.applicationContext?.let { BaodianOfflineFallback(it) }
    }

    suspend fun modules(): NetworkResult<List<FlowerModuleDto>> {
        // Unlike the other list methods, an empty Success is returned as is. The fallback is used
        // only on Failure.
        val result = safeApiCall { api.getModules() }
        return when (result) {
            is NetworkResult.Success -> NetworkResult.Success(result.data.items)
            is NetworkResult.Failure -> fallback?.let { NetworkResult.Success(it.modules()) } ?: result
        }
    }

    suspend fun categories(moduleCode: String): NetworkResult<List<FlowerCategoryDto>> {
        val result = safeApiCall { api.getCategories(moduleCode) }
        return when (result) {
            is NetworkResult.Success -> {
                // An empty server list is replaced by the module's offline categories. Without a
                // fallback it stays an empty Success, not an error.
                if (result.data.items.isNotEmpty()) NetworkResult.Success(result.data.items)
                else fallback?.let { NetworkResult.Success(it.categories(moduleCode)) }
                    ?: NetworkResult.Success(emptyList())
            }
            is NetworkResult.Failure -> fallback?.let { NetworkResult.Success(it.categories(moduleCode)) } ?: result
        }
    }

    suspend fun articles(
        moduleCode: String? = null,
        categoryId: Int? = null,
        page: Int = 1,
        pageSize: Int = 20,
    ): NetworkResult<FlowerArticleListData> {
        // 本地分类 ID 段（>=90000）直接使用离线数据
        if (categoryId != null && categoryId >= BaodianOfflineFallback.LOCAL_CAT_ID_BASE) {
            // With no fallback, the range check has no effect and the request goes to the network.
            fallback?.let {
                return NetworkResult.Success(
                    it.articles(moduleCode, categoryId, page, pageSize),
                )
            }
        }
        val result = safeApiCall { api.getArticles(moduleCode, categoryId, page, pageSize) }
        return when (result) {
            is NetworkResult.Success -> {
                // The original Success is returned unchanged. An empty page with no fallback stays
                // that empty Success.
                if (result.data.items.isNotEmpty()) result
                else fallback?.let {
                    NetworkResult.Success(it.articles(moduleCode, categoryId, page, pageSize))
                } ?: result
            }
            is NetworkResult.Failure -> fallback?.let {
                NetworkResult.Success(it.articles(moduleCode, categoryId, page, pageSize))
            } ?: result
        }
    }

    suspend fun article(id: Int): NetworkResult<FlowerArticleDto> {
        // For ids of 95000 or more, the offline article is tried first. If it is missing, for
        // example id 95001 with no offline entry, the network is still queried.
        if (id >= BaodianOfflineFallback.LOCAL_ARTICLE_ID_BASE) {
            fallback?.article(id)?.let { return NetworkResult.Success(it) }
        }
        val result = safeApiCall { api.getArticle(id) }
        return when (result) {
            is NetworkResult.Success -> result
            is NetworkResult.Failure -> fallback?.article(id)?.let { NetworkResult.Success(it) } ?: result
        }
    }

    suspend fun calendar(
        moduleCode: String,
        month: Int? = null,
        regionName: String? = null,
    ): NetworkResult<List<FlowerCalendarRowDto>> {
        val result = safeApiCall { api.getCalendar(moduleCode, month, regionName) }
        return when (result) {
            is NetworkResult.Success -> {
                // This follows the same empty-list rule as categories. Month and regionName are
                // forwarded unchanged to the offline lookup.
                if (result.data.items.isNotEmpty()) NetworkResult.Success(result.data.items)
                else fallback?.let {
                    NetworkResult.Success(it.calendar(moduleCode, month, regionName))
                } ?: NetworkResult.Success(emptyList())
            }
            is NetworkResult.Failure -> fallback?.let {
                NetworkResult.Success(it.calendar(moduleCode, month, regionName))
            } ?: result
        }
    }

    /**
     * These are the moduleCode values passed to the methods above.
     */
    companion object {
        const val MODULE_CARE = "care"
        const val MODULE_WIKI = "wiki"
        const val MODULE_FLOWER_CAL = "flower_calendar"
        const val MODULE_VEG_CAL = "veg_calendar"

        const val DEFAULT_REGION = "华北"
        val REGIONS: List<String> = RegionClimate.orderedRegions
    }
}
