// Stand-in for the datastore's engine: its coordinator lock, its in-memory cache, and reads that may run the init tasks first.
package app.auth

import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class StoreEngine(private val stored: Any?) {
    val coordinator = Coordinator()
    val memoryCache = MemoryCache()

    // The initializer's tasks are functions; each runs once per call, then the state is read.
    suspend fun runInitTasks(initializer: AuthHandler): StoreState {
        @Suppress("UNCHECKED_CAST")
        for (task in initializer.payload as List<*>) (task as () -> Unit)()
        return readState(true)
    }

    fun readState(locked: Boolean): StoreState = StoreState(stored)

    class Coordinator {
        private val mutex = Mutex()

        suspend fun <T> lock(block: suspend () -> T): T = mutex.withLock { block() }
    }

    class MemoryCache {
        var current: StoreState? = null

        fun update(state: StoreState) {
            current = state
        }
    }
}
