package com.dalvevel.templecast.net

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import com.dalvevel.templecast.state.TempleLog
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Registers the server with mDNS/NSD under `_templecast._tcp.`; this only publishes.
 */
class NsdRegistrar(private val context: Context) {

    private var listener: NsdManager.RegistrationListener? = null
    private var nsd: NsdManager? = null
    private var lastPort: Int = 0
    private var attempt: Int = 0
    val registeredName = MutableStateFlow<String?>(null)

    private fun defaultInstanceName(): String {
        // With no readable ANDROID_ID, "unknown" gives the suffix "nown".
        val id = stableId(context).takeLast(4)
        return "TempleCast-${Build.MODEL}-$id"
    }

    fun register(port: Int, instanceName: String = defaultInstanceName()) {
        // A non-null listener means a registration is pending or active. It is cleared on failure
        // and on unregister so this call can run again.
        if (listener != null) return // already registered
        lastPort = port
        val mgr = context.getSystemService(Context.NSD_SERVICE) as NsdManager
        // Attempt 0 uses the bare name; attempt 2 gives "TempleCast-X-ab12-2".
        val finalName = if (attempt == 0) instanceName else "$instanceName-$attempt"
        val info = NsdServiceInfo().apply {
            serviceName = finalName
            serviceType = SERVICE_TYPE
            this.port = port
            // TXT attributes; a failure here must never block registering the service.
            try {
                setAttribute("id", stableId(context))
                setAttribute("model", Build.MODEL)
                setAttribute("ver", "1.2.25")
            } catch (_: Throwable) {}
        }
        val l = object : NsdManager.RegistrationListener {
            override fun onServiceRegistered(serviceInfo: NsdServiceInfo) {
                val got = serviceInfo.serviceName
                // mDNS picked a different name than requested, which points to a stale
                // record under the old name still on the network.
                if (got != finalName) {
                    TempleLog.w(TAG, "mDNS renamed us: wanted \"$finalName\", got \"$got\" " +
                        "(stale old record on the network)")
                } else {
                    Log.i(TAG, "Registered $got")
                }
                // Publishes the name mDNS actually assigned, even if it was renamed.
                registeredName.value = got
            }
            override fun onRegistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
                Log.w(TAG, "Register failed $errorCode for ${serviceInfo.serviceName}")
                // Must be cleared before the retry, or the guard in register would return at once.
                listener = null
                // Retry with a numbered name suffix, up to 5 times.
                if (attempt < 5) {
                    // Up to five retries, so at most six registration requests in total.
                    attempt++
                    register(lastPort, instanceName) // will derive "-attempt" suffix
                }
            }
            override fun onServiceUnregistered(serviceInfo: NsdServiceInfo) { Log.i(TAG, "Unregistered") }
            override fun onUnregistrationFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {}
        }
        // PROTOCOL_DNS_SD (=1)
        mgr.registerService(info, NsdManager.PROTOCOL_DNS_SD, l)
        nsd = mgr
        listener = l
    }

    fun unregister() {
        val l = listener ?: return
        try {
            nsd?.unregisterService(l)
        } catch (_: Exception) {}
        // Cleared even if unregisterService threw, so a later register is not blocked.
        listener = null
    }

    /**
     * Force a fresh mDNS registration, using the last port we bound, after a short delay.
     */
    fun reRegister() {
        val port = lastPort
        if (port == 0) return  // never registered yet
        unregister()
        // Resetting the counter makes the new registration start again with the unsuffixed name.
        attempt = 0
        // The delayed call uses the default instance name, not any custom name passed earlier.
        Handler(Looper.getMainLooper()).postDelayed(
            { register(port) }, 2500
        )
    }

    companion object {
        private const val TAG = "NsdRegistrar"
        const val SERVICE_TYPE = "_templecast._tcp."

        /** The device's ANDROID_ID, or "unknown" if it can't be read or is blank. */
        fun stableId(context: Context): String =
            runCatching { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) }
                .getOrNull()
                ?.takeIf { it.isNotBlank() }
                ?: "unknown"
    }
}
