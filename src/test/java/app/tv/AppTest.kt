package app.tv

import android.os.Looper
import android.provider.Settings
import androidx.recyclerview.widget.RecyclerView
import com.unitvpro.MainActivity
import com.unitvpro.mobile.R
import okhttp3.mockwebserver.*
import org.junit.*
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.net.InetAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit

/** Plays the outside servers with MockWebServer on 127.0.0.1, reached through unitv.server. */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    val server = MockWebServer()
    /** Bodies by a part of the request path, first match wins; anything else is a 404. */
    val answers = LinkedHashMap<String, String>()
    val requests = CopyOnWriteArrayList<RecordedRequest>()
    val context = RuntimeEnvironment.getApplication()

    @Before
    fun startServer() {
        AppState.onlineRoomsEnabled = 0
        AppState.vodLogoUrl = null
        AppState.footballKey = null
        AppState.footballSource = null
        AppState.movies = emptyList()
        AppState.series = emptyList()
        Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, "dev1")
        server.setDispatcher(object : Dispatcher() {
            override fun dispatch(request: RecordedRequest): MockResponse {
                requests += request
                val body = answers.entries.firstOrNull { request.path.contains(it.key) }?.value
                return if (body == null) MockResponse().setResponseCode(404)
                else MockResponse().setBody(body).setHeadersDelay(50, TimeUnit.MILLISECONDS)
            }
        })
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        System.setProperty("unitv.server", server.url("/").toString())
    }

    @After
    fun stopServer() {
        server.shutdown()
        System.clearProperty("unitv.server")
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    fun waitFor(check: () -> Boolean) {
        repeat(250) {
            idle()
            if (check()) return
            Thread.sleep(20)
        }
        Assert.fail("timed out")
    }

    fun request(part: String) = requests.first { it.path.contains(part) }

    /** Starts MainActivity with saved Xtream credentials and waits for the VOD screen. */
    fun start(): ActivityController<MainActivity> {
        context.getSharedPreferences("XTREAM_PREFS", 0).edit()
            .putString("DNS", "http://xtream.example").putString("USER", "u").putString("PASS", "p").commit()
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        waitFor { screen(controller.get())?.view != null }
        return controller
    }

    fun screen(activity: MainActivity) = activity.supportFragmentManager.findFragmentById(R.id.content)

    fun RecyclerView.item(position: Int) = findViewHolderForAdapterPosition(position)!!.itemView

    fun started() = shadowOf(context).nextStartedActivity
}
