/*
 * Holds the app's Retrofit instance and the API services created from it.
 */
package com.example.androidemptyproject.net.http

import com.example.androidemptyproject.net.api.FlowerBaodianApi
import retrofit2.Retrofit

class RetrofitClient(retrofit: Retrofit) {
    val flowerBaodianService: FlowerBaodianApi = retrofit.create(FlowerBaodianApi::class.java)
}
