// Small working replacement for Fetch2: the states a download goes through.
package com.tonyodev.fetch2

enum class Status(val value: Int) {
    NONE(0),
    ADDED(1),
    QUEUED(2),
    DOWNLOADING(3),
    PAUSED(4),
    COMPLETED(5),
    CANCELLED(6),
    FAILED(7),
    REMOVED(8),
    DELETED(9)
}
