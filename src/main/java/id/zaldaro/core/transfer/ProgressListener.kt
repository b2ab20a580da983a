package id.zaldaro.core.transfer

/** Progress callback for a transfer. */
fun interface ProgressListener {
    /**
     * transferred is the number of bytes done so far out of total.
     */
    fun onProgress(
        transferred: Long,
        total: Long,
    )
}
