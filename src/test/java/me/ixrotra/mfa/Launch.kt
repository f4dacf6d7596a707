package me.ixrotra.mfa

import android.content.DialogInterface
import android.content.Intent
import android.hardware.biometrics.BiometricManager
import android.net.Uri
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.time.Duration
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

// The start: mvn -q test -Dtest=Launch -Dlink='homemfa://approve?token=abc123' [-Dbiometrics=none]
// Opens the link in MainActivity as Android does when it is tapped, then plays the user once: a finger
// on the sensor, or Approve in the dialog when no biometrics are set up. Prints each screen it shows.
@RunWith(RobolectricTestRunner::class)
class Launch {

    @Test fun launch() {
        if (System.getProperty("biometrics") == "none") {
            val bm = RuntimeEnvironment.getApplication().getSystemService(BiometricManager::class.java)
            Shadow.extract<ShadowBiometricManager>(bm).setCanAuthenticate(false)
        }
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(System.getProperty("link")))
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).create()
        val activity = controller.get()
        val title = activity.findViewById<TextView>(R.id.statusText)
        val sub   = activity.findViewById<TextView>(R.id.subText)
        val show  = { println(if (sub.text.isEmpty()) "${title.text}" else "${title.text} / ${sub.text}") }
        if (title.text.isNotEmpty()) show()
        // showResult sets the subtitle last, so each screen it shows is printed once
        sub.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable) = show()
        })
        controller.start().postCreate(null).resume().visible()
        var played = false
        val end = System.currentTimeMillis() + 15000
        while (!activity.isFinishing && System.currentTimeMillis() < end) {
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog?
            if (!played && ShadowBiometricPrompt.getCurrentPrompt() != null) {
                ShadowBiometricPrompt.authenticateCurrentSessionSuccessfully(); played = true
            } else if (!played && dialog != null && dialog.isShowing) {
                dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick(); played = true
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        println(if (activity.isFinishing) "finished" else "still open")
    }
}
