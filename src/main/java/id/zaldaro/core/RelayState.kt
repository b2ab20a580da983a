package id.zaldaro.core

/** Keadaan relay. */
data class RelayState(val status: RelayStatus, val message: String? = null)
