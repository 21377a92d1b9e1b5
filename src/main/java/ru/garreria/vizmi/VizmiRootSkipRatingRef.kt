package ru.garreria.vizmi

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.garreria.vizmi.ui.VizmiViewModel

/**
 * Wraps skipRating() on the bound receiver as a no-argument callback. The receiver must be a
 * VizmiViewModel, or invoke throws ClassCastException.
 */
private class VizmiRootSkipRatingRef(o: Any?) :
    FunctionReferenceImpl(0, o, VizmiViewModel::class.java, "skipRating", "skipRating()V", 0),
    Function0<Any?> {
    override fun invoke() {
        (receiver as VizmiViewModel).skipRating()
    }
}
