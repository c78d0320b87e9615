/*
 * Checks the view model's calls to GatewayStubServer: status polls and their LiveData, refreshing
 * the last polled status, market checks, broker and consent updates, and error marking.
 */
package com.prirovia.gateway

import android.os.Looper
import com.prirovia.gateway.common.error.ErrorMessages
import com.prirovia.gateway.constants.TransactionType
import com.prirovia.gateway.data.models.MarketStatusCheck
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ServerJobsTest : ScreenTest() {
    /**
     * Starts a PollForTransactionStatus poll, waits for pollStatusLiveData's next value and
     * unwraps it down to the transaction, failing on any null.
     */
    private fun poll() = next(vm.pollStatusLiveData) { vm.pollTransactionStatus(TransactionType.PollForTransactionStatus) }
        .data!!.data!!.transaction!!

    @Test
    fun pollPostsOnItsTypesLiveDataOrAnError() {
        assertEquals("INITIALIZED", poll().status)
        assertNull(vm.forcedStatusLiveData.value)
        server.stop()
        // With the server stopped, the forced poll posts a Resource carrying a message and sets
        // internalErrorOccured.
        val failed = next(vm.forcedStatusLiveData) { vm.pollTransactionStatus(TransactionType.ForcedTransactionStatus) }
        assertNotNull(failed.message)
        assertTrue(repo.internalErrorOccured)
    }

    @Test
    fun refreshGivesTheLastPolledStatus() {
        val fresh = newViewModel()
        // Nothing has been polled yet, so a refresh gives the generic error message.
        fresh.refreshPollStatus()
        assertEquals(ErrorMessages.Generic.message(), await { fresh.getPollStatusResult().value }.message)
        next(fresh.pollStatusLiveData) { fresh.pollTransactionStatus(TransactionType.PollForTransactionStatus) }
        // After one poll, a refresh returns that poll's status.
        assertEquals("INITIALIZED", next(fresh.getPollStatusResult()) { fresh.refreshPollStatus() }.data!!.transaction!!.status)
    }

    @Test
    fun marketCheckAddsTheLeprechaunSuffixOnce() {
        val market = vm.getMarketStatusResult()
        assertEquals(MarketStatusCheck("Dhan", true), next(market) { vm.checkMarketOpen("Dhan") }.data!!.data)
        repo.isLeprechaunConnected = true
        // A plain name and one already ending in the suffix both go out as the same suffixed name.
        for (broker in listOf("Dhan", "Dhan-leprechaun")) {
            assertEquals(MarketStatusCheck("Dhan-leprechaun", true), next(market) { vm.checkMarketOpen(broker) }.data!!.data)
        }
    }

    @Test
    fun brokerAndConsentReachTheServer() {
        repo.isLeprechaunConnected = true
        vm.updateBroker("Dhan")
        vm.updateConsent()
        assertEquals(true, await { server.record(TRANSACTION).consent })
        await { server.record(TRANSACTION).broker }
        // Gson leaves the status's success object as a map, and its broker carries the suffix.
        assertEquals("Dhan-leprechaun", (poll().success as Map<*, *>)["broker"])
    }

    @Test
    fun markErroredReportsToTheServerOnlyWithATransaction() {
        // With no transactionId nothing is posted, even after the main looper has run idle.
        repo.transactionId = ""
        vm.markTransactionErrored("declined", 7)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.getBoolResult().value)
        repo.transactionId = TRANSACTION
        assertEquals(true, next(vm.getBoolResult()) { vm.markTransactionErrored("declined", 7) }.data!!.data)
        assertEquals("ERRORED", poll().status)
    }
}
