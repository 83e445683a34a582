/*
 * Refreshes the LAN screen's local IP label every two seconds while the given scope is active.
 * Each pass builds the label from the fragment's local address and marks it as not connected when
 * Wi-Fi reports no address. Otherwise, if no server/client button is selected, it enables both
 * buttons and selects the server one.
 */
package app.network.lan

import androidx.appcompat.widget.AppCompatTextView
import com.brivirex.billiards.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.button.MaterialButtonToggleGroup
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class IpAddressMonitor (private val fragment: LanFragment) {

    suspend fun run(scope: CoroutineScope) {
        while (scope.isActive) {
            var address = "IP: ${fragment.getLocalIpAddress()}"
            // a missing Wi-Fi manager or connection info counts as not connected
            if ((fragment.wifiManager?.connectionInfo?.ipAddress ?: 0) == 0) {
                address += ", not connected"
            } else if (fragment.requireView().findViewById<MaterialButtonToggleGroup>(
                    R.id.buttonGroupServerClient)
                    .checkedButtonId == -1
            ) {
                fragment.requireView().findViewById<MaterialButton>(R.id.buttonServer).isEnabled =
                    true
                fragment.requireView().findViewById<MaterialButton>(R.id.buttonClient).isEnabled =
                    true
                fragment.requireView().findViewById<MaterialButtonToggleGroup>(
                    R.id.buttonGroupServerClient).check(R.id.buttonServer)
                fragment.requireView().findViewById<MaterialButtonToggleGroup>(
                    R.id.buttonGroupServerClient).invalidate()
            }
            fragment.requireView().findViewById<AppCompatTextView>(R.id.textViewIpAddress).text =
                address
            delay(2000)
        }
    }
}
