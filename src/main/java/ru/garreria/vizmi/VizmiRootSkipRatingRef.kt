/*
 * Zero-argument function object over a VizmiViewModel receiver; each invoke calls skipRating on
 * it.
 */
package ru.garreria.vizmi

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.garreria.vizmi.ui.VizmiViewModel

private class VizmiRootSkipRatingRef(receiver: Any?) :
    FunctionReferenceImpl(0, receiver, VizmiViewModel::class.java, "skipRating", "skipRating()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as VizmiViewModel).skipRating()
    }
}
