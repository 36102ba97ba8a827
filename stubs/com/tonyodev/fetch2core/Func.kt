// Small working replacement for Fetch2 (fetch2core part): the result callback Fetch calls on the
// main thread (a Kotlin fun interface, so callers pass lambdas).
package com.tonyodev.fetch2core

fun interface Func<R> {
    fun call(result: R)
}
