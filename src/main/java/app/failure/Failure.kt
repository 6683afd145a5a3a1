package app.failure

import java.io.IOException

// Why a streaming session failed.
open class Failure : IOException {
    constructor(message: String) : super(message)

    constructor(cause: Throwable) : super(cause)
}
