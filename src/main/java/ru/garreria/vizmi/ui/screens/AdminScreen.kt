/*
 * Renders the admin panel: lists of orders and users with actions on each item, a debug-mode
 * switch, a reset-all action, and a separate screen for editing driver plans. Data comes in
 * read-only through VizmiUiState, and every change leaves through the callback lambdas. The
 * screens keep only local UI state: the chosen sort, the item awaiting delete confirmation, the
 * pending debug choice and the plan drafts. Deleting a user or order, resetting everyone's terms
 * and flipping debug mode all take two steps. The first tap stores the choice in remembered state,
 * and only the confirm button clears it and calls the callback.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import ru.garreria.vizmi.data.model.AdminOrder
import ru.garreria.vizmi.data.model.AdminUser
import ru.garreria.vizmi.data.model.AdminUserSort
import ru.garreria.vizmi.data.model.DriverPlan
import ru.garreria.vizmi.ui.VizmiUiState

/**
 * The admin panel. onGrant gets a user id and an action code ("reset", "trial", "week" or "month",
 * as sent by AdminUserCard). The two delete callbacks get the id of the confirmed user or order.
 */
@Composable
fun AdminScreen(
    state: VizmiUiState,
    onBack: () -> Unit,
    onGrant: (Long, String) -> Unit,
    onResetAll: () -> Unit,
    onRefresh: () -> Unit,
    onSetDebugEnded: (Boolean) -> Unit,
    onOpenPlans: () -> Unit,
    onDeleteUser: (Long) -> Unit,
    onDeleteOrder: (Long) -> Unit,
) { 
    // A plain remember keeps the sort across recompositions, but it is lost when this composable
    // leaves composition or the activity is recreated.
    var sort by remember { mutableStateOf(AdminUserSort.ID) }
    // True while the reset-all confirmation row replaces the single reset button.
    var showResetAll by remember { mutableStateOf(false) }
    /* Новое положение тумблера отладки, ждущее подтверждения; null — подтверждение не показано. */
    var pendingDebug by remember { mutableStateOf<Boolean?>(null) }
    // Holds the whole user rather than an id, so the confirmation prompt can still show its id
    // even if a refresh drops the user from the list.
    var selUser by remember { mutableStateOf<AdminUser?>(null) }
    var selOrder by remember { mutableStateOf<AdminOrder?>(null) }
    // Re-sorted only when the user list or the sort changes. NAME and EMAIL compare lowercased
    // text. The flag sorts put true before false, and PAID puts the larger paidUntilMs first. Ties
    // fall back to a case-sensitive name compare, so under DRIVER "Bob" comes before "alice",
    // while NAME puts "alice" first.
    val sorted = remember(state.adminUsers, sort) {
        when (sort) {
            AdminUserSort.ID -> state.adminUsers.sortedByDescending { it.id }
            AdminUserSort.NAME -> state.adminUsers.sortedBy { it.name.lowercase() }
            AdminUserSort.EMAIL -> state.adminUsers.sortedBy { it.email.lowercase() }
            // A `when` used as a value must be exhaustive, so adding an AdminUserSort value will
            // not compile until it gets a branch here and a label below.
            AdminUserSort.DRIVER -> state.adminUsers.sortedWith(compareByDescending<AdminUser> { it.isDriver }.thenBy { it.name })
            AdminUserSort.PAID -> state.adminUsers.sortedWith(compareByDescending<AdminUser> { it.paidUntilMs }.thenBy { it.name })
            AdminUserSort.CHAT -> state.adminUsers.sortedWith(compareByDescending<AdminUser> { it.chatOk }.thenBy { it.name })
        }
    }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
    ) {
        // The title takes all spare width, which pushes the three buttons to the right edge.
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Админка", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            TextButton(onClick = onOpenPlans) { Text("Тарифы") }
            TextButton(onClick = onRefresh) { Text("Обновить") }
            TextButton(onClick = onBack) { Text("Назад") }
        }
        // Тумблер включён, пока отладка не закончилась.
        val debugOn = !state.session.debugEnded
        // Copied into a local val because a delegated var cannot be smart-cast. This lets the code
        // below test it for null and then use it as a plain Boolean.
        val pending = pendingDebug
        Row(
            modifier = Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.weight(1f).padding(end = 8.dp)) {
                Text("Режим отладки", fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                val hint =
                    if (debugOn) {
                        "Сейчас включён: тарифы на сайте бесплатные, как в бета-тесте."
                    } else {
                        "Сейчас выключен: отладка закончилась, бесплатные дни обнулены."
                    }
                Text(hint, fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant)
            }
            // Toggling does not change the switch. It only records the requested position, and
            // `checked` keeps following the session until the callback's result comes back. The
            // switch is disabled while loading and while a confirmation is open, so a second
            // toggle cannot overwrite the pending one.
            Switch(
                checked = debugOn,
                onCheckedChange = { newVal -> pendingDebug = newVal },
                enabled = !state.loading && pending == null,
            )
        }
        /* Подтверждение переключения режима отладки. */
        if (pending != null) {
            // `pending` is the requested switch position, so true means the admin is turning debug
            // mode on.
            Text(
                text = (
                        if (pending) {
                            "Включить режим отладки? На сайте снова можно активировать тарифы бесплатно. Уже обнулённые сроки не вернутся."
                        } else {
                            "Выключить режим отладки? Бесплатные подписки всех пользователей будут обнулены. Выданные админом и купленные останутся."
                        }
                ),
                color = MaterialTheme.colorScheme.error,
                fontSize = 13.sp,
                modifier = Modifier.padding(top = 4.dp),
            )
            Row {
                TextButton(onClick = { pendingDebug = null }) { Text("Отмена") }
                // The callback takes "debug ended", the inverse of the switch. Turning the switch
                // off gives pending = false and calls onSetDebugEnded(true). The pending value is
                // cleared first so the prompt disappears.
                TextButton(onClick = { pendingDebug = null; onSetDebugEnded(!pending) }) {
                    Text(if (pending) "Включить отладку" else "Выключить отладку")
                }
            }
        }
        // Unlike the per-item actions, this confirmation is not disabled while loading.
        if (showResetAll) {
            Text("Сбросить сроки у всех?", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
            Row {
                TextButton(onClick = { showResetAll = false }) { Text("Нет") }
                TextButton(onClick = { showResetAll = false; onResetAll() }) { Text("Да, сбросить всем") }
            }
        } else {
            TextButton(onClick = { showResetAll = true }) { Text("Сбросить сроки всем") }
        }
        Spacer(Modifier.height(4.dp))
        // weight(1f) lets the list take the height left over, so the message below it stays on
        // screen. Items run: orders header, orders, users header, users.
        LazyColumn(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // Keys must be unique across the whole list. Headers use fixed strings, orders use "o"
            // plus the id, and users use their Long id.
            item(key = "orders-head") {
                Column {
                    Text("заказы", color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                    // The confirmation sits in the header, not in the card, so it appears in the
                    // same place whichever order was tapped.
                    selOrder?.let { o ->
                        Text("Удалить заказ #${o.id}?", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                        Row {
                            TextButton(onClick = { selOrder = null }) { Text("Нет") }
                            TextButton(
                                onClick = { selOrder = null; onDeleteOrder(o.id) },
                                enabled = !state.loading,
                            ) { Text("Да, удалить") }
                        }
                    }
                }
            }
            // Tapping delete on a card only selects the order; nothing is sent until the header
            // prompt is confirmed.
            items(state.adminOrders, key = { "o${it.id}" }) { o ->
                AdminOrderCard(
                    order = o,
                    enabled = !state.loading,
                    onDelete = { selOrder = o },
                )
            }
            item(key = "users-head") {
                Column {
                    // The count comes from `sorted`, which always has the same size as
                    // state.adminUsers.
                    Text(
                        "пользователи (${sorted.size})",
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        fontSize = 12.sp,
                        fontWeight = FontWeight.Bold,
                    )
                    Row(
                        modifier = Modifier.horizontalScroll(rememberScrollState()),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        // One button per enum value. The active sort is marked with a bullet
                        // prefix.
                        AdminUserSort.values().forEach { s ->
                            val label = when (s) {
                                AdminUserSort.ID -> "по id"
                                AdminUserSort.NAME -> "имя"
                                AdminUserSort.EMAIL -> "email"
                                AdminUserSort.DRIVER -> "водители"
                                AdminUserSort.PAID -> "платные"
                                AdminUserSort.CHAT -> "с чатом"
                            }
                            TextButton(onClick = { sort = s }) {
                                Text(if (sort == s) "• $label" else label, fontSize = 11.sp)
                            }
                        }
                    }
                    // The prompt for a selected user, placed in the header like the order prompt.
                    selUser?.let { u ->
                        Text("Удалить пользователя #${u.id}?", color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
                        Row {
                            TextButton(onClick = { selUser = null }) { Text("Нет") }
                            // Unlike the order confirmation button, this one is not disabled while
                            // loading.
                            TextButton(onClick = { selUser = null; onDeleteUser(u.id) }) { Text("Да, удалить") }
                        }
                    }
                }
            }
            // Compose requires unique keys, so two users with the same id in the list would make
            // the LazyColumn fail.
            items(sorted, key = { it.id }) { u ->
                AdminUserCard(
                    user = u,
                    enabled = !state.loading,
                    onGrant = onGrant,
                    onDelete = { selUser = u },
                )
            }
        }
        // The last message from the state, shown under the list in the error color.
        if (state.message != null) {
            Text(state.message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
    }
}

/**
 * A card for one user: a summary line built from its flags, grant buttons that pass action codes
 * to onGrant, and a delete row shown only when onDelete is not null.
 */
@Composable
internal fun AdminUserCard(
    user: AdminUser,
    enabled: Boolean,
    onGrant: (Long, String) -> Unit,
    onDelete: (() -> Unit)?,
) {
    // formatDriverSubUntil is called only for paid users. Unpaid users never reach the line that
    // would use this value.
    val paidUntil = if (user.driverPaid) formatDriverSubUntil(user.paidUntilMs) else "нет"
    val sb = StringBuilder()
    sb.append(if (user.isDriver) "водитель" else "пассажир")
    if (user.chatOk) sb.append(" · чат")
    if (user.isAdmin) sb.append(" · админ")
    sb.append(" · ")
    if (user.driverPaid) {
        // "paid" and "admin" get their own labels. Any other source, including an empty one, shows
        // as free. An admin-granted driver with chat reads "водитель · чат · выдано до <date>".
        sb.append(when (user.subSource) { "paid" -> "куплено"; "admin" -> "выдано"; else -> "бесплатно" })
        sb.append(" до $paidUntil")
    } else sb.append("не оплачено")
    // The plan name is appended only when it is not blank, so users without a plan get no trailing
    // separator.
    if (user.driverPlan.isNotBlank()) sb.append(" · ${user.driverPlan}")
    val marks = sb.toString()
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 6.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                // A blank name shows as a dash after the id. maxLines and the ellipsis keep the
                // row to one line.
                Text(
                    "#${user.id}  ${user.name.ifBlank { "—" }}",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Falls back to the nick when the email is blank. If both are blank, the text is
                // empty.
                Text(
                    user.email.ifBlank { user.nick }, modifier = Modifier.padding(start = 8.dp),
                    fontSize = 12.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
            Text(marks, modifier = Modifier.padding(vertical = 2.dp), fontSize = 12.sp)


            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.End),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // All four buttons only pass the user id and a fixed code to onGrant. The card
                // does not change the user itself.
                OutlinedButton(
                    onClick = { onGrant(user.id, "reset") },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    enabled = enabled,
                ) { Text("сброс", fontSize = 11.sp) }
                Button(
                    onClick = { onGrant(user.id, "trial") },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    enabled = enabled,
                ) { Text("бесплатно", fontSize = 11.sp) }
                Button(
                    onClick = { onGrant(user.id, "week") },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    enabled = enabled,
                ) { Text("+неделя", fontSize = 11.sp) }
                Button(
                    onClick = { onGrant(user.id, "month") },
                    modifier = Modifier.height(32.dp),
                    contentPadding = PaddingValues(horizontal = 10.dp, vertical = 0.dp),
                    enabled = enabled,
                ) { Text("+месяц", fontSize = 11.sp) }
            }
            // The delete row is left out completely when no delete handler is passed in.
            if (onDelete != null) {
                Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(
                        onClick = onDelete,
                        enabled = enabled,
                        colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                        contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                    ) { Text("удалить/скрыть", fontSize = 11.sp) }
                }
            }
        }
    }
}

/**
 * A card for one order: a status heading with a delete button, the route, and a line with
 * passenger, driver, fare and creation time.
 */
@Composable
internal fun AdminOrderCard(order: AdminOrder, enabled: Boolean, onDelete: () -> Unit) {
    val st = adminOrderStatus(order.status)
    // A value like yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd HH:mm, cut to 16 characters. Shorter
    // values are kept whole, and a blank one shows as a dash.
    val at = order.createdAt.replace('T', ' ').take(16).ifBlank { "—" }
    // Uses the passenger name, then the email, then a generic word, so the line never starts
    // empty.
    val pax = order.passenger.ifBlank { order.passengerEmail }.ifBlank { "пассажир" }
    val drv = order.driver.ifBlank { "нет водителя" }
    OutlinedCard(modifier = Modifier.fillMaxWidth()) {
        Column(modifier = Modifier.padding(start = 10.dp, top = 8.dp, end = 10.dp, bottom = 4.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Live orders get their heading in the error color so they stand out from finished
                // ones.
                Text(
                    "#${order.id}  $st",
                    modifier = Modifier.weight(1f),
                    fontWeight = FontWeight.Bold,
                    fontSize = 14.sp,
                    color = if (order.live) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
                )
                TextButton(
                    onClick = onDelete,
                    enabled = enabled,
                    colors = ButtonDefaults.textButtonColors(contentColor = MaterialTheme.colorScheme.error),
                    contentPadding = PaddingValues(horizontal = 8.dp, vertical = 0.dp),
                ) { Text("удалить/скрыть", fontSize = 11.sp) }
            }
            // Blank endpoints show as dashes. Long addresses are cut at three lines.
            Text(
                "${order.from.ifBlank { "—" }} → ${order.to.ifBlank { "—" }}",
                fontSize = 13.sp,
                maxLines = 3,
                overflow = TextOverflow.Ellipsis,
            )
            // The fare is shown only when positive, so a zero fare adds no " · 0 ₽" part.
            Text(
                pax + " · " + drv + (if (order.fare > 0) " · ${order.fare} ₽" else "") + " · $at",
                modifier = Modifier.padding(vertical = 2.dp),
                fontSize = 12.sp,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * The plan editor. Edits stay in a local draft list and reach onSavePlans only when the save
 * button is pressed.
 */
@Composable
fun AdminPlansScreen(
    state: VizmiUiState,
    onBack: () -> Unit,
    onSavePlans: (List<DriverPlan>) -> Unit,
) {
    // Черновик правим локально; наружу отдаём только по кнопке сохранения.
    val draftsState = remember { mutableStateOf(state.adminPlans) }
    // The draft starts from the plans seen on first composition.
    var drafts by draftsState
    // Whenever a new plans list arrives in the state, the draft is replaced by it and any unsaved
    // edits are dropped.
    LaunchedEffect(state.adminPlans) { drafts = state.adminPlans }
    Column(
        modifier = Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text("Тарифы", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
            TextButton(onClick = onBack) { Text("Назад") }
        }
        Text(
            "Эти цены и сроки видит сайт подписки. Новая цена — сколько берут сейчас, старая — зачёркнутая.",
            fontSize = 13.sp,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // Each card gets its index and the shared draft state itself instead of a change callback.
        drafts.forEachIndexed { i, plan ->
            OutlinedCard(modifier = Modifier.fillMaxWidth()) { AdminPlanCardContent(plan, i, draftsState) }
        }
        // Sends the whole draft list in one call. The button is disabled while loading or when
        // there are no plans.
        Button(
            onClick = { onSavePlans(drafts) },
            modifier = Modifier.fillMaxWidth(),
            enabled = !state.loading && drafts.isNotEmpty(),
        ) { Text("Сохранить тарифы") }
        // The state message is shown under the save button in the error color.
        if (state.message != null) {
            Text(state.message, color = MaterialTheme.colorScheme.error, fontSize = 13.sp)
        }
        Spacer(Modifier.height(12.dp))
    }
}


/**
 * Maps server status codes to short Russian labels. An unknown code is shown as it came.
 */
private fun adminOrderStatus(status: String): String = when (status) {
    "PENDING" -> "Ищем"
    "ACCEPTED" -> "Принят"
    "IN_TRIP" -> "В пути"
    "ARRIVED" -> "На месте"
    "COMPLETED" -> "Готов"
    "CANCELLED" -> "Отмена"
    else -> status
}
