/*
 * Checks where the view model's result calls land: in GatewayRepository fields, in the failure
 * data and the "code message" error the server records, in the UTM-extended web flow URL, and in
 * Mixpanel and Sentry calls. Every test runs on ScreenTest's activity, which has already done its
 * first TransactionStatus poll.
 */
package com.prirovia.gateway

import com.mixpanel.android.mpmetrics.MixpanelAPI
import com.prirovia.gateway.constants.TransactionType
import com.prirovia.gateway.data.ConfigRepository
import com.prirovia.gateway.data.models.SmallPlugResult
import com.prirovia.gateway.data.models.TransactionError
import com.prirovia.gateway.data.models.TransactionResult
import com.prirovia.gateway.feature.data.repository.GatewayRepository
import com.prirovia.gateway.portal.PriroviaGatewaySdk.Result
import io.sentry.Breadcrumb
import io.sentry.Sentry
import io.sentry.SentryEvent
import io.sentry.SentryLevel
import io.sentry.SentryOptions
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mockito.ArgumentMatchers.argThat
import org.mockito.ArgumentMatchers.eq
import org.mockito.Mockito.mock
import org.mockito.Mockito.verify
import org.mockito.Mockito.verifyNoInteractions

class ResultsTest : ScreenTest() {
    @Test
    fun successfulResultIsKeptAsGiven() {
        vm.onTransactionResult(true, Result.CONNECT, """{"orderId":"42"}""", null, null)
        assertEquals(TransactionResult(Result.CONNECT, """{"orderId":"42"}"""), repo.transactionResult)
    }

    @Test
    fun failedResultCarriesTheStatusBrokerAndTokenToTheServer() {
        // The server stores the broker and issues a token; waiting for the token lets the next
        // poll see both.
        vm.updateBroker("Dhan")
        await { server.record(TRANSACTION).token }
        next(vm.transactionStatusLiveData) { vm.pollTransactionStatus(TransactionType.TransactionStatus) }
        // Set after the poll, yet the failure data still names the polled broker: the polled
        // status wins over this name.
        vm.setCurrentBrokerName("Fyers")
        // A failed result stores the error and reports it to the server; getBoolResult receives
        // that report's reply.
        next(vm.getBoolResult()) { vm.onTransactionResult(false, Result.TRANSACTION, null, 5, "rejected") }
        val data = JSONObject(repo.error!!.data!!)
        assertEquals("Dhan", data["broker"])
        assertEquals(server.record(TRANSACTION).token, data["priroviaAuthToken"])
        assertEquals("5 rejected", server.record(TRANSACTION).error)

        // This repository has never polled, so the failure data is the given JSON with the current
        // broker name added as its last key.
        val unpolled = GatewayRepository(server.url)
        newViewModel(repository = unpolled).apply { setCurrentBrokerName("Fyers") }
            .onTransactionResult(false, Result.TRANSACTION, """{"step":2}""", 5, "rejected")
        assertEquals("""{"step":2,"broker":"Fyers"}""", unpolled.error?.data)
    }

    @Test
    fun otherResultsLandOnTheRepository() {
        vm.onSmallPlugResult(true, "plugged", null, null)
        assertEquals(SmallPlugResult(true, "plugged", null, null), repo.smallPlugResult)
        vm.onSmallPlugResult(false, null, 3, "no plug")
        assertEquals(SmallPlugResult(false, null, 3, "no plug"), repo.smallPlugResult)
        vm.setGenericResult(true, "done", null, null)
        assertEquals("done", repo.genericResult)
        // The fifth argument becomes the error's data.
        vm.setGenericResult(false, null, 4, "FAILED", "custom")
        assertEquals(TransactionError(4, "FAILED", "custom"), repo.error)
        vm.markLogoutSuccess()
        assertTrue(repo.logoutSuccess)
        // error is shared, so this logout failure replaces the generic failure above, with null
        // data.
        vm.markLogoutFailed(9, "logout")
        assertEquals(TransactionError(9, "logout", null), repo.error)
    }

    @Test
    fun webFlowUrlCarriesTheUtmParameters() {
        // With native login left enabled, the query keeps its order and the UTM parameters follow
        // it.
        val url = "https://flow.test/start?nativeLoginEnabled=true&lang=en&utm_source=app&utm_medium=sdk"
        assertEquals(url, vm.buildUrlWithUtm().toString())
        // Disabling native login rewrites nativeLoginEnabled as false after the other parameters,
        // as UriUtils.setQueryParameter does.
        assertEquals("https://flow.test/start?lang=en&utm_source=app&utm_medium=sdk&nativeLoginEnabled=false",
            vm.buildUrlWithUtm(isNativeLoginDisabled = true).toString())
    }

    @Test
    fun eventsReachMixpanelOnlyWithAProjectKey() {
        val mixpanel = mock(MixpanelAPI::class.java)
        // The bundled config.json has an empty projectKey, so this event must not reach Mixpanel.
        vm.trackEvent(mixpanel, "opened", hashMapOf("step" to 1))
        verifyNoInteractions(mixpanel)
        val json = ConfigRepository::class.java.getResource("config.json")!!.readText()
        // Only the projectKey changes, by a text replacement that depends on config.json's exact
        // spacing.
        newViewModel(ConfigRepository(json.replace("\"projectKey\": \"\"", "\"projectKey\": \"key\"")))
            .trackEvent(mixpanel, "opened", hashMapOf("step" to 1))
        verify(mixpanel).track(eq("opened"), argThat { it.getInt("step") == 1 })
    }

    @Test
    fun sentryMessageCarriesTheBreadcrumb() {
        var event: SentryEvent? = null
        // beforeSend keeps the event and returns null, so the event is dropped rather than sent.
        Sentry.init { it.dsn = "http://key@localhost/1"; it.beforeSend = SentryOptions.BeforeSendCallback { e, _ -> event = e; null } }
        vm.logSentryBreadcrumb(false, "declined", "payload", "", TRANSACTION, Breadcrumb(), "transaction", "failed")
        Sentry.close()
        assertEquals("failed", event!!.message!!.formatted)
        val crumb = event!!.breadcrumbs!!.single { it.category == "transaction" }
        // The breadcrumb is filed under the given category at DEBUG level, with the call's other
        // values in its meta data.
        assertEquals(SentryLevel.DEBUG, crumb.level)
        val meta = mapOf("success" to false, "error" to "declined", "data" to "payload", "apiResponse" to "null", "transactionId" to TRANSACTION)
        assertEquals(meta, crumb.getData("meta"))
    }
}
