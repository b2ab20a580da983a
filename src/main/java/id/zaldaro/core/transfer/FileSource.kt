package id.zaldaro.core.transfer

import id.zaldaro.core.protocol.FileMeta

import java.io.InputStream

/** A sendable file described by its [meta]. */
interface FileSource {
    val meta: FileMeta

    /**
     * Stream of the file's bytes, whose length should match meta.size.
     */
    fun open(): InputStream
}
