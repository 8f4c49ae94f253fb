/*
 * Outcome of a native call: an error flag and message text, meaning error or result.
 */
package com.zalrador

class WakuResult(
    val error: Boolean,
    val message: String)
