/*
 * Holds the session fields that the activity and view model set and read, and runs every Retrofit
 * endpoint through call, so failures come back as RepoResult.Failure rather than as exceptions.
 * Only the status poll writes server data back into state, and only when it succeeds. The logout
 * and generic failure setters store a TransactionError; the generic one then calls
 * TransactionCallbacks.onFailure, which reports the failure to the server.
 */
package com.prirovia.gateway.feature.data.repository

import com.prirovia.gateway.data.UpdateDeviceTypeBody
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.ConnectedUserData
import com.prirovia.gateway.data.models.MarketStatusCheck
import com.prirovia.gateway.data.models.SmallPlugResult
import com.prirovia.gateway.data.models.TargetBroker
import com.prirovia.gateway.data.models.TransactionError
import com.prirovia.gateway.data.models.TransactionPollStatusResponse
import com.prirovia.gateway.data.models.TransactionResult
import com.prirovia.gateway.data.models.UpdateBrokerInDbBody
import com.prirovia.gateway.data.models.UpdateConsent
import com.prirovia.gateway.util.RepoResult
import com.prirovia.gateway.viewmodel.TransactionCallbacks
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * The session state that the SDK sets, the outcomes it hands on to the app, and the calls to the
 * gateway server at [baseUrl] (which ends with "/").
 */
class GatewayRepository(baseUrl: String) {
    /**
     * Retrofit's baseUrl throws unless the URL ends in "/"; GatewayApi's relative paths resolve
     * beneath it.
     */
    private val api = Retrofit.Builder().baseUrl(baseUrl)
        .addConverterFactory(GsonConverterFactory.create()).build()
        .create(GatewayApi::class.java)

    /**
     * Filled from the Intent by the activity; InputProcessor puts it in for <GATEWAY_NAME>.
     */
    var currentGateway = ""
    /**
     * Empty means no transaction; ServerJobsTest shows that markTransactionErrored then sends
     * nothing.
     */
    var transactionId = ""
    var priroviaName = ""
    var isAmoModeActive = false
    /**
     * When true, broker names the view model sends get a "-leprechaun" suffix, added only once, as
     * ServerJobsTest shows.
     */
    var isLeprechaunConnected = false
    var connectedUserData: ConnectedUserData? = null

    var priroviaAuthToken = ""
        private set
    var signup: Boolean? = null
        private set
    private var currentBrokerName: String? = null
    private var showOrders = false
    private var targetBroker: TargetBroker? = null
    private var utmParams: Map<String, String>? = null

    /**
     * Last successful status poll; a failed poll leaves the previous value in place.
     */
    var currentTransactionIdStatus: TransactionPollStatusResponse? = null
        private set
    var transactionResult: TransactionResult? = null
        private set
    var smallPlugResult: SmallPlugResult? = null
        private set
    var genericResult: String? = null
        private set
    /**
     * Shared by logout and transaction failures, so the latest failure of either kind replaces it.
     */
    var error: TransactionError? = null
        private set
    /**
     * Only ever set to true; nothing in this class clears it or logoutSuccess.
     */
    var internalErrorOccured = false
        private set
    var logoutSuccess = false
        private set

    fun showOrders() = showOrders
    fun setShowOrders(show: Boolean) { showOrders = show }
    fun getTargetBroker() = targetBroker
    fun setTargetBroker(broker: TargetBroker?) { targetBroker = broker }
    fun getUtmParams() = utmParams
    fun setUtmParams(params: Map<String, String>?) { utmParams = params }
    fun setPriroviaAuthToken(token: String) { priroviaAuthToken = token }
    fun setSignup(signup: Boolean?) { this.signup = signup }
    fun getCurrentBrokerName() = currentBrokerName
    fun setCurrentBrokerName(broker: String) { currentBrokerName = broker }

    fun setTransactionResult(result: TransactionResult) { transactionResult = result }
    fun setSmallPlugResultSuccess(result: SmallPlugResult) { smallPlugResult = result }
    /**
     * Failure form: success false and data null, with the given code and message.
     */
    fun setSmallPlugResultFailed(code: Int, message: String) { smallPlugResult = SmallPlugResult(false, null, code, message) }
    fun setGenericResultSuccess(result: String?) { genericResult = result }
    fun setInternalErrorOccured() { internalErrorOccured = true }
    fun setLogoutSuccess() { logoutSuccess = true }
    /**
     * Takes no TransactionCallbacks, so the error's data stays null and nothing is reported to the
     * server.
     */
    fun setLogoutFailed(code: Int, message: String) { error = TransactionError(code, message, null) }

    fun setTransactionFailed(code: Int, message: String, callbacks: TransactionCallbacks) =
        setGenericResultFailure(code, message, callbacks)

    /**
     * Stores the error with the callbacks' data before calling onFailure, which sends a null code
     * as 0 and a null status as the generic message.
     */
    fun setGenericResultFailure(code: Int?, status: String?, callbacks: TransactionCallbacks) {
        error = TransactionError(code, status, callbacks.data)
        callbacks.onFailure(code, status)
    }

    /**
     * broker goes out unchanged as the broker query parameter.
     */
    suspend fun checkIfMarkertIsOpen(broker: String) = call { marketStatus(broker) }

    /**
     * On success the parsed data, which may itself be null, replaces currentTransactionIdStatus.
     */
    suspend fun getTransactionPoolingStatus(transactionId: String) = call { status(transactionId) }
        .also { if (it is RepoResult.Success) currentTransactionIdStatus = it.value().data }

    suspend fun updateBrokerInDb(body: UpdateBrokerInDbBody) = call { broker(body) }

    suspend fun updateConsentInDb(body: UpdateConsent) = call { consent(body) }

    suspend fun updateDeviceTypeInDb(body: UpdateDeviceTypeBody) = call { deviceType(body) }

    /**
     * The map is sent as a JSON object with the keys transactionId, errorMessage and errorCode.
     */
    suspend fun markTransactionAsErrored(transactionId: String, errorMessage: String, errorCode: Int) =
        call { markErrored(mapOf("transactionId" to transactionId, "errorMessage" to errorMessage, "errorCode" to errorCode)) }

    /**
     * Any Exception, such as Retrofit's HttpException on a non-2xx reply or a Gson mapping error,
     * becomes Failure instead of escaping to the caller's coroutine.
     */
    private suspend fun <T> call(request: suspend GatewayApi.() -> T): RepoResult<T> = try {
        RepoResult.Success(api.request())
    } catch (e: Exception) {
        RepoResult.Failure(e)
    }

    /**
     * Paths have no leading "/", so they stay under baseUrl's own path; each reply is wrapped in
     * BaseReponseDataModel.
     */
    internal interface GatewayApi {
        @GET("market/status")
        suspend fun marketStatus(@Query("broker") broker: String): BaseReponseDataModel<MarketStatusCheck>

        @GET("transaction/{id}/status")
        suspend fun status(@Path("id") id: String): BaseReponseDataModel<TransactionPollStatusResponse>

        @POST("transaction/broker")
        suspend fun broker(@Body body: UpdateBrokerInDbBody): BaseReponseDataModel<Boolean>

        @POST("transaction/consent")
        suspend fun consent(@Body body: UpdateConsent): BaseReponseDataModel<Boolean>

        @POST("transaction/device-type")
        suspend fun deviceType(@Body body: UpdateDeviceTypeBody): BaseReponseDataModel<Boolean>

        @POST("transaction/error")
        suspend fun markErrored(@Body body: Map<String, @JvmSuppressWildcards Any>): BaseReponseDataModel<Boolean>
    }
}
