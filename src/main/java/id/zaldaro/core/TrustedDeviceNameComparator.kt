/*
 * Orders trusted devices by name, comparing lowercased names case-insensitively.
 */
package id.zaldaro.core

private class TrustedDeviceNameComparator : Comparator<TrustedDevice> {
    override fun compare(a: TrustedDevice, b: TrustedDevice): Int =
        compareValues(a.name.lowercase(), b.name.lowercase())
}
