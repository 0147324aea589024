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

/** Shows on the fragment's button whether a VPN is up, and opens the system VPN settings. */
class VpnController(private val context: Context) {
    var fragment: Fragment? = null
    var buttonId = 0
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)

    fun start() = connectivity.registerDefaultNetworkCallback(object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = refreshState()
        override fun onLost(network: Network) = refreshState()
        override fun onCapabilitiesChanged(network: Network, capabilities: NetworkCapabilities) = refreshState()
    }, Handler(Looper.getMainLooper()))

    fun refreshState() {
        val button = fragment?.view?.findViewById<View>(buttonId) ?: return
        val capabilities = connectivity.getNetworkCapabilities(connectivity.activeNetwork)
        button.isSelected = capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true
    }

    fun toggle() = context.startActivity(Intent(Settings.ACTION_VPN_SETTINGS))
}
