package com.prirovia.gateway

import android.content.Intent
import android.os.Looper
import androidx.lifecycle.LiveData
import com.prirovia.gateway.data.ConfigRepository
import com.prirovia.gateway.feature.data.repository.GatewayRepository
import com.prirovia.gateway.screens.transaction.activity.TransactionProcessActivity
import com.prirovia.gateway.screens.transaction.activity.TransactionProcessActivity.Companion as Extras
import com.prirovia.gateway.stubs.GatewayStubServer
import com.prirovia.gateway.transaction.viewmodel.TransactionStatusViewModel
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset

const val TRANSACTION = "txn-1"

/** Starts the transaction screen from its Intent against the stand-in gateway server. */
@RunWith(RobolectricTestRunner::class)
abstract class ScreenTest {
    /** Monday 10:30 in Asia/Kolkata: the market is open. */
    protected val server = GatewayStubServer(Clock.fixed(Instant.parse("2026-12-14T05:00:00Z"), ZoneOffset.UTC)).start()
    protected lateinit var activity: TransactionProcessActivity
    internal val vm get() = activity.viewModel
    protected val repo get() = activity.repository

    @Before
    fun startScreen() {
        val intent = Intent(RuntimeEnvironment.getApplication(), TransactionProcessActivity::class.java)
            .putExtra(Extras.EXTRA_SERVER_URL, server.url)
            .putExtra(Extras.EXTRA_TRANSACTION_ID, TRANSACTION)
            .putExtra(Extras.EXTRA_GATEWAY_NAME, "Acme Pay")
            .putExtra(Extras.EXTRA_UTM_PARAMS, linkedMapOf("utm_source" to "app", "utm_medium" to "sdk"))
            .putExtra(Extras.EXTRA_WEB_FLOW_URL, "https://flow.test/start?nativeLoginEnabled=true&lang=en")
        activity = Robolectric.buildActivity(TransactionProcessActivity::class.java, intent).setup().get()
        // The view model posts every status on one LiveData, so a status polled before this one lands may replace it.
        await { vm.transactionStatusLiveData.value }
    }

    @After
    fun stopServer() = server.stop()

    internal fun newViewModel(
        config: ConfigRepository = ConfigRepository(),
        repository: GatewayRepository = GatewayRepository(server.url).apply { transactionId = TRANSACTION },
    ) = TransactionStatusViewModel(config, repository)

    /** Runs the main looper until [get] gives a value, for five seconds at most. */
    protected fun <T> await(get: () -> T?): T {
        val end = System.currentTimeMillis() + 5000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            get()?.let { return it }
            check(System.currentTimeMillis() < end) { "timed out" }
            Thread.sleep(10)
        }
    }

    /** Runs [action] and waits for the next value of [data]. */
    protected fun <T> next(data: LiveData<T>, action: () -> Unit): T {
        val before = data.value
        action()
        return await { data.value?.takeIf { it !== before } }
    }
}
