/*
 * Checks what the screen does on start, meaning the first TransactionStatus poll and the device
 * type sent as "android". Also checks that processInput and the Lottie view's text delegate fill
 * placeholders the same way.
 */
package com.prirovia.gateway

import android.view.ViewGroup
import com.airbnb.lottie.LottieAnimationView
import org.junit.Assert.assertEquals
import org.junit.Test

class TransactionScreenTest : ScreenTest() {
    @Test
    fun screenPollsTheStatusAndRecordsTheDeviceType() {
        assertEquals("INITIALIZED", vm.transactionStatusLiveData.value!!.data!!.data!!.transaction!!.status)
        assertEquals("android", await { server.record(TRANSACTION).deviceType })
    }

    @Test
    fun textsGetTheSessionNames() {
        repo.priroviaName = "Prirovia"
        vm.setCurrentBrokerName("Dhan")
        val text = "<PRIROVIA_NAME> links <GATEWAY_NAME> to <BROKER_NAME>"
        assertEquals("Prirovia links Acme Pay to Dhan", vm.processInput(text))
        // The screen's content view is the LottieAnimationView set in onCreate.
        val view = activity.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as LottieAnimationView
        assertEquals("Prirovia links Acme Pay to Dhan", view.textDelegate!!.getText(text))
    }
}
