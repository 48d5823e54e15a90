// Stands in for the album API server: replaced by a small loopback server over an album folder (stubs/albums).
package albumserver

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec

class ApiServer(private val albumsDir: File, val port: Int = 8686) {
    val baseUrl: String = "http://localhost:$port/"
    private val received = mutableListOf<String>()
    val events: List<String> get() = synchronized(received) { received.toList() }
    private var server: HttpServer? = null

    fun start(): ApiServer {
        val httpServer = HttpServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0)
        httpServer.createContext("/") { exchange ->
            try {
                handle(exchange)
            } catch (e: Exception) {
                send(exchange, 500, message(e.toString()))
            } finally {
                exchange.close()
            }
        }
        httpServer.start()
        server = httpServer
        return this
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    private fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.removePrefix("/")
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            path == "albums/update" -> albumUpdate(exchange, JsonParser.parseString(body).asJsonObject)
            path == "albums/image" -> albumImage(exchange, JsonParser.parseString(body).asJsonObject)
            path == "jvt-files/index" -> fileIndex(exchange, JsonParser.parseString(body).asJsonObject)
            path == "events" -> {
                synchronized(received) { received.add(body) }
                send(exchange, 200, JsonObject().apply { addProperty("status", "ok") })
            }
            path.startsWith("files/") -> serveFile(exchange, path.removePrefix("files/"))
            else -> send(exchange, 404, message("no such endpoint: $path"))
        }
    }

    private fun albumUpdate(exchange: HttpExchange, request: JsonObject) {
        val album = loadAlbum(request["album_code"].asString)
            ?: return send(exchange, 404, message("album not found: ${request["album_code"].asString}"))
        val data = JsonObject()
        data.add("events", JsonArray().apply { add(album.eventRow()) })
        data.add("albums", JsonArray().apply { add(album.albumRow()) })
        data.add("orders", JsonArray().apply { album.orders.forEach { add(album.orderRow(it)) } })
        data.add("jvt_files", JsonArray().apply { album.files.forEach { add(album.fileRow(it)) } })
        data.add("jvt_file_connectors", JsonArray().apply { album.connectors().forEach { add(it) } })
        data.add("album_musics", JsonArray().apply { album.music?.let { add(album.musicRow(it)) } })
        send(exchange, 200, JsonObject().apply { add("data", data) })
    }

    private fun albumImage(exchange: HttpExchange, request: JsonObject) {
        val album = loadAlbum(request["album_code"].asString)
            ?: return send(exchange, 404, message("album not found: ${request["album_code"].asString}"))
        val items = request.getAsJsonArray("items")?.map { it.asJsonObject["code"].asInt }.orEmpty()
        val images = album.images.filter { items.isEmpty() || it.code in items }
        val codes = images.map { it.code }
        val data = JsonObject()
        data.add("orders", JsonArray().apply {
            album.orders.filter { album.orderFile(it).code in codes }.forEach { add(album.orderRow(it)) }
        })
        data.add("jvt_files", JsonArray().apply { images.forEach { add(album.fileRow(it)) } })
        data.add("jvt_file_connectors", JsonArray().apply {
            album.connectors().filter { it["jvt_file_code"].asInt in codes }.forEach { add(it) }
        })
        send(exchange, 200, JsonObject().apply { add("data", data) })
    }

    private fun fileIndex(exchange: HttpExchange, request: JsonObject) {
        val albums = albumsDir.listFiles().orEmpty().sortedBy { it.name }.mapNotNull { loadAlbum(it.name) }
        val files = JsonArray()
        for (element in request.getAsJsonArray("file")) {
            val id = element.asJsonObject["id"].asInt
            val album = albums.firstOrNull { a -> a.files.any { it.code == id } }
            val file = album?.files?.first { it.code == id }
            files.add(JsonObject().apply {
                addProperty("id", id)
                addProperty("url", if (album != null && file != null) album.url(file) else "")
                addProperty("status", when {
                    album == null || file == null -> 3
                    File(album.dir, file.file).isFile -> 1
                    else -> 2
                })
            })
        }
        send(exchange, 200, JsonObject().apply { add("files", files) })
    }

    private fun serveFile(exchange: HttpExchange, path: String) {
        val albumCode = path.substringBefore('/')
        val fileName = path.substringAfter('/', "")
        val album = loadAlbum(albumCode)
        val file = album?.files?.firstOrNull { it.file == fileName }
        if (album == null || file == null || !File(album.dir, fileName).isFile) {
            return send(exchange, 404, message("file not found: $path"))
        }
        val plain = File(album.dir, fileName).readBytes()
        val bytes = if (file == album.music) plain else encrypt(plain, album.key)
        exchange.responseHeaders.set("Content-Type", if (file == album.music) "audio/mpeg" else "application/octet-stream")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun loadAlbum(code: String): Album? {
        val dir = File(albumsDir, code)
        return if (File(dir, "album.json").isFile) Album(dir) else null
    }

    private fun send(exchange: HttpExchange, status: Int, json: JsonObject) {
        val bytes = json.toString().toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun message(text: String) = JsonObject().apply { addProperty("message", text) }

    private class AlbumFile(album: String, val file: String, val mode: Int) {
        val code: Int = "$album/$file".hashCode() and 0x7fffffff
        val name: String = "${album}_${file.substringBeforeLast('.')}".replace(Regex("[^A-Za-z0-9_]"), "_")
        val extension: String = if ('.' in file) "." + file.substringAfterLast('.') else ""
    }

    private inner class Album(val dir: File) {
        private val json = JsonParser.parseString(File(dir, "album.json").readText()).asJsonObject
        private val event: JsonObject = json.getAsJsonObject("event")
        private val info: JsonObject = json.getAsJsonObject("album")
        val code: String = info["code"].asString
        val key: String = info["key"].asString
        val orders: List<JsonObject> = json.getAsJsonArray("orders").map { it.asJsonObject }
        val music: AlbumFile? = json.getAsJsonObject("music")?.let { AlbumFile(code, it["file"].asString, it["mode"].asInt) }
        private val cover: AlbumFile? = json["studio_cover"]?.let { AlbumFile(code, it.asString, IMAGE_MODE) }
        val images: List<AlbumFile> = orders.map { orderFile(it) } + listOfNotNull(cover)
        val files: List<AlbumFile> = images + listOfNotNull(music)

        fun orderFile(order: JsonObject) = AlbumFile(code, order["file"].asString, IMAGE_MODE)

        fun url(file: AlbumFile) = "${baseUrl}files/$code/${file.file}"

        fun eventRow() = JsonObject().apply {
            listOf("code", "name", "type", "login_required", "share_link").forEach { add(it, event[it]) }
        }

        fun albumRow() = JsonObject().apply {
            addProperty("code", code)
            add("event_code", event["code"])
            add("size", info["size"])
            add("type", info["type"])
        }

        fun orderRow(order: JsonObject) = JsonObject().apply {
            add("code", order["code"])
            addProperty("album_code", code)
            add("priority", order["priority"])
            add("image_type", order["image_type"])
        }

        fun fileRow(file: AlbumFile) = JsonObject().apply {
            addProperty("code", file.code)
            addProperty("name", file.name)
            addProperty("size", File(dir, file.file).length())
            addProperty("extension", file.extension)
            addProperty("mode", file.mode)
            addProperty("url", url(file))
        }

        fun musicRow(file: AlbumFile) = JsonObject().apply {
            addProperty("album_code", code)
            addProperty("music_id", file.code)
        }

        fun connectors(): List<JsonObject> =
            orders.map { connector(orderFile(it), ALBUM_ABLE_TYPE, it["code"].asString, ALBUM_TAG) } +
                listOfNotNull(
                    music?.let { connector(it, FILE_ABLE_TYPE, code, FILE_TAG) },
                    cover?.let { connector(it, FILE_ABLE_TYPE, code, ALL_FILES_TAG) },
                )

        private fun connector(file: AlbumFile, ableType: String, ableCode: String, tag: String) = JsonObject().apply {
            addProperty("jvt_file_code", file.code)
            addProperty("able_type", ableType)
            addProperty("able_code", ableCode)
            addProperty("tag", tag)
        }
    }

    companion object {
        private const val ALBUM_ABLE_TYPE = "order"
        private const val ALBUM_TAG = "album"
        private const val FILE_ABLE_TYPE = "album"
        private const val FILE_TAG = "music"
        private const val ALL_FILES_TAG = "studio_cover"
        private const val IMAGE_MODE = 1

        /** AES/CBC/PKCS5Padding with key SHA-256(key UTF-8); output = 16 random IV bytes + ciphertext. */
        fun encrypt(plain: ByteArray, key: String): ByteArray {
            val iv = ByteArray(16).also { SecureRandom().nextBytes(it) }
            val keyBytes = MessageDigest.getInstance("SHA-256").digest(key.toByteArray(Charsets.UTF_8))
            val cipher = Cipher.getInstance("AES/CBC/PKCS5Padding")
            cipher.init(Cipher.ENCRYPT_MODE, SecretKeySpec(keyBytes, "AES"), IvParameterSpec(iv))
            return iv + cipher.doFinal(plain)
        }
    }
}
