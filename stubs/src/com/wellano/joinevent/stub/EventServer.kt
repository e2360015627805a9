// Stand-in for the event server that the app talks to (which can't be had here): a small working
// server on 127.0.0.1 that serves the endpoints JoinEventRepository calls, with its state in
// memory, seeded from stubs/event-data.json. Start it with the README's command.
package com.wellano.joinevent.stub

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.security.SecureRandom
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class EventServer(dataFile: File = File("stubs/event-data.json"), port: Int = 0) {
    /** The whole event, as seeded and as changed since. */
    val state: JsonObject = JsonParser.parseString(dataFile.readText()).asJsonObject

    private class Session(val aesKey: String)
    private class Refusal(val msg: String, val msgsmall: String) : Exception(msg)

    private val sessions = HashMap<String, Session>()
    private val playerTokens = HashMap<String, Pair<String, Session?>>()
    private var latestSession: Session? = null
    private val inside = HashMap<String, MutableSet<String>>()
    private var nextNumber = 1
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)

    /** The paths of the requests served, in order. */
    val paths = mutableListOf<String>()

    val baseUrl get() = "http://127.0.0.1:${server.address.port}/api/v1/open/"

    init {
        server.createContext("/api/v1/open/") { exchange -> synchronized(this) { handle(exchange) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    fun player(code: String): JsonObject? = state["players"].asJsonArray.map { it.asJsonObject }.find { it.str("code") == code }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/api/v1/open/").also { paths.add(it) }
        val form = exchange.requestBody.readBytes().toString(Charsets.UTF_8).split("&").filter { it.contains("=") }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer")?.trim()
        var status = 200
        val body = JsonObject().apply { addProperty("error", 0); addProperty("errorMsg", "") }
        try {
            val (key, reply) = when {
                path == "staff/login" -> BUILT_IN_KEY to login(call(form, BUILT_IN_KEY))
                path == "player/search" && form["token"] == null -> BUILT_IN_KEY to playerSearch(call(form, BUILT_IN_KEY))
                else -> {
                    val session = when (path) {
                        "player/precheck", "player/doing" -> sessions[form["token"]]
                        "player/reward/list", "player/reward" -> playerTokens[bearer]?.second
                        else -> sessions[bearer]
                    } ?: throw IllegalStateException("unknown token")
                    val request = call(form, session.aesKey)
                    session.aesKey to when {
                        path == "player/precheck" -> precheck(request)
                        path == "player/doing" -> doing(request)
                        path == "player/reward/list" -> rewardList(request)
                        path == "player/reward" -> booking(request, playerTokens[bearer]!!.first)
                        path.startsWith("staff/player/reward/") -> redeem(path.substringAfterLast("/"))
                        path == "staff/sales/products" -> products(request)
                        path == "staff/sales/checkout" -> checkout(request)
                        path == "staff/player/gate" -> gate(request)
                        else -> throw IllegalStateException("unknown path $path")
                    }
                }
            }
            body.addProperty("result", encrypt(key, reply.toString()))
        } catch (ex: Exception) {
            status = 400
            body.addProperty("error", 1)
            body.addProperty("errorMsg", ex.message)
        }
        val bytes = body.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun call(form: Map<String, String>, key: String) =
        JsonParser.parseString(decrypt(key, form["call"] ?: throw IllegalStateException("no call"))).asJsonObject

    /** Every reply carries success, msg and msgsmall; a refusal is success 0 with its messages. */
    private fun reply(msg: String, msgsmall: String, fill: JsonObject.() -> Unit = {}) = JsonObject().apply {
        addProperty("success", 1); addProperty("msg", msg); addProperty("msgsmall", msgsmall); fill()
    }

    private fun refusable(block: () -> JsonObject): JsonObject = try {
        block()
    } catch (refusal: Refusal) {
        JsonObject().apply { addProperty("success", 0); addProperty("msg", refusal.msg); addProperty("msgsmall", refusal.msgsmall) }
    }

    private fun login(request: JsonObject) = refusable {
        state["staff"].asJsonArray.map { it.asJsonObject }.find {
            it.str("account") == request.str("account") && it.str("password") == request.str("passwd") && it.str("code") == request.str("code")
        } ?: throw Refusal("登入失敗", "帳號、密碼或活動碼錯誤")
        val token = UUID.randomUUID().toString()
        val aesKey = UUID.randomUUID().toString().replace("-", "")
        latestSession = Session(aesKey).also { sessions[token] = it }
        reply("登入成功", "") {
            addProperty("aes_key", aesKey)
            addProperty("token", token)
            add("company", state["company"])
            add("basicSetting", state["basicSetting"])
            add("functions", functionsJson())
            add("exhibitors", JsonArray().apply {
                exhibitors().forEach { add(JsonObject().apply { addProperty("key", it.str("key")); addProperty("name", it.str("name")) }) }
            })
        }
    }

    private fun playerSearch(request: JsonObject) = refusable {
        val player = findPlayer(request.str("player"))
        val token = UUID.randomUUID().toString()
        playerTokens[token] = player.str("code") to latestSession
        val setting = state["basicSetting"].asJsonObject
        reply("查詢成功", "") {
            addProperty("token", token)
            add("activity", JsonObject().apply {
                addProperty("aes_key", ""); addProperty("color", setting.str("color")); add("currency", setting["currency"])
                addProperty("start_time", setting.str("start_time")); addProperty("end_time", setting.str("end_time"))
                addProperty("lang", setting.str("lang")); addProperty("saleOfCurrency", setting.str("saleOfCurrency"))
                add("slideshow", JsonArray()); addProperty("title", setting.str("title"))
            })
            add("functions", functionsJson())
            add("fun_status", player.getAsJsonObject("fun_status") ?: JsonObject())
            add("info", JsonObject().apply {
                add("currency", currencyOf(player))
                addProperty("email", player.str("email")); addProperty("name", player.str("name")); addProperty("phone", player.str("phone"))
            })
        }
    }

    private fun precheck(request: JsonObject) = refusable {
        val player = findPlayer(request.str("player"), "查詢失敗")
        reply("查詢成功", "") { add("currency", currencyOf(player)); add("rewardStatus", rewardStatus(request.str("key"), player)) }
    }

    private fun doing(request: JsonObject) = refusable {
        val player = findPlayer(request.str("player"), "兌換失敗")
        val picks = request.getAsJsonObject("reward").entrySet().map { (key, count) ->
            val reward = rewardsOf(request.str("key")).find { it.str("key") == key } ?: throw Refusal("兌換失敗", "查無獎品")
            val gotten = player.getAsJsonObject("got")?.get(key)?.asInt ?: 0
            if (count.asInt > reward["remain"].asInt) throw Refusal("兌換失敗", "${reward.str("name")} 庫存不足")
            if (gotten + count.asInt > reward.str("amount_per_player").toInt()) throw Refusal("兌換失敗", "${reward.str("name")} 超過個人兌換上限")
            Triple(reward, key, count.asInt)
        }
        val total = picks.sumOf { (reward, _, count) -> reward.str("cost").toInt() * count }
        pay(player, total, "兌換失敗")
        picks.forEach { (reward, key, count) ->
            reward.addProperty("remain", reward["remain"].asInt - count)
            reward.addProperty("given", (reward["given"]?.asInt ?: 0) + count)
            val got = player.getAsJsonObject("got") ?: JsonObject().also { player.add("got", it) }
            got.addProperty(key, (got[key]?.asInt ?: 0) + count)
        }
        reply("兌換成功", "扣除 $total 點") { add("currency", currencyOf(player)); add("rewardStatus", rewardStatus(request.str("key"), player)) }
    }

    private fun rewardList(request: JsonObject) = refusable {
        reply("查詢成功", "") { add("rewards", JsonArray().apply { rewardsOf(request.str("key")).forEach { add(rewardJson(it)) } }) }
    }

    private fun booking(request: JsonObject, code: String) = refusable {
        val player = findPlayer(code, "兌換失敗")
        val picks = request.getAsJsonObject("reward").entrySet().map { (aes, count) ->
            val reward = rewardsOf(request.str("key")).find { it.str("aes") == aes } ?: throw Refusal("兌換失敗", "查無獎品")
            if (count.asInt > reward["remain"].asInt) throw Refusal("兌換失敗", "${reward.str("name")} 庫存不足")
            reward to count.asInt
        }
        val total = picks.sumOf { (reward, count) -> reward.str("cost").toInt() * count }
        pay(player, total, "兌換失敗")
        picks.forEach { (reward, count) -> reward.addProperty("remain", reward["remain"].asInt - count) }
        val number = "RN%06d".format(nextNumber++)
        val status = player.getAsJsonObject("fun_status") ?: JsonObject().also { player.add("fun_status", it) }
        val bookings = status.getAsJsonArray(request.str("key")) ?: JsonArray().also { status.add(request.str("key"), it) }
        bookings.add(JsonObject().apply { addProperty("number", number); addProperty("receiveTime", "") })
        reply("預約成功", "兌換號碼 $number") { addProperty("number", number) }
    }

    private fun redeem(number: String) = refusable {
        val booking = state["players"].asJsonArray.flatMap { player ->
            player.asJsonObject.getAsJsonObject("fun_status")?.entrySet()?.flatMap { it.value.asJsonArray.map { b -> b.asJsonObject } } ?: emptyList()
        }.find { it.str("number") == number } ?: throw Refusal("兌換失敗", "查無兌換號碼 $number")
        if (booking.str("receiveTime").isNotEmpty()) throw Refusal("兌換失敗", "$number 已於 ${booking.str("receiveTime")} 兌換過")
        booking.addProperty("receiveTime", SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(Date()))
        reply("兌換成功", "兌換號碼 $number")
    }

    private fun products(request: JsonObject) = refusable {
        saleFunction(request.str("key"))
        val exhibitor = findExhibitor(request.str("exhibitor"), "查詢失敗")
        reply("查詢成功", "") { add("products", exhibitor["products"]) }
    }

    private fun checkout(request: JsonObject) = refusable {
        saleFunction(request.str("key"))
        val exhibitor = findExhibitor(request.str("exhibitor"), "交易失敗")
        val player = findPlayer(request.str("player"), "交易失敗")
        val bought = player.getAsJsonObject("bought") ?: JsonObject().also { player.add("bought", it) }
        val picks = request.getAsJsonObject("items").entrySet().map { (aes, count) ->
            val product = exhibitor["products"].asJsonArray.map { it.asJsonObject }.find { it.str("aes") == aes }
                ?: throw Refusal("交易失敗", "查無商品")
            val limit = product.str("limit").toInt()
            if (count.asInt > product.str("remain").toInt()) throw Refusal("交易失敗", "${product.str("name")} 庫存不足")
            if (limit != 0 && (bought[aes]?.asInt ?: 0) + count.asInt > limit) throw Refusal("交易失敗", "${product.str("name")} 超過個人購買上限")
            product to count.asInt
        }
        val total = picks.sumOf { (product, count) -> product.str("cost").toInt() * count }
        pay(player, total, "交易失敗")
        picks.forEach { (product, count) ->
            product.addProperty("remain", (product.str("remain").toInt() - count).toString())
            bought.addProperty(product.str("aes"), (bought[product.str("aes")]?.asInt ?: 0) + count)
        }
        reply("交易成功", "扣除 $total 點")
    }

    private fun gate(request: JsonObject) = refusable {
        val function = functions().find { it.str("key") == request.str("key") } ?: throw Refusal("閘門失敗", "查無功能")
        val code = request.str("players").ifEmpty { request.str("tags") }
        if (request.str("players").isNotEmpty()) findPlayer(code, "閘門失敗")
        val present = inside.getOrPut(code) { mutableSetOf() }
        when (function.str("type")) {
            "checkin", "entrance" -> if (!present.add(function.str("type"))) throw Refusal("入場失敗", "$code 已${function.str("name")}過")
            "exits" -> if (!present.removeAll(setOf("checkin", "entrance"))) throw Refusal("出場失敗", "$code 尚未入場")
            else -> throw Refusal("閘門失敗", "查無功能")
        }
        reply("${function.str("name")}成功", code)
    }

    private fun pay(player: JsonObject, total: Int, title: String) {
        if (total > player["balance"].asInt) throw Refusal(title, "點數不足，需要 $total 點，餘額 ${player["balance"].asInt} 點")
        player.addProperty("balance", player["balance"].asInt - total)
    }

    private fun findPlayer(code: String, title: String = "查詢失敗") = player(code) ?: throw Refusal(title, "查無玩家 $code")

    private fun findExhibitor(key: String, title: String) = exhibitors().find { it.str("key") == key } ?: throw Refusal(title, "查無攤商")

    private fun saleFunction(key: String) =
        functions().find { it.str("key") == key && it.str("type") == "sale" } ?: throw Refusal("查詢失敗", "查無販賣功能")

    private fun functions() = state["functions"].asJsonArray.map { it.asJsonObject }

    private fun exhibitors() = state["exhibitors"].asJsonArray.map { it.asJsonObject }

    private fun rewardsOf(functionKey: String) =
        functions().find { it.str("key") == functionKey }?.getAsJsonArray("reward")?.map { it.asJsonObject } ?: emptyList()

    private fun rewardJson(reward: JsonObject) = reward.deepCopy().apply { addProperty("amount", reward["remain"].asInt.toString()) }

    private fun functionsJson() = JsonArray().apply {
        functions().forEach { function ->
            add(function.deepCopy().apply {
                add("reward", JsonArray().apply { rewardsOf(function.str("key")).forEach { add(rewardJson(it)) } })
                add("rewards", JsonArray()); add("products", JsonArray()); addProperty("functionKey", function.str("key"))
            })
        }
    }

    private fun currencyOf(player: JsonObject) = JsonObject().apply {
        state["basicSetting"].asJsonObject.getAsJsonObject("currency").keySet().forEach { addProperty(it, player["balance"].asInt.toString()) }
    }

    private fun rewardStatus(functionKey: String, player: JsonObject) = JsonObject().apply {
        rewardsOf(functionKey).forEach { reward ->
            add(reward.str("key"), JsonObject().apply {
                addProperty("all_player_get", reward["given"]?.asInt ?: 0)
                addProperty("getable", reward["remain"].asInt)
                addProperty("my_get", player.getAsJsonObject("got")?.get(reward.str("key"))?.asInt ?: 0)
            })
        }
    }

    private fun JsonObject.str(name: String): String = get(name)?.takeUnless { it.isJsonNull }?.asString ?: ""

    companion object {
        /** The app's built-in key, for login and the token-less player search. */
        const val BUILT_IN_KEY = "wellano-joinevent-staff-app-0001"

        fun encrypt(key: String, text: String): String {
            val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(iv))
            return Base64.getEncoder().encodeToString(iv + cipher.doFinal(text.toByteArray(Charsets.UTF_8)))
        }

        fun decrypt(key: String, text: String): String {
            val bytes = Base64.getDecoder().decode(text)
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.DECRYPT_MODE, SecretKeySpec(key.toByteArray(), "AES"), IvParameterSpec(bytes.copyOfRange(0, 16)))
            return String(cipher.doFinal(bytes, 16, bytes.size - 16), Charsets.UTF_8)
        }
    }
}

/** Starts the server on 127.0.0.1 at the port given (8080 if none) and prints its base URL. */
fun main(args: Array<String>) {
    val server = EventServer(port = args.firstOrNull()?.toInt() ?: 8080).start()
    println(server.baseUrl)
}
