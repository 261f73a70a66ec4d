/*
 * Checks FlowerBaodianRepository against the content server at server.baseUrl. A repository built
 * with a context (online) falls back to offline data when a call fails or returns an empty list.
 * One built without a context (bare) returns the Failure or the empty result as it is. The last
 * test reads the headers the server recorded for each request.
 */
package com.example.androidemptyproject

import com.example.androidemptyproject.data.FlowerBaodianRepository
import com.example.androidemptyproject.net.base.NetworkResult
import com.example.androidemptyproject.net.http.NetworkManager
import com.example.androidemptyproject.util.UserPrefs
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class NetworkTest : AppTest() {
    private val online get() = FlowerBaodianRepository(app)
    private val bare get() = FlowerBaodianRepository()

    /**
     * Casts to Success, so any Failure ends the test with a ClassCastException.
     */
    private fun <T> data(r: NetworkResult<T>): T = (r as NetworkResult.Success).data

    @Test
    fun theFiveCallsReturnTheServersData() {
        assertEquals("花卉播种月历", data(io { online.modules() })[2].subtitle)
        assertEquals((101..108).toList(), data(io { online.categories("care") }).map { it.id })
        // Page 2 with page size 3 holds items 5004 to 5006, out of a total of 8.
        val page2 = data(io { online.articles("care", page = 2, pageSize = 3) })
        assertEquals(listOf(5004, 5005, 5006), page2.items.map { it.id })
        assertEquals(8, page2.total)
        val one = data(io { online.article(5002) })
        assertEquals("龟背竹养护指南" to "龟背竹", one.title to one.categoryName)
        val march = data(io { online.calendar("flower_calendar", 3, "华北") })
        assertEquals(listOf(3), march.map { it.month })
        assertEquals("月季、绣球", march.single().planting)
        // Each calendar query returns only the row for the month asked for, whichever region is
        // given.
        assertEquals(listOf(12), data(io { online.calendar("flower_calendar", 12, "华南") }).map { it.month })
    }

    @Test
    fun errorsGiveFailureWithoutContextAndOfflineDataWithOne() {
        val failure = io { bare.article(9999) }
        assertEquals("文章不存在", (failure as NetworkResult.Failure).message)
        // The same missing article, asked for through the context-built repository, yields offline
        // content instead of a failure.
        assertTrue(data(io { online.article(9999) }).contentHtml!!.isNotEmpty())

        // Pointing the base URL at port 1 on the local machine makes calls fail.
        // NetworkManager.init must run again for the new URL to apply, and the finally block
        // restores the server's URL the same way for later tests.
        System.setProperty(NetworkManager.BASE_URL_PROPERTY, "http://127.0.0.1:1/api/")
        NetworkManager.init(app, debug = true)
        try {
            assertTrue(io { bare.modules() } is NetworkResult.Failure)
            assertEquals(listOf("wiki", "care", "flower_calendar", "veg_calendar"), data(io { online.modules() }).map { it.code })
        } finally {
            System.setProperty(NetworkManager.BASE_URL_PROPERTY, server.baseUrl)
            NetworkManager.init(app, debug = true)
        }
    }

    @Test
    fun anEmptyCategoryListFallsBackOnlyWithAContext() {
        assertEquals(emptyList<Any>(), data(io { bare.categories("none") }))
        val offline = data(io { online.categories("none") })
        // Every offline category id is at least 90_000, unlike the 101 to 108 the server returns
        // for care.
        assertTrue(offline.isNotEmpty() && offline.all { it.id >= 90_000 })
    }

    @Test
    fun everyRequestCarriesTheHeadersAndTheTokenOnlyWhileLoggedIn() {
        io { online.modules() }
        val anonymous = server.requests.last().headers
        assertEquals(listOf(true, true), listOf("user-agent", "x-package-name").map { anonymous[it]?.isNotBlank() == true })
        assertNull(anonymous["authorization"])

        // The Authorization header is Bearer plus the saved token, sent only while a token is
        // stored; UserPrefs.clear removes it again.
        UserPrefs.saveAccessToken("abc")
        io { online.modules() }
        assertEquals("Bearer abc", server.requests.last().headers["authorization"])
        UserPrefs.clear()
        io { online.modules() }
        assertNull(server.requests.last().headers["authorization"])
    }
}
