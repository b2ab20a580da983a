/*
 * Storage contract for the trusted-device list, loaded and saved as a whole.
 */
package id.zaldaro.core

interface TrustStore {
    fun load(): List<TrustedDevice>
    fun save(devices: List<TrustedDevice>)
}
