/*
 * Holds either data or an error message; of and error each set just one side.
 */
package com.prirovia.gateway.util

class Resource<T>(val data: T?, val message: String?) {
    companion object {
        fun <T> of(data: T): Resource<T> = Resource(data, null)
        fun <T> error(message: String): Resource<T> = Resource(null, message)
    }
}
