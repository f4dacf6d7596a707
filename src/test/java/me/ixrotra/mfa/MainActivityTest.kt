/*
 * Runs MainActivity under Robolectric against a local HTTP server that records each request it
 * receives as its path and body. Each test opens the activity with a VIEW intent for a link, waits
 * until the two text views read an expected "title / subtitle" screen, and checks which requests
 * arrived. Biometric prompts are answered through ShadowBiometricPrompt, or biometrics are turned
 * off so the dialog's buttons are pressed instead. The server and the ntfy.url property are set
 * before each test and removed after it.
 */
package me.ixrotra.mfa

import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.biometric.BiometricPrompt
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.time.Duration
import me.ixrotra.mfa.databinding.ActivityMainBinding
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowBiometricManager
import org.robolectric.shadows.ShadowBiometricPrompt
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Each entry is "path body", such as "/mfa-deny deny:T". The handler fills it on server
     * threads while the test thread reads it, so every access locks on the list.
     */
    private val received = mutableListOf<String>()
    private lateinit var server: HttpServer

    @Before fun startServer() {
        // Port 0 lets the system pick a free port, which is then read back for ntfy.url.
        server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        server.createContext("/") { ex ->
            synchronized(received) { received += "${ex.requestURI.path} ${ex.requestBody.readBytes().decodeToString()}" }
            // A length of -1 sends the 200 with no response body.
            ex.sendResponseHeaders(200, -1)
            ex.close()
        }
        server.start()
        System.setProperty("ntfy.url", "http://127.0.0.1:${server.address.port}")
    }

    @After fun stopServer() {
        server.stop(0)
        // The property is cleared so that no later test sees a port that has already been stopped.
        System.clearProperty("ntfy.url")
    }

    /**
     * setup() takes the activity through create, start, postCreate, resume and visible before
     * returning it.
     */
    private fun open(link: String) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get()

    private fun MainActivity.screen() =
        "${findViewById<TextView>(R.id.statusText).text} / ${findViewById<TextView>(R.id.subText).text}"

    /**
     * Waits up to 5 s. Each round drains the main looper, then sleeps 10 ms so that work on other
     * threads can post back. The final assertEquals then fails with the last screen if it never
     * matched.
     */
    private fun MainActivity.awaitScreen(expected: String) {
        val end = System.currentTimeMillis() + 5000
        while (screen() != expected && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertEquals(expected, screen())
    }

    /**
     * Returns a copy taken under the lock, so the assertions compare a fixed snapshot.
     */
    private fun sent() = synchronized(received) { received.toList() }

    @Test fun linkWithoutTokenIsInvalid() {
        open("homemfa://approve").awaitScreen("Invalid request / Missing token or action")
    }

    @Test fun linkOfAnotherSchemeFinishes() {
        assertTrue(open("other://approve?token=T").isFinishing)
    }

    @Test fun denyPostsAndFinishes() {
        val activity = open("homemfa://deny?token=T")
        activity.awaitScreen("Denied / Login blocked")
        assertEquals(listOf("/mfa-deny deny:T"), sent())
        // This advances 1800 ms of main-looper time, and the test expects the activity to be
        // finishing by then.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800))
        assertTrue(activity.isFinishing)
    }

    @Test fun unreachableServerFails() {
        // Stopping the server first means the post cannot connect.
        server.stop(0)
        open("homemfa://deny?token=T").awaitScreen("Failed / Could not reach server")
    }

    @Test fun fingerprintApproves() {
        val activity = open("homemfa://approve?token=T")
        ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully()
        activity.awaitScreen("Approved / Login allowed")
        assertEquals(listOf("/mfa-approve approve:T"), sent())
    }

    @Test fun cancelledPromptPostsNothing() {
        val activity = open("homemfa://approve?token=T")
        ShadowBiometricPrompt.authenticateCurrentSessionWithError(BiometricPrompt.ERROR_USER_CANCELED, "Cancelled")
        activity.awaitScreen("Cancelled / Login not approved")
        assertEquals(emptyList<String>(), sent())
    }

    private fun openWithoutBiometrics(button: Int): MainActivity {
        val app = RuntimeEnvironment.getApplication()
        // With authentication reported as unavailable, the test expects an AlertDialog in place of
        // the prompt.
        Shadow.extract<ShadowBiometricManager>(app.getSystemService(BiometricManager::class.java)).setCanAuthenticate(false)
        val activity = open("homemfa://approve?token=T")
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(button).performClick()
        return activity
    }

    @Test fun dialogApprovesWithoutBiometrics() {
        openWithoutBiometrics(DialogInterface.BUTTON_POSITIVE).awaitScreen("Approved / Login allowed")
        assertEquals(listOf("/mfa-approve approve:T"), sent())
    }

    @Test fun dialogCancelPostsNothing() {
        openWithoutBiometrics(DialogInterface.BUTTON_NEGATIVE).awaitScreen("Cancelled / Login not approved")
        assertEquals(emptyList<String>(), sent())
    }

    @Test fun bindingFindsViewsAndNamesTheMissingOne() {
        val app = RuntimeEnvironment.getApplication()
        val binding = ActivityMainBinding.inflate(LayoutInflater.from(app))
        assertSame(binding.root, binding.subText.parent)
        val root = LinearLayout(app)
        root.addView(ImageView(app).apply { id = R.id.icon })
        root.addView(TextView(app).apply { id = R.id.statusText })
        // The root holds icon and statusText but not subText, so bind must throw and name that id.
        val e = assertThrows(NullPointerException::class.java) { ActivityMainBinding.bind(root) }
        assertEquals("Missing required view with ID: me.ixrotra.mfa:id/subText", e.message)
    }
}
