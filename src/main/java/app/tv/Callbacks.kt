package app.tv

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.unitvpro.MainActivity
import com.unitvpro.Repository
import com.unitvpro.RetroGame
import com.unitvpro.SecurityUtils
import com.unitvpro.str
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

object RetroCategory {
    /** Lower case, letters and digits only: "Mega Drive" -> "megadrive". */
    fun normalize(categoria: String?) = categoria.orEmpty().lowercase().filter { it.isLetterOrDigit() }
}

/** kind 0 plays the game, kind 1 shows only the games of its platform. */
class RetroItemCallback(private val fragment: RetroFragment, private val kind: Int) : (RetroGame) -> Unit {
    override fun invoke(game: RetroGame) {
        if (kind == 0) {
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(game.url)))
        } else {
            fragment.currentFilter = RetroCategory.normalize(game.categoria)
            fragment.filterGames()
        }
    }
}

/** kind 0 filters by the clicked button, kind 1 opens the controls page, kind 2 the online rooms. */
class RetroFilterListener(private val fragment: RetroFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (kind == 0) {
            fragment.currentFilter = v.resources.getResourceEntryName(v.id).removePrefix("btn_retro_filter_")
            val row = v.parent as ViewGroup
            for (i in 0 until row.childCount) row.getChildAt(i).isSelected = row.getChildAt(i) == v
            fragment.filterGames()
        } else {
            val page = if (kind == 1) "controls" else "rooms"
            val deviceId = MainActivity.getDeviceId(fragment.requireContext())
            val url = SecurityUtils.resolveUrl("https://retro-api.example/$page?device_id=$deviceId")
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}

class RetroGamesCallback(private val fragment: RetroFragment, private val id: Int) : Callback<List<RetroGame>> {
    override fun onResponse(call: Call<List<RetroGame>>, response: Response<List<RetroGame>>) = show(response.body().orEmpty())

    override fun onFailure(call: Call<List<RetroGame>>, t: Throwable) = show(emptyList())

    private fun show(games: List<RetroGame>) {
        fragment.pbRetroLoading.visibility = View.GONE
        fragment.allGames = games
        fragment.filterGames()
    }
}

/** A football list: kind 1 is a JSON array of {title, url, image}, kind 2 the same under "jogos"; null on failure. */
class ApiCallback(private val repository: Repository, private val result: (List<Item>?) -> Unit, private val kind: Int) :
    Callback<JsonElement> {
    override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) = result(runCatching {
        val body = response.body()!!
        repository.toItems(if (kind == 2) body.asJsonObject.getAsJsonArray("jogos") else body.asJsonArray)
    }.getOrNull())

    override fun onFailure(call: Call<JsonElement>, t: Throwable) = result(null)
}

/** api-football fixtures: at most limit items "Home x Away" with the home logo. */
class FixturesCallback(private val result: (List<Item>?) -> Unit, private val limit: Int) : Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) = result(runCatching {
        response.body()!!.getAsJsonArray("response").take(limit).map {
            val teams = it.asJsonObject.getAsJsonObject("teams")
            val home = teams.get("home")
            Item("${home.str("name")} x ${teams.get("away").str("name")}", "", home.str("logo"), 0, null)
        }
    }.getOrNull())

    override fun onFailure(call: Call<JsonObject>, t: Throwable) = result(null)
}
