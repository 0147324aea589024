/*
 * Robolectric tests that drive the real activities and fragments against a MockWebServer, which
 * the unitv.server property makes the target of every HTTP call. AppTest clears the catalogue,
 * fixes the device id, records each request and answers it by matching path fragments from
 * answers. Its helpers start MainActivity with saved credentials, switch to the retro screen, and
 * poll the main looper until asynchronous replies have been handled. The subclasses cover login
 * and config, the retro grid with its filters and links, and the VOD shelves, football sources,
 * history, search and categories.
 */
package app.tv

import android.app.AlertDialog
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkCapabilities.TRANSPORT_VPN
import android.os.Looper
import android.provider.Settings
import android.view.View
import android.widget.*
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.unitvpro.MainActivity
import com.unitvpro.mobile.R
import java.net.InetAddress
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowNetworkCapabilities

/** MockWebServer on 127.0.0.1 plays the outside servers, reached through unitv.server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    /** Bodies by a part of the path; a 404 for the rest. */
    val answers = linkedMapOf("config.php" to "{}")
    /**
     * A thread-safe list, since the server records from its own thread while tests read on theirs.
     */
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val context = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        // AppState lives for the whole process, so each test clears the catalogue the previous one
        // left.
        AppState.movies = emptyList()
        AppState.series = emptyList()
        // A fixed ANDROID_ID lets URL assertions expect dev1.
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                // The first key found anywhere in the path wins, in insertion order, so the
                // default config.php answers until replaced and a broad key like player_api
                // shadows any more specific key added after it.
                val body = answers.entries.firstOrNull { it.key in request.path } ?: return MockResponse().setResponseCode(404)
                // The 50 ms header delay keeps replies asynchronous, so loading states such as the
                // retro spinner can be observed.
                return MockResponse().setBody(body.value).setHeadersDelay(50, TimeUnit.MILLISECONDS)
            }
        })
        // Port 0 lets the system pick a free port.
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        // From here on SecurityUtils.resolveUrl sends every outgoing request to this server.
        System.setProperty("unitv.server", server.url("/").toString())
    }

    @After
    fun stopServer() = server.shutdown()

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls up to 250 times with 20 ms pauses, about five seconds, draining the main looper each
     * round so Retrofit callbacks posted there run.
     */
    fun waitFor(check: () -> Boolean) {
        repeat(250) {
            idle()
            if (check()) return
            Thread.sleep(20)
        }
        fail("timed out")
    }

    fun settle() {
        // For checks with no condition to poll: waits 300 ms for replies, then runs whatever they
        // posted.
        Thread.sleep(300)
        idle()
    }

    /** MainActivity with saved Xtream credentials, once its screen is there. */
    fun start() = Robolectric.buildActivity(MainActivity::class.java).also {
        // Committed before setup so onCreate finds DNS and skips the login dialog.
        context.getSharedPreferences("XTREAM_PREFS", 0).edit()
            .putString("DNS", "http://xtream.example").putString("USER", "u").putString("PASS", "p").commit()
        it.setup()
        // The first fragment appears only after the config reply, hence the wait.
        waitFor { screen(it.get())?.view != null }
    }

    fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.content)

    fun retro(activity: MainActivity = start().get()): RetroFragment {
        // The click replaces the content fragment; idle runs that transaction so screen finds the
        // retro fragment.
        activity.findViewById<View>(R.id.btn_retro).performClick()
        idle()
        return screen(activity) as RetroFragment
    }

    /**
     * Throws if no fragment is showing or its view is not yet created.
     */
    val ActivityController<MainActivity>.view get() = screen(get())!!.requireView()

    fun View.list(id: Int) = findViewById<RecyclerView>(id)

    fun View.count(id: Int) = list(id).adapter!!.itemCount

    fun View.click(id: Int) = findViewById<View>(id).performClick()

    fun RecyclerView.item(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    /**
     * Each call consumes one started intent, so a check must follow the click that started it.
     */
    fun started() = shadowOf(context).nextStartedActivity

    fun opened() = started().getSerializableExtra("MOVIE_DATA") as Item
}

class MainActivityTest : AppTest() {

    @Test
    fun asksXtreamLoginOnceThenShowsVod() {
        // No credentials are stored in this test, so the dialog follows the config reply.
        val activity = Robolectric.setupActivity(MainActivity::class.java)
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val form = shadowOf(dialog).view as LinearLayout
        // Fills DNS, USER and PASS with v0, v1 and v2, so PASS must read back as v2.
        for (i in 0..2) (form.getChildAt(i) as EditText).setText("v$i")
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { screen(activity) is VodFragment }
        assertEquals("v2", context.getSharedPreferences("XTREAM_PREFS", 0).getString("PASS", null))
    }

    @Test
    fun loadsPanelConfigThenRetroButtonShowsRetro() {
        // online_rooms arrives as a JSON number and must read back as the Int 1.
        answers["config.php"] = """{"vod_logo":"l","football_source":"s","football_key":"k","online_rooms":1}"""
        val activity = start().get()
        assertEquals(listOf("l", "s", "k", 1), AppState.run { listOf(vodLogoUrl, footballSource, footballKey, onlineRoomsEnabled) })
        retro(activity)
    }
}

class RetroFragmentTest : AppTest() {
    /**
     * Two games whose categories normalize to snes and megadrive, and a third with only a name.
     */
    private val games = """[{"nome":"A","categoria":"SNES","url":"g1"},{"nome":"B","categoria":"Mega Drive","url":"g2"},{"nome":"C"}]"""

    private fun loaded(): RetroFragment {
        answers["retro_games.php"] = games
        // The spinner hides once the games callback has stored the list.
        return retro().apply { waitFor { !pbRetroLoading.isShown } }
    }

    private fun RetroFragment.shown() = rvRetroGames.adapter!!.itemCount

    @Test
    fun loadingThenGamesFromRetroApi() {
        answers["retro_games.php"] = games
        val retro = retro()
        // Still loading, because the server delays its headers by 50 ms.
        assertTrue(retro.pbRetroLoading.isShown)
        waitFor { retro.shown() == 3 }
        // The request carries the fixed device id, platform mobile and page 1.
        assertTrue(requests.last().path.endsWith("/retro_games.php?device_id=dev1&platform=mobile&page=1"))
    }

    @Test
    fun noGamesMessageWhenListEmptyOrCallFails() {
        answers["retro_games.php"] = "[]"
        val retro = retro()
        waitFor { retro.tvRetroEmpty.text == "Nenhum jogo encontrado" }
        // A fresh activity loads its config before the server stops; its retro request then fails
        // and must still show the empty message.
        val activity = start().get()
        server.shutdown()
        val failed = retro(activity)
        waitFor { failed.tvRetroEmpty.isShown }
    }

    @Test
    fun filterButtonsShowOnlyTheirPlatform() {
        val retro = loaded()
        val megadrive = retro.requireView().findViewById<View>(R.id.btn_retro_filter_megadrive)
        // Only B's Mega Drive category normalizes to megadrive, so one game remains and the button
        // is selected.
        megadrive.performClick()
        assertTrue(retro.shown() == 1 && megadrive.isSelected)
        // The all button restores every game and deselects its sibling buttons in the row.
        retro.btnRetroFilterAll.performClick()
        assertTrue(retro.shown() == 3 && !megadrive.isSelected)
    }

    @Test
    fun tapPlaysTheGameAndLongPressShowsItsPlatform() {
        val games = loaded().rvRetroGames
        // Position 1 is B, so the started intent's data is its url g2.
        games.item(1).performClick()
        assertEquals("g2", started().dataString)
        // Long press filters to B's own platform, leaving one game.
        games.item(1).performLongClick()
        assertEquals(1, games.adapter!!.itemCount)
    }

    @Test
    fun roomsOnlyWhenEnabledAndPagesOpenWithDeviceId() {
        val activity = start().get()
        // The default empty config resets onlineRoomsEnabled to 0, so the rooms button starts
        // hidden.
        assertFalse(retro(activity).btnRetroOnlineRooms.isShown)
        // Takes effect for the next retro fragment, created below.
        AppState.onlineRoomsEnabled = 1
        val retro = retro(activity)
        retro.btnRetroOnlineRooms.performClick()
        // These links open through an intent rather than ApiClient, so they keep their own host
        // instead of unitv.server.
        assertEquals("https://retro-api.example/rooms?device_id=dev1", started().dataString)
        retro.btnRetroConfigControls.performClick()
        assertEquals("https://retro-api.example/controls?device_id=dev1", started().dataString)
    }

    @Test
    fun twoColumnsAndFourOnLargeScreensAfterConfigurationChange() {
        val controller = start()
        val grid = retro(controller.get()).rvRetroGames.layoutManager as GridLayoutManager
        assertEquals(2, grid.spanCount)
        // The large qualifier plus a configuration change must move the same layout manager from
        // two spans to four.
        RuntimeEnvironment.setQualifiers("+large")
        controller.configurationChange(context.resources.configuration)
        assertEquals(4, grid.spanCount)
    }
}

class VodFragmentTest : AppTest() {
    /**
     * Matches what loginXtream builds from the fixture below, except for the url.
     */
    private val matrix = Item("Matrix", "http://v/1", null, 1, "Ação")

    private fun football(source: String, key: String?): View {
        // A null key is written as JSON null, so football_key reads back as null.
        answers["config.php"] = """{"football_source":"$source","football_key":${key?.let { "\"$it\"" }}}"""
        // settle leaves time for the football request to answer before visibility is read.
        return start().view.also { settle() }.findViewById(R.id.layout_football_shelf)
    }

    private fun open(type: Class<out FragmentActivity>, intent: Intent = Intent()) =
        Robolectric.buildActivity(type, intent.setClass(context, type)).setup().get()

    @Test
    fun resumeLogsInToXtreamUnlessCredentialsAreWrong() {
        // An object where arrays are expected makes the login throw, so movies stay empty.
        answers["player_api"] = "{}"
        val controller = start()
        settle()
        assertTrue(AppState.movies.isEmpty())
        answers["get_vod_categories"] = """[{"category_id":"1","category_name":"Ação"}]"""
        answers["get_vod_streams"] = """[{"num":1,"name":"Matrix","stream_id":7,"container_extension":"mp4","category_id":"1"}]"""
        answers["get_series"] = "[]"
        // Removing the catch-all key lets the per-action keys answer.
        answers.remove("player_api")
        // Pausing and resuming logs in again, and the movies shelf fills from the new answers.
        controller.pause().resume()
        waitFor { controller.view.count(R.id.mobile_vod_movies_recycler) == 1 }
        assertEquals(listOf(matrix.copy(url = "http://xtream.example/movie/u/p/7.mp4")), AppState.movies)
    }

    @Test
    fun shelvesAndCarousel() {
        // Twenty movies ranked 1 to 20, reused as the series list.
        AppState.movies = (1..20).map { matrix.copy(rank = it) }
        AppState.series = AppState.movies
        val controller = start()
        val view = controller.view
        assertEquals(15, view.count(R.id.mobile_vod_cat2_recycler))
        view.list(R.id.mobile_vod_movies_recycler).item(0).performClick()
        assertEquals(1, opened().rank)
        // Six carousel pages get one dot each; from page 5 three seconds must bring the pager to
        // page 0, and after pause three more seconds must leave it there.
        assertEquals(6, view.findViewById<LinearLayout>(R.id.layout_dots).childCount)
        val pager = view.findViewById<ViewPager2>(R.id.featured_viewpager)
        pager.currentItem = 5
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(3))
        controller.pause()
        looper.idleFor(Duration.ofSeconds(3))
        assertEquals(0, pager.currentItem)
        view.click(R.id.btn_see_all_cat2)
        assertEquals("Recomendações", started().getStringExtra("CATEGORY_NAME"))
    }

    @Test
    fun headerLogoVpnSearchAndChips() {
        context.getSharedPreferences("app_prefs", 0).edit().putBoolean("parental_control_unlocked", true).commit()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        val vpn = shadowOf(ShadowNetworkCapabilities.newInstance()).addTransportType(TRANSPORT_VPN)
        // Marks the active network as a VPN so the VPN button starts selected.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, vpn)
        val view = start().view
        // With no vod_logo in the config the header shows the bundled logo.
        assertEquals(R.drawable.uni_logo, shadowOf(view.findViewById<ImageView>(R.id.tv_vod_logo).drawable).createdFromResId)
        // History is empty in this test, so the continue shelf stays hidden.
        assertFalse(view.findViewById<View>(R.id.layout_continue_shelf).isShown)
        assertTrue(view.findViewById<View>(R.id.btn_vpn).isSelected)
        view.click(R.id.btn_vpn)
        assertEquals(Settings.ACTION_VPN_SETTINGS, started().action)
        view.click(R.id.layout_search_bar)
        assertEquals(SearchActivity::class.java.name, started().component!!.className)
        val chips = view.list(R.id.mobile_vod_category_recycler)
        // Six category chips; tapping the third moves the selection away from the first.
        assertEquals(6, chips.adapter!!.itemCount)
        chips.item(2).performClick()
        idle()
        assertTrue(chips.item(2).isSelected && !chips.item(0).isSelected)
    }

    @Test
    fun eachFootballSourceFillsTheShelfAndNoKeyHidesIt() {
        // Two matches: one with a url, one with only a title.
        val match = """[{"title":"A","url":"http://l"},{"title":"C"}]"""
        val hex = "0123456789abcdef0123456789ABCDEF"
        answers["fixtures"] = """{"response":[{"teams":{"home":{"name":"H"},"away":{"name":"A"}}}]}"""
        answers["football"] = match
        answers["apilegacy"] = """{"jogos":$match}"""
        // Each case names a source, a key and the path its request must start with, or null when
        // the shelf must stay hidden: cfc without a key and an unknown source with a blank key
        // hide it, while for the unknown source x the key decides between football.php and
        // fixtures.
        for ((source, key, path) in listOf(Triple("cfc", "k", "/football.php?key=k"), Triple("x", "k2", "/football.php?key=k2"),
                Triple("futebolnatv", null, "/football_scraper.php"), Triple("imperio", null, "/api/sports-gateway/apilegacy.php?type=jogos"),
                Triple("cfc", null, null), Triple("x", " ", null),
                Triple("api-football", "k3", "/fixtures?date="), Triple("x", hex, "/fixtures?date="))) {
            val shown = football(source, key).isShown
            assertTrue(source, if (path == null) !shown else shown && requests.last().path.startsWith(path))
        }
        // The last case sends its key in the fixtures request header.
        assertEquals(hex, requests.last().getHeader("x-apisports-key"))
        val shelf = football("cfc", "k").list(R.id.mobile_football_recycler)
        // A match with a url goes straight to the player; one without opens its details.
        shelf.item(0).performClick()
        assertEquals("http://l", started().getStringExtra("URL"))
        shelf.item(1).performClick()
        assertEquals("C", opened().title)
    }

    @Test
    fun playFromDetailsInPlayerFillsHistoryAndContinueShelf() {
        // Seeds history with another entry of the same url, which the play below must replace.
        HistoryStore.add(context, matrix.copy(title = "Old"))
        val details = open(VodDetailsActivity::class.java, Intent().putExtra("MOVIE_DATA", matrix))
        assertEquals("Matrix", details.findViewById<TextView>(R.id.tv_title).text)
        details.window.decorView.click(R.id.btn_play)
        // Builds the player from the intent the play button started.
        val player = Robolectric.buildActivity(PlayerActivity::class.java, started()).setup().get()
        assertEquals("Matrix", player.title)
        assertEquals("http://v/1", shadowOf(player.findViewById<FrameLayout>(android.R.id.content).getChildAt(0) as VideoView).videoPath)
        // Same-url entries collapse, so after the replay history holds only matrix, and tapping it
        // opens its details.
        open(HistoryActivity::class.java).window.decorView.list(R.id.rv_items).item(0).performClick()
        assertEquals(listOf(matrix), HistoryStore.load(context))
        assertEquals(matrix, opened())
        val view = start().view
        // A new main screen shows that single entry on the continue shelf.
        assertEquals(1, view.count(R.id.mobile_vod_continue_recycler))
        for (id in listOf(R.id.btn_see_all_continue, R.id.btn_history)) {
            view.click(id)
            assertEquals(HistoryActivity::class.java.name, started().component!!.className)
        }
    }

    @Test
    fun searchAndCategoryListMatchingItems() {
        AppState.movies = listOf(matrix, matrix.copy(title = "Up", category = "Drama"), matrix.copy(category = null))
        AppState.series = listOf(matrix.copy(title = "The MATRIX"))
        val search = open(SearchActivity::class.java)
        // matr matches both Matrix movies, the one without a category included, and the series The
        // MATRIX, case-insensitively, but not Up.
        search.findViewById<EditText>(R.id.et_search).setText("matr")
        assertEquals(3, search.window.decorView.count(R.id.rv_items))
        for ((name, count) in listOf("Todos os Filmes" to 3, "Ação" to 2)) {
            val category = open(CategoryActivity::class.java, Intent().putExtra("CATEGORY_NAME", name))
            assertEquals(count, category.window.decorView.count(R.id.rv_items))
        }
    }

}
