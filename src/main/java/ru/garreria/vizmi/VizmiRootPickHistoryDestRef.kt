/*
 * One-argument function object bound to a VizmiViewModel receiver; invoke passes the RideOrder to
 * pickHistoryDest. The receiver cast happens per call, so a wrong receiver fails only at invoke.
 */
package ru.garreria.vizmi

import kotlin.jvm.internal.FunctionReferenceImpl
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.ui.VizmiViewModel

private class VizmiRootPickHistoryDestRef(receiver: Any?) :
    FunctionReferenceImpl(
        1,
        receiver,
        VizmiViewModel::class.java,
        "pickHistoryDest",
        "pickHistoryDest(Lru/garreria/vizmi/data/model/RideOrder;)V",
        0,
    ),
    Function1<RideOrder, Any?> {
    override fun invoke(order: RideOrder) {
        (receiver as VizmiViewModel).pickHistoryDest(order)
    }
}
