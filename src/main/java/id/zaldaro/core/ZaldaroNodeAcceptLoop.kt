/*
 * Accepts connections on a server socket until the scope ends or the socket closes, handing each
 * one to handleIncoming on its own IO coroutine.
 */
package id.zaldaro.core

import java.io.IOException
import java.net.ServerSocket
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

private fun ZaldaroNode.acceptLoop(scope: CoroutineScope, server: ServerSocket) {
    while (scope.isActive && !server.isClosed) {
        val client =
            try {
                server.accept()
            } catch (e: IOException) {
                // Closing the server makes accept throw, which ends the loop.
                break
            }
        scope.launch(Dispatchers.IO) { handleIncoming(Link.of(client)) }
    }
}
