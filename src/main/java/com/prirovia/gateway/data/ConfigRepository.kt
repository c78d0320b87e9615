package com.prirovia.gateway.data

import com.google.gson.Gson
import com.prirovia.gateway.data.models.UiConfigItem
import com.prirovia.gateway.data.models.tweetConfig.UpcomingBroker

/** The SDK's UI texts and upcoming brokers, read from config.json shipped beside this class. */
class ConfigRepository(json: String = ConfigRepository::class.java.getResource("config.json")!!.readText()) {
    private val config = Gson().fromJson(json, Config::class.java)

    val uiConfig: UiConfigItem
        get() = config.uiConfig

    val tweetConfig: List<UpcomingBroker>
        get() = config.tweetConfig

    private class Config(val uiConfig: UiConfigItem, val tweetConfig: List<UpcomingBroker>)
}
