/*
 * Result of node creation: an error flag with message, or a native context pointer.
 */
package com.zalrador

class WakuPtr(
    val error: Boolean,
    val errorMessage: String,
    val ptr: Long
)
