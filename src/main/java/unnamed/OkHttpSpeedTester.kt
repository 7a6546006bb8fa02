package unnamed

import kotlinx.coroutines.channels.Channel
import okhttp3.OkHttpClient
import okhttp3.Request
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread

class OkHttpSpeedTester {
    private val client = OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build()

    /** Asks all servers at once; the first that answers comes back with its time in ms, null when none does. */
    suspend fun getFirstSuccessfulServer(servers: List<String>): Pair<String, Long>? {
        val answers = Channel<Pair<String, Long>?>(servers.size)
        servers.forEach { server -> thread { answers.trySend(ask(server)) } }
        repeat(servers.size) { answers.receive()?.let { return it } }
        return null
    }

    private fun ask(server: String): Pair<String, Long>? = try {
        val start = System.currentTimeMillis()
        client.newCall(Request.Builder().url(server).build()).execute()
            .use { if (it.isSuccessful) server to System.currentTimeMillis() - start else null }
    } catch (e: Exception) {
        null
    }
}
