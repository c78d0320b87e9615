/*
 * Fallback error text, used where a failure carries no message of its own.
 */
package com.prirovia.gateway.common.error

enum class ErrorMessages(private val text: String) {
    Generic("Something went wrong. Please try again.");

    fun message(): String = text
}
