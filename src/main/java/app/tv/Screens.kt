/*
 * Builds the list, detail and player screens around Item, plus the callbacks that feed them. The
 * adapters render posters through showPoster and forward taps, the list activities fill a
 * three-column grid from AppState or HistoryStore, and VodDetailsActivity records a play in
 * history before handing url and title to PlayerActivity. The retro classes write RetroFragment's
 * currentFilter or allGames and then call its filterGames. ApiCallback and FixturesCallback turn
 * JSON replies into Item lists and report null when the call fails or the body lacks the expected
 * shape.
 */
package app.tv

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import android.widget.VideoView
import androidx.core.widget.doAfterTextChanged
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.unitvpro.MainActivity
import com.unitvpro.Repository
import com.unitvpro.RetroGame
import com.unitvpro.mobile.R
import com.unitvpro.str
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response

/**
 * Expects the view to contain tv_title and iv_poster; the bundled logo is the placeholder while
 * Glide loads the image.
 */
fun View.showPoster(title: String, image: String?) {
    findViewById<TextView>(R.id.tv_title).text = title
    val poster = findViewById<ImageView>(R.id.iv_poster)
    Glide.with(poster).load(image).placeholder(R.drawable.uni_logo).into(poster)
}

class PosterHolder(parent: ViewGroup) :
    RecyclerView.ViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false))

/** View type 0 is a carousel page, which fills the pager. */
open class ItemAdapter(private val items: List<Item>, private val onClick: (Item) -> Unit, private val viewType: Int) :
    RecyclerView.Adapter<PosterHolder>() {
    override fun getItemCount() = items.size
    /**
     * Every position reports the view type fixed at construction, so one adapter produces a single
     * kind of page.
     */
    override fun getItemViewType(position: Int) = viewType

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PosterHolder {
        val holder = PosterHolder(parent)
        // Type 0 makes each poster fill its parent, as pager pages must; every other type keeps
        // item_poster's own size.
        if (viewType == 0) holder.itemView.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        return holder
    }

    override fun onBindViewHolder(holder: PosterHolder, position: Int) {
        val item = items[position]
        holder.itemView.showPoster(item.title, item.image)
        // The listener captures the item bound here, so a recycled holder gets a new listener with
        // its new item on each bind.
        holder.itemView.setOnClickListener { onClick(item) }
    }
}

/**
 * Type 12 only passes through getItemViewType; since it is not 0, football posters keep
 * item_poster's size.
 */
class FootballAdapter(items: List<Item>, onClick: (Item) -> Unit) : ItemAdapter(items, onClick, 12)

class CategoryAdapter(private val names: List<String>, private var selected: Int, private val onSelect: (Int) -> Unit) :
    RecyclerView.Adapter<RecyclerView.ViewHolder>() {
    override fun getItemCount() = names.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        object : RecyclerView.ViewHolder(TextView(parent.context, null, 0, R.style.Toggle)) {}

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val chip = holder.itemView as TextView
        chip.text = names[position]
        chip.isSelected = position == selected
        chip.setOnClickListener {
            // Reads the holder's current adapter position instead of the bound one, so the index
            // stays correct if the list moved; notifyDataSetChanged rebinds all chips so exactly
            // one is selected.
            selected = holder.bindingAdapterPosition
            notifyDataSetChanged()
            onSelect(selected)
        }
    }
}

class RetroGameAdapter(private val onClick: (RetroGame) -> Unit, private val onLongClick: (RetroGame) -> Unit) :
    RecyclerView.Adapter<PosterHolder>() {
    /**
     * Assigning a new list does not notify the adapter by itself.
     */
    var games: List<RetroGame> = emptyList()

    override fun getItemCount() = games.size
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = PosterHolder(parent)

    override fun onBindViewHolder(holder: PosterHolder, position: Int) {
        val game = games[position]
        holder.itemView.showPoster(game.nome, game.imagem)
        holder.itemView.setOnClickListener { onClick(game) }
        // Returning true consumes the long press, so no click follows it.
        holder.itemView.setOnLongClickListener { onLongClick(game); true }
    }
}

open class ItemListActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list)
        // Three columns; the grid stays empty until show sets an adapter.
        findViewById<RecyclerView>(R.id.rv_items).layoutManager = GridLayoutManager(this, 3)
    }

    fun show(items: List<Item>) {
        // Each call installs a fresh adapter with view type 1; a tap opens the details screen for
        // that item.
        findViewById<RecyclerView>(R.id.rv_items).adapter = ItemAdapter(items, { VodDetailsActivity.startActivity(this, it) }, 1)
    }
}

class SearchActivity : ItemListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val input = findViewById<EditText>(R.id.et_search)
        input.visibility = View.VISIBLE
        input.doAfterTextChanged {
            // Runs after every edit; a blank or whitespace-only query clears the list instead of
            // matching everything.
            val query = it.toString().trim()
            // Case-insensitive substring match over movies then series, so matr finds both Matrix
            // and The MATRIX.
            show(if (query.isEmpty()) emptyList() else (AppState.movies + AppState.series).filter { item -> item.title.contains(query, true) })
        }
    }
}

class HistoryActivity : ItemListActivity() {
    override fun onResume() {
        super.onResume()
        // Reloaded on each resume so a play recorded in the details screen shows up when the user
        // returns here.
        show(HistoryStore.load(this))
    }
}

class CategoryActivity : ItemListActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val name = intent.getStringExtra("CATEGORY_NAME")
        // That name lists movies only, unfiltered; any other name, null included, lists items from
        // movies and series whose category equals it, so a missing extra lists the items with no
        // category.
        show(if (name == "Todos os Filmes") AppState.movies else (AppState.movies + AppState.series).filter { it.category == name })
    }
}

class VodDetailsActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        // The cast throws when the extra is absent or not an Item.
        val item = intent.getSerializableExtra("MOVIE_DATA") as Item
        window.decorView.showPoster(item.title, item.image)
        findViewById<View>(R.id.btn_play).setOnClickListener {
            // The item is recorded at the tap, before the player starts.
            HistoryStore.add(this, item)
            startActivity(Intent(this, PlayerActivity::class.java).putExtra("URL", item.url).putExtra("TITLE", item.title))
        }
    }

    companion object {
        /**
         * Puts the Item under the same key that onCreate reads back.
         */
        fun startActivity(context: Context, item: Item) =
            context.startActivity(Intent(context, VodDetailsActivity::class.java).putExtra("MOVIE_DATA", item))
    }
}

class PlayerActivity : FragmentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The title comes from the extra; the VideoView is the whole content view.
        title = intent.getStringExtra("TITLE")
        val video = VideoView(this)
        setContentView(video)
        video.setVideoPath(intent.getStringExtra("URL"))
        video.start()
    }
}

object RetroCategory {
    /**
     * Lowercases and keeps only letters and digits, so Mega Drive and megadrive compare equal;
     * null becomes empty.
     */
    fun normalize(categoria: String?) = categoria.orEmpty().lowercase().filter { it.isLetterOrDigit() }
}

/** kind 0 plays the game, 1 shows its platform's games. */
class RetroItemCallback(private val fragment: RetroFragment, private val kind: Int) : (RetroGame) -> Unit {
    override fun invoke(game: RetroGame) {
        if (kind == 0) {
            // The game's url goes to whichever app handles ACTION_VIEW.
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(game.url)))
        } else {
            // Long press narrows the list to the game's own platform, using the same normalized
            // form as the filter keys.
            fragment.currentFilter = RetroCategory.normalize(game.categoria)
            fragment.filterGames()
        }
    }
}

/** kind 0 filters by the clicked button, 1 opens the controls page, 2 the online rooms. */
class RetroFilterListener(private val fragment: RetroFragment, private val kind: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        if (kind == 0) {
            // The filter key is the button's resource entry name minus the prefix, so
            // btn_retro_filter_megadrive gives megadrive; a new filter button needs an id with
            // that prefix.
            fragment.currentFilter = v.resources.getResourceEntryName(v.id).removePrefix("btn_retro_filter_")
            val row = v.parent as ViewGroup
            // Selects the clicked button and clears every sibling in the same parent row.
            for (i in 0 until row.childCount) row.getChildAt(i).isSelected = row.getChildAt(i) == v
            fragment.filterGames()
        } else {
            val page = if (kind == 1) "controls" else "rooms"
            // Kind 1 gives the controls page, any other kind the rooms page, each with the device
            // id from MainActivity as a query parameter.
            val url = "https://retro-api.example/$page?device_id=" + MainActivity.getDeviceId(fragment.requireContext())
            fragment.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        }
    }
}

class RetroGamesCallback(private val fragment: RetroFragment, private val id: Int) : Callback<List<RetroGame>> {
    /**
     * A null body, as on an error status, counts as no games, the same as a failed call.
     */
    override fun onResponse(call: Call<List<RetroGame>>, response: Response<List<RetroGame>>) = show(response.body().orEmpty())

    override fun onFailure(call: Call<List<RetroGame>>, t: Throwable) = show(emptyList())

    private fun show(games: List<RetroGame>) {
        // The spinner hides on success and failure alike; the list is then stored and the current
        // filter applied again.
        fragment.pbRetroLoading.visibility = View.GONE
        fragment.allGames = games
        fragment.filterGames()
    }
}

/** kind 1: a JSON array of {title, url, image}; kind 2: the same under "jogos". */
class ApiCallback(private val repository: Repository, private val result: (List<Item>?) -> Unit, private val kind: Int) :
    Callback<JsonElement> {
    /**
     * A null body, a missing jogos array or a body of the wrong type throws inside runCatching and
     * is reported as null, like a network failure; a valid empty array gives an empty list.
     */
    override fun onResponse(call: Call<JsonElement>, response: Response<JsonElement>) = result(runCatching {
        val body = response.body()!!
        repository.toItems(if (kind == 2) body.asJsonObject.getAsJsonArray("jogos") else body.asJsonArray)
    }.getOrNull())

    override fun onFailure(call: Call<JsonElement>, t: Throwable) = result(null)
}

class FixturesCallback(private val result: (List<Item>?) -> Unit, private val limit: Int) : Callback<JsonObject> {
    override fun onResponse(call: Call<JsonObject>, response: Response<JsonObject>) = result(runCatching {
        // Keeps at most limit fixtures from the response array, in order.
        response.body()!!.getAsJsonArray("response").take(limit).map {
            val teams = it.asJsonObject.getAsJsonObject("teams")
            val home = teams.get("home")
            // Fixtures get an empty url, rank 0 and no category; home H and away A give the title
            // H x A with the home logo as poster.
            Item("${home.str("name")} x ${teams.get("away").str("name")}", "", home.str("logo"), 0, null)
        }
    }.getOrNull())

    override fun onFailure(call: Call<JsonObject>, t: Throwable) = result(null)
}
