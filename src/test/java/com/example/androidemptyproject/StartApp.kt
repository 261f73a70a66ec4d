package com.example.androidemptyproject

import android.view.View
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.stub.BaodianStubServer
import com.example.androidemptyproject.ui.main.MainActivity
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.Test

/**
 * The README's start command: runs the launcher under Robolectric, with the stand-in content
 * server on this machine, and prints what the Home tab shows.
 *   mvn -q test -Dtest=StartApp
 */
class StartApp : AppTest() {
    companion object {
        private lateinit var server: BaodianStubServer

        @BeforeClass
        @JvmStatic
        fun startServer() {
            server = BaodianStubServer.start()
            System.setProperty(NetworkManager.BASE_URL_PROPERTY, server.baseUrl)
        }

        @AfterClass
        @JvmStatic
        fun stopServer() {
            System.clearProperty(NetworkManager.BASE_URL_PROPERTY)
            server.stop()
        }
    }

    @Test
    fun start() {
        val main = launch(MainActivity::class.java)
        val home = main.findViewById<View>(R.id.swipe)
        waitFor("the Home screen with the starter data") { texts(home).any { it.contains("栀子花") } }
        println("\n===== 花园手账 · Home (content server ${server.baseUrl}) =====")
        texts(main.findViewById(R.id.fragment_container)).filter { it.isNotBlank() }.forEach { println(it) }
        println("----- bottom tabs: " + texts(main.findViewById(R.id.bottom_nav_bar)).joinToString(" | "))
    }
}
