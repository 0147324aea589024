/*
 * Hosts the app's screens in R.id.content and swaps between the VOD and retro fragments from two
 * buttons. At start it waits for the panel config, then shows the VOD screen if Xtream credentials
 * were saved earlier, or asks for them in a dialog that only OK closes. getDeviceId supplies the
 * ANDROID_ID that other classes append to URLs.
 */
package com.unitvpro

import android.app.AlertDialog
import android.content.Context
import android.content.SharedPreferences
import android.os.Bundle
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import app.tv.RetroFragment
import app.tv.VodFragment
import com.unitvpro.mobile.R

class MainActivity : FragmentActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        findViewById<View>(R.id.btn_vod).setOnClickListener { show(VodFragment()) }
        findViewById<View>(R.id.btn_retro).setOnClickListener { show(RetroFragment()) }
        // Waiting for config fills AppState before the first fragment appears; a failed config
        // call still reaches this block.
        UnitVApp.container().repository().loadConfig {
            val prefs = getSharedPreferences("XTREAM_PREFS", Context.MODE_PRIVATE)
            if (prefs.contains("DNS")) show(VodFragment()) else askLogin(prefs)
        }
    }

    private fun askLogin(prefs: SharedPreferences) {
        // Each field's hint is also the preferences key it is saved under: DNS, USER and PASS in
        // order.
        val fields = listOf("DNS", "USER", "PASS").map { key -> EditText(this).also { it.hint = key } }
        val form = LinearLayout(this)
        form.orientation = LinearLayout.VERTICAL
        fields.forEach(form::addView)
        AlertDialog.Builder(this).setView(form).setCancelable(false)
            .setPositiveButton("OK") { _, _ ->
                val editor = prefs.edit()
                // Values are trimmed and saved even when empty, so a blank DNS still counts as
                // saved on the next start.
                fields.forEach { editor.putString(it.hint.toString(), it.text.toString().trim()) }
                editor.apply()
                show(VodFragment())
            }.show()
    }

    private fun show(fragment: Fragment) =
        supportFragmentManager.beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss()

    companion object {
        fun getDeviceId(context: Context): String =
            Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: ""
    }
}
