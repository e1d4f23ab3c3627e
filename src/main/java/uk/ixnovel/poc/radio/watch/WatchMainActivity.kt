/*
 * Push-to-talk screen for a watch. On create it builds a gateway client for the watch role and
 * probes a primary base address on a background thread, then connects to that address or to a
 * fallback. It draws a status line, a gateway indicator and a round press-and-hold button.
 * Pressing the button calls ptt(true) and the end of the press calls ptt(false); ptt updates the
 * Compose state, sends the PTT state for the channel and vibrates. Gateway listener callbacks post
 * their changes to that same state through runOnUiThread, and onDestroy releases any active
 * transmission before disconnecting.
 */
package uk.ixnovel.poc.radio.watch

import android.os.Build
import android.os.Bundle
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.wear.compose.material.MaterialTheme
import androidx.wear.compose.material.Text
import uk.ixnovel.poc.radio.shared.ClientRole
import uk.ixnovel.poc.radio.shared.GatewayClient
import uk.ixnovel.poc.radio.shared.LongPollPtt
import uk.ixnovel.poc.radio.shared.PttState

class WatchMainActivity : ComponentActivity(), GatewayClient.Listener {
    private lateinit var gateway: GatewayClient
    /**
     * Compose-observable state, changed only by onConnected and onDisconnected; it drives the
     * indicator and picks "Ready" or "Offline" after a release.
     */
    var gatewayOk by mutableStateOf(false)
        private set
    var txActive by mutableStateOf(false)
        private set
    var status by mutableStateOf("Connecting…")
        private set
    /**
     * Sent with every PTT change and shown in the TX status text; no code in this class reassigns
     * it.
     */
    private var channel = "ch1"
    private lateinit var deviceId: String

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // If ANDROID_ID is null, the id becomes "watch-unknown".
        deviceId = "watch-${Settings.Secure.getString(contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"}"
        // The client is created before the probe thread and setContent, because both use the
        // lateinit field and would throw if it were still unset.
        gateway = GatewayClient(ClientRole.WATCH, deviceId, this).apply {
            setCurrentChannel(channel)
        }

        // Probe the primary gateway off the main thread; use the fallback address if it is unreachable.
        Thread {
            val primaryBase = intent.getStringExtra("primaryBase") ?: "https://poc.example"
            val fallbackBase = intent.getStringExtra("fallbackBase") ?: "http://10.50.0.1:8777"
            // The health result only selects a base address: any false result sends the client to
            // the fallback.
            val base = if (LongPollPtt.health(primaryBase)) {
                primaryBase
            } else {
                fallbackBase
            }
            // The status and connect call run on the UI thread. Addresses are compared by string
            // value, so when both extras hold the same address the status reads "WG fallback".
            runOnUiThread {
                status = if (base == fallbackBase) "WG fallback" else "Connecting"
                gateway.connect(base)
            }
        }.start()

        setContent {
            MaterialTheme {
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color(0xFF0B1A12)),
                    contentAlignment = Alignment.Center,
                ) {
                    Column(
                        verticalArrangement = Arrangement.Top,
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Text(
                            text = status,
                            color = Color(0xFFB7DCC6),
                            fontSize = 11.sp,
                            modifier = Modifier.padding(bottom = 6.dp),
                            textAlign = TextAlign.Center,
                        )
                        Text(
                            text = if (gatewayOk) "● GW" else "○ GW",
                            color = if (gatewayOk) Color(0xFF3DDC84) else Color(0xFF66776C),
                            fontSize = 10.sp,
                            modifier = Modifier.padding(bottom = 8.dp),
                        )
                        Box(
                            modifier = Modifier
                                .size(140.dp)
                                .clip(CircleShape)
                                .background(if (txActive) Color(0xFFFF6B4A) else Color(0xFF3DDC84))
                                .pointerInput(Unit) {
                                    // awaitRelease throws if the gesture is cancelled, so the
                                    // finally block sends UP both on a normal release and on a
                                    // cancelled press, and a press never leaves the gateway in
                                    // DOWN.
                                    detectTapGestures(
                                        onPress = {
                                            ptt(true)
                                            try {
                                                awaitRelease()
                                            } finally {
                                                ptt(false)
                                            }
                                        },
                                    )
                                },
                            contentAlignment = Alignment.Center,
                        ) {
                            Text(
                                text = if (txActive) "TX" else "PTT",
                                color = Color(0xFF0B1A12),
                                fontSize = 32.sp,
                                fontWeight = FontWeight.Bold,
                            )
                        }
                    }
                }
            }
        }
    }

    /**
     * txActive is set first so the button turns orange at once. For example, a release while
     * gatewayOk is false sends UP and shows "Offline".
     */
    fun ptt(down: Boolean) {
        txActive = down
        gateway.sendPtt(if (down) PttState.DOWN else PttState.UP, channel)
        haptic(down)
        status = if (down) "TX $channel" else if (gatewayOk) "Ready" else "Offline"
    }

    private fun haptic(down: Boolean) {
        // On API 31 and above the default vibrator comes from VibratorManager; older versions use
        // the deprecated VIBRATOR_SERVICE.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (getSystemService(VIBRATOR_MANAGER_SERVICE) as VibratorManager).defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            getSystemService(VIBRATOR_SERVICE) as Vibrator
        }
        // A 50 ms pulse on press and a 25 ms pulse on release make the two feel different.
        val duration = if (down) 50L else 25L
        vibrator.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE))
    }

    override fun onConnected() {
        runOnUiThread {
            gatewayOk = true
            status = "Ready"
        }
    }

    /**
     * When the reason is null, the status falls back to "Disconnected".
     */
    override fun onDisconnected(reason: String?) {
        runOnUiThread {
            gatewayOk = false
            status = reason ?: "Disconnected"
        }
    }

    /**
     * Incoming raw messages are ignored on this screen.
     */
    override fun onMessage(raw: String) = Unit

    /**
     * The error text replaces the status until the next connect, disconnect or PTT change.
     */
    override fun onError(message: String) {
        runOnUiThread { status = message }
    }

    override fun onDestroy() {
        // UP is sent before disconnect so it can still go out over the open client.
        if (txActive) ptt(false)
        gateway.disconnect()
        super.onDestroy()
    }
}
