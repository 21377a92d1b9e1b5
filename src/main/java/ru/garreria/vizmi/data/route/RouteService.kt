/*
 * Builds a drawable A→B route by asking an OSRM server for a road geometry over HTTP. It rejects
 * answers whose ends land too far from the requested points, or whose length is implausible
 * against the great-circle chord, and otherwise falls back to a nine-point straight line. An
 * accepted road geometry gets the exact requested points pinned to its ends. The same haversine
 * distance drives the rejection checks, the fallback, the rough ETA and the projection of a live
 * position onto a route polyline. Points are (lat, lng) pairs throughout, while OSRM uses lng,lat.
 */
package ru.garreria.vizmi.data.route

import com.google.gson.JsonParser
import java.util.concurrent.TimeUnit
import kotlin.math.atan2
import kotlin.math.max
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import ru.garreria.vizmi.VizmiLog
import ru.garreria.vizmi.data.model.RouteLine

object RouteService {

  /** Если начало или конец дорожного маршрута дальше этого от точки A или B — не берём. */
  private const val MAX_SNAP_KM = 1.2

  /** Длина по дороге / прямая — выше считаем обход подозрительным. */
  private const val MAX_DETOUR = 5.0

  /**
   * One client is shared by every request; the 5-second call timeout bounds each request, and a
   * timeout exception is caught in route, which then moves on to the straight fallback.
   */
  private val client =
      OkHttpClient.Builder()
          .connectTimeout(4, TimeUnit.SECONDS)
          .readTimeout(4, TimeUnit.SECONDS)
          .callTimeout(5, TimeUnit.SECONDS)
          .build()

  /** Маршрут A→B: OSRM (по дорогам) или прямая отрезка. */
  suspend fun route(
      fromLat: Double,
      fromLng: Double,
      toLat: Double,
      toLng: Double,
  ): RouteLine =
      withContext(Dispatchers.IO) {
        // OSRM expects longitude before latitude in each coordinate, with a semicolon between the
        // points.
        val coords = "$fromLng,$fromLat;$toLng,$toLat"
        val urls =
            listOf(
                "${routerBase()}/route/v1/driving/$coords?overview=full&geometries=geojson",
            )
        val chordKm = haversineKm(fromLat, fromLng, toLat, toLng)
        VizmiLog.i(
            "osrm",
            "ask $fromLat,$fromLng -> $toLat,$toLng chordKm=${"%.2f".format(chordKm)}",
        )
        // An exception, a non-2xx status, a code other than Ok, or a geometry with fewer than two
        // points skips to the next URL; when no URL yields an accepted line, the straight line is
        // returned.
        for (url in urls) {
          val line =
              runCatching { fetchOsrm(url) }.getOrElse { null }
                  ?.takeIf { it.points.size >= 2 }
                  ?: continue
          if (snappedAway(line, fromLat, fromLng, toLat, toLng, chordKm)) continue
          VizmiLog.i(
              "osrm",
              "ok routedM=${line.distanceM} min=${line.minutes} pts=${line.points.size}",
          )
          // Distance and duration stay as OSRM reported them; only the geometry's ends are
          // replaced by the requested points.
          return@withContext line.copy(points = pinToLine(fromLat, fromLng, line.points, toLat, toLng))
        }
        VizmiLog.i("osrm", "fallback straight chordKm=${"%.2f".format(chordKm)}")
        straight(fromLat, fromLng, toLat, toLng)
      }

  /** Адрес OSRM: JVM-свойство vizmi.osrm.base (стенд на этой машине, тесты), иначе публичный. */
  private fun routerBase(): String =
      (System.getProperty("vizmi.osrm.base") ?: "https://router.project-osrm.org").trimEnd('/')

  fun etaMinutes(
      fromLat: Double,
      fromLng: Double,
      toLat: Double,
      toLng: Double,
  ): Int {
    val km = haversineKm(fromLat, fromLng, toLat, toLng)
    // Distance is divided by 0.42 km per minute (about 25 km/h on the chord); 2.1 km gives 5
    // minutes, and anything under about 0.21 km is floored to 1.
    return max(1, (km / 0.42).roundToInt())
  }

  fun suggestFareRub(distanceM: Int): Int {
    val km = distanceM / 1000.0
    // 150 plus 35 per km, rounded; 4200 m gives 150 + 147 = 297.
    return max(150, (150 + km * 35).roundToInt())
  }

  fun haversineKm(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val r = 6371.0
    val dLat = Math.toRadians(lat2 - lat1)
    val dLng = Math.toRadians(lng2 - lng1)
    val a =
        sin(dLat / 2) * sin(dLat / 2) +
            Math.cos(Math.toRadians(lat1)) *
                Math.cos(Math.toRadians(lat2)) *
                sin(dLng / 2) *
                sin(dLng / 2)
    // Uses the haversine formula with an Earth radius of 6371 km: a is the squared half-chord and
    // c is the central angle in radians.
    val c = 2 * atan2(sqrt(a), sqrt(1 - a))
    return r * c
  }

  /**
   * OSRM всегда «что-то» вернёт, даже если старт/финиш снапнулись далеко от меток.
   * Если старт/финиш уехали от AB дальше [MAX_SNAP_KM] или путь по дороге намного длиннее/короче
   * прямой — маршрут отбрасываем, и тогда рисуется прямая.
   */
  private fun snappedAway(
      line: RouteLine,
      fromLat: Double,
      fromLng: Double,
      toLat: Double,
      toLng: Double,
      chordKm: Double,
  ): Boolean {
    val a = line.points.first()
    val b = line.points.last()
    val fromSnapKm = haversineKm(fromLat, fromLng, a.first, a.second)
    val toSnapKm = haversineKm(toLat, toLng, b.first, b.second)
    val routedKm = line.distanceM / 1000.0
    // Either end alone is enough to reject; a start snapped 1.5 km from A discards the route
    // whatever its length.
    if (fromSnapKm > MAX_SNAP_KM || toSnapKm > MAX_SNAP_KM) {
      VizmiLog.i(
          "osrm",
          "snap away from=$fromSnapKm to=$toSnapKm chord=$chordKm routed=$routedKm",
      )
      return true
    }
    // Путь по дороге вдвое короче прямой — снап не туда.
    if (chordKm > 0.30 && routedKm < chordKm * 0.5) {
      VizmiLog.i("osrm", "too short chord=$chordKm routed=$routedKm")
      return true
    }
    // With a 1 km chord, a routed 5.5 km exceeds 5 × 1 km and is rejected; chords up to 0.25 km
    // skip this test.
    if (chordKm > 0.25 && routedKm > chordKm * MAX_DETOUR) {
      VizmiLog.i("osrm", "too long chord=$chordKm routed=$routedKm")
      return true
    }
    return false
  }

  /**
   * Вшить A и B в начало/конец пути по дороге: точки у краёв ближе 5 м к меткам отбрасываются,
   * внутренняя геометрия остаётся, края = клики.
   */
  private fun pinToLine(
      fromLat: Double,
      fromLng: Double,
      points: List<Pair<Double, Double>>,
      toLat: Double,
      toLng: Double,
  ): List<Pair<Double, Double>> {
    val pickup = fromLat to fromLng
    val dest = toLat to toLng
    val trimmed =
        points
            .dropWhile { haversineKm(it.first, it.second, fromLat, fromLng) < 0.005 }
            .dropLastWhile { haversineKm(it.first, it.second, toLat, toLng) < 0.005 }
    // Dropping edge points within 5 m avoids a near-duplicate vertex beside each pinned end; if
    // every point is within 5 m of A, the result is just A and B.
    return listOf(pickup) + trimmed + listOf(dest)
  }

  private fun fetchOsrm(url: String): RouteLine? {
    val req =
        Request.Builder()
            .url(url)
            .header("User-Agent", "VizMi/1.0 (local taxi)")
            .build()
    client.newCall(req).execute().use { res ->
      if (!res.isSuccessful) return null
      val root = JsonParser.parseString(res.body?.string().orEmpty()).asJsonObject
      // Any code other than Ok yields null, and so does an HTTP error.
      if (root.get("code")?.asString != "Ok") return null
      val routes = root.getAsJsonArray("routes") ?: return null
      val route = routes.firstOrNull()?.asJsonObject ?: return null
      val geom = route.getAsJsonObject("geometry") ?: return null
      val coords = geom.getAsJsonArray("coordinates") ?: return null
      val pts =
          coords.mapNotNull { el ->
            val arr = el.asJsonArray
            if (arr.size() < 2) return@mapNotNull null
            // GeoJSON coordinates are [lng, lat], so they are swapped into (lat, lng) pairs;
            // entries with fewer than two numbers are skipped.
            arr[1].asDouble to arr[0].asDouble
          }
      // A missing duration or distance becomes 0, and a zero distance makes snappedAway reject the
      // line when the chord exceeds 0.30 km.
      return RouteLine(
          points = pts,
          durationSec = route.get("duration")?.asDouble?.roundToInt() ?: 0,
          distanceM = route.get("distance")?.asDouble?.roundToInt() ?: 0,
      )
    }
  }

  private fun straight(
      fromLat: Double,
      fromLng: Double,
      toLat: Double,
      toLng: Double,
  ): RouteLine {
    val km = haversineKm(fromLat, fromLng, toLat, toLng)
    val meters = (km * 1000).roundToInt()
    // Uses the same 0.42 km per minute as etaMinutes, converted to seconds and floored at 60.
    val durationSec = max(60, (km / 0.42 * 60).roundToInt())
    // Produces nine evenly spaced points (t = 0, 1/8 … 1) by linear interpolation in lat/lng, so
    // the first and last points equal A and B exactly.
    val points =
        (0..8).map { i ->
          val t = i / 8.0
          (fromLat + (toLat - fromLat) * t) to (fromLng + (toLng - fromLng) * t)
        }
    return RouteLine(points, durationSec, meters)
  }

  /**
   * Проекция позиции водителя на полилинию маршрута.
   * Возвращает точку на дороге, уже пройденную дистанцию и остаток до финиша по той же геометрии.
   */
  fun snapOnRoute(
      lat: Double,
      lng: Double,
      points: List<Pair<Double, Double>>,
  ): RouteSnap? {
    if (points.size < 2) return null
    var bestDist = Double.MAX_VALUE
    var bestLat = lat
    var bestLng = lng
    var bestIndex = 0
    var bestTraveled = 0.0
    var totalM = 0.0

    // Each segment's projection is computed in flat degrees, with t clamped to [0, 1], but
    // distances are measured with haversine; on equal distances the earlier segment wins, because
    // only a strictly smaller one replaces it.
    for (i in 0 until points.size - 1) {
      val a = points[i]
      val b = points[i + 1]
      val segM = haversineKm(a.first, a.second, b.first, b.second) * 1000.0
      val dx = b.first - a.first
      val dy = b.second - a.second
      val len2 = dx * dx + dy * dy
      val t =
          if (len2 < 1e-18) 0.0
          else (((lat - a.first) * dx + (lng - a.second) * dy) / len2).coerceIn(0.0, 1.0)
      val projLat = a.first + dx * t
      val projLng = a.second + dy * t
      val distM = haversineKm(lat, lng, projLat, projLng) * 1000.0
      if (distM < bestDist) {
        bestDist = distM
        bestLat = projLat
        bestLng = projLng
        bestIndex = i
        // Progress is the sum of the earlier segment lengths plus fraction t of this one; 300 m
        // before it and t = 0.5 on a 200 m segment give 400 m.
        bestTraveled = totalM + segM * t
      }
      totalM += segM
    }

    // The max keeps the remainder from going negative.
    val remainM = max(0.0, totalM - bestTraveled)
    // Остаток пути: точка проекции и все вершины после найденного сегмента.
    val remain = ArrayList<Pair<Double, Double>>(points.size - bestIndex)
    // The remaining path starts at the projected point, followed by every vertex after segment
    // bestIndex.
    remain.add(bestLat to bestLng)
    for (j in bestIndex + 1 until points.size) {
      remain.add(points[j])
    }
    return RouteSnap(
        lat = bestLat,
        lng = bestLng,
        distM = bestDist,
        traveledM = bestTraveled,
        remainM = remainM,
        remainPoints = remain,
    )
  }
}
