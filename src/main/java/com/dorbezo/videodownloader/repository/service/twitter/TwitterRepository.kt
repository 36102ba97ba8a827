/*
 * Turns a tweet URL into direct video links through two blocking Twitter API calls. The first call
 * activates a guest token, and the second uses that token to fetch the tweet's conversation JSON.
 * The base address is read from shared preferences once, when the class is built, so a changed
 * setting reaches only new instances. The result maps a resolution label to a video URL.
 */
package com.dorbezo.videodownloader.repository.service.twitter

import com.dorbezo.videodownloader.sharedpreferences.SharedPreferencesHelper
import org.json.JSONObject
import retrofit2.Retrofit
import java.net.URI

@Suppress("BlockingMethodInNonBlockingContext")
class TwitterRepository {

    companion object {
        private const val TAG = "TwitterRepository"

        // Setting holding the API address; when it is unset the default address is used.
        const val KEY_API_URL = "twitter_api_url"
        private const val DEFAULT_API_URL = "https://api.twitter.com"
    }

    private val server: TwitterApi

    init {
        server = Retrofit.Builder().apply {
            // A null or empty setting falls back to DEFAULT_API_URL.
            baseUrl(SharedPreferencesHelper.getString(KEY_API_URL).takeUnless { it.isNullOrEmpty() } ?: DEFAULT_API_URL)
        }.build().create(TwitterApi::class.java)
    }

    suspend fun searchVideoFile(targetUrl: String): Map<String, String> {
        // The last path segment is the tweet id, e.g. /user/status/123 gives 123; a trailing slash
        // gives an empty id.
        val tweet: String = URI(targetUrl).path.run {
            substring(this.lastIndexOf('/') + 1)
        }

        var guestToken = ""
        // A response outside 2xx throws before the data request is made, so no guest token is ever
        // empty on success.
        server.authorization().execute().let {
            if (it.isSuccessful) {
                guestToken = JSONObject(it.body()!!.string())["guest_token"].toString()
            } else {
                throw Throwable("Error authorization")
            }
        }

        server.getData(guestToken = guestToken, id = tweet).execute().let {
            if (it.isSuccessful) {
                // Walks globalObjects.tweets[id].extended_entities.media[0].video_info.variants;
                // any missing key throws JSONException out of the method, and only the first media
                // item is read.
                JSONObject(it.body()!!.string()).let { json ->
                    json.getJSONObject("globalObjects").getJSONObject("tweets")
                        .getJSONObject(tweet)
                }.let { json ->
                    json.getJSONObject("extended_entities").getJSONArray("media")
                        .getJSONObject(0).getJSONObject("video_info").getJSONArray("variants")
                }.let { json ->
                    val directLinks = HashMap<String, String>()
                    for (i in 0 until json.length()) {
                        json.getJSONObject(i).apply {
                            // JSONObject.get throws for an absent key, which leaves info null, so
                            // only variants that carry a bitrate are kept.
                            var info: Any? = null
                            try {
                                info = get("bitrate")
                            } catch (ignore: Throwable) {}
                            if (info != null) {
                                getString("url").let { url ->
                                    var quality = "Q_"
                                    try {
                                        val path: String = URI(url).path
                                        for (segment in path.split("/")) {
                                            if (segment.matches(Regex("\\d*x\\d*"))) {
                                                quality = segment
                                            }
                                        }
                                    } catch (t: Throwable) {
                                        t.printStackTrace()
                                    }

                                    // Variants with the same label overwrite each other, so the
                                    // later one wins.
                                    directLinks[quality] = url
                                }
                            }
                        }
                    }

                    return directLinks
                }
            } else {
                throw Throwable("Error get data")
            }
        }
    }
}
