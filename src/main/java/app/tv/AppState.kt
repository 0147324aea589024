/*
 * Holds process-wide state and small helpers shared by the screens. AppState is a mutable
 * singleton: the panel config load and the Xtream login write it, and the list and search screens
 * read it. HistoryStore keeps played items as one JSON array in shared preferences. VpnController
 * copies whether the active network is a VPN onto a button's selected state, and needs fragment
 * and buttonId set before its callbacks can touch anything.
 */
package app.tv

import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.View
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import java.io.Serializable

abstract class BaseFragment : Fragment()

object AppState {
    /**
     * Zero unless the panel config supplies online_rooms as a parseable integer; loadConfig resets
     * it to 0 on every config that lacks it.
     */
    var onlineRoomsEnabled = 0
    var vodLogoUrl: String? = null
    var footballKey: String? = null
    var footballSource: String? = null
    var movies: List<Item> = emptyList()
    var series: List<Item> = emptyList()
}

/** rank is the Xtream num. */
data class Item(val title: String, val url: String, val image: String?, val rank: Int, val category: String?) : Serializable

/** Newest first, one entry per url. */
object HistoryStore {
    private fun prefs(context: Context) = context.getSharedPreferences("HISTORY_PREFS", Context.MODE_PRIVATE)

    fun load(context: Context): List<Item> =
        prefs(context).getString("items", null)?.let { Gson().fromJson(it, Array<Item>::class.java).toList() } ?: emptyList()

    fun add(context: Context, item: Item) {
        // The new item goes first and any older entry with the same url is dropped, so replaying
        // moves a title to the front: history [B, A] plus A gives [A, B].
        val items = listOf(item) + load(context).filter { it.url != item.url }
        prefs(context).edit().putString("items", Gson().toJson(items)).apply()
    }
}

class VpnController(val context: Context) {
    var fragment: Fragment? = null
    var buttonId = 0
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    /**
     * Callbacks are posted to the main looper, so refreshState reaches the view on the UI thread.
     */
    fun start() = connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
        override fun onLost(network: Network) = refreshState()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = refreshState()
    }, Handler(Looper.getMainLooper()))

    fun refreshState() {
        // Returns without effect when there is no fragment, its view is not created yet, or
        // buttonId names no view in it.
        val button = fragment?.view?.findViewById<View>(buttonId) ?: return
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        // Selected only when the active network's capabilities include the VPN transport; with no
        // active network the capabilities are null and the button is cleared.
        button.isSelected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    /**
     * Opens the system VPN settings rather than changing the VPN itself; the button follows later
     * through the network callback.
     */
    fun toggle() = context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
}
