/*
 * Stand-in for the sign-in service, which is not rebuilt here. It accepts a well-formed mainland
 * mobile number (11 digits starting with 1) with a 4–6 digit verification code and issues a fresh
 * access token; anything else is refused with null. No code is sent and none is checked against a
 * sent one.
 */
package com.example.androidemptyproject.stub

import java.util.UUID

object SignInStandIn {
    private val phonePattern = Regex("1\\d{10}")
    private val codePattern = Regex("\\d{4,6}")

    fun signIn(phone: String, code: String): String? =
        if (phonePattern.matches(phone) && codePattern.matches(code)) "stub-" + UUID.randomUUID() else null
}
