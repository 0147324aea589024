/*
 * Shows a grid of retro games fetched from the network and filters it by category. onCreateView
 * binds the views and sizes the grid by screen size. It wires the filter, controls and
 * online-rooms buttons to listener objects that receive this fragment, shows the loading spinner
 * and enqueues the games request, whose callback also receives the fragment. filterGames builds
 * the visible list from allGames and currentFilter; both fields are public and are only read here,
 * so a change to either appears on screen only once filterGames runs.
 */
package app.tv

import android.content.res.Configuration
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.unitvpro.MainActivity
import com.unitvpro.RetroGame
import com.unitvpro.SecurityUtils
import com.unitvpro.UnitVApp
import com.unitvpro.mobile.R

class RetroFragment : BaseFragment() {

    lateinit var pbRetroLoading: View
    lateinit var tvRetroEmpty: TextView
    lateinit var rvRetroGames: RecyclerView
    private var gameAdapter: RetroGameAdapter? = null
    /**
     * Full unfiltered list; it starts empty, so calling filterGames before any response shows the
     * empty message.
     */
    var allGames: List<RetroGame> = emptyList()
    lateinit var btnRetroFilterAll: TextView
    lateinit var btnRetroFilterSnes: TextView
    lateinit var btnRetroFilterPs1: TextView
    lateinit var btnRetroFilterNeogeo: TextView
    lateinit var btnRetroConfigControls: TextView
    lateinit var btnRetroOnlineRooms: TextView
    /**
     * Compared as-is with RetroCategory.normalize of each game's categoria; the value "all" skips
     * filtering entirely.
     */
    var currentFilter = "all"

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.fragment_retro, container, false)

        rvRetroGames = view.findViewById(R.id.rv_retro_games)
        pbRetroLoading = view.findViewById(R.id.pb_retro_loading)
        tvRetroEmpty = view.findViewById(R.id.tv_retro_empty)
        btnRetroFilterAll = view.findViewById(R.id.btn_retro_filter_all)
        btnRetroFilterSnes = view.findViewById(R.id.btn_retro_filter_snes)
        btnRetroFilterPs1 = view.findViewById(R.id.btn_retro_filter_ps1)
        btnRetroFilterNeogeo = view.findViewById(R.id.btn_retro_filter_neogeo)
        btnRetroConfigControls = view.findViewById(R.id.btn_retro_config_controls)
        btnRetroOnlineRooms = view.findViewById(R.id.btn_retro_online_rooms)
        // The online rooms button is shown only when AppState.onlineRoomsEnabled is exactly 1; any
        // other value hides it and frees its space.
        btnRetroOnlineRooms.visibility = if (AppState.onlineRoomsEnabled == 1) View.VISIBLE else View.GONE

        val ctx = context
        // A masked screen size below LARGE (small or normal screens) gives 2 columns, while large
        // and xlarge give 4; with no context it falls back to 2.
        val spanCount = if (ctx == null || (ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) 2 else 4

        rvRetroGames.layoutManager = GridLayoutManager(requireContext(), spanCount)

        gameAdapter = RetroGameAdapter(
            RetroItemCallback(this, 0),
            RetroItemCallback(this, 1)
        )
        rvRetroGames.adapter = gameAdapter

        // All platform filter buttons share one listener instance created with 0; the controls and
        // rooms buttons get their own instances created with 1 and 2.
        val btnListener = RetroFilterListener(this, 0)
        btnRetroFilterAll.setOnClickListener(btnListener)
        btnRetroFilterSnes.setOnClickListener(btnListener)
        btnRetroFilterPs1.setOnClickListener(btnListener)
        btnRetroFilterNeogeo.setOnClickListener(btnListener)
        
        // These four buttons are looked up with safe calls, so a layout without them simply leaves
        // them unwired.
        view.findViewById<View>(R.id.btn_retro_filter_gba)?.setOnClickListener(btnListener)
        view.findViewById<View>(R.id.btn_retro_filter_gbc)?.setOnClickListener(btnListener)
        view.findViewById<View>(R.id.btn_retro_filter_megadrive)?.setOnClickListener(btnListener)
        view.findViewById<View>(R.id.btn_retro_filter_nds)?.setOnClickListener(btnListener)

        btnRetroConfigControls.setOnClickListener(RetroFilterListener(this, 1))
        btnRetroOnlineRooms.setOnClickListener(RetroFilterListener(this, 2))

        // Spinner shown and list and empty label hidden until something else changes them;
        // filterGames makes the list visible but never touches the spinner.
        pbRetroLoading.visibility = View.VISIBLE
        tvRetroEmpty.visibility = View.GONE
        rvRetroGames.visibility = View.GONE

        val deviceId = MainActivity.getDeviceId(requireContext())
        val baseUrl = SecurityUtils.resolveUrl("https://retro-api.example/")
        val retro = UnitVApp.container().apiFactory().create(baseUrl)
        // The request is enqueued asynchronously, so onCreateView returns before any game data
        // exists.
        retro.getRetroGames(deviceId, "mobile", 1).enqueue(RetroGamesCallback(this, 20))

        return view
    }

    /**
     * Recomputes the column count with the same rule as onCreateView and sets it on the existing
     * GridLayoutManager, keeping the adapter; the as? cast makes this a no-op if a different
     * layout manager is installed.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        val ctx = context
        val spanCount = if (ctx == null || (ctx.resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) < Configuration.SCREENLAYOUT_SIZE_LARGE) 2 else 4
        (rvRetroGames.layoutManager as? GridLayoutManager)?.spanCount = spanCount
    }

    /**
     * The game is kept when its normalized categoria equals the filter string. An empty result
     * shows the empty message yet still makes the list visible. The adapter's whole list is
     * replaced and redrawn with notifyDataSetChanged.
     */
    fun filterGames() {
        val filtered = if (currentFilter == "all") {
            allGames
        } else {
            allGames.filter { currentFilter == RetroCategory.normalize(it.categoria) }
        }
        if (filtered.isEmpty()) {
            tvRetroEmpty.visibility = View.VISIBLE
            tvRetroEmpty.text = "Nenhum jogo encontrado"
        } else {
            tvRetroEmpty.visibility = View.GONE
        }
        rvRetroGames.visibility = View.VISIBLE
        gameAdapter?.let {
            it.games = filtered
            it.notifyDataSetChanged()
        }
    }
}
