package com.unitvpro

import com.google.gson.JsonElement
import com.google.gson.JsonObject
import okhttp3.HttpUrl
import okhttp3.OkHttpClient
import retrofit2.Call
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
    /** The system property unitv.server, when set, takes the place of every url's scheme, host and port. */
    fun resolveUrl(url: String): String {
        val server = HttpUrl.get(System.getProperty("unitv.server") ?: return url)
        return HttpUrl.get(url).newBuilder().scheme(server.scheme()).host(server.host()).port(server.port()).build().toString()
    }
}

class ApiClient {
    private val client = OkHttpClient.Builder().addInterceptor { chain ->
        val request = chain.request()
        chain.proceed(request.newBuilder().url(SecurityUtils.resolveUrl(request.url().toString())).build())
    }.build()

    fun create(baseUrl: String): Api = Retrofit.Builder().baseUrl(baseUrl).client(client)
        .addConverterFactory(GsonConverterFactory.create()).build().create(Api::class.java)

    fun api() = create("https://v3.football.api-sports.io/")
}
