/*
 * One entry of the config's upcoming-broker list, read through ConfigRepository.tweetConfig.
 */
package com.prirovia.gateway.data.models.tweetConfig

data class UpcomingBroker(val name: String)
