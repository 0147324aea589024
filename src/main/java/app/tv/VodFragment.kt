/*
 * Builds the mobile VOD home screen: a logo, category chips, a continue-watching shelf from saved
 * history, movie and series shelves, an auto-scrolling featured carousel with page dots, and an
 * optional football shelf. Data comes from AppState and HistoryStore. refreshContent rebuilds
 * every adapter from them, running from onViewCreated and again on each onResume, which also
 * launches an Xtream login and a second refresh when no movies are loaded. The carousel's page
 * callback and self-reposting auto-scroll runnable are shared state that refreshContent replaces
 * and that onPause and onDestroyView cancel. View references live only between onViewCreated and
 * onDestroyView.
 */
package app.tv

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.unitvpro.UnitVApp
import com.unitvpro.mobile.R
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.regex.Pattern

class VodFragment : BaseFragment() {

    /**
     * Created in onCreate, so it exists before onViewCreated and onResume call refreshState.
     */
    private lateinit var vpnController: VpnController

    private var categoryRecycler: RecyclerView? = null
    private var continueRecycler: RecyclerView? = null
    private var moviesRecycler: RecyclerView? = null
    private var cat2Recycler: RecyclerView? = null

    private var continueShelf: View? = null

    // Featured Auto-Carousel
    private var featuredPager: ViewPager2? = null
    private var dotsLayout: LinearLayout? = null
    private var featuredShelf: View? = null
    private var autoScrollTask: Runnable? = null
    private var pageCallback: ViewPager2.OnPageChangeCallback? = null
    /**
     * Main-looper handler, so the auto-scroll runnable changes the pager on the UI thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    private val repository = UnitVApp.container().repository()

    // Category list and the selected position
    private var categories = listOf(
        "Recomendações", "Filmes", "Séries", "Desenho animado", "Animes"
    )
    /**
     * Index into categories; it is reset to 0 on each resume, and the chip adapter's callback only
     * records it.
     */
    private var selectedCategory = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // requireContext succeeds here because onCreate runs after the fragment is attached.
        val controller = VpnController(requireContext())
        controller.fragment = this
        controller.buttonId = R.id.btn_vpn
        vpnController = controller
        controller.start()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_vod, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val vodLogo = view.findViewById<ImageView>(R.id.tv_vod_logo)
        if (vodLogo != null) {
            val logoUrl = AppState.vodLogoUrl
            if (!logoUrl.isNullOrEmpty()) {
                Glide.with(view.context)
                    .load(logoUrl)
                    .placeholder(R.drawable.uni_logo)
                    .into(vodLogo)
            } else {
                vodLogo.setImageResource(R.drawable.uni_logo)
            }
        }


        vpnController.refreshState()

        categoryRecycler = view.findViewById(R.id.mobile_vod_category_recycler)
        continueRecycler = view.findViewById(R.id.mobile_vod_continue_recycler)
        moviesRecycler = view.findViewById(R.id.mobile_vod_movies_recycler)
        cat2Recycler = view.findViewById(R.id.mobile_vod_cat2_recycler)
        continueShelf = view.findViewById(R.id.layout_continue_shelf)
        featuredPager = view.findViewById(R.id.featured_viewpager)
        dotsLayout = view.findViewById(R.id.layout_dots)
        featuredShelf = view.findViewById(R.id.layout_featured_shelf)


        // Every shelf, including the category chips, scrolls horizontally in a single row.
        categoryRecycler?.layoutManager = LinearLayoutManager(
            view.context,
            LinearLayoutManager.HORIZONTAL, false
        )
        continueRecycler?.layoutManager = LinearLayoutManager(
            view.context,
            LinearLayoutManager.HORIZONTAL, false
        )
        moviesRecycler?.layoutManager = LinearLayoutManager(
            view.context,
            LinearLayoutManager.HORIZONTAL, false
        )
        cat2Recycler?.layoutManager = LinearLayoutManager(
            view.context,
            LinearLayoutManager.HORIZONTAL, false
        )


        footballRecycler = view.findViewById(R.id.mobile_football_recycler)
        footballShelf = view.findViewById(R.id.layout_football_shelf)
        footballRecycler?.layoutManager = LinearLayoutManager(
            view.context,
            LinearLayoutManager.HORIZONTAL, false
        )

        view.findViewById<View>(R.id.layout_search_bar)?.setOnClickListener {
            startActivity(Intent(requireContext(), SearchActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_history)?.setOnClickListener {
            startActivity(Intent(requireContext(), HistoryActivity::class.java))
        }
        view.findViewById<View>(R.id.btn_vpn)?.setOnClickListener {
            vpnController.toggle()
        }


        view.findViewById<View>(R.id.btn_see_all_continue)?.setOnClickListener {
            startActivity(Intent(requireContext(), HistoryActivity::class.java))
        }

        view.findViewById<View>(R.id.btn_see_all_movies)?.setOnClickListener {
            val intent = Intent(requireContext(), CategoryActivity::class.java)
            intent.putExtra("CATEGORY_NAME", "Todos os Filmes")
            startActivity(intent)
        }

        view.findViewById<View>(R.id.btn_see_all_cat2)?.setOnClickListener {
            // Opens the first category name, which is "Recomendações" in both lists loadCategories
            // can build; the early return applies only to an empty list.
            val cat = categories.getOrNull(0) ?: return@setOnClickListener
            val intent = Intent(requireContext(), CategoryActivity::class.java)
            intent.putExtra("CATEGORY_NAME", cat)
            startActivity(intent)
        }

        // Together with onResume this loads everything twice on first display; refreshContent
        // removes the previous auto-scroll task and page callback, so the repeat does not stack
        // them.
        loadCategories()
        refreshContent()
    }

    override fun onResume() {
        super.onResume()
        // Each return to the screen starts again with the first category selected.
        selectedCategory = 0

        loadCategories()
        refreshContent()
        // With an empty catalogue, the stored Xtream credentials are read with empty-string
        // defaults and a login is launched in lifecycleScope, which cancels it when the fragment
        // is destroyed. The second load and refresh run once loginXtream returns, and only that
        // refresh sits inside the try.
        if (AppState.movies.isEmpty()) {
            // Reload the Xtream catalogue when the VOD list is empty
            val prefs = requireContext().getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
            val dns = prefs.getString("DNS", "")
            val user = prefs.getString("USER", "")
            val pass = prefs.getString("PASS", "")
            lifecycleScope.launch {
                repository.loginXtream(dns, user, pass) { }
                try {
                    loadCategories()
                    refreshContent()
                } catch (e: Throwable) {
                    // refresh failures are ignored
                }
            }
        }
        vpnController.refreshState()
    }

    override fun onPause() {
        super.onPause()
        // Stops the carousel while paused; it restarts because onResume calls refreshContent,
        // which posts a fresh task.
        autoScrollTask?.let { handler.removeCallbacks(it) }
    }

    /**
     * The fragment outlives its view, so every view reference is dropped here and the pending
     * auto-scroll post is removed; a late run would find featuredPager null and return anyway.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        autoScrollTask?.let { handler.removeCallbacks(it) }
        autoScrollTask = null
        categoryRecycler = null
        continueRecycler = null
        moviesRecycler = null
        cat2Recycler = null
        continueShelf = null
        featuredPager = null
        dotsLayout = null
        featuredShelf = null
        footballRecycler = null
        footballShelf = null
    }

    private var footballRecycler: RecyclerView? = null
    private var footballShelf: View? = null

    private fun refreshContent() {
        val context = requireContext()

        // With no saved history the whole continue shelf is hidden rather than shown empty.
        val history = HistoryStore.load(context)
        if (history.isEmpty()) {
            continueShelf?.visibility = View.GONE
        } else {
            continueShelf?.visibility = View.VISIBLE
            continueRecycler?.adapter = ItemAdapter(history, { item ->
                VodDetailsActivity.startActivity(requireContext(), item)
            }, 9)
        }


        val allMovies = AppState.movies
        // The shelves take the 15 lowest by rank and the carousel takes the 6 highest. With 20
        // movies ranked 1..20, the shelf shows 1–15 and the carousel shows 20–15, so item 15
        // appears in both.
        val shelfMovies = allMovies.sortedBy { it.rank }.take(15)
        moviesRecycler?.adapter = ItemAdapter(shelfMovies, { movie ->
            VodDetailsActivity.startActivity(context, movie)
        }, 10)


        val series = AppState.series
        val shelfSeries = series.sortedBy { it.rank }.take(15)
        cat2Recycler?.adapter = ItemAdapter(shelfSeries, { item ->
            VodDetailsActivity.startActivity(context, item)
        }, 11)

        val moviesForFeatured = allMovies.sortedByDescending { it.rank }.take(6)


        if (moviesForFeatured.isNotEmpty()) {
            featuredShelf?.visibility = View.VISIBLE
            featuredPager?.adapter = ItemAdapter(moviesForFeatured, { item ->
                VodDetailsActivity.startActivity(context, item)
            }, 0)
            // Dots start at page 0 because a new adapter resets the pager; the previous callback
            // is unregistered first, so only one callback redraws the dots.
            renderDots(moviesForFeatured.size, 0)
            pageCallback?.let { featuredPager?.unregisterOnPageChangeCallback(it) }
            pageCallback = object : ViewPager2.OnPageChangeCallback() {
                override fun onPageSelected(position: Int) {
                    renderDots(moviesForFeatured.size, position)
                }
            }.also { featuredPager?.registerOnPageChangeCallback(it) }

            // Auto Scroll
            val count = moviesForFeatured.size
            if (count > 1) {
                // Removing the old task first keeps a single repost chain when refreshContent runs
                // again.
                autoScrollTask?.let { handler.removeCallbacks(it) }
                autoScrollTask = object : Runnable {
                    override fun run() {
                        val pager = featuredPager ?: return
                        // The modulo wraps the last page back to the first; with 6 movies, page 5
                        // goes to 0. The task then reposts itself every 3000 ms.
                        pager.currentItem = (pager.currentItem + 1) % count
                        handler.postDelayed(this, 3000)
                    }
                }
                handler.postDelayed(autoScrollTask!!, 3000)
            }
        } else {
            featuredShelf?.visibility = View.GONE
        }


        val footballKey = AppState.footballKey
        val footballSource = AppState.footballSource

        // The football shelf is attempted only for the futebolnatv or imperio sources or when a
        // key is set; otherwise it is hidden.
        if (footballSource == "futebolnatv" || footballSource == "imperio" || !footballKey.isNullOrEmpty()) {
            // Shared completion handler: a null or empty list hides the shelf. A URL starting with
            // "http" opens the player directly with URL and TITLE extras; any other item opens the
            // details screen with the item as MOVIE_DATA.
            val result: (List<Item>?) -> Unit = { items ->
                if (!items.isNullOrEmpty()) {
                    footballShelf?.visibility = View.VISIBLE
                    footballRecycler?.adapter = FootballAdapter(items) { item ->
                        if (item.url.startsWith("http")) {
                            val intent = Intent(requireContext(), PlayerActivity::class.java)
                            intent.putExtra("URL", item.url)
                            intent.putExtra("TITLE", item.title)
                            startActivity(intent)
                        } else {
                            val intent = Intent(requireContext(), VodDetailsActivity::class.java)
                            intent.putExtra("MOVIE_DATA", item)
                            startActivity(intent)
                        }
                    }
                } else {
                    footballShelf?.visibility = View.GONE
                }
            }


            when (footballSource) {
                "cfc" -> {
                    // For this source footballKey is non-empty, because the entry check required
                    // it, so the "" fallback is not reached.
                    repository.loadFootball(footballKey ?: "", result)
                }

                "futebolnatv" -> {
                    try {
                        // Appends the scraper name to the repository base URL with exactly one
                        // slash: a base ending in "/" gets the name directly, otherwise "/" is
                        // inserted first.
                        val baseUrl = repository.baseUrl
                            .let { base ->
                                if (base.endsWith("/")) base + "football_scraper.php"
                                else "$base/football_scraper.php"
                            }
                        repository.apiClient.api().getFutebolNaTvFixtures(baseUrl).enqueue(ApiCallback(repository, result, 1))
                    } catch (e: Exception) {
                        result(null)
                    }
                }

                "api-football" -> {
                    // Today's date as yyyy-MM-dd, formatted in the device's default time zone,
                    // while the request names America/Sao_Paulo.
                    val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                    repository.apiClient.api().getFixtures(footballKey ?: "", dateStr, "America/Sao_Paulo").enqueue(FixturesCallback(result, 27))
                }

                "imperio" -> {
                    try {
                        repository.apiClient.api()
                            .getImperioGames("https://sports-gateway.example/api/sports-gateway/apilegacy.php?type=jogos")
                            .enqueue(ApiCallback(repository, result, 2))
                    } catch (e: Exception) {
                        result(null)
                    }
                }

                else -> {
                    // Without a recognised source the key decides. A key that is not exactly 32
                    // hex characters after trimming, such as "abc", goes to loadFootball. A 32-hex
                    // key is sent to getFixtures with today's date. A blank but non-empty key such
                    // as "   " passes the entry check and then hides the shelf here.
                    if (footballKey != null && !footballKey.isBlank() && !Pattern.compile(
                            "^[a-fA-F0-9]{32}$"
                        ).matcher(footballKey.trim()).matches()
                    ) {
                        repository.loadFootball(footballKey, result)
                    } else if (footballKey != null && !footballKey.isBlank()) {
                        // Se for Api-Football (Token)
                        val dateStr = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
                        repository.apiClient.api().getFixtures(footballKey, dateStr, "America/Sao_Paulo").enqueue(FixturesCallback(result, 27))
                    } else {
                        footballShelf?.visibility = View.GONE
                    }
                }
            }
        } else {
            footballShelf?.visibility = View.GONE
        }
    }


    private fun loadCategories() {
        // "Adultos" is added as a sixth category only when the parental_control_unlocked
        // preference is true; the default of false keeps five.
        val isUnlocked = requireContext().getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            .getBoolean("parental_control_unlocked", false)
        categories = if (isUnlocked) {
            listOf("Recomendações", "Filmes", "Séries", "Desenho animado", "Animes", "Adultos")
        } else {
            listOf("Recomendações", "Filmes", "Séries", "Desenho animado", "Animes")
        }
        // Selecting a chip only stores the position; nothing is reloaded here.
        categoryRecycler?.adapter = CategoryAdapter(categories, selectedCategory) { position ->
            selectedCategory = position
        }
    }


    /**
     * Rebuilds every dot on each page change rather than updating one; a count of 0 or 1 leaves
     * the row empty.
     */
    private fun renderDots(count: Int, activeIndex: Int) {
        val layout = dotsLayout ?: return
        layout.removeAllViews()
        if (count <= 1) return
        val density = resources.displayMetrics.density
        // Sizes are given in dp and converted to pixels: at density 2.0 each dot is 16 px, with 8
        // px margins on each side.
        val dotSize = (8 * density).toInt()
        val dotMargin = (4 * density).toInt()

        for (i in 0 until count) {
            val dot = ImageView(requireContext())
            val params = LinearLayout.LayoutParams(dotSize, dotSize)
            params.setMargins(dotMargin, 0, dotMargin, 0)
            dot.layoutParams = params
            if (i == activeIndex) {
                dot.setImageResource(R.drawable.bg_dot_active)
            } else {
                dot.setImageResource(R.drawable.bg_dot_inactive)
            }
            layout.addView(dot)
        }
    }

}
