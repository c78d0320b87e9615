package com.prirovia.gateway.viewmodel

import com.prirovia.gateway.common.error.ErrorMessages
import com.prirovia.gateway.feature.data.repository.GatewayRepository

/** Carries a failure's data to the repository, and reports the failure to the server. */
class TransactionCallbacks private constructor(private val viewModel: GatewayViewModel, val data: String?) {
    fun onFailure(code: Int?, message: String?) {
        viewModel.markTransactionErrored(message ?: ErrorMessages.Generic.message(), code ?: 0)
    }

    companion object {
        fun create(viewModel: GatewayViewModel, data: String?, repository: GatewayRepository) =
            TransactionCallbacks(viewModel, data)
    }
}
