/*
 * One-argument function object bound to a VizmiViewModel receiver; invoke forwards the TripRating
 * unchanged to submitRating. The first constructor argument, 1, is the arity, matching Function1.
 */
package ru.garreria.vizmi

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.garreria.vizmi.data.model.TripRating
import ru.garreria.vizmi.ui.VizmiViewModel

private class VizmiRootSubmitRatingRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        VizmiViewModel::class.java,
        "submitRating",
        "submitRating(Lru/garreria/vizmi/data/model/TripRating;)V",
        0,
    ),
    Function1<TripRating, Any?> {
    override fun invoke(rating: TripRating) {
        (receiver as VizmiViewModel).submitRating(rating)
    }
}
