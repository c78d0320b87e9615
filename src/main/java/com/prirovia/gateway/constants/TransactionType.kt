/*
 * Names the kinds of transaction status poll the view model can run.
 */
package com.prirovia.gateway.constants

enum class TransactionType {
    PollForTransactionStatus,
    TransactionStatus,
    ForcedTransactionStatus,
    CancelTransactionStatus
}
