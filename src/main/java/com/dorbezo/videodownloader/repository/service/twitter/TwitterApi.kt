/*
 * Declares the Retrofit endpoints for Twitter guest access: the first call gets a guest token, and
 * the second needs that token to fetch one tweet's conversation JSON.
 */
package com.dorbezo.videodownloader.repository.service.twitter

import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.POST
import retrofit2.http.Path

interface TwitterApi {
    @POST("/1.1/guest/activate.json")
    fun authorization(
        @Header("Authorization") token: String = "Bearer YOUR_TWITTER_BEARER_TOKEN"
    ): Call<ResponseBody>

    /**
     * The path has no leading slash, so it resolves under the base URL's own path; the id fills
     * {tweet_id}.
     */
    @GET("2/timeline/conversation/{tweet_id}.json?cards_platform=Web-12&include_cards=1&include_reply_count=1&include_user_entities=0&tweet_mode=extended")
    fun getData(
        @Header("Authorization") token: String = "Bearer YOUR_TWITTER_BEARER_TOKEN",
        @Header("x-guest-token") guestToken: String,
        @Path("tweet_id") id: String
    ): Call<ResponseBody>
}
