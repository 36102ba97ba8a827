// Small working replacement for Fetch2 (fetch2core part): lets a Downloader ask whether the
// download it serves has been stopped (paused, cancelled, removed, deleted).
package com.tonyodev.fetch2core

interface InterruptMonitor {
    val isInterrupted: Boolean
}
