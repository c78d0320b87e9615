/*
 * Fetches transaction status from the gateway repository and delivers each result to one of four
 * LiveData streams, chosen by the TransactionType the caller passed in. pollTransactionStatus runs
 * the request in the inherited scope and posts a StatusEvent to a private LiveData. An observer
 * registered in init reads that event and forwards its status to the stream matching its type;
 * onCleared removes that observer. The last event is also read by onTransactionResult, which adds
 * broker and token fields to failed results before handing them to the base class. Other members
 * pass broker and auth values to the repository, expose sections of uiConfig, and build the web
 * URL with UTM parameters.
 */
package com.prirovia.gateway.transaction.viewmodel

import android.net.Uri
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.Observer
import com.google.gson.Gson
import com.google.gson.internal.LinkedTreeMap
import com.prirovia.gateway.common.error.ErrorMessages
import com.prirovia.gateway.common.utils.UriUtils
import com.prirovia.gateway.constants.TransactionType
import com.prirovia.gateway.data.ConfigRepository
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.LoginFailed
import com.prirovia.gateway.data.models.OrderflowWaiting
import com.prirovia.gateway.data.models.PostConnect
import com.prirovia.gateway.data.models.PostImportHoldings
import com.prirovia.gateway.data.models.PreConnect
import com.prirovia.gateway.data.models.TransactionPollStatusResponse
import com.prirovia.gateway.json.JsonUtils
import com.prirovia.gateway.util.RepoResult
import com.prirovia.gateway.util.Resource
import com.prirovia.gateway.feature.data.repository.GatewayRepository
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.screens.transaction.activity.TransactionProcessActivity
import com.prirovia.gateway.viewmodel.GatewayViewModel
import kotlinx.coroutines.launch
import org.json.JSONObject
import javax.inject.Inject

internal class TransactionStatusViewModel @Inject constructor(
    private val configRepository: ConfigRepository,
    private val gateWayRepo: GatewayRepository
) : GatewayViewModel(configRepository, gateWayRepo) {


    /**
     * Holds only the most recent StatusEvent of any type, so onTransactionResult sees whichever
     * poll finished last, not necessarily the one for its own flow.
     */
    private val statusLiveData: MutableLiveData<StatusEvent> = MutableLiveData()

    /**
     * Observer for when the status value changes
     * Posts the data to the required mutable live data
     */
    private val statusValueObserver = Observer<StatusEvent> {
        // Types other than these four are dropped, so their polls update statusLiveData but reach
        // no public stream; postValue here delays delivery to a later main-thread pass.
        when (it.type) {
            TransactionType.PollForTransactionStatus -> pollStatusMutableData.postValue(it.status)
            TransactionType.TransactionStatus -> transactionStatusMutableData.postValue(it.status)
            TransactionType.ForcedTransactionStatus -> forcedStatusMutableData.postValue(it.status)
            TransactionType.CancelTransactionStatus -> cancelStatusMutableData.postValue(it.status)
            else -> { /* No-op */ }
        }
    }

    var authToken: String = ""
    /**
     * Read by buildUrlWithUtm, so it must be set before that call.
     */
    var baseUrl: String = ""

    init {
        // observeForever has no lifecycle owner, so the observer stays registered until onCleared
        // removes it.
        statusLiveData.observeForever(statusValueObserver)
    }

    internal val showOrders: Boolean

    init {
        // Read once at construction; later changes in the repository are not reflected here.
        showOrders = gateWayRepo.showOrders()
    }

    internal val processLiveData: MutableLiveData<TransactionProcessActivity.ProcessState> by lazy {
        MutableLiveData<TransactionProcessActivity.ProcessState>()
    }

    /**
     * Polling transaction status
     */
    private val pollStatusMutableData: MutableLiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>> by lazy {
        MutableLiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>>()
    }

    /**
     * Public read-only view of the same instance, so observers receive everything the observer
     * posts to pollStatusMutableData.
     */
    val pollStatusLiveData: LiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>> by lazy {
        pollStatusMutableData
    }

    private val transactionStatusMutableData: MutableLiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>> by lazy {
        MutableLiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>>()
    }

    val transactionStatusLiveData: LiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>> by lazy {
        transactionStatusMutableData
    }

    private val forcedStatusMutableData: MutableLiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>> by lazy {
        MutableLiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>>()
    }

    val forcedStatusLiveData: LiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>> by lazy {
        forcedStatusMutableData
    }

    private val cancelStatusMutableData: MutableLiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>> by lazy {
        MutableLiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>>()
    }

    val cancelStatusLiveData: LiveData<Resource<BaseReponseDataModel<TransactionPollStatusResponse>>> by lazy {
        cancelStatusMutableData
    }

    /**
     * Signup
     */
    private val signupMutableData: MutableLiveData<Resource<BaseReponseDataModel<Boolean>>> by lazy {
        MutableLiveData<Resource<BaseReponseDataModel<Boolean>>>()
    }

    val signupLiveData: LiveData<Resource<BaseReponseDataModel<Boolean>>> by lazy {
        signupMutableData
    }

    /**
     * Each getter reads uiConfig again on every access rather than caching the section.
     */
    internal val loginFailed: LoginFailed
        get() = uiConfig.loginFailed

    internal val orderflowWaiting: OrderflowWaiting
        get() = uiConfig.orderflowWaiting

    internal val postConnect: PostConnect
        get() = uiConfig.postConnect

    internal val postImportHoldings: PostImportHoldings
        get() = uiConfig.postImportHoldings


    internal val preConnect: PreConnect
        get() = uiConfig.preConnect

    internal fun setPriroviaAuthToken(priroviaAuthToken: String) {
        gateWayRepo.setPriroviaAuthToken(priroviaAuthToken)
    }

    internal fun setSignup(signup: Boolean?) {
        gateWayRepo.setSignup(signup)
    }

    /**
     * Null when the repository has no target broker.
     */
    internal val targetBrokerName: String?
        get() = gateWayRepo.getTargetBroker()?.broker

    internal fun setCurrentBrokerName(broker: String) {
        gateWayRepo.setCurrentBrokerName(broker)
    }

    internal fun getCurrentBrokerName(): String? = gateWayRepo.getCurrentBrokerName()

    /**
     * Both outcomes post a StatusEvent tagged with the caller's type, so routing happens in
     * statusValueObserver. Example: ForcedTransactionStatus with a Failure whose throwable has a
     * null message gives forcedStatusLiveData a Resource.error with the generic message.
     */
    internal fun pollTransactionStatus(type: TransactionType) {
        scope.launch {
            val result = gateWayRepo.getTransactionPoolingStatus(transactionId)
            if (result is RepoResult.Success) {
                // postValue is used because this runs in a coroutine.
                statusLiveData.postValue(
                    StatusEvent(
                        type,
                        Resource.of(result.value())
                    )
                )
            }

            if (result is RepoResult.Failure) {
                val error = result.throwable()
                // Called before the error is posted, so the base state is updated before observers
                // react.
                markInternalError()
                statusLiveData.postValue(
                    StatusEvent(
                        type = type,
                        status = Resource.error(error.message ?: ErrorMessages.Generic.message())
                    )
                )
            }
        }

    }

    override fun onTransactionResult(
        isSuccess: Boolean,
        resultType: PriroviaGatewaySdk.Result,
        resultData: String?,
        errorCode: Int?,
        message: String?
    ) {
        // The JSONObject constructor throws on text that is not a JSON object, and nothing here
        // catches it, even on the success path.
        var finalResultData = resultData?.let {
            JSONObject(it)
        }

        // On success, resultData goes through only re-serialized; only failures are enriched.
        if (!isSuccess) {
            if (finalResultData == null) {
                finalResultData = JSONObject()
            }

            // The repository's current broker is the fallback; the status values below overwrite
            // it when present.
            finalResultData.put("broker", gateWayRepo.getCurrentBrokerName())

            // Status update for broker and token
            var transactionJson: JSONObject? = null
            try {
                // Gson parses an untyped object into a LinkedTreeMap, which is turned back into
                // JSON text; any other value is parsed from its toString. Any parse failure is
                // swallowed and leaves transactionJson null, so only the fallback broker is sent.
                when (val successUpdate = statusLiveData.value?.status?.data?.data?.transaction?.success) {
                    is LinkedTreeMap<*, *> -> {
                        val gson = Gson()
                        transactionJson = JSONObject(gson.toJson(successUpdate))
                    }

                    else -> successUpdate?.toString()
                        ?.let { transactionJson = JSONObject(it) }
                }
            } catch (_: Throwable) {
                // Ignore
            }

            // Broker
            transactionJson?.also {
                val broker = JsonUtils.getString(it, "broker")
                broker?.also {
                    finalResultData.put("broker", broker)
                }
            }

            // Token
            transactionJson?.also {
                val priroviaAuthToken = JsonUtils.getString(it, "priroviaAuthToken")
                priroviaAuthToken?.also {
                    finalResultData.put("priroviaAuthToken", priroviaAuthToken)
                }
            }
        }
        // finalResultData is null only when the call succeeded and resultData was null.
        super.onTransactionResult(isSuccess, resultType, finalResultData?.toString(), errorCode, message)
    }
    /**
     * Example: baseUrl with path /connect and UTM params {utm_source=a} gives
     * /connect?utm_source=a; appendQueryParameter encodes values and adds keys in map order
     * without replacing existing ones. With isNativeLoginDisabled set, nativeLoginEnabled=false is
     * then applied through UriUtils.setQueryParameter.
     */
    fun buildUrlWithUtm(isNativeLoginDisabled: Boolean = false): Uri {
        val uriBuilder = Uri.parse(baseUrl).buildUpon()

        gateWayRepo.getUtmParams()?.forEach { (key, value) ->
            uriBuilder.appendQueryParameter(key, value)
        }

        var finalUrl = uriBuilder.build()

        if (isNativeLoginDisabled) {
            finalUrl = UriUtils.setQueryParameter(finalUrl, "nativeLoginEnabled","false")
        }

        return finalUrl
    }

    override fun onCleared() {
        // Needed because the observer was added with observeForever and would otherwise stay
        // attached after the ViewModel is cleared.
        statusLiveData.removeObserver(statusValueObserver)
        super.onCleared()
    }
    /**
     * Container class for grouping status live data values and their type
     */
    private class StatusEvent(
        val type: TransactionType,
        val status: Resource<BaseReponseDataModel<TransactionPollStatusResponse>>
    )
}
