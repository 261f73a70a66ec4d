/*
 * The content server's five calls for the 宝典 screens. Each answers in the ApiResponse envelope;
 * a null query value is left out of the request.
 */
package com.example.androidemptyproject.net.api

import com.example.androidemptyproject.net.base.ApiResponse
import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface FlowerBaodianApi {
    @GET("baodian/modules")
    suspend fun getModules(): ApiResponse<FlowerItemsData<FlowerModuleDto>>

    @GET("baodian/categories")
    suspend fun getCategories(@Query("module_code") moduleCode: String): ApiResponse<FlowerItemsData<FlowerCategoryDto>>

    @GET("baodian/articles")
    suspend fun getArticles(
        @Query("module_code") moduleCode: String?,
        @Query("category_id") categoryId: Int?,
        @Query("page") page: Int,
        @Query("page_size") pageSize: Int,
    ): ApiResponse<FlowerArticleListData>

    @GET("baodian/articles/{id}")
    suspend fun getArticle(@Path("id") id: Int): ApiResponse<FlowerArticleDto>

    @GET("baodian/calendar")
    suspend fun getCalendar(
        @Query("module_code") moduleCode: String,
        @Query("month") month: Int?,
        @Query("region") regionName: String?,
    ): ApiResponse<FlowerItemsData<FlowerCalendarRowDto>>
}
