/*
 * Small composables that show one ride order as the driver sees it: the passenger's name, avatar
 * and rating, the addresses, the price with a straight-line estimate, the wishes and how they
 * clash with the driver's own car. They take a RideOrder, and OrderWantLine also takes the
 * Session, so the wishes can be checked against the car stored there. None of them keeps state, so
 * they can be combined in any order inside a card. Blank or zero fields are skipped or given a
 * fallback text, so a sparse order still renders.
 */
package ru.garreria.vizmi.ui.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.util.Locale
import ru.garreria.vizmi.data.model.AddressFormat
import ru.garreria.vizmi.data.model.CarCatalog
import ru.garreria.vizmi.data.model.RideOrder
import ru.garreria.vizmi.data.model.Session
import ru.garreria.vizmi.data.route.RouteService
import ru.garreria.vizmi.ui.photos.FaceThumb

/** Свёрнутая заявка: цена и куда; тап по карточке её разворачивает. */
@Composable
internal fun PendingMiniCard(order: RideOrder) {
    // A single row with the avatar, two address lines taking the free width, and the price pinned
    // to the end.
    Row(Modifier.fillMaxWidth().padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
        FaceThumb(order.passengerAvatarUrl, size = 32.dp)
        Spacer(Modifier.width(10.dp))
        Column(Modifier.weight(1f)) {
            // The destination comes first because it is what the driver chooses by; an empty
            // destination shows "Без адреса".
            Text(AddressFormat.cityFirst(order.to.address).ifBlank { "Без адреса" }, fontWeight = FontWeight.SemiBold)
            Text(AddressFormat.cityFirst(order.from.address), style = MaterialTheme.typography.bodySmall)
        }
        val fare = order.offeredFare()
        // A fare of 0 or less reads "Цена не указана" rather than "0 ₽".
        Text(if (fare > 0) "$fare ₽" else "Цена не указана", fontWeight = FontWeight.Bold)
    }
}

/** Имя пассажира и его рейтинг. */
@Composable
internal fun PassengerTitle(order: RideOrder, modifier: Modifier = Modifier) {
    Column(modifier) {
        // A blank name falls back to "Пассажир", so the title is never empty.
        Text(order.passengerName.ifBlank { "Пассажир" }, fontWeight = FontWeight.Bold)
        val avg = order.passengerRatingAvg
        Text(
            if (avg != null) "★ ${"%.1f".format(Locale.US, avg)} · оценок ${order.passengerRatingCount}" else "Оценок пока нет",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

@Composable
internal fun OrderAddresses(order: RideOrder) {
    // Both addresses go through cityFirst, the same format used by the mini card and the rating
    // sheet.
    Text("Откуда: ${AddressFormat.cityFirst(order.from.address)}")
    Text("Куда: ${AddressFormat.cityFirst(order.to.address)}")
}

/** Пожелания к машине и то, в чём своя машина им не подходит. */
@Composable
internal fun OrderWantLine(order: RideOrder, session: Session) {
    // Blank text wishes and zero counts drop out through takeIf and listOfNotNull, so an order
    // without wishes shows no "Хочет" line at all.
    val wants = listOfNotNull(
        order.wantBody.takeIf { it.isNotBlank() }?.let { CarCatalog.bodyLabel(it) },
        order.wantClass.takeIf { it.isNotBlank() }?.let { CarCatalog.classLabel(it) },
        order.wantSeats.takeIf { it > 0 }?.let { CarCatalog.seatsWantLabel(it) },
        order.wantChild.takeIf { it > 0 }?.let { "детских: " + CarCatalog.childWantLabel(it) },
    )
    if (wants.isNotEmpty()) Text("Хочет: ${wants.joinToString(" · ")}", style = MaterialTheme.typography.bodySmall)
    // Each wish is compared with the matching car field from the session; an empty list means the
    // car fits and no warning line is shown.
    val misses = CarCatalog.mismatchHints(
        order.wantBody, order.wantClass, order.wantSeats, order.wantChild,
        session.carBody, session.carClass, session.carSeats, session.carChildSeats,
    )
    if (misses.isNotEmpty()) {
        Text("Ваша машина не подходит: ${misses.joinToString(", ")}", color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall)
    }
}

/** Предложенная цена и оценка по прямой: расстояние и цена по тарифной формуле. */
@Composable
internal fun FareWithEstimate(order: RideOrder, modifier: Modifier = Modifier) {
    // haversineKm gives the great-circle distance in kilometres; times 1000 and truncated, 2.3456
    // km becomes 2345 m.
    val meters = (RouteService.haversineKm(order.from.lat, order.from.lng, order.to.lat, order.to.lng) * 1000).toInt()
    val fare = order.offeredFare()
    Column(modifier) {
        Text(if (fare > 0) "$fare ₽" else "Цена не указана", style = MaterialTheme.typography.titleLarge, fontWeight = FontWeight.Bold)
        Text(
            "≈ ${"%.1f".format(Locale.US, meters / 1000.0)} км · по тарифу ${RouteService.suggestFareRub(meters)} ₽",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/** Свободный текст пожелания (без цены) и отмены пассажира. */
@Composable
internal fun ExtraInfoLine(order: RideOrder) {
    // The wish text is quoted only when wishExtra returns something non-blank.
    val extra = order.wishExtra()
    if (extra.isNotBlank()) Text("«$extra»", style = MaterialTheme.typography.bodySmall)
    // The cancel line appears only for a passenger with at least one cancel, showing the total
    // next to today's count.
    if (order.cancelCount > 0) {
        Text(
            "Отмен у пассажира: ${order.cancelCount}, сегодня ${order.cancelToday}",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}
