package com.prirovia.gateway.util

/**
 * Outcome of a repository call: the parsed value, or the throwable with the HTTP code (null when
 * no answer came).
 */
sealed class RepoResult<out T> {
    class Success<out T>(private val value: T) : RepoResult<T>() {
        fun value(): T = value
    }

    class Failure(private val throwable: Throwable, private val code: Int?) : RepoResult<Nothing>() {
        fun throwable(): Throwable = throwable
        fun code(): Int? = code
    }
}
