// Stand-in for the conversions-API gateway, on 127.0.0.1: POST /capi/<dataset>/events with a JSON body
// answers 401 for a wrong access key, else keeps the body's "data" events and answers 200.
package gateway

import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList

class CapiGateway(private val accessKey: String) {
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /** The events received, by dataset. */
    val received = CopyOnWriteArrayList<Pair<String, JSONObject>>()
    val baseUrl get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/capi/") { exchange ->
            val parts = exchange.requestURI.path.split("/")
            val body = JSONObject(exchange.requestBody.readBytes().decodeToString())
            val data = body.optJSONArray("data") ?: JSONArray()
            val code = when {
                exchange.requestMethod != "POST" || parts.size != 4 || parts[3] != "events" -> 404
                body.optString("accessKey") != accessKey -> 401
                else -> 200
            }
            if (code == 200) for (i in 0 until data.length()) received.add(parts[2] to data.getJSONObject(i))
            val answer = """{"events_received":${if (code == 200) data.length() else 0}}""".toByteArray()
            exchange.sendResponseHeaders(code, answer.size.toLong())
            exchange.responseBody.use { it.write(answer) }
        }
        server.start()
    }

    fun stop() = server.stop(0)
}
