/*
 * Connects the gateway screens to GatewayRepository and ConfigRepository, mostly by reading
 * repository state through properties that fetch a fresh value on every access. Repository writes
 * and checks run in coroutines on a Main-dispatched scope backed by a SupervisorJob. The market
 * check, poll status and error-marking calls publish their outcomes through three lazily created
 * LiveData, each exposed read-only by its own getter. When a repository call fails, the
 * repository's internal-error flag is set before the error is posted. Transaction, small-plug,
 * generic and logout outcomes go to the repository, and events go to Mixpanel and Sentry.
 */
package com.prirovia.gateway.viewmodel

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.airbnb.lottie.LottieAnimationView
import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.gateway.common.error.ErrorMessages
import com.prirovia.gateway.common.ui.helper.InputProcessor
import com.prirovia.gateway.data.ConfigRepository
import com.prirovia.gateway.data.UpdateDeviceType
import com.prirovia.gateway.data.UpdateDeviceTypeBody
import com.prirovia.gateway.data.models.BaseReponseDataModel
import com.prirovia.gateway.data.models.BrowserConsent
import com.prirovia.gateway.data.models.MarketStatusCheck
import com.prirovia.gateway.data.models.SmallPlugResult
import com.prirovia.gateway.data.models.TransactionPollStatusResponse
import com.prirovia.gateway.data.models.TransactionResult
import com.prirovia.gateway.data.models.UiConfigItem
import com.prirovia.gateway.data.models.Update
import com.prirovia.gateway.data.models.UpdateBrokerInDbBody
import com.prirovia.gateway.data.models.UpdateConsent
import com.prirovia.gateway.data.models.UpdateConsentInDb
import com.prirovia.gateway.data.models.tweetConfig.UpcomingBroker
import com.prirovia.gateway.feature.data.repository.GatewayRepository
import com.prirovia.gateway.portal.PriroviaGatewaySdk
import com.prirovia.gateway.util.RepoResult
import com.prirovia.gateway.util.Resource
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryLevel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Declared open, with onTransactionResult also open, so a subclass can change how transaction
 * outcomes are recorded.
 */
open class GatewayViewModel(
    private val configRepository: ConfigRepository,
    private val gateWayRepo: GatewayRepository,
) : ViewModel() {
    /**
     * Under a SupervisorJob, a failing child coroutine does not cancel its siblings or the scope.
     * onCleared cancels this job, which stops every coroutine still running in coroutineScope.
     */
    private val supervisorJob: Job = SupervisorJob()
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.Main + supervisorJob)

    /**
     * Each LiveData is created on first access, whether that comes from its getter or from a post.
     * Values are set with postValue, so they reach observers on the main thread whatever thread
     * posts them.
     */
    private val marketStatusLiveData by lazy { MutableLiveData<Resource<BaseReponseDataModel<MarketStatusCheck>>>() }
    fun getMarketStatusResult(): LiveData<Resource<BaseReponseDataModel<MarketStatusCheck>>> = marketStatusLiveData
    private val pollStatusLiveData by lazy { MutableLiveData<Resource<TransactionPollStatusResponse>>() }
    fun getPollStatusResult(): LiveData<Resource<TransactionPollStatusResponse>> = pollStatusLiveData
    private val boolLiveData by lazy { MutableLiveData<Resource<BaseReponseDataModel<Boolean>>>() }
    fun getBoolResult(): LiveData<Resource<BaseReponseDataModel<Boolean>>> = boolLiveData

    /**
     * These read-through properties return the repository's current value on every access and
     * cache nothing.
     */
    val currentGateway: String
        get() = gateWayRepo.currentGateway

    val currentTransactionIdStatus: TransactionPollStatusResponse?
        get() = gateWayRepo.currentTransactionIdStatus

    /**
     * Posts a snapshot of the stored status, or a generic error when there is none. With
     * postValue, if two calls land before the main thread runs, observers see only the later
     * value.
     */
    fun refreshPollStatus() {
        if (gateWayRepo.currentTransactionIdStatus != null) {
            pollStatusLiveData.postValue(Resource.of(gateWayRepo.currentTransactionIdStatus!!))
        } else {
            pollStatusLiveData.postValue(Resource.error(ErrorMessages.Generic.message()))
        }
    }

    val priroviaAuthToken: String
        get() = gateWayRepo.priroviaAuthToken

    val signup: Boolean?
        get() = gateWayRepo.signup

    val priroviaName: String
        get() = gateWayRepo.priroviaName

    val transactionId: String
        get() = gateWayRepo.transactionId

    override fun onCleared() {
        super.onCleared()
        supervisorJob.cancel()
    }

    val upcomingBrokers: List<UpcomingBroker>
        get() = configRepository.tweetConfig

    val uiConfig: UiConfigItem
        get() = configRepository.uiConfig

    /**
     * Lets callers launch work that is cancelled together with this ViewModel.
     */
    val scope: CoroutineScope
        get() = coroutineScope

    val isAmoModeActive: Boolean
        get() = gateWayRepo.isAmoModeActive

    fun markInternalError() {
        gateWayRepo.setInternalErrorOccured()
    }

    fun markLogoutSuccess() {
        gateWayRepo.setLogoutSuccess()
    }

    fun updateConsent() {
        // transactionId is read inside the coroutine, so the value sent is the one current when
        // the coroutine runs. The repository's result is not observed.
        coroutineScope.launch {
            val updateConsent = UpdateConsent(transactionId, UpdateConsentInDb(true))
            gateWayRepo.updateConsentInDb(updateConsent)
        }
    }

    fun updateDeviceType() {
        coroutineScope.launch {
            val updateType = UpdateDeviceTypeBody(transactionId, UpdateDeviceType("android"))
            gateWayRepo.updateDeviceTypeInDb(updateType)
        }
    }

    /**
     * Null when there is no connected user data or it has no broker.
     */
    val connectedBrokerName: String?
        get() = gateWayRepo.connectedUserData?.broker?.name

    val browserConsent: BrowserConsent
        get() = uiConfig.browserConsent

    fun updateBroker(broker: String) {
        var tempBroker = broker
        // A leprechaun session uses the broker name with a "-leprechaun" suffix
        if (gateWayRepo.isLeprechaunConnected && !broker.contains("-leprechaun")) {
            tempBroker += "-leprechaun"
        }
        // tempBroker is fixed before the launch, so the coroutine uses the name as adjusted above.
        coroutineScope.launch {
            val update = UpdateBrokerInDbBody(transactionId, Update(tempBroker))
            gateWayRepo.updateBrokerInDb(update)
        }
    }

    fun checkMarketOpen(broker: String) {
        var tempBroker = broker
        // Applies the same suffix rule as updateBroker. For example, "abc" becomes
        // "abc-leprechaun", and a name that already contains the suffix is left as it is.
        if (gateWayRepo.isLeprechaunConnected && !broker.contains("-leprechaun")) {
            tempBroker += "-leprechaun"
        }
        coroutineScope.launch {
            val response = gateWayRepo.checkIfMarkertIsOpen(tempBroker)
            // Two separate type checks are used, so a result that is neither Success nor Failure
            // posts nothing.
            if (response is RepoResult.Success) {
                marketStatusLiveData.postValue(Resource.of(response.value()))
            }
            if (response is RepoResult.Failure) {
                val throwable = response.throwable()
                gateWayRepo.setInternalErrorOccured()
                marketStatusLiveData.postValue(Resource.error(throwable.message ?: ErrorMessages.Generic.message()))
            }
        }
    }

    fun processInput(input: String): String {
        return InputProcessor.process(input, gateWayRepo)
    }

    /**
     * On failure, errorCode and errorMessage must be non-null. The !! operators throw a
     * NullPointerException otherwise.
     */
    open fun onTransactionResult(success: Boolean, type: PriroviaGatewaySdk.Result, data: String?, errorCode: Int?, errorMessage: String?) {
        if (success) {
            gateWayRepo.setTransactionResult(TransactionResult(type, data))
        } else {
            gateWayRepo.setTransactionFailed(errorCode!!, errorMessage!!, TransactionCallbacks.create(
                this,
                data,
                gateWayRepo
            ))
        }
    }

    fun onSmallPlugResult(success: Boolean, data: String?, errorCode: Int?, errorMessage: String?) {
        if (success) {
            // This path is reached only when success is true, so the SmallPlugResult always
            // carries true.
            gateWayRepo.setSmallPlugResultSuccess(SmallPlugResult(success, data, errorCode, errorMessage))
        } else {
            gateWayRepo.setSmallPlugResultFailed(errorCode!!, errorMessage!!)
        }
    }

    /**
     * On success only error is forwarded. On failure, error is ignored and customErrorText goes to
     * TransactionCallbacks.create along with this ViewModel and the repository.
     */
    fun setGenericResult(success: Boolean, error: String?, errorCode: Int?, status: String?, customErrorText: String? = null) {
        if (success) {
            gateWayRepo.setGenericResultSuccess(error)
        } else {
            gateWayRepo.setGenericResultFailure(
                errorCode,
                status,
                TransactionCallbacks.create(
                    this,
                    customErrorText,
                    gateWayRepo
                )
            )
        }
    }

    fun markLogoutFailed(errorCode: Int, errorMessage: String) {
        gateWayRepo.setLogoutFailed(errorCode, errorMessage)
    }

    fun bindLottieView(view: LottieAnimationView) {
        InputProcessor.bindLottie(view, gateWayRepo)
    }

    fun markTransactionErrored(errorMessage: String, errorCode: Int) {
        coroutineScope.launch {
            // When transactionId is empty, nothing is sent to the repository and boolLiveData
            // receives no value.
            if (transactionId.isNotEmpty()) {
                val res = gateWayRepo.markTransactionAsErrored(transactionId, errorMessage, errorCode)
                if (res is RepoResult.Success) {
                    boolLiveData.postValue(Resource.of(res.value()))
                }
                if (res is RepoResult.Failure) {
                    val throwable = res.throwable()
                    markInternalError()
                    boolLiveData.postValue(Resource.error(throwable.message ?: ErrorMessages.Generic.message()))
                }
            }
        }
    }

    fun trackEvent(
        mixpanel: MixpanelAPI?,
        eventName: String,
        additionalProps: HashMap<String, Any>
    ) {
        // Copies the properties into a JSONObject. On Android, org.json's put with a null value
        // removes the key, so null entries do not appear in the event.
        val mixpanelProperties = JSONObject()
        for (key in additionalProps.keys) {
            val item = additionalProps[key]
            mixpanelProperties.put(key, item)
        }
        try {
            // Tracks only when the Mixpanel project key is non-null and non-empty and a
            // MixpanelAPI instance was passed. Exceptions inside the try are printed rather than
            // rethrown, but building the JSON above happens outside the try.
            val isMixpanelConfigured: Boolean = !configRepository.uiConfig.mixpanel?.projectKey.isNullOrEmpty()
            if (isMixpanelConfigured) {
                mixpanel?.track(eventName, mixpanelProperties)
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * The transactionId parameter shadows the property of the same name, so the meta map records
     * the value the caller passes in. The caller's Breadcrumb object is modified in place.
     */
    fun logSentryBreadcrumb(
        success: Boolean,
        error: String,
        data: String,
        apiResponse: String?,
        transactionId: String,
        breadcrumb: Breadcrumb,
        breadcrumbCategory: String,
        captureMessage: String
    ) {
        breadcrumb.category = breadcrumbCategory
        breadcrumb.level = SentryLevel.DEBUG

        val meta = HashMap<String, Any>()
        meta["success"] = success
        meta["error"] = error
        meta["data"] = data
        // A null or empty apiResponse is stored as the literal string "null", so the key is always
        // present.
        meta["apiResponse"] = if (apiResponse.isNullOrEmpty()) "null" else apiResponse
        meta["transactionId"] = transactionId

        breadcrumb.setData("meta", meta)

        // The breadcrumb is added before captureMessage, so the captured event includes it among
        // its breadcrumbs.
        Sentry.addBreadcrumb(breadcrumb)
        Sentry.captureMessage(captureMessage)
    }
}
