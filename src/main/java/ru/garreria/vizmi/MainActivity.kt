package ru.garreria.vizmi

import android.Manifest
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import ru.garreria.vizmi.ui.VizmiViewModel
import ru.garreria.vizmi.ui.theme.VizmiTheme

class MainActivity : ComponentActivity() {
    // The answer needs no handling: the view model's poll reads a location once it is granted.
    private val askPermissions = registerForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) {}

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        // Location for «Я здесь» and the driver's pings; notifications for the alerts (API 33+).
        val missing = listOfNotNull(
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.POST_NOTIFICATIONS.takeIf { Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU },
        ).filter { ContextCompat.checkSelfPermission(this, it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) askPermissions.launch(missing.toTypedArray())
        setContent {
            VizmiRoot()
        }
    }
}

/**
 * The default viewModel() is scoped to the nearest ViewModelStoreOwner, so the same instance and
 * its state outlive configuration changes such as rotation.
 */
@Composable
private fun VizmiRoot(
    viewModel: VizmiViewModel = viewModel(),
) {
    // Collection pauses while the lifecycle is below STARTED, so no updates are collected in the
    // background. The State itself goes on to VizmiRootContent, which reads it per screen.
    val state = viewModel.state.collectAsStateWithLifecycle()

    // Theme and palette come from state, so changing either re-themes the whole tree without
    // recreating the activity.
    VizmiTheme(darkTheme = state.value.darkTheme, palette = state.value.palette) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {
            VizmiRootContent(viewModel, state)
        }
    }
}
