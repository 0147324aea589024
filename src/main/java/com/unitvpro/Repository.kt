package com.unitvpro

import app.tv.AppState
import app.tv.ApiCallback
import app.tv.Item
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/** A string field of a JSON object, null when absent or null. */
fun JsonElement.str(key: String): String? = asJsonObject.get(key)?.takeUnless { it.isJsonNull }?.asString

class Repository(val apiClient: ApiClient) {
    val baseUrl = "https://panel.example/"
    private val panel = apiClient.create(baseUrl)

    fun loadConfig(done: () -> Unit) = panel.get("config.php").enqueue(object : Callback<JsonElement> {
        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            response.body()?.takeIf { it.isJsonObject }?.let {
                AppState.vodLogoUrl = it.str("vod_logo")
                AppState.footballSource = it.str("football_source")
                AppState.footballKey = it.str("football_key")
                AppState.onlineRoomsEnabled = it.str("online_rooms")?.toIntOrNull() ?: 0
            }
            done()
        }

        override fun onFailure(call: Call<JsonElement>, t: Throwable) = done()
    })

    fun loadFootball(key: String, result: (List<Item>?) -> Unit) =
        panel.get("football.php?key=$key").enqueue(ApiCallback(this, result, 1))

    /** Football entries {title, url, image} as items. */
    fun toItems(array: JsonArray) = array.map { Item(it.str("title") ?: "", it.str("url") ?: "", it.str("image"), 0, null) }

    /** Reads the Xtream catalogue into AppState; wrong credentials or a failed call leave it as it was. */
    suspend fun loginXtream(dns: String?, user: String?, pass: String?, done: () -> Unit) {
        try {
            withContext(Dispatchers.IO) {
                val host = dns.orEmpty().trimEnd('/')
                val api = apiClient.create("$host/")
                fun list(action: String) =
                    api.get("player_api.php?username=$user&password=$pass&action=$action").execute().body()!!.asJsonArray
                fun items(action: String, categories: String, image: String, url: (JsonElement) -> String): List<Item> {
                    val names = list(categories).associate { it.str("category_id") to it.str("category_name") }
                    return list(action).map { Item(it.str("name") ?: "", url(it), it.str(image), it.str("num")?.toIntOrNull() ?: 0, names[it.str("category_id")]) }
                }
                val movies = items("get_vod_streams", "get_vod_categories", "stream_icon") {
                    "$host/movie/$user/$pass/${it.str("stream_id")}.${it.str("container_extension")}"
                }
                AppState.series = items("get_series", "get_series_categories", "cover") { "" }
                AppState.movies = movies
            }
        } catch (e: Exception) {
            // wrong credentials or an unreachable server: the shelves stay empty
        }
        done()
    }
}
