/*
 * Builds a GatewayRepository from the Intent's extras and wraps it in a TransactionStatusViewModel
 * kept in the activity's own ViewModelStore. It then shows a Lottie view bound to that view model,
 * sends the device type and starts the first TransactionStatus poll. The repository and view model
 * are built anew on every onCreate.
 */
package com.prirovia.gateway.screens.transaction.activity

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.ViewModelStore
import com.airbnb.lottie.LottieAnimationView
import com.prirovia.gateway.constants.TransactionType
import com.prirovia.gateway.data.ConfigRepository
import com.prirovia.gateway.feature.data.repository.GatewayRepository
import com.prirovia.gateway.transaction.viewmodel.TransactionStatusViewModel

/** The transaction screen: shows the loading animation while it polls the transaction's status. */
class TransactionProcessActivity : Activity() {
    enum class ProcessState { LOADING, COMPLETED, FAILED }

    /**
     * android.app.Activity is not a ViewModelStoreOwner, so the activity keeps its own store and
     * clears it in onDestroy, which runs the view model's onCleared.
     */
    private val viewModelStore = ViewModelStore()
    internal lateinit var repository: GatewayRepository
    internal lateinit var viewModel: TransactionStatusViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A missing server URL throws here; the other extras fall back to empty strings or null.
        repository = GatewayRepository(intent.getStringExtra(EXTRA_SERVER_URL)!!).apply {
            transactionId = intent.getStringExtra(EXTRA_TRANSACTION_ID) ?: ""
            currentGateway = intent.getStringExtra(EXTRA_GATEWAY_NAME) ?: ""
            // The extra is read as Serializable, so this cast checks only that it is a Map, not
            // its key and value types.
            @Suppress("UNCHECKED_CAST", "DEPRECATION")
            setUtmParams(intent.getSerializableExtra(EXTRA_UTM_PARAMS) as Map<String, String>?)
        }
        // Ignores modelClass and always builds a TransactionStatusViewModel on this repository and
        // the bundled config.
        val factory = object : ViewModelProvider.Factory {
            @Suppress("UNCHECKED_CAST")
            override fun <T : ViewModel> create(modelClass: Class<T>): T =
                TransactionStatusViewModel(ConfigRepository(), repository) as T
        }
        viewModel = ViewModelProvider(viewModelStore, factory)[TransactionStatusViewModel::class.java]
        // The web flow URL that buildUrlWithUtm extends, as ResultsTest shows.
        viewModel.baseUrl = intent.getStringExtra(EXTRA_WEB_FLOW_URL) ?: ""
        setContentView(LottieAnimationView(this).also { viewModel.bindLottieView(it) })
        viewModel.updateDeviceType()
        viewModel.pollTransactionStatus(TransactionType.TransactionStatus)
    }

    override fun onDestroy() {
        viewModelStore.clear()
        super.onDestroy()
    }

    companion object {
        const val EXTRA_SERVER_URL = "serverUrl"
        const val EXTRA_TRANSACTION_ID = "transactionId"
        const val EXTRA_GATEWAY_NAME = "gatewayName"
        const val EXTRA_UTM_PARAMS = "utmParams"
        const val EXTRA_WEB_FLOW_URL = "webFlowUrl"
    }
}
