/*
 * Keeps trusted devices in memory only; save replaces what load returns.
 */
package id.zaldaro.core

class MemoryTrustStore(private var devices: List<TrustedDevice> = emptyList()) : TrustStore {
    override fun load(): List<TrustedDevice> = devices
    override fun save(devices: List<TrustedDevice>) {
        this.devices = devices
    }
}
