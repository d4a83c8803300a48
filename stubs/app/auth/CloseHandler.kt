// Stand-in for the actor's close handler: told the cause when the actor's scope ends.
package app.auth

fun interface CloseHandler {
    fun onClose(cause: Throwable?)
}
