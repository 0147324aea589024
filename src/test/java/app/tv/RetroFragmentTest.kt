package app.tv

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.GridLayoutManager
import com.unitvpro.mobile.R
import org.junit.Assert.*
import org.junit.Test
import org.robolectric.RuntimeEnvironment

class RetroFragmentTest : AppTest() {
    private val games = """[{"nome":"Mario","categoria":"SNES","url":"http://g/mario"},
        {"nome":"Sonic","categoria":"Mega Drive","url":"http://g/sonic"},{"nome":"Crash","categoria":"PS1","url":"http://g/crash"}]"""

    private fun openRetro(): RetroFragment {
        val activity = start().get()
        activity.findViewById<View>(R.id.btn_retro).performClick()
        idle()
        return screen(activity) as RetroFragment
    }

    private fun RetroFragment.loaded() = apply { waitFor { pbRetroLoading.visibility == View.GONE } }

    private fun RetroFragment.shown() = rvRetroGames.adapter!!.itemCount

    @Test
    fun loadingThenGamesFromRetroApi() {
        answers["retro_games.php"] = games
        val retro = openRetro()
        assertEquals(View.VISIBLE, retro.pbRetroLoading.visibility)
        assertEquals(3, retro.loaded().shown())
        assertTrue(request("retro_games.php").path.endsWith("?device_id=dev1&platform=mobile&page=1"))
    }

    @Test
    fun noGamesMessageWhenListEmptyOrCallFails() {
        answers["retro_games.php"] = "[]"
        assertEquals("Nenhum jogo encontrado", openRetro().loaded().tvRetroEmpty.text)
        val activity = start().get()
        server.shutdown()
        activity.findViewById<View>(R.id.btn_retro).performClick()
        idle()
        assertEquals(View.VISIBLE, (screen(activity) as RetroFragment).loaded().tvRetroEmpty.visibility)
    }

    @Test
    fun filterButtonsShowOnlyTheirPlatform() {
        answers["retro_games.php"] = games
        val retro = openRetro().loaded()
        val megadrive = retro.requireView().findViewById<View>(R.id.btn_retro_filter_megadrive)
        megadrive.performClick()
        assertEquals(1, retro.shown())
        assertTrue(megadrive.isSelected && !retro.btnRetroFilterAll.isSelected)
        retro.requireView().findViewById<View>(R.id.btn_retro_filter_gba).performClick()
        assertEquals(View.VISIBLE, retro.tvRetroEmpty.visibility)
        retro.btnRetroFilterAll.performClick()
        assertEquals(3, retro.shown())
    }

    @Test
    fun tapPlaysTheGame() {
        answers["retro_games.php"] = games
        openRetro().loaded().rvRetroGames.item(1).performClick()
        val intent = started()
        assertEquals(Intent.ACTION_VIEW to "http://g/sonic", intent.action to intent.dataString)
    }

    @Test
    fun longPressShowsItsPlatform() {
        answers["retro_games.php"] = games
        val retro = openRetro().loaded()
        retro.rvRetroGames.item(1).performLongClick()
        assertEquals("megadrive" to 1, retro.currentFilter to retro.shown())
    }

    @Test
    fun controlsAndRoomsPagesOpenWithDeviceId() {
        answers["config.php"] = """{"online_rooms":1}"""
        val retro = openRetro()
        assertEquals(View.VISIBLE, retro.btnRetroOnlineRooms.visibility)
        retro.btnRetroConfigControls.performClick()
        assertEquals(server.url("/controls?device_id=dev1").toString(), started().dataString)
        retro.btnRetroOnlineRooms.performClick()
        assertEquals(server.url("/rooms?device_id=dev1").toString(), started().dataString)
    }

    @Test
    fun roomsButtonHiddenUnlessFlagIsOne() {
        answers["config.php"] = """{"online_rooms":2}"""
        assertEquals(View.GONE, openRetro().btnRetroOnlineRooms.visibility)
    }

    @Test
    fun twoColumnsAndFourOnLargeScreensAfterConfigurationChange() {
        val controller = start()
        controller.get().findViewById<View>(R.id.btn_retro).performClick()
        idle()
        val grid = (screen(controller.get()) as RetroFragment).rvRetroGames.layoutManager as GridLayoutManager
        assertEquals(2, grid.spanCount)
        RuntimeEnvironment.setQualifiers("+large")
        controller.configurationChange(context.resources.configuration)
        assertEquals(4, grid.spanCount)
    }
}
