/*
 * Writes one value to a file through ValueWriter, refusing if already closed, then syncs the
 * descriptor before returning.
 */
package app.auth

import java.io.File
import java.io.FileOutputStream
import serial.ValueWriter

public class FileDataWriter(file: File) : FileDataWriterBase(file) {
    suspend fun writeToFile(value: Any?) {
        check(!isClosed.get()) { "This scope has already been closed." }

        FileOutputStream(file).use { output ->
            ValueWriter.write(value, NonClosingOutputStream(output))
            output.fd.sync()
        }
    }
}
