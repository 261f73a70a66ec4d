/*
 * A settings screen whose rows depend on login state: it shows a login row when logged out and a
 * logout row when logged in, each with its own divider. refreshAccountRows reads UserPrefs and
 * toggles those four views. It runs at creation, on every resume and right after a confirmed
 * logout, so the rows always match the state that LoginActivity or the logout dialog leaves
 * behind. The privacy and agreement rows open fixed pages in WebViewActivity with a localized
 * title.
 */
package com.example.androidemptyproject.ui.mine

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.ui.login.LoginActivity
import com.example.androidemptyproject.ui.webview.WebViewActivity
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.UserPrefs

class MineSettingsActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_mine_settings)

        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar), topInset = true, bottomInset = false, horizontalInclude = true)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }

        findViewById<TextView>(R.id.row_login).setOnClickListener {
            // No result is read back from the login screen; onResume refreshes the rows when this
            // screen returns to the front.
            startActivity(Intent(this, LoginActivity::class.java))
        }
        findViewById<TextView>(R.id.row_privacy).setOnClickListener {
            WebViewActivity.start(this, "https://partner.example/agreement/APP_ID/privacy", getString(R.string.privacy_policy_title))
        }
        findViewById<TextView>(R.id.row_agreement).setOnClickListener {
            WebViewActivity.start(this, "https://partner.example/agreement/APP_ID/user", getString(R.string.user_agreement_title))
        }
        findViewById<TextView>(R.id.row_logout).setOnClickListener {
            // Logout happens only on the positive button. Cancel passes a null listener, so the
            // dialog just closes and nothing is cleared.
            AlertDialog.Builder(this)
                .setTitle(R.string.mine_logout_confirm_title)
                .setMessage(R.string.mine_logout_confirm_message)
                .setPositiveButton(R.string.common_confirm) { _, _ ->
                    UserPrefs.clear()
                    Toast.makeText(this, R.string.mine_logout_done, Toast.LENGTH_SHORT).show()
                    // This call is needed because a dialog inside this activity does not pause it,
                    // so onResume will not run to hide the logout row.
                    refreshAccountRows()
                }
                .setNegativeButton(R.string.common_cancel, null)
                .show()
        }

        refreshAccountRows()
    }

    override fun onResume() {
        super.onResume()
        refreshAccountRows()
    }

    private fun refreshAccountRows() {
        val loggedIn = UserPrefs.isLoggedIn()
        findViewById<View>(R.id.row_login).visibility = if (loggedIn) View.GONE else View.VISIBLE
        findViewById<View>(R.id.divider_login).visibility = if (loggedIn) View.GONE else View.VISIBLE
        findViewById<View>(R.id.divider_logout).visibility = if (loggedIn) View.VISIBLE else View.GONE
        findViewById<View>(R.id.row_logout).visibility = if (loggedIn) View.VISIBLE else View.GONE
    }
}
