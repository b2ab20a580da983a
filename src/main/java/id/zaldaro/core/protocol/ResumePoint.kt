package id.zaldaro.core.protocol

import kotlinx.serialization.Serializable

/** Titik lanjut resume per file: offset byte tempat pengirim melanjutkan. */
@Serializable
data class ResumePoint(
    val index: Int,
    val offset: Long,
)
