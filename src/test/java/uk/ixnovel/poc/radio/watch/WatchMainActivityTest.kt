/*
 * Runs the watch activity under Robolectric against a Python gateway script on a free port, plus a
 * listening socket that never answers, which serves as an unreachable base. Tests read the screen
 * from Compose semantics text and advance the main looper one task at a time through waitFor. They
 * check what PTT sent by polling the gateway as a second client on ch1.
 */
package uk.ixnovel.poc.radio.watch

import android.content.Intent
import android.os.Looper.getMainLooper
import android.os.VibratorManager
import android.view.MotionEvent.*
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsProperties.Text
import androidx.compose.ui.semantics.getAllSemanticsNodes
import org.junit.*
import org.junit.Assert.*
import org.junit.runner.RunWith
import org.robolectric.Robolectric.buildActivity
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.net.*

@RunWith(RobolectricTestRunner::class)
class WatchMainActivityTest {
    // Finds a free port by binding port 0 and releasing it, then passes the number to the gateway
    // script.
    private val port = ServerSocket(0).use { it.localPort }
    private val base = "http://127.0.0.1:$port"
    private val silent = ServerSocket(0) // takes connections, never answers
    private val dead = "http://127.0.0.1:${silent.localPort}"
    // JUnit makes a new instance for each test, so each test starts its own gateway process, and
    // stop destroys it.
    private val gateway = ProcessBuilder("python3", "stubs/gateway.py", "$port").start()
    // Screen text once linked: status, filled gateway dot, button label.
    private val ready = listOf("Ready", "● GW", "PTT")

    init {
        waitFor { runCatching { listen(0) }.isSuccess } // the stand-in is up, a second client on ch1 registered
    }

    @After
    fun stop() {
        gateway.destroy()
        silent.close()
        shadowOf(getMainLooper()).idleFor(java.time.Duration.ofSeconds(1)) // no frame left pending
    }

    private fun launch(primary: String, fallback: String) =
        buildActivity(WatchMainActivity::class.java, Intent().putExtra("primaryBase", primary).putExtra("fallbackBase", fallback)).setup()

    // A main-looper task at a time: no state is missed.
    private fun waitFor(condition: () -> Boolean) = repeat(3000) {
        // Returns from waitFor itself, which skips fail. With nothing scheduled it sleeps 10 ms so
        // background threads can progress; after 3000 checks the test fails.
        if (condition()) return
        shadowOf(getMainLooper()).apply { if (nextScheduledTaskTime.isZero) Thread.sleep(10) else runOneTask() }
    }.also { fail() }

    // Takes the first Compose root under the content view and collects every Text semantics value
    // from the unmerged tree, in tree order.
    private fun screen(activity: WatchMainActivity) =
        ((activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup).getChildAt(0) as ViewRootForTest)
            .semanticsOwner.getAllSemanticsNodes(false).flatMap { it.config.getOrElse(Text) { emptyList() } }.map { "$it" }

    // Sends the event 20 px below the window centre with zero times, so down and up land on the
    // same point.
    private fun WatchMainActivity.touch(action: Int) =
        window.decorView.run { dispatchTouchEvent(obtain(0, 0, action, width / 2f, height / 2f + 20, 0)) }

    // Polls as another watch on ch1, so the reply carries what this activity sent there; the
    // gateway may hold the request for up to wait seconds.
    private fun listen(wait: Int) = URL("$base/poll?role=WATCH&device=other&channel=ch1&wait=$wait").readText()

    @Test
    fun launchShowsThePttScreen() {
        // With both bases unreachable, the screen stays in its connecting state with a hollow
        // gateway dot.
        val activity = launch(dead, dead).get()
        assertEquals(listOf("Connecting…", "○ GW", "PTT"), screen(activity))
        val ids = listOf(R.drawable.ic_launcher, R.string.app_name, R.xml.network_security_config)
        assertEquals("[ic_launcher, app_name, network_security_config]", "${ids.map(activity.resources::getResourceEntryName)}")
    }

    @Test
    fun healthyPrimaryIsUsedElseTheFallback() {
        val primary = launch(base, dead).get()
        waitFor { screen(primary) == ready }
        val fallback = launch(dead, base).get()
        // Built and destroyed at once; its gatewayOk must stay false even after the fallback links
        // up.
        val left = launch(dead, base).destroy().get()
        silent.close()
        // The activity created before this close must still switch to the fallback and show its
        // status.
        waitFor { fallback.status == "WG fallback" }
        waitFor { screen(fallback) == ready }
        // Gives background threads time to finish, then runs whatever they posted to the main
        // looper.
        Thread.sleep(500)
        shadowOf(getMainLooper()).idle()
        assertFalse(left.gatewayOk)
    }

    @Test
    fun linkStateFollowsTheGateway() {
        val activity = launch(base, dead).get()
        waitFor { screen(activity) == ready }
        gateway.destroy()
        // After the gateway dies, the status may read anything, but the dot must turn hollow.
        waitFor { screen(activity) == listOf(activity.status, "○ GW", "PTT") }
    }

    @Test
    fun pushToTalkReachesTheChannel() {
        val activity = launch(base, dead).get()
        val vibrator = shadowOf(activity.getSystemService(VibratorManager::class.java)!!.defaultVibrator)
        waitFor { screen(activity) == ready }
        activity.touch(ACTION_DOWN)
        // While pressed, the status names the channel and the button reads TX.
        waitFor { screen(activity) == listOf("TX ch1", "● GW", "TX") }
        // The press gives a 50 ms buzz; the release later gives 25 ms.
        assertEquals(50, vibrator.milliseconds)
        // The other ch1 client sees the press as a line ending in DOWN.
        assertTrue(listen(10).endsWith("DOWN"))
        activity.touch(ACTION_UP)
        waitFor { screen(activity) == ready }
        assertEquals(25, vibrator.milliseconds)
        assertTrue(listen(10).endsWith("UP"))
    }

    @Test
    fun leavingEndsTheTransmissionThenDisconnects() {
        val activity = launch(base, dead)
        waitFor { activity.get().gatewayOk }
        activity.get().touch(ACTION_DOWN)
        assertTrue(listen(10).endsWith("DOWN"))
        // Tearing down while pressed must still send UP before the disconnect completes.
        activity.pause().stop().destroy()
        assertTrue(listen(10).endsWith("UP"))
        waitFor { activity.get().status == "Disconnected" }
    }
}
