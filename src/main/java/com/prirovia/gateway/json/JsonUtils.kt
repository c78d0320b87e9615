package com.prirovia.gateway.json

import org.json.JSONObject

object JsonUtils {
    /** The string at key, or null when the key is absent or JSON null. */
    fun getString(json: JSONObject, key: String): String? = if (json.isNull(key)) null else json.getString(key)
}
