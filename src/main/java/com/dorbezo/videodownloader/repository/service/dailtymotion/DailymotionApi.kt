/*
 * Declares a Retrofit call that fetches any absolute URL and streams the body instead of buffering
 * it.
 */
package com.dorbezo.videodownloader.repository.service.dailtymotion

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Streaming
import retrofit2.http.Url

interface DailymotionApi {

    @Streaming
    @GET
    fun loadVideo(@Url url: String): Call<ResponseBody>
}
