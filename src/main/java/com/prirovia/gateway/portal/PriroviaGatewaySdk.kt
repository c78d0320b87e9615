/*
 * Result kinds that tag each TransactionResult with the flow it came from.
 */
package com.prirovia.gateway.portal

object PriroviaGatewaySdk {
    enum class Result { CONNECT, TRANSACTION, HOLDINGS_IMPORT }
}
