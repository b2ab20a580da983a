/*
 * Provides the shared fixture for the node tests. A temporary folder receives files and records
 * every aborted sink, sources serve random byte arrays, and node() starts a node on its own IO
 * scope. Helpers find rows and offers by polling until a condition holds. After each test, every
 * node is stopped, then its scope is cancelled, and the folder is deleted.
 */
package id.zaldaro.core

import id.zaldaro.core.crypto.DeviceIdentity
import id.zaldaro.core.protocol.FileMeta
import id.zaldaro.core.transfer.FileSink
import id.zaldaro.core.transfer.FileSinkFactory
import id.zaldaro.core.transfer.FileSource
import java.io.ByteArrayInputStream
import java.io.File
import java.nio.file.Files
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertTrue

/** The app's part in tests: a sink into a folder, sources over byte arrays, and nodes that stop after each test. */
open class TestApp {
    /**
     * JUnit 5 makes a new instance for each test by default, so each test gets its own folder and
     * lists.
     */
    val dir: File = Files.createTempDirectory("zaldaro").toFile()
    /**
     * Records the meta name of each sink that aborted, in order, so tests can check which receives
     * discarded their file.
     */
    val aborted = mutableListOf<String>()
    private val scopes = mutableListOf<CoroutineScope>()
    private val nodes = mutableListOf<ZaldaroNode>()

    /**
     * Unlike the example's factory, this one uses the offered name as is inside the temporary
     * folder.
     */
    val sinks = object : FileSinkFactory {
        override fun create(meta: FileMeta): FileSink {
            val file = File(dir, meta.name)
            val out = file.outputStream()
            return object : FileSink {
                override val output = out
                override fun commit() = file.path
                override fun abort() {
                    // The name is recorded before deletion, so a test sees every abort even if the
                    // file is gone.
                    aborted += meta.name
                    file.delete()
                }
            }
        }
    }

    fun source(name: String, bytes: ByteArray) = object : FileSource {
        override val meta = FileMeta(name, bytes.size.toLong())
        override fun open() = ByteArrayInputStream(bytes)
    }

    /**
     * Random content lets byte comparisons catch misplaced or repeated chunks.
     */
    fun bytes(n: Int) = Random.nextBytes(n)

    fun node(
        name: String,
        port: Int = 0,
        decisionTimeoutMs: Long = 10_000,
        discovery: Boolean = false,
        relayUrl: String? = null,
        trustStore: TrustStore = MemoryTrustStore(),
        identity: DeviceIdentity = DeviceIdentity.generate(),
    ): ZaldaroNode {
        // Each node gets its own scope, kept so stopAll can cancel it.
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO).also { scopes += it }
        // The node is registered for cleanup and started before it is returned, so its port and
        // listeners are ready to use.
        return ZaldaroNode(
            identity, name, "test", sinks, scope, port, decisionTimeoutMs,
            enableDiscovery = discovery, relayUrl = relayUrl, trustStore = trustStore,
        ).also { nodes += it; it.start() }
    }

    /**
     * With no id this takes the first row; with an id it takes that row. It throws
     * NoSuchElementException when nothing matches.
     */
    fun ZaldaroNode.row(id: String? = null): TransferState =
        transfers.value.first { id == null || it.id == id }

    fun ZaldaroNode.pending(): PendingOffer {
        waitFor { pendingOffers.value.isNotEmpty() }
        return pendingOffers.value.first()
    }

    /**
     * Waits until the matching row is no longer active, then returns it.
     */
    fun ZaldaroNode.finished(id: String? = null): TransferState {
        waitFor { transfers.value.any { (id == null || it.id == id) && !it.isActive } }
        return row(id)
    }

    /**
     * Polls every 20 ms and fails with "timed out" once the deadline passes. The check always runs
     * at least once.
     */
    fun waitFor(ms: Long = 15_000, check: () -> Boolean) {
        val end = System.currentTimeMillis() + ms
        while (!check()) {
            assertTrue(System.currentTimeMillis() < end, "timed out")
            Thread.sleep(20)
        }
    }

    @AfterEach
    fun stopAll() {
        // Nodes stop before their scopes are cancelled, and the folder is deleted last, after no
        // node can still write into it.
        nodes.forEach { it.stop() }
        scopes.forEach { it.cancel() }
        dir.deleteRecursively()
    }
}
