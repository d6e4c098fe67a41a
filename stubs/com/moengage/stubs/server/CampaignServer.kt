/*
 * Stand-in for the campaign server: a small HTTP server on 127.0.0.1 that serves the campaigns of a
 * JSON file and records what the library sends it. Plain JDK + kotlinx-serialization-json, so it runs
 * on a JVM as well as under Robolectric. The file is read again on every request.
 *
 * Campaigns file:
 * {
 *   "sync_interval": 900, "min_delay_btw_inapps": 0,  // optional, copied into the meta reply
 *   "fc_settings": {...},                              // optional, copied into the meta reply
 *   "self_handled_limit": 5,                           // optional, the batch reply's "limit" (default: all)
 *   "campaigns": [ {
 *     "meta": {"campaign_id": "c1", ...},              // the campaign's meta, as listed by a sync
 *     "payload": {...},                                // what a payload request for c1 returns
 *     "segment": ["uid-1"],                            // optional: only users with one of these ids qualify (else 412, E002)
 *     "control_group": true                            // optional: payload requests get 410, E001
 *   } ]
 * }
 * A campaign whose meta has "is_test_campaign": true is listed only when the meta request's
 * test_data.test_cid names it.
 *
 * Endpoints (POST, JSON body; the reply is JSON):
 * - /v1/inapp/meta             meta list: {"campaigns": [meta...], "sync_interval", "min_delay_btw_inapps", "fc_settings"}
 * - /v1/inapp/campaign/{id}    one payload; with the request's "campaign_context" and the user's stored "frequency_data"
 * - /v1/inapp/campaigns        batch for the request's "campaigns": {"limit", "data": [payload...],
 *                              "errors": [{"campaign_id", "message", "code", "status"}], "frequency_data"}
 * - /v1/inapp/test/{id}        a test campaign's payload (any campaign of the file by id)
 * - /v1/inapp/stats            delivery stats: recorded
 * - /v1/inapp/test-events      test in-app events: recorded
 * - /v1/inapp/fc-sync          frequency-capping user activity: recorded and kept per user for later payloads
 * Unknown campaign id: 404; a body that is not JSON: 400; a campaigns file it cannot read: 500. Every request is kept in [received] and
 * printed to [out].
 */
package com.moengage.stubs.server

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.io.File
import java.io.PrintStream
import java.net.InetSocketAddress
import java.util.Collections

/** One request the server received: its path, its URL query (or null) and its JSON body. */
public data class Received(val path: String, val query: String?, val body: JsonObject)

public class CampaignServer private constructor(
    private val campaignsFile: File,
    private val out: PrintStream?
) {
    private lateinit var server: HttpServer
    private val frequencyData = HashMap<String, JsonObject>()

    /** Every request received so far, in order. */
    public val received: MutableList<Received> = Collections.synchronizedList(mutableListOf<Received>())

    public val baseUrl: String get() = "http://127.0.0.1:${server.address.port}"

    /** Bodies received on paths ending with [endpoint], e.g. "stats". */
    public fun received(endpoint: String): List<JsonObject> =
        synchronized(received) { received.filter { it.path.endsWith("/$endpoint") }.map { it.body } }

    public fun stop() {
        server.stop(0)
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix(PREFIX)
        val body = runCatching {
            Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString().ifBlank { "{}" }).jsonObject
        }.getOrNull()
        val (status, reply) = if (body == null) 400 to error("bad_request", "The body is not a JSON object") else try {
            record(Received(exchange.requestURI.path, exchange.requestURI.query, body))
            answer(path, body)
        } catch (e: Exception) {
            500 to error("server_error", e.toString())
        }
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun record(request: Received) {
        received.add(request)
        out?.println("campaign-server: received ${request.path}${request.query?.let { "?$it" } ?: ""} ${request.body}")
    }

    private fun answer(path: String, body: JsonObject): Pair<Int, JsonElement> {
        val campaignsJson = Json.parseToJsonElement(campaignsFile.readText()).jsonObject
        val campaigns = campaignsJson["campaigns"]?.jsonArray?.map { it.jsonObject } ?: emptyList()
        fun find(id: String) = campaigns.firstOrNull { it.meta["campaign_id"]?.jsonPrimitive?.content == id }
        val user = userIds(body["identifiers"])
        return when {
            path == "meta" -> {
                val testId = body["test_data"]?.jsonObject?.get("test_cid")?.jsonPrimitive?.contentOrNull
                200 to buildJsonObject {
                    put("campaigns", JsonArray(campaigns.map { it.meta }.filter {
                        it["is_test_campaign"]?.jsonPrimitive?.booleanOrNull != true ||
                            it["campaign_id"]?.jsonPrimitive?.content == testId
                    }))
                    put("sync_interval", campaignsJson["sync_interval"] ?: JsonPrimitive(900))
                    put("min_delay_btw_inapps", campaignsJson["min_delay_btw_inapps"] ?: JsonPrimitive(0))
                    campaignsJson["fc_settings"]?.let { put("fc_settings", it) }
                }
            }
            path.startsWith("campaign/") || path.startsWith("test/") -> {
                val id = path.substringAfter('/')
                val campaign = find(id) ?: return 404 to error("not_found", "No campaign $id")
                val refusal = if (path.startsWith("test/")) null else refusal(campaign, user)
                refusal ?: (200 to payload(id, campaign, body["campaign_context"], user))
            }
            path == "campaigns" -> {
                val data = mutableListOf<JsonElement>()
                val errors = mutableListOf<JsonElement>()
                body["campaigns"]?.jsonArray?.forEach { item ->
                    val id = item.jsonObject["campaign_id"]?.jsonPrimitive?.content ?: ""
                    val campaign = find(id)
                    val refusal = if (campaign == null) 404 to error("not_found", "No campaign $id")
                    else refusal(campaign, user)
                    if (refusal == null) data.add(payload(id, campaign!!, item.jsonObject["campaign_context"], null))
                    else errors.add(buildJsonObject {
                        put("campaign_id", id)
                        put("status", refusal.first)
                        refusal.second.jsonObject.forEach { (k, v) -> put(k, v) }
                    })
                }
                200 to buildJsonObject {
                    put("limit", campaignsJson["self_handled_limit"] ?: JsonPrimitive(data.size + errors.size))
                    put("data", JsonArray(data))
                    put("errors", JsonArray(errors))
                    synchronized(frequencyData) { frequencyData[user.joinToString()] }?.let { put("frequency_data", it) }
                }
            }
            path == "fc-sync" -> {
                body["frequency_data"]?.let { synchronized(frequencyData) { frequencyData[user.joinToString()] = it.jsonObject } }
                200 to buildJsonObject { put("result", "ok") }
            }
            path == "stats" || path == "test-events" -> 200 to buildJsonObject { put("result", "ok") }
            else -> 404 to error("not_found", "No endpoint $path")
        }
    }

    private val JsonObject.meta get() = this["meta"]?.jsonObject ?: JsonObject(emptyMap())

    /** 410 E001 for a control-group campaign, 412 E002 when the user is outside its segment, else null. */
    private fun refusal(campaign: JsonObject, user: List<String>): Pair<Int, JsonElement>? {
        if (campaign["control_group"]?.jsonPrimitive?.booleanOrNull == true) {
            return 410 to error("E001", "User is in the global control group")
        }
        val segment = campaign["segment"]?.jsonArray?.map { it.jsonPrimitive.content } ?: return null
        return if (user.any { it in segment }) null else 412 to error("E002", "User is not in the campaign's segment")
    }

    private fun payload(id: String, campaign: JsonObject, context: JsonElement?, user: List<String>?) = buildJsonObject {
        put("campaign_id", id)
        campaign["payload"]?.jsonObject?.forEach { (k, v) -> put(k, v) }
        context?.let { put("campaign_context", it) }
        user?.let { synchronized(frequencyData) { frequencyData[it.joinToString()] } }?.let { put("frequency_data", it) }
    }

    private fun error(code: String, message: String) = buildJsonObject { put("code", code); put("message", message) }

    /** Every string value in the request's identifiers, in order: the user as the server knows it. */
    private fun userIds(identifiers: JsonElement?): List<String> = when (identifiers) {
        is JsonObject -> identifiers.values.flatMap { userIds(it) }
        is JsonArray -> identifiers.flatMap { userIds(it) }
        is JsonPrimitive -> listOfNotNull(identifiers.contentOrNull)
        else -> emptyList()
    }

    public companion object {
        private const val PREFIX: String = "/v1/inapp/"

        /**
         * Starts a server for [campaignsFile] on a free port. Each request is printed to [out] (null: not printed).
         */
        public fun start(campaignsFile: File, out: PrintStream? = System.out): CampaignServer = CampaignServer(campaignsFile, out).apply {
            Json.parseToJsonElement(campaignsFile.readText()).jsonObject // a bad file fails here, not on a request
            server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
            server.createContext(PREFIX) { handle(it) }
            server.start()
        }
    }
}
