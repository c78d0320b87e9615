/*
 * Substitutes three placeholder tokens with GatewayRepository session values, either on a plain
 * string or, through a TextDelegate, on every text a Lottie layer asks for.
 */
package com.prirovia.gateway.common.ui.helper

import com.airbnb.lottie.LottieAnimationView
import com.airbnb.lottie.TextDelegate
import com.prirovia.gateway.feature.data.repository.GatewayRepository

/** Fills the placeholders of UI texts with the session's names. */
object InputProcessor {
    /**
     * Values are read on each call, so later session changes show; with no broker name set,
     * <BROKER_NAME> becomes an empty string.
     */
    fun process(input: String, repository: GatewayRepository): String = input
        .replace("<GATEWAY_NAME>", repository.currentGateway)
        .replace("<BROKER_NAME>", repository.getCurrentBrokerName() ?: "")
        .replace("<PRIROVIA_NAME>", repository.priroviaName)

    fun bindLottie(view: LottieAnimationView, repository: GatewayRepository) {
        view.setTextDelegate(object : TextDelegate(view) {
            override fun getText(input: String): String = process(input, repository)
        })
    }
}
