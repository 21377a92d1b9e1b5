/*
 * Adapts a VizmiViewModel into a string callback that passes its value to onCarDesc.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.ui.VizmiViewModel

private class OnCarDescRef(private val viewModel: VizmiViewModel) : Function1<String, Unit> {
    override fun invoke(desc: String) {
        viewModel.onCarDesc(desc)
    }
}
