package uk.ixnovel.poc.radio.shared

import java.net.HttpURLConnection
import java.net.URL

/** The HTTP long-poll transport to a gateway: GET /health, GET /poll (held) and POST /ptt. */
object LongPollPtt {
    fun health(base: String) = runCatching { exchange("$base/health") }.isSuccess

    /** A request (a POST with a [body]) that the gateway may hold [holdSeconds]: the answer's lines. */
    fun exchange(url: String, holdSeconds: Int = 0, body: String? = null) = (URL(url).openConnection() as HttpURLConnection).run {
        connectTimeout = 3000
        readTimeout = 3000 + holdSeconds * 1000
        if (body != null) {
            doOutput = true
            outputStream.use { it.write(body.toByteArray()) }
        }
        check(responseCode / 100 == 2) { "Gateway HTTP $responseCode" }
        inputStream.bufferedReader().readLines()
    }
}
