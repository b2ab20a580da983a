/*
 * Final result of a transfer: completed with stored locations, rejected, or failed with a message.
 */
package id.zaldaro.core.transfer

/** Hasil akhir sebuah transfer. */
sealed class TransferOutcome {
    data class Completed(val locations: List<String>) : TransferOutcome()
    data object Rejected : TransferOutcome()
    data class Failed(val message: String) : TransferOutcome()
}
