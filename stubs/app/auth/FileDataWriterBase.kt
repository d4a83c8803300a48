// Stand-in for the datastore's file scope: the file, and whether the scope has been closed.
package app.auth

import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

open class FileDataWriterBase(val file: File) {
    val isClosed = AtomicBoolean(false)

    fun close() {
        isClosed.set(true)
    }
}
