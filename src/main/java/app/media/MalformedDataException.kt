package app.media

import java.io.IOException

// Received data that does not follow its format.
class MalformedDataException(message: String?, cause: Throwable?) : IOException(message, cause) {
    companion object {
        @JvmStatic fun of(message: String?, cause: Throwable?) = MalformedDataException(message, cause)
    }
}
