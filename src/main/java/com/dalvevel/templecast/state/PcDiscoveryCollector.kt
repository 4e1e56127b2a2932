package com.dalvevel.templecast.state

import com.dalvevel.templecast.net.PcEndpoint
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.FlowCollector

/**
 * Collects discovered PC endpoints and persists new ones to [CastRuntime.lastSeenPcs].
 */
internal class PcDiscoveryCollector(
    private val viewModel: CastViewModel,
    private val launchScope: CoroutineScope,
) : FlowCollector<List<PcEndpoint>> {
    override suspend fun emit(value: List<PcEndpoint>) {
        for (pc in value) {
            // Lowercased so hosts differing only in letter case count as one.
            val key = pc.host.lowercase()
            // add returns false for a host already remembered, so repeats are skipped; a host
            // whose store fails is not retried.
            if (viewModel.rememberedHosts.add(key)) {
                // Only hosts not seen before are stored; failures are ignored.
                runCatching { CastRuntime.lastSeenPcs.remember(pc.name, pc.host, pc.port) }
            }
        }
    }
}
