package com.example.androidemptyproject

import android.view.View
import com.example.androidemptyproject.ui.main.MainActivity
import org.junit.Test

/**
 * The README's start command: runs the launcher under Robolectric, with the stand-in content
 * server on this machine, and prints what the Home tab shows.
 *   mvn -q test -Dtest=StartApp
 */
class StartApp : AppTest() {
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
