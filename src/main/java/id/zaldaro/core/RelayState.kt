package id.zaldaro.core

/** État du relais. */
data class RelayState(val status: RelayStatus, val message: String? = null)
