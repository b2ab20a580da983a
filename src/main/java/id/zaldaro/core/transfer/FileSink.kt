package id.zaldaro.core.transfer

import java.io.OutputStream

/** A destination file being written. */
interface FileSink {
    /**
     * PartialReceive.abort closes this stream before calling abort on the sink.
     */
    val output: OutputStream

    /** Finalize the written file; returns its location. */
    fun commit(): String

    /** Discard any partial output. */
    fun abort()
}
