/*
 * Suspends until the deferred completes, then returns its Boolean result.
 */
package id.zaldaro.core

import kotlinx.coroutines.CompletableDeferred

private suspend fun awaitAccepted(deferred: CompletableDeferred<Boolean>): Boolean = deferred.await()
