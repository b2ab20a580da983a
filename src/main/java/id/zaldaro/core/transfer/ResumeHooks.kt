package id.zaldaro.core.transfer

import id.zaldaro.core.protocol.FileMeta

/** Hooks for resuming an interrupted receive. */
interface ResumeHooks {
    /** The parked partial for this peer + transferId, or null for a fresh start. */
    fun begin(
        peerFingerprint: String,
        transferId: String,
        files: List<FileMeta>,
    ): PartialReceive?

    /** Keep [partial] so a future transfer can continue it. */
    fun suspend(partial: PartialReceive)

    /** Clear any partial this run owns. */
    fun end()
}
