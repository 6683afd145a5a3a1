package app.concurrent

import java.util.concurrent.CompletableFuture

// The future of the work that a constraint-tracking worker delegates to.
class InnerFuture : CompletableFuture<Any?>()
