/*
 * Transfer lifecycle states; TransferState.isActive counts only the first three as active.
 */
package id.zaldaro.core

enum class TransferStatus {
    Connecting,
    WaitingForAccept,
    Transferring,
    Completed,
    Rejected,
    Failed,
    Cancelled,
}
