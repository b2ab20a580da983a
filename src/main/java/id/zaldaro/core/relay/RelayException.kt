package id.zaldaro.core.relay

import java.io.IOException

/** Kegagalan di jalur relay; IOException agar diperlakukan seperti koneksi putus. */
class RelayException(message: String, cause: Throwable? = null) : IOException(message, cause)
