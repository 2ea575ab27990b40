/*
 * Stand-in for the cards server (not the real one): a small JDK HttpServer over the cards in a
 * JSON data file. It answers the three sync calls of the cards SDK from that data and from what
 * each user sent before (deleted cards, card stats), and serves the placeholder card images.
 * Run: mvn -q -f stubs/server/pom.xml compile exec:java -Dexec.args="PORT [DATA_FILE]"
 */
package com.moengage.cards.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import kotlinx.serialization.json.longOrNull
import java.io.File
import java.net.InetSocketAddress

/** What one user did with one card, as reported by the stats call. */
class UserActivity(var showCount: Long = 0, var isClicked: Boolean = false, var firstSeen: Long = -1, var firstDelivered: Long = -1)

class CardsServer(port: Int, dataJson: String = defaultData()) {
    private val data = Json.parseToJsonElement(dataJson).jsonObject
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** Card ids each user deleted, by unique id. */
    val deletedCards = mutableMapOf<String, MutableSet<String>>()

    /** Activity by unique id, then card id. */
    val activity = mutableMapOf<String, MutableMap<String, UserActivity>>()

    /** Every sync request, in order of arrival. */
    val syncRequests = mutableListOf<JsonObject>()

    /** Each sync answer waits this long, to keep a sync running while more are asked for. */
    @Volatile
    var syncDelayMillis = 0L

    /** The cards in the store; a test may change them between syncs. */
    val cards: MutableList<JsonObject> = data.getValue("cards").jsonArray.map { it.jsonObject }.toMutableList()

    val port: Int get() = server.address.port

    val baseUrl: String get() = "http://127.0.0.1:$port/"

    init {
        server.createContext("/v1/cards/get") { exchange -> respond(exchange) { sync(it, hostOf(exchange)) } }
        server.createContext("/v1/cards/user/delete") { exchange -> respond(exchange) { delete(it) } }
        server.createContext("/v1/cards/user") { exchange -> respond(exchange) { stats(it) } }
        server.createContext("/images/") { exchange -> image(exchange) }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun hostOf(exchange: HttpExchange) = exchange.requestHeaders.getFirst("Host") ?: "127.0.0.1:$port"

    private fun sync(request: JsonObject, host: String): JsonElement {
        Thread.sleep(syncDelayMillis)
        return answerSync(request, host)
    }

    @Synchronized
    private fun answerSync(request: JsonObject, host: String): JsonElement {
        syncRequests.add(request)
        val uniqueId = request.getValue("unique_id").jsonPrimitive.content
        val lastUpdated = request["last_updated_time"]?.jsonPrimitive?.longOrNull ?: 0L
        val previous = request["prev_sync_card_ids"]?.jsonArray?.map { it.jsonPrimitive.content }.orEmpty()
        val deleted = deletedCards[uniqueId].orEmpty()
        val visible = cards.filter { it.id() !in deleted }
        val changed = visible.filter { it.getValue("updated_at").jsonPrimitive.long > lastUpdated || it.id() !in previous }
        val gone = previous.filter { id -> visible.none { it.id() == id } }
        return buildJsonObject {
            put("data", buildJsonObject {
                put("card_categories", data.getValue("categories"))
                put("sync_intervals", data.getValue("sync_intervals"))
                put("show_all_tab", data.getValue("show_all_tab"))
                put("cards", JsonArray(changed.map { withUserActivity(withImageHost(it, host), activity[uniqueId]?.get(it.id())) }))
                put("deleted_card_ids", JsonArray(gone.map { JsonPrimitive(it) }))
            })
        }
    }

    @Synchronized
    private fun delete(request: JsonObject): JsonElement {
        request.getValue("data").jsonArray.forEach { entry ->
            val ids = entry.jsonObject.getValue("card_ids").jsonArray.map { it.jsonPrimitive.content }
            entry.jsonObject.getValue("unique_ids").jsonArray.forEach { user ->
                deletedCards.getOrPut(user.jsonPrimitive.content) { mutableSetOf() }.addAll(ids)
            }
        }
        return buildJsonObject { put("status", JsonPrimitive("success")) }
    }

    @Synchronized
    private fun stats(request: JsonObject): JsonElement {
        val perCard = activity.getOrPut(request.getValue("unique_id").jsonPrimitive.content) { mutableMapOf() }
        request.getValue("data").jsonArray.forEach { entry ->
            val stat = entry.jsonObject
            val record = perCard.getOrPut(stat.getValue("card_id").jsonPrimitive.content) { UserActivity() }
            stat["show_count"]?.let { record.showCount = it.jsonPrimitive.long }
            stat["is_clicked"]?.let { record.isClicked = record.isClicked || it.jsonPrimitive.boolean }
            stat["first_seen"]?.let { if (record.firstSeen == -1L) record.firstSeen = it.jsonPrimitive.long }
            stat["first_delivered"]?.let { if (record.firstDelivered == -1L) record.firstDelivered = it.jsonPrimitive.long }
        }
        return buildJsonObject { put("status", JsonPrimitive("success")) }
    }

    private fun withUserActivity(card: JsonObject, record: UserActivity?): JsonObject {
        record ?: return card
        return JsonObject(card + ("user_activity" to buildJsonObject {
            put("show_count", buildJsonObject { put("android", JsonPrimitive(record.showCount)) })
            put("is_clicked", JsonPrimitive(record.isClicked))
            put("first_seen", JsonPrimitive(record.firstSeen))
            put("first_delivered", JsonPrimitive(record.firstDelivered))
        }))
    }

    /** Image paths in the data file are relative; the answer makes them absolute for this server. */
    private fun withImageHost(card: JsonObject, host: String): JsonObject =
        Json.parseToJsonElement(card.toString().replace("\"images/", "\"http://$host/images/")).jsonObject

    private fun image(exchange: HttpExchange) {
        val name = exchange.requestURI.path.substringAfterLast('/')
        val bytes = CardsServer::class.java.getResourceAsStream("/images/$name")?.use { it.readBytes() }
        if (bytes == null) {
            exchange.sendResponseHeaders(404, -1)
        } else {
            exchange.responseHeaders.add("Content-Type", "image/png")
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        exchange.close()
    }

    private fun respond(exchange: HttpExchange, handler: (JsonObject) -> JsonElement) {
        val (code, body) = try {
            200 to handler(Json.parseToJsonElement(exchange.requestBody.bufferedReader().readText()).jsonObject).toString()
        } catch (e: Exception) {
            400 to buildJsonObject { put("error", JsonPrimitive(e.toString())) }.toString()
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
        exchange.close()
    }

    private fun JsonObject.id() = getValue("id").jsonPrimitive.content

    companion object {
        fun defaultData(): String = CardsServer::class.java.getResource("/cards.json")!!.readText()
    }
}

fun main(args: Array<String>) {
    val port = args.getOrNull(0)?.toInt() ?: 0
    val dataJson = args.getOrNull(1)?.let { File(it).readText() } ?: CardsServer.defaultData()
    val server = CardsServer(port, dataJson).start()
    println("Cards server stand-in listening on ${server.baseUrl}")
}
