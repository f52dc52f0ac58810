/*
 * Counts connection attempts against a limit: nextAttempt increments and returns the count, reset
 * zeroes it, and canRetry stays true while the count is below maxAttempts.
 */
package com.example.mazina_neurolink.connection

class ConnectionRetryHelper(
    val maxAttempts: Int = 5
) {
    var currentAttempt: Int = 0
        private set

    fun reset() {
        currentAttempt = 0
    }

    fun nextAttempt(): Int {
        currentAttempt += 1
        return currentAttempt
    }

    /**
     * With the default 5, this turns false once nextAttempt has returned 5.
     */
    fun canRetry(): Boolean = currentAttempt < maxAttempts
}
