/*
 * Links a client to a gateway: connect starts a thread that long-polls and hands each returned
 * line to the listener, while sendPtt queues posts on one executor so they go out in call order.
 * The poll loop reports the link coming up or going down, and after a failure it retries once a
 * second. disconnect queues its stop behind any pending sends. connect must run before sendPtt,
 * since the posts use the base it stores.
 */
package uk.ixnovel.poc.radio.shared

import java.util.concurrent.Executors

/** A gateway link: a long-poll loop and, in order, PTT sends, each on its own thread. */
class GatewayClient(private val role: ClientRole, private val deviceId: String, private val listener: Listener) {
    interface Listener {
        fun onConnected()
        fun onDisconnected(reason: String?)
        fun onMessage(raw: String)
        fun onError(message: String)
    }

    /**
     * A single thread, so PTT posts and the final disconnect task run one at a time in submission
     * order.
     */
    private val sender = Executors.newSingleThreadExecutor()
    /**
     * Read on each loop pass, so a change takes effect from the next poll request.
     */
    private var currentChannel = ""
    private var base = ""
    /**
     * Written on the sender thread by disconnect and read by the poll thread.
     */
    @Volatile private var running = false

    fun setCurrentChannel(channel: String) {
        currentChannel = channel
    }

    fun connect(base: String) {
        this.base = base
        // After disconnect the executor is shut down, so a later connect leaves running false and
        // its loop never runs.
        running = !sender.isShutdown
        Thread {
            var up = false
            while (running) try {
                val wait = if (up) 20 else 0 // answered at once while down
                val lines = LongPollPtt.exchange("$base/poll?role=$role&device=$deviceId&channel=$currentChannel&wait=$wait", wait)
                // A poll that returns after disconnect is dropped rather than delivered.
                if (!running) break
                if (!up) listener.onConnected()
                up = true
                lines.forEach(listener::onMessage)
            } catch (e: Exception) {
                if (!running) break
                // Only a link that was up reports a disconnect; failures before the first answer,
                // or while still down, go to onError instead.
                if (up) listener.onDisconnected(e.message) else listener.onError("${e.message}")
                up = false
                // up is now false, so the retry after this pause asks with wait=0 and gets an
                // immediate answer.
                Thread.sleep(1000)
            }
        }.start()
    }

    fun sendPtt(state: PttState, channel: String) {
        if (!sender.isShutdown) sender.execute {
            // Uses the channel argument, not currentChannel, so a send can target a channel other
            // than the polled one.
            runCatching { LongPollPtt.exchange("$base/ptt", body = "role=$role&device=$deviceId&channel=$channel&state=$state") }
                .onFailure { listener.onError("${it.message}") }
        }
    }

    /** Sends what is queued, then stops. */
    fun disconnect() {
        // Queued after any pending sends, so those run before running goes false and
        // onDisconnected fires.
        sender.execute {
            running = false
            listener.onDisconnected(null)
        }
        // Lets queued tasks finish; from now on sendPtt does nothing, because it checks
        // isShutdown.
        sender.shutdown()
    }
}
