/*
 * Connects the app to its HTTP services. The Api interface describes the endpoints for Retrofit,
 * ApiClient builds services over one OkHttpClient whose interceptor can send every request to
 * another server, and Repository loads the panel config, the football list and the Xtream
 * catalogue into AppState. UnitVApp.Container holds the single ApiClient and Repository that
 * screens reach through UnitVApp.container().
 */
package com.unitvpro

import android.app.Application
import app.tv.ApiCallback
import app.tv.AppState
import app.tv.Item
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Header
import retrofit2.http.Query
import retrofit2.http.Url

data class RetroGame(val nome: String, val categoria: String?, val imagem: String?, val url: String)

interface Api {
    @GET("retro_games.php")
    fun getRetroGames(@Query("device_id") deviceId: String, @Query("platform") platform: String, @Query("page") page: Int): Call<List<RetroGame>>

    @GET
    fun getFutebolNaTvFixtures(@Url url: String): Call<JsonElement>

    @GET
    fun getImperioGames(@Url url: String): Call<JsonElement>

    @GET("fixtures")
    fun getFixtures(@Header("x-apisports-key") key: String, @Query("date") date: String, @Query("timezone") timezone: String): Call<JsonObject>

    @GET
    fun get(@Url url: String): Call<JsonElement>
}

object SecurityUtils {
    /** unitv.server, when set, replaces the scheme, host and port. */
    fun resolveUrl(url: String): String {
        val server = HttpUrl.get(System.getProperty("unitv.server") ?: return url)
        return HttpUrl.get(url).newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build().toString()
    }
}

class ApiClient {
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        // Every request from every service made by create passes here, including the Xtream and
        // full-url calls.
        chain.proceed(request.newBuilder().url(SecurityUtils.resolveUrl(request.url().toString())).build())
    }.build()

    /**
     * Each call builds a new Retrofit over the shared client; Retrofit rejects a base url that
     * does not end in a slash.
     */
    fun create(baseUrl: String): Api = Retrofit.Builder().baseUrl(baseUrl).client(client)
        .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)

    /**
     * Fixed base for getFixtures; other services come from create with their own base.
     */
    fun api() = create("https://v3.football.api-sports.io/")
}

/**
 * Gives null for a missing or JSON-null key and throws when the element is not an object; a number
 * such as num 1 comes back as the string 1.
 */
fun JsonElement.str(key: String): String? = asJsonObject.get(key)?.takeUnless { it.isJsonNull }?.asString

class Repository(val apiClient: ApiClient) {
    val baseUrl = "https://panel.example/"
    /**
     * Relative paths in the methods below resolve against baseUrl.
     */
    private val panel = apiClient.create(baseUrl)

    fun loadConfig(done: () -> Unit) = panel.get("config.php").enqueue(object : Callback<JsonElement> {
        override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) {
            // Only an object body updates AppState; an error status or a non-object body leaves
            // the previous values.
            response.body()?.takeIf { it.isJsonObject }?.let {
                AppState.vodLogoUrl = it.str("vod_logo")
                AppState.footballSource = it.str("football_source")
                AppState.footballKey = it.str("football_key")
                // online_rooms may arrive as a number or a string; anything not parsing as an
                // integer gives 0.
                AppState.onlineRoomsEnabled = it.str("online_rooms")?.toIntOrNull() ?: 0
            }
            // done runs after success and after failure, on the main thread where Retrofit
            // delivers Android callbacks, so startup always continues.
            done()
        }

        override fun onFailure(call: Call<JsonElement>, t: Throwable) = done()
    })

    fun loadFootball(key: String, result: (List<Item>?) -> Unit) =
        panel.get("football.php?key=$key").enqueue(ApiCallback(this, result, 1))

    /**
     * A missing title or url becomes an empty string; these lists carry no rank or category.
     */
    fun toItems(array: JsonArray) = array.map { Item(it.str("title") ?: "", it.str("url") ?: "", it.str("image"), 0, null) }

    /**
     * The Xtream calls run synchronously on the IO dispatcher; done runs afterwards in the
     * caller's context whether the login worked or not.
     */
    suspend fun loginXtream(dns: String?, user: String?, pass: String?, done: () -> Unit) {
        try {
            withContext(Dispatchers.IO) {
                // Trailing slashes are dropped so paths join with one slash; a null dns leaves
                // only a slash as base, which Retrofit rejects and the catch absorbs.
                val host = dns.orEmpty().trimEnd('/')
                val api = apiClient.create("$host/")
                fun list(action: String) =
                    api.get("player_api.php?username=$user&password=$pass&action=$action").execute().body()!!.asJsonArray
                fun items(action: String, categories: String, image: String, url: (JsonElement) -> String): List<Item> {
                    // Category ids map to names first so each stream can carry its category name;
                    // an unknown id gives null.
                    val names = list(categories).associate { it.str("category_id") to it.str("category_name") }
                    // rank takes num, which may be numeric or text; anything unparsable gives 0.
                    return list(action).map { Item(it.str("name") ?: "", url(it), it.str(image), it.str("num")?.toIntOrNull() ?: 0, names[it.str("category_id")]) }
                }
                val movies = items("get_vod_streams", "get_vod_categories", "stream_icon") {
                    "$host/movie/$user/$pass/${it.str("stream_id")}.${it.str("container_extension")}"
                }
                // Movies are fetched first but stored last, so an exception while loading series
                // leaves both lists unchanged; series get an empty url.
                AppState.series = items("get_series", "get_series_categories", "cover") { "" }
                AppState.movies = movies
            }
        } catch (e: Exception) {
            // wrong credentials or no server: the shelves stay empty
        }
        done()
    }
}

class UnitVApp : Application() {
    /**
     * Created on first access and kept for the process, so all screens share one client and one
     * Repository.
     */
    object Container {
        private val apiClient = ApiClient()
        private val repository = Repository(apiClient)
        fun apiFactory() = apiClient
        fun repository() = repository
    }

    companion object {
        fun container() = Container
    }
}
