package id.zaldaro.core.transfer

import id.zaldaro.core.protocol.FileMeta

/** Opens the destination for each incoming file. */
interface FileSinkFactory {
    /**
     * A new sink is made for each file, described by its own meta.
     */
    fun create(meta: FileMeta): FileSink
}
