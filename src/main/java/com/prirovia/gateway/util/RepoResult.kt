package com.prirovia.gateway.util

/**
 * Outcome of a repository call: the parsed value, or the throwable that the call failed with.
 */
sealed class RepoResult<out T> {
    class Success<out T>(private val value: T) : RepoResult<T>() {
        fun value(): T = value
    }

    class Failure(private val throwable: Throwable) : RepoResult<Nothing>() {
        fun throwable(): Throwable = throwable
    }
}
