/*
 * Lets a caller that holds only a (ColorPalette) -> Unit pass the chosen palette to setPalette.
 */
package ru.garreria.vizmi

import ru.garreria.vizmi.data.model.ColorPalette
import ru.garreria.vizmi.ui.VizmiViewModel

private class SetPaletteAction(private val viewModel: VizmiViewModel) : (ColorPalette) -> Unit {
    override fun invoke(palette: ColorPalette) {
        viewModel.setPalette(palette)
    }
}
