package com.example.androidemptyproject

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.example.androidemptyproject.data.local.AppDatabase
import com.example.androidemptyproject.data.local.LocalDataRepository
import com.example.androidemptyproject.util.MMKVStore
import kotlinx.coroutines.runBlocking
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.stub.BaodianStubServer
import java.time.Duration
import org.junit.After
import org.junit.AfterClass
import org.junit.BeforeClass
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.android.controller.ActivityController

/**
 * Base of the tests: the app starts as it does for a user (App.onCreate seeds the starter data),
 * and the helpers wait for work that the app hands to other threads and the main looper.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp")
abstract class AppTest {
    companion object {
        /** The stand-in content server, which the app is pointed at for every test class. */
        lateinit var server: BaodianStubServer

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

    val app: Context get() = RuntimeEnvironment.getApplication()
    val repo: LocalDataRepository by lazy { LocalDataRepository(app) }
    private val controllers = mutableListOf<ActivityController<*>>()

    /** Runs the main looper until cond holds; fails after five seconds. */
    fun waitFor(what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
            if (cond()) return
            if (System.currentTimeMillis() > end) throw AssertionError("timed out waiting for $what")
            Thread.sleep(10)
        }
    }

    /** Runs the main looper for half a second, so that a late reply from another thread lands. */
    fun settle() = repeat(25) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(20)
    }

    fun awaitSeeded() = waitFor("starter data") { MMKVStore.getBoolean("starter_expert_seeded_v1", false) }

    fun <T> io(block: suspend () -> T): T = runBlocking { block() }

    fun <A : Activity> launch(cls: Class<A>, intent: Intent = Intent(app, cls)): A {
        val c = Robolectric.buildActivity(cls, intent).setup()
        controllers += c
        shadowOf(Looper.getMainLooper()).idle()
        return c.get()
    }

    /** The activity the given one started last, created and shown. */
    fun <A : Activity> next(from: Activity, cls: Class<A>): A {
        val started = shadowOf(from).nextStartedActivity ?: throw AssertionError("no activity started")
        org.junit.Assert.assertEquals(cls.name, started.component?.className)
        return launch(cls, started)
    }

    fun texts(root: View): List<String> = when {
        root.visibility != View.VISIBLE -> emptyList()
        root is TextView -> listOf(root.text.toString())
        root is ViewGroup -> (0 until root.childCount).flatMap { texts(root.getChildAt(it)) }
        else -> emptyList()
    }

    fun View.click() {
        performClick()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
    }

    /** Item i of a RecyclerView once it is laid out. */
    fun item(rv: androidx.recyclerview.widget.RecyclerView, i: Int): View {
        waitFor("row $i") { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    @After
    fun closeApp() {
        controllers.reversed().forEach { runCatching { it.pause().stop().destroy() } }
        shadowOf(Looper.getMainLooper()).idle()
        // The seeding that App.onCreate started must end before the database closes.
        runCatching { awaitSeeded() }
        val field = AppDatabase::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }
        (field.get(null) as AppDatabase?)?.close()
        field.set(null, null)
    }
}
