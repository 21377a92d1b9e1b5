/*
 * Shared layout pieces for full-screen forms: a scrolling page with a title and an optional back
 * button, a single-line text field, a full-width button and a row of choice chips. Screens place
 * fields, chips and buttons inside PageColumn, whose 12 dp spacing applies to every child. Apart
 * from the page's remembered scroll position, none of them keeps state: values and selections come
 * from the caller, and edits go back through callbacks.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Страница во весь экран с прокруткой: жирный заголовок [title], справа от него кнопка «Назад»,
 * если передан [onBack], ниже — [content] с шагом 12 dp.
 */
@Composable
internal fun PageColumn(
    title: String,
    onBack: (() -> Unit)? = null,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Modifier order matters here. The system bar insets are applied first, then the whole area
    // scrolls, and the 24 dp padding sits inside the scrolled content, so it moves along with the
    // title.
    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title's weight(1f) pushes the back button to the right edge and lets a long title
        // wrap instead of overlapping it. Top alignment keeps the button level with the title's
        // first line.
        Row(verticalAlignment = Alignment.Top, modifier = Modifier.fillMaxWidth()) {
            Text(
                title,
                style = MaterialTheme.typography.headlineSmall,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            if (onBack != null) {
                TextButton(onClick = onBack) { Text("Назад") }
            }
        }
        content()
    }
}

/** Однострочное поле во всю ширину с подписью [label]; [hidden] скрывает ввод, как у пароля. */
@Composable
internal fun PageField(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    keyboardType: KeyboardType = KeyboardType.Unspecified,
    hidden: Boolean = false,
) {
    // singleLine keeps the field to one line, and the keyboard type only chooses the on-screen
    // keyboard without filtering what is typed.
    OutlinedTextField(
        value = value,
        onValueChange = onValueChange,
        label = { Text(label) },
        singleLine = true,
        visualTransformation = if (hidden) PasswordVisualTransformation() else VisualTransformation.None,
        keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
        modifier = Modifier.fillMaxWidth(),
    )
}

/** Основная кнопка во всю ширину с надписью [text]. */
@Composable
internal fun WideButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(onClick = onClick, enabled = enabled, modifier = Modifier.fillMaxWidth()) {
        Text(text)
    }
}

/** Ряд чипов по парам «значение — подпись»; отмечен чип, чьё значение равно [selected]. */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun <T> ChipRow(choices: List<Pair<T, String>>, selected: T, onPick: (T) -> Unit) {
    // FlowRow moves chips to a new line when they do not fit, and only the horizontal spacing is
    // set.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Selection uses ==, so every chip whose value equals selected is marked. With no match
        // none is marked, and duplicate values are all marked together.
        choices.forEach { (value, label) ->
            FilterChip(
                selected = value == selected,
                onClick = { onPick(value) },
                label = { Text(label) },
            )
        }
    }
}
