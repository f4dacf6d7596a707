/*
 * Handles a homemfa deep link that asks the user to approve or deny a login, then posts the
 * decision to a push topic over HTTP. onCreate reads the action from the link's host and the token
 * from its query. A deny is sent at once. An approve first goes through a biometric or
 * device-credential prompt, or through a confirm dialog when neither can be used. Sends and
 * cancels update the shared status views through showResult and close the screen through
 * scheduleClose after a short delay.
 */
package me.ixrotra.mfa

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.biometric.BiometricManager
import androidx.biometric.BiometricManager.Authenticators.BIOMETRIC_STRONG
import androidx.biometric.BiometricManager.Authenticators.DEVICE_CREDENTIAL
import androidx.biometric.BiometricPrompt
import androidx.core.content.ContextCompat
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : AppCompatActivity() {

    private lateinit var statusText: TextView
    private lateinit var subText:    TextView
    private lateinit var icon:       ImageView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        // The three views must be bound before any showResult call, including the early error path
        // below, or the lateinit fields throw.
        icon       = findViewById(R.id.icon)
        statusText = findViewById(R.id.statusText)
        subText    = findViewById(R.id.subText)

        val data = intent?.data
        // A launch with no data or with another scheme closes at once and shows nothing.
        if (data == null || data.scheme != "homemfa") { finish(); return }

        val action = data.host
        val token  = data.getQueryParameter("token")

        // Unlike the scheme check, this path leaves the screen open on the error, because no close
        // is scheduled.
        if (token.isNullOrBlank() || action == null) {
            showResult(false, "Invalid request", "Missing token or action")
            return
        }

        // Deny needs no biometrics — fire immediately
        if (action == "deny") {
            sendDecision(token, "deny")
            return
        }

        // Approve — gate on biometrics (allow device credential as fallback)
        val bm = BiometricManager.from(this)
        // Any status other than success, such as nothing enrolled or no hardware, falls through to
        // the confirm dialog.
        if (bm.canAuthenticate(BIOMETRIC_STRONG or DEVICE_CREDENTIAL) != BiometricManager.BIOMETRIC_SUCCESS) {
            // No biometrics set up — ask the user to confirm explicitly (lightweight fallback)
            showResult(null, "No biometrics set up", "Confirm to approve without biometric check")
            // Cancel and dismissing the dialog both report Cancelled and close after 2 seconds.
            // Only Approve sends anything.
            AlertDialog.Builder(this)
                .setTitle("Approve Login")
                .setMessage("Allow this login without a biometric check?")
                .setPositiveButton("Approve") { _, _ -> sendDecision(token, "approve") }
                .setNegativeButton("Cancel") { _, _ ->
                    showResult(false, "Cancelled", "Login not approved")
                    scheduleClose(2000)
                }
                .setOnCancelListener {
                    showResult(false, "Cancelled", "Login not approved")
                    scheduleClose(2000)
                }
                .show()
            return
        }

        showBiometricPrompt(token)
    }

    private fun showBiometricPrompt(token: String) {
        val executor = ContextCompat.getMainExecutor(this)
        val prompt = BiometricPrompt(this, executor,
            object : BiometricPrompt.AuthenticationCallback() {
                override fun onAuthenticationSucceeded(result: BiometricPrompt.AuthenticationResult) {
                    sendDecision(token, "approve")
                }
                override fun onAuthenticationFailed() { /* user can retry */ }
                override fun onAuthenticationError(errorCode: Int, errString: CharSequence) {
                    // A failed match leaves the prompt open for retry, and only errors end it.
                    // Cancels close after 2 seconds. Other errors show the system's message and
                    // close after 2.5 seconds.
                    when (errorCode) {
                        // Cancelled by the user or the system
                        BiometricPrompt.ERROR_USER_CANCELED,
                        BiometricPrompt.ERROR_NEGATIVE_BUTTON,
                        BiometricPrompt.ERROR_CANCELED -> {
                            showResult(false, "Cancelled", "Login not approved")
                            scheduleClose(2000)
                        }
                        else -> {
                            showResult(false, "Auth error", errString.toString())
                            scheduleClose(2500)
                        }
                    }
                }
            }
        )

        val info = BiometricPrompt.PromptInfo.Builder()
            .setTitle("Approve Login")
            .setSubtitle("Confirm your identity to allow access")
            .setAllowedAuthenticators(BIOMETRIC_STRONG or DEVICE_CREDENTIAL)
            .build()

        // Callbacks run on the main executor, so they can update the views directly.
        prompt.authenticate(info)
    }

    private fun sendDecision(token: String, action: String) {
        // Any action other than approve is posted to the deny topic.
        val topic = if (action == "approve") "mfa-approve" else "mfa-deny"
        // The body joins action and token with a colon, for example deny:abc.
        val msg   = "$action:$token"
        // The empty subtitle hides subText, and null shows the untinted fingerprint icon while the
        // request is pending.
        showResult(null, "Sending...", "")
        // The network call runs on the IO dispatcher to keep it off the main thread.
        CoroutineScope(Dispatchers.IO).launch {
            val ok = try {
                // The base URL comes from the ntfy.url system property, with a built-in default,
                // and the topic is added as a path segment.
                val url  = URL("${System.getProperty("ntfy.url", "https://ntfy.example")}/$topic")
                val conn = url.openConnection() as HttpURLConnection
                conn.requestMethod  = "POST"
                conn.doOutput       = true
                conn.connectTimeout = 8000
                conn.readTimeout    = 8000
                OutputStreamWriter(conn.outputStream).use { it.write(msg) }
                // Only a 2xx status counts as sent. Any exception, including an 8-second connect
                // or read timeout, gives false.
                conn.responseCode in 200..299
            } catch (_: Exception) { false }

            // The code switches back to the main thread because showResult touches views.
            withContext(Dispatchers.Main) {
                if (action == "approve") {
                    if (ok) showResult(true,  "Approved", "Login allowed")
                    else    showResult(false, "Failed",   "Could not reach server")
                } else {
                    // A successful deny still shows the red cross, since the login was blocked.
                    if (ok) showResult(false, "Denied",  "Login blocked")
                    else    showResult(false, "Failed",  "Could not reach server")
                }
                // The screen closes after 1.8 seconds whether or not the send worked.
                scheduleClose(1800)
            }
        }
    }

    /**
     * approved picks the icon: true gives a green check, false a red cross, and null an untinted
     * fingerprint.
     */
    private fun showResult(approved: Boolean?, title: String, subtitle: String) {
        statusText.text = title
        subText.text    = subtitle
        subText.visibility = if (subtitle.isEmpty()) View.GONE else View.VISIBLE

        when (approved) {
            true -> {
                icon.setImageResource(R.drawable.ic_check)
                icon.setColorFilter(ContextCompat.getColor(this, R.color.green))
            }
            false -> {
                icon.setImageResource(R.drawable.ic_close)
                icon.setColorFilter(ContextCompat.getColor(this, R.color.red))
            }
            null -> {
                icon.setImageResource(R.drawable.ic_fingerprint)
                icon.clearColorFilter()
            }
        }
    }

    /**
     * The function waits delayMs without blocking the main thread, then finishes the activity.
     */
    private fun scheduleClose(delayMs: Long) {
        CoroutineScope(Dispatchers.Main).launch {
            delay(delayMs)
            finish()
        }
    }
}
