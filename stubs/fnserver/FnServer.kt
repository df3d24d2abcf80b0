// Stand-in for the home media server and for the place that publishes the client's releases, which
// can't be had here: one small program on loopback that keeps its state in memory. Its library
// comes from library.json beside it. Start: FnServerKt [port].
package fnserver

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import javax.imageio.ImageIO

class Subtitle(val guid: String, val fileGuid: String, val index: Int, val isExternal: Int, val title: String, val text: String)

class FnServer(port: Int = 0) {
    private val mapper = jacksonObjectMapper()
    private val data = mapper.readTree(javaClass.getResource("/library.json"))
    private val items = data["items"].associateBy { it["guid"].asText() }
    private val tokens = ConcurrentHashMap<String, JsonNode>()
    private val marks = ConcurrentHashMap<String, Boolean>()
    val records = ConcurrentHashMap<String, Int>()
    val sessions = ConcurrentHashMap<String, JsonNode>()
    val subtitles = ConcurrentHashMap<String, Subtitle>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val port get() = server.address.port

    init {
        items.values.forEach { item ->
            item["subtitles"]?.forEachIndexed { i, s -> addSubtitle("f-" + item["guid"].asText(), i, 0, s["title"].asText(), s["text"].asText()) }
        }
        server.createContext("/") { exchange -> exchange.use { respond(it) } }
        server.executor = java.util.concurrent.Executors.newCachedThreadPool()
        server.start()
    }

    fun stop() = server.stop(0)

    private fun addSubtitle(fileGuid: String, index: Int, external: Int, title: String, text: String) =
        Subtitle(UUID.randomUUID().toString(), fileGuid, index, external, title, text).also { subtitles[it.guid] = it }

    private class Refused(val status: Int, message: String) : Exception(message)

    private fun item(guid: String) = items[guid] ?: throw Refused(404, "没有这个条目")

    private fun itemJson(item: JsonNode) = mapper.createObjectNode().setAll<JsonNode>(item.deepCopy<com.fasterxml.jackson.databind.node.ObjectNode>().apply {
        remove(listOf("subtitles", "duration", "qualities", "episodes"))
        val guid = item["guid"].asText()
        put("isFavourite", marks["favorite/$guid"] ?: false)
        put("isWatched", marks["watched/$guid"] ?: false)
    })

    private fun episodes(parent: String) = items.values.filter { it["parentGuid"]?.asText() == parent }

    private fun fileSubtitles(fileGuid: String) = subtitles.values.filter { it.fileGuid == fileGuid }.sortedBy { it.index }

    private fun playLink(guid: String, resolution: String) = "/v/media/$guid/$resolution/${UUID.randomUUID()}.m3u8"

    private fun playInfo(guid: String): Any {
        val item = item(guid).let { if (it["type"].asText() == "TV") episodes(guid).first() else it }
        val id = item["guid"].asText()
        val qualities = item["qualities"].map { mapOf("resolution" to it.asText(), "bitrate" to 0) }
        val link = playLink(id, qualities.first()["resolution"] as String)
        sessions[link] = mapper.createObjectNode()
        return mapOf(
            "itemGuid" to id, "playLink" to link, "duration" to item["duration"].asLong(), "position" to (records[id] ?: 0),
            "fileStream" to mapOf("guid" to "f-$id"), "qualities" to qualities,
            "audioStreams" to listOf(mapOf("index" to 1, "title" to "国语"), mapOf("index" to 2, "title" to "英语")),
            "subtitleStreams" to fileSubtitles("f-$id"), "parentGuid" to item["parentGuid"]?.asText(),
        )
    }

    private fun route(method: String, path: String, query: Map<String, String>, body: ByteArray, token: String?): Any? {
        val user = token?.let(tokens::get)
        val json by lazy { mapper.readTree(body) }
        if (path == "/releases") return data["releases"].map { mapOf(
            "version" to it["version"].asText(), "notes" to it["notes"].asText(), "prerelease" to it["prerelease"].asBoolean(),
            "url" to "http://localhost:$port/releases/download/fntv-client-${it["version"].asText()}.zip",
        ) }
        if (path.startsWith("/releases/download/")) return ByteArray(3 shl 20) { (it % 251).toByte() }
        val api = path.removePrefix("/v/api/v1")
        if (method == "POST" && api == "/login") {
            val found = data["users"].find { it["name"].asText() == json["username"]?.asText() && it["password"].asText() == json["password"]?.asText() }
                ?: throw Refused(401, "用户名或密码错误")
            return mapOf("token" to UUID.randomUUID().toString().also { tokens[it] = found })
        }
        user ?: throw Refused(401, "未登录或登录已失效")
        val parts = api.trim('/').split("/")
        return when {
            api == "/user/info" -> mapOf("guid" to user["guid"].asText(), "name" to user["name"].asText(), "nickname" to user["nickname"]?.textValue())
            api == "/logout" -> { tokens.remove(token); mapOf<String, Any>() }
            api.startsWith("/sys/img/") -> image(api)
            api == "/item/list" -> mapOf("list" to items.values.filter { it["type"].asText() != "Episode" }.map(::itemJson))
            api == "/item/favorite" || api == "/item/watched" -> {
                item(json["guid"].asText())
                marks[parts[1] + "/" + json["guid"].asText()] = json["value"].asBoolean()
                mapOf<String, Any>()
            }
            parts[0] == "item" -> itemJson(item(parts[1]))
            parts[0] == "episode" -> episodes(parts[2]).map { mapOf("guid" to it["guid"], "title" to it["title"], "episodeNumber" to it["episodeNumber"]) }
            api.startsWith("/play/info/") -> playInfo(parts[2])
            api == "/play/play" -> {
                if (item(json["guid"].asText())["qualities"].none { it.asText() == json["resolution"].asText() }) throw Refused(400, "没有这个画质")
                mapOf("playLink" to playLink(json["guid"].asText(), json["resolution"].asText()).also { sessions[it] = mapper.createObjectNode() })
            }
            api == "/play/record" -> { records[json["itemGuid"].asText()] = json["position"].asInt(); mapOf<String, Any>() }
            api == "/mediap" -> {
                val session = sessions[json["playLink"].asText()] as? com.fasterxml.jackson.databind.node.ObjectNode ?: throw Refused(404, "没有这个播放会话")
                session.setAll<JsonNode>(json as com.fasterxml.jackson.databind.node.ObjectNode)
                mapOf<String, Any>()
            }
            api.startsWith("/subtitle/list/") -> fileSubtitles(parts[2])
            api.startsWith("/subtitle/text/") -> (subtitles[parts[2]] ?: throw Refused(404, "没有这个字幕")).text
            api == "/subtitle/upload" -> addSubtitle(query.getValue("fileGuid"), fileSubtitles(query.getValue("fileGuid")).size, 1, query.getValue("name"), String(body))
            api == "/subtitle/delete" -> {
                val removed = subtitles.remove(json["guid"].asText())?.takeIf { it.isExternal == 1 } ?: throw Refused(400, "只能删除外挂字幕")
                mapOf("fileGuid" to removed.fileGuid)
            }
            api.startsWith("/subtitle/search/") -> data["searchSubtitles"].mapIndexed { i, s -> mapOf("source" to "search:$i", "title" to s["title"].asText()) }
            api == "/files" -> data["files"].map { it["path"].asText() }
            api == "/subtitle/add" -> {
                val source = json["source"].asText()
                val found = if (source.startsWith("search:")) data["searchSubtitles"][source.removePrefix("search:").toInt()]
                else data["files"].find { it["path"].asText() == source }
                found?.get("text") ?: throw Refused(404, "没有这个字幕")
                val fileGuid = json["fileGuid"].asText()
                addSubtitle(fileGuid, fileSubtitles(fileGuid).size, 1, found["title"]?.asText() ?: source.substringAfterLast('/'), found["text"].asText())
            }
            else -> throw Refused(404, "没有这个接口")
        }
    }

    /** A plain placeholder: one solid colour for each image path. */
    private fun image(path: String): ByteArray {
        val picture = BufferedImage(200, 300, BufferedImage.TYPE_INT_RGB)
        picture.createGraphics().run { color = java.awt.Color(path.hashCode() and 0x7F7F7F or 0x202020); fillRect(0, 0, 200, 300) }
        return ByteArrayOutputStream().also { ImageIO.write(picture, "png", it) }.toByteArray()
    }

    private fun respond(exchange: HttpExchange) {
        val query = exchange.requestURI.rawQuery?.split("&")?.associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }.orEmpty()
        val (status, answer) = try {
            200 to route(exchange.requestMethod, exchange.requestURI.path, query, exchange.requestBody.readBytes(), exchange.requestHeaders.getFirst("Authorization"))
        } catch (e: Refused) {
            e.status to mapOf("msg" to e.message)
        } catch (e: Exception) {
            400 to mapOf("msg" to e.toString())
        }
        val bytes = when (answer) {
            is ByteArray -> answer
            is String -> answer.toByteArray()
            else -> mapper.writeValueAsBytes(answer)
        }
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        // Releases go out slowly, so that a download can be watched and cancelled.
        val chunk = 64 * 1024
        for (offset in bytes.indices step chunk) {
            exchange.responseBody.write(bytes, offset, minOf(chunk, bytes.size - offset))
            if (bytes.size > 1024 * 1024) Thread.sleep(40)
        }
    }
}

fun main(args: Array<String>) {
    val server = FnServer(args.firstOrNull()?.toInt() ?: 5666)
    println("media server stand-in on http://localhost:${server.port}")
}
