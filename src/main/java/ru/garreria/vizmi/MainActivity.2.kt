package ru.garreria.vizmi

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel

import ru.garreria.vizmi.ui.VizmiViewModel
import ru.garreria.vizmi.ui.theme.VizmiTheme

/**
 * The default viewModel() is scoped to the nearest ViewModelStoreOwner, so the same instance and
 * its state outlive configuration changes such as rotation.
 */
@Composable
private fun VizmiRoot(
    viewModel: VizmiViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so no updates are collected in the
    // background.
    val state by viewModel.state.collectAsStateWithLifecycle()

    // Theme and palette come from state, so changing either re-themes the whole tree without
    // recreating the activity.
    VizmiTheme(darkTheme = state.darkTheme, palette = state.palette) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Only INTRO has its own screen. Any other Screen value, including new ones, falls
            // through to AppShell.
            when (state.screen) {
                Screen.INTRO -> IntroScreen(
                    onFinish = viewModel::finishIntro,
                )

                else -> AppShell(
                    state = state,
                    onPickRole = viewModel::setRole,
                    onEmail = viewModel::onEmail,
                    onPhone = viewModel::onPhone,
                    onSocial = viewModel::beginAuth,
                    onCompleteAuth = { phone, name -> viewModel.completeAuth(phone, name) },
                    onStatus = viewModel::setDailyStatus,
                    onId = viewModel::setId,
                    onSwitchRole = viewModel::switchRole,
                    onOpenCarProfile = viewModel::openCarProfile,
                    onConfirmCar = viewModel::confirmCarProfile,
                    onAccept = viewModel::accept,
                    onAdvanceOrder = viewModel::advanceOrder,
                    onSelectDriver = viewModel::selectDriver,
                    onDismissDriver = viewModel::dismissDriver,
                    onRequestCall = viewModel::requestCall,
                    onDismissIncomingCall = viewModel::dismissIncomingCall,
                    onSetOnline = viewModel::setOnline,
                    onDelayNote = viewModel::sendDelayNote,
                    onOpenProfile = viewModel::openProfile,
                    onOpenHistory = viewModel::openHistory,
                    onOpenLegal = viewModel::openLegal,
                    onOpenSettings = viewModel::openSettings,
                    onLogout = viewModel::logout,
                    onRefreshLocation = viewModel::refreshLocation,
                    onOpenIntro = viewModel::openIntro,
                    errorText = state.errorText,
                )
            }
        }
    }
}
