package app.network.lan

import android.util.Log
import androidx.appcompat.widget.AppCompatTextView
import com.brivirex.billiards.R
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import kotlin.coroutines.Continuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.withContext

/**
 * Runs one search pass over the given hosts for the fragment, and touches its views only on the
 * main dispatcher.
 */
internal class LaunchServerSearching(
    private val hosts: List<String>,
    private val fragment: LanFragment
) {
    /**
     * The probes are started in the scope passed in, so cancelling that scope cancels them; the
     * call returns only after every probe has finished.
     */
    suspend operator fun invoke(scope: CoroutineScope) {
        withContext(Dispatchers.Main) {
            // Disabling the search button first stops a second search from starting while this one
            // runs.
            fragment.requireView().findViewById<MaterialButton>(R.id.buttonSearch).isEnabled = false
            fragment.requireView().findViewById<AppCompatTextView>(R.id.textViewStatus).text = ""
        }

        try {
            // Probe every host in parallel, then put the first reachable one into the address field.
            hosts.map { host ->
                host to scope.async { LanFragment.connectorOf(fragment).isServerAvailable(host) }
            }.map { (host, deferred) ->
                host to deferred.await()
            }.also { result ->
                withContext(Dispatchers.Main) {
                    // The order of the hosts list decides the winner: if hosts [a, b] are both
                    // reachable, a is chosen, because the results keep the input order.
                    result.firstOrNull { (_, isAvailable) ->
                        isAvailable
                    }?.also { (host, _) ->
                        fragment.requireView().findViewById<TextInputLayout>(R.id.textInputIpAddress).editText?.run {
                            // A disabled address field keeps its text.
                            if (isEnabled) {
                                setText(host)
                            }
                        }
                    }
                }
            }
        } catch (e: Exception) {
            // A failed probe or view lookup ends the pass with a debug log, and no address is set.
            Log.d(fragment.logTag, e.message.toString())
        }

        // The button is turned back on both after success and after a caught failure.
        withContext(Dispatchers.Main) {
            fragment.requireView().findViewById<MaterialButton>(R.id.buttonSearch).isEnabled = true
        }
    }
}

/** Search's launch block (SearchClickListener). */
class FindHostTask(private val hosts: List<String>, private val fragment: LanFragment, unused: Continuation<*>?) :
    suspend (CoroutineScope) -> Unit {
    /**
     * Each call builds a new searcher from the stored hosts and fragment and runs it in the given
     * scope.
     */
    override suspend fun invoke(scope: CoroutineScope) = LaunchServerSearching(hosts, fragment)(scope)
}
