/*
 * Initializes MMKV and the network layer synchronously at startup, then seeds starter experts on a
 * background IO coroutine, so both are already initialized when seeding begins.
 */
package com.example.androidemptyproject

import android.app.Application
import com.example.androidemptyproject.data.local.StarterExpertSeeder
import com.example.androidemptyproject.net.http.NetworkManager
import com.tencent.mmkv.MMKV
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

class App : Application() {

    /**
     * SupervisorJob keeps one failed child from cancelling the scope and later launches.
     */
    private val appScope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    override fun onCreate() {
        super.onCreate()
        MMKV.initialize(this)
        NetworkManager.init(this, debug = true)
        appScope.launch {
            StarterExpertSeeder.ensureSeeded(this@App)
        }
    }
}
