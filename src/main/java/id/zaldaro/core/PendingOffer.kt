/*
 * Holds an incoming offer awaiting a decision; accept and reject complete its deferred with true
 * or false.
 */
package id.zaldaro.core

import id.zaldaro.core.transfer.IncomingOffer
import kotlinx.coroutines.CompletableDeferred

/** Tawaran masuk yang menunggu keputusan. */
class PendingOffer internal constructor(
    val transferId: String,
    val offer: IncomingOffer,
    val trusted: Boolean,
    private val decision: CompletableDeferred<Boolean>,
    private val onTrust: () -> Unit,
) {
    /**
     * Only the first completion counts; onTrust still runs on later calls.
     */
    fun accept(trustDevice: Boolean = false) {
        if (trustDevice) onTrust()
        decision.complete(true)
    }

    fun reject() {
        decision.complete(false)
    }
}
