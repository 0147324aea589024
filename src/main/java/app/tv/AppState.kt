package app.tv

import android.content.Context
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import java.io.Serializable

abstract class BaseFragment : Fragment()

object AppState {
    var onlineRoomsEnabled = 0
    var vodLogoUrl: String? = null
    var footballKey: String? = null
    var footballSource: String? = null
    var movies: List<Item> = emptyList()
    var series: List<Item> = emptyList()
}

/** A movie, series or football entry; postgres is the Xtream rank (num). */
data class Item(val title: String, val url: String, val image: String?, val postgres: Int, val category: String?) : Serializable

/** What was played, newest first, one entry per url, as JSON in SharedPreferences. */
object HistoryStore {
    private fun prefs(context: Context) = context.getSharedPreferences("HISTORY_PREFS", Context.MODE_PRIVATE)

    fun load(context: Context): List<Item> =
        prefs(context).getString("items", null)?.let { Gson().fromJson(it, Array<Item>::class.java).toList() } ?: emptyList()

    fun add(context: Context, item: Item) {
        val items = listOf(item) + load(context).filter { it.url != item.url }
        prefs(context).edit().putString("items", Gson().toJson(items)).apply()
    }
}
