package app.tv

import android.app.AlertDialog
import android.view.View
import android.widget.*
import com.unitvpro.MainActivity
import com.unitvpro.mobile.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

class MainActivityTest : AppTest() {

    @Test
    fun asksXtreamLoginOnceThenShowsVod() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { ShadowAlertDialog.getLatestAlertDialog() != null }
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        val form = shadowOf(dialog).view as LinearLayout
        val values = listOf("http://dns.example", "ana", "secret")
        values.forEachIndexed { i, value -> (form.getChildAt(i) as EditText).setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        waitFor { screen(activity) is VodFragment }
        val prefs = context.getSharedPreferences("XTREAM_PREFS", 0)
        assertEquals(values, listOf("DNS", "USER", "PASS").map { prefs.getString(it, null) })
    }

    @Test
    fun loadsPanelConfigIntoAppState() {
        answers["config.php"] = """{"vod_logo":"http://logo.example/l.png","football_source":"x","football_key":"k","online_rooms":1}"""
        start()
        assertEquals(listOf("http://logo.example/l.png", "x", "k"), listOf(AppState.vodLogoUrl, AppState.footballSource, AppState.footballKey))
        assertEquals(1, AppState.onlineRoomsEnabled)
    }

    @Test
    fun retroButtonShowsRetroScreen() {
        val activity = start().get()
        activity.findViewById<View>(R.id.btn_retro).performClick()
        waitFor { screen(activity) is RetroFragment }
    }
}
