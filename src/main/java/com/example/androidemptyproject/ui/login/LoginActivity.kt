/*
 * Phone-number sign-in. A malformed number, an empty code or an unticked agreement box each get a
 * message; valid input goes to the sign-in service (here SignInStandIn), whose token is stored
 * through UserPrefs before the screen closes.
 */
package com.example.androidemptyproject.ui.login

import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.example.androidemptyproject.R
import com.example.androidemptyproject.stub.SignInStandIn
import com.example.androidemptyproject.util.SystemBars
import com.example.androidemptyproject.util.UserPrefs

class LoginActivity : AppCompatActivity() {

    private lateinit var etPhone: EditText
    private lateinit var etCode: EditText
    private lateinit var cbAgree: CheckBox

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBars.enableEdgeToEdge(this)
        setContentView(R.layout.activity_login)
        SystemBars.applySystemBarInsets(findViewById(R.id.header_bar))
        etPhone = findViewById(R.id.et_phone)
        etCode = findViewById(R.id.et_code)
        cbAgree = findViewById(R.id.cb_agree)
        findViewById<View>(R.id.btn_back).setOnClickListener { finish() }
        findViewById<View>(R.id.btn_login).setOnClickListener { login() }
    }

    /** The trimmed number when it is 11 digits starting with 1; otherwise says so and gives null. */
    private fun phoneOrNull(): String? {
        val phone = etPhone.text.toString().trim()
        if (!PHONE.matches(phone)) {
            toast(getString(R.string.login_phone_hint))
            return null
        }
        return phone
    }

    private fun login() {
        val phone = phoneOrNull() ?: return
        val code = etCode.text.toString().trim()
        when {
            code.isEmpty() -> toast(getString(R.string.login_code_hint))
            !cbAgree.isChecked -> toast(getString(R.string.login_privacy_required))
            else -> {
                val token = SignInStandIn.signIn(phone, code)
                if (token == null) {
                    toast(getString(R.string.login_code_hint))
                } else {
                    UserPrefs.saveAccessToken(token)
                    toast(getString(R.string.login_success_toast))
                    setResult(RESULT_OK)
                    finish()
                }
            }
        }
    }

    private fun toast(message: String) = Toast.makeText(this, message, Toast.LENGTH_SHORT).show()

    private companion object {
        val PHONE = Regex("1\\d{10}")
    }
}
