// Stand-in for the Lottie animation renderer, which can't be constructed under Robolectric here:
// a plain ImageView that keeps the text delegate it is given. Only the members the SDK calls.
package com.airbnb.lottie

import android.content.Context
import android.widget.ImageView

open class LottieAnimationView(context: Context) : ImageView(context) {
    var textDelegate: TextDelegate? = null
        private set

    fun setTextDelegate(delegate: TextDelegate) {
        textDelegate = delegate
    }
}

/** Gives the text that a layer shows in place of the animation's own text. */
open class TextDelegate(view: LottieAnimationView) {
    open fun getText(input: String): String = input
}
