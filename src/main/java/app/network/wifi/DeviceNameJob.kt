package app.network.wifi

import android.os.Build
import androidx.appcompat.widget.AppCompatTextView
import com.brivirex.billiards.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

class DeviceNameJob(private val fragment: WifiFragment) {

    suspend fun run(scope: CoroutineScope) {
        // request the current device info (only available from Android Q)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            fragment.requireWifiConnector().requestDeviceInfo()
        }
        while (scope.isActive) {
            // wait for the next device update and show its name
            fragment.requireView().findViewById<AppCompatTextView>(R.id.textViewDeviceInfo).apply {
                // receive() suspends until the connector sends the next device, so isActive is
                // only rechecked after each update; cancellation during the wait ends it.
                text = fragment.requireWifiConnector().thisDevice.receive().deviceName
            }
        }
    }
}
