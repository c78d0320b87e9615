package com.prirovia.gateway.common.utils

import android.net.Uri

object UriUtils {
    /** Sets key to value once, in place of every value it had; other parameters keep their order. */
    fun setQueryParameter(uri: Uri, key: String, value: String): Uri {
        val builder = uri.buildUpon().clearQuery()
        for (name in uri.queryParameterNames) {
            if (name != key) uri.getQueryParameters(name).forEach { builder.appendQueryParameter(name, it) }
        }
        return builder.appendQueryParameter(key, value).build()
    }
}
