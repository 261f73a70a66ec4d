/*
 * Stand-in for the article/calendar content server behind FlowerBaodianApi, which can't be had
 * here. It listens on this machine's loopback and answers the five calls from its own data file
 * (baodian_content.json beside this class), computing each answer from the request: the modules;
 * the categories of a module; a page of articles filtered by module and category; one article by
 * id (error code 404 for an unknown id); the calendar rows of a module, filtered by month and
 * region. Answers come in the {code, msg, data} envelope with success code 1. It keeps the headers
 * of every request it saw, so a test can check what the app sent.
 */
package com.example.androidemptyproject.stub

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.concurrent.CopyOnWriteArrayList

class BaodianStubServer private constructor(private val server: HttpServer) {

    /** One request as received: its path with query, and its headers (names lower-cased). */
    data class SeenRequest(val pathAndQuery: String, val headers: Map<String, String>)

    val requests: MutableList<SeenRequest> = CopyOnWriteArrayList()

    /** The base address to hand to the app, ending in "/api/". */
    val baseUrl: String get() = "http://127.0.0.1:${server.address.port}/api/"

    private val content: JsonObject = javaClass.getResourceAsStream(DATA_FILE)!!.bufferedReader(Charsets.UTF_8)
        .use { JsonParser.parseReader(it).asJsonObject }

    fun stop() = server.stop(0)

    private fun handle(exchange: HttpExchange) {
        val uri = exchange.requestURI
        requests += SeenRequest(
            uri.rawPath + (uri.rawQuery?.let { "?$it" } ?: ""),
            exchange.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.joinToString(",") },
        )
        val query = uri.rawQuery.orEmpty().split("&").filter { "=" in it }.associate {
            val (k, v) = it.split("=", limit = 2)
            k to URLDecoder.decode(v, "UTF-8")
        }
        val path = uri.path.substringAfter("/api/")
        val body = when {
            path == "baodian/modules" -> ok(items(array("modules")))
            path == "baodian/categories" -> ok(items(array("categories").where("module_code", query["module_code"])))
            path == "baodian/articles" -> ok(articlePage(query))
            path.startsWith("baodian/articles/") -> {
                val id = path.substringAfterLast('/').toIntOrNull()
                array("articles").firstOrNull { it.asJsonObject["id"].asInt == id }?.let { ok(it) }
                    ?: envelope(404, "文章不存在", null)
            }
            path == "baodian/calendar" -> ok(items(
                array("calendar").where("module_code", query["module_code"])
                    .where("month", query["month"]).where("region", query["region"]),
            ))
            else -> envelope(404, "接口不存在", null)
        }
        val bytes = gson.toJson(body).toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun articlePage(query: Map<String, String>): JsonObject {
        val matching = array("articles").where("module_code", query["module_code"])
            .where("category_id", query["category_id"])
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val pageSize = query["page_size"]?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        return JsonObject().apply {
            add("items", JsonArray().apply { matching.drop((page - 1) * pageSize).take(pageSize).forEach { add(it) } })
            addProperty("total", matching.size)
            addProperty("page", page)
            addProperty("page_size", pageSize)
        }
    }

    private fun array(name: String): List<JsonElement> = content.getAsJsonArray(name).toList()

    /** Keeps the elements whose field equals value; a null value keeps all. */
    private fun List<JsonElement>.where(field: String, value: String?): List<JsonElement> =
        if (value == null) this else filter { it.asJsonObject[field]?.asString == value }

    private fun items(list: List<JsonElement>) = JsonObject().apply {
        add("items", JsonArray().apply { list.forEach { add(it) } })
    }

    private fun ok(data: JsonElement) = envelope(1, "ok", data)

    private fun envelope(code: Int, msg: String, data: JsonElement?) = JsonObject().apply {
        addProperty("code", code)
        addProperty("msg", msg)
        add("data", data)
    }

    companion object {
        private const val DATA_FILE = "/com/example/androidemptyproject/stub/baodian_content.json"
        private val gson = Gson()

        /** Starts on 127.0.0.1; port 0 picks a free one. */
        fun start(port: Int = 0): BaodianStubServer {
            val http = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
            return BaodianStubServer(http).also { stub ->
                http.createContext("/") { stub.handle(it) }
                http.start()
            }
        }
    }
}
