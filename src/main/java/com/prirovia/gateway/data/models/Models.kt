/*
 * Gson-mapped shapes of gateway requests and responses, of the SDK results kept on
 * GatewayRepository, and of the bundled UI config.
 */
package com.prirovia.gateway.data.models

import com.prirovia.gateway.portal.PriroviaGatewaySdk

/**
 * Envelope of each gateway reply; data may be null even when success is true.
 */
data class BaseReponseDataModel<T>(val success: Boolean, val errors: List<String>?, val data: T?)

data class MarketStatusCheck(val broker: String?, val marketOpen: Boolean)

data class TransactionPollStatusResponse(val transaction: Transaction?)

/** Gson leaves an object in [success] as a LinkedTreeMap. */
data class Transaction(val status: String?, val success: Any?)

/**
 * type tags which SDK flow produced the result; data is the raw string, stored unparsed.
 */
data class TransactionResult(val type: PriroviaGatewaySdk.Result, val data: String?)

/**
 * Either success with data, or failure with errorCode and errorMessage, as
 * setSmallPlugResultFailed builds it.
 */
data class SmallPlugResult(val success: Boolean, val data: String?, val errorCode: Int?, val errorMessage: String?)

/**
 * data holds the failure payload from TransactionCallbacks; logout failures leave it null.
 */
data class TransactionError(val code: Int?, val message: String?, val data: String?)

data class Update(val broker: String)

data class UpdateBrokerInDbBody(val transactionId: String, val update: Update)

data class UpdateConsentInDb(val consent: Boolean)

data class UpdateConsent(val transactionId: String, val update: UpdateConsentInDb)

data class ConnectedUserData(val broker: Broker?)

data class Broker(val name: String?)

data class TargetBroker(val broker: String?)

/** UI config: a text block of each screen, and the Mixpanel project. */
data class UiConfigItem(
    val browserConsent: BrowserConsent,
    val mixpanel: Mixpanel?,
    val loginFailed: LoginFailed,
    val orderflowWaiting: OrderflowWaiting,
    val postConnect: PostConnect,
    val postImportHoldings: PostImportHoldings,
    val preConnect: PreConnect,
)

data class UiText(val title: String, val subtitle: String)

typealias BrowserConsent = UiText
typealias LoginFailed = UiText
typealias OrderflowWaiting = UiText
typealias PostConnect = UiText
typealias PostImportHoldings = UiText
typealias PreConnect = UiText

/**
 * With the empty projectKey that config.json ships, ResultsTest shows no event reaching Mixpanel.
 */
data class Mixpanel(val projectKey: String?)
