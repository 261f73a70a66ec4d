/*
 * Holds fixed app-wide constants: package name, agreement and site URLs, contact email and splash
 * countdown, all compile-time values that every screen reads.
 */
package com.example.androidemptyproject.config

/**
 * 全局配置中心：所有页面读同一份配置。
 */
object AppConfig {

    const val PACKAGE_NAME = "com.wotu.yanghuazflowerbox"

    const val PRIVACY_POLICY_URL = "https://agreements.example/agreement/YOUR_APP_ID/privacy"

    const val USER_AGREEMENT_URL = "https://agreements.example/agreement/YOUR_APP_ID/user"

    const val ABOUT_US_URL = "https://app-site.example/about"

    const val BUSINESS_COOPERATION_URL = "https://app-site.example/business"

    /** 联系邮箱 */
    const val CONTACT_EMAIL = ""

    /** 启动页倒计时（秒） */
    const val SPLASH_COUNTDOWN_SECONDS = 3
}
