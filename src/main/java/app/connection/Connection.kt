package app.connection

import java.io.RandomAccessFile

// An open handle on the file at a path.
class Connection private constructor(private val file: RandomAccessFile) {
    fun close() = file.close()

    companion object {
        @JvmStatic fun forName(path: String) = Connection(RandomAccessFile(path, "r"))
    }
}
