// Stand-in for the actor's completion handler: when the scope ends it tells the close handler and closes the actor's queue.
package app.auth

import kotlinx.coroutines.channels.Channel

class ActorCompletion(private val onComplete: CloseHandler, private val actor: AuthHandler) : (Throwable?) -> Unit {
    override fun invoke(cause: Throwable?) {
        onComplete.onClose(cause)
        (actor.payload as Channel<*>).close(cause)
    }
}
