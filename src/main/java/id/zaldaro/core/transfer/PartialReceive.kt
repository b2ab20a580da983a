package id.zaldaro.core.transfer

import id.zaldaro.core.protocol.FileMeta

import java.security.MessageDigest

/**
 * Live state of a receive: the current file [index], its open [sink], running
 * [digest] and bytes [written], plus the [locations] of finished files.
 */
class PartialReceive(
    val files: List<FileMeta>,
) {
    internal var index = 0
    internal var sink: FileSink? = null
    internal var digest: MessageDigest = sha256()
    internal var written = 0L

    val locations = mutableListOf<String>()

    /** Bytes of all completed files plus those written to the current one. */
    val transferred: Long
        get() = files.take(index).sumOf { it.size } + written

    /**
     * Close the current output and abort its sink, ignoring failures of either
     * step, then drop the sink reference.
     */
    fun abort() {
        sink?.let { s ->
            runCatching { s.output.close() }
            runCatching { s.abort() }
        }
        sink = null
    }
}
