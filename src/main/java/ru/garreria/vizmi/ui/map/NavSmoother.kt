/*
 * Smooths raw location fixes into a displayed marker position, heading and speed for navigation.
 * accept() filters each fix, then sets a target point, a median-and-slew-limited speed and a
 * blended heading. tick(), called per frame, moves the displayed point along the heading at that
 * speed and pulls it toward the target. alignToRoute() and blendSnap() nudge heading and target
 * toward the road. Nothing moves until the first accepted fix primes the state, and the companion
 * holds the tuning constants and the geometry helpers.
 */
package ru.garreria.vizmi.ui.map

import android.location.Location
import android.location.LocationManager
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Сглаживание позиции/скорости для навигации:
 * инерция между фиксами GPS, гашение скачков, плавная скорость без перескоков 0↔N.
 * Доплер (Location.speed) предпочтительнее разности координат.
 */
internal class NavSmoother {

    /** Отображаемая позиция (между фиксами — экстраполяция по курсу). */
    var lat: Double = 0.0
        /**
         * Displayed position: seeded from the first fix, then changed only by tick(); every fix
         * moves the target instead.
         */
        private set
    var lng: Double = 0.0
        private set

    /** Курс достигнутой позиции для анимации, градусы 0..360. */
    var heading: Float = 0f
        private set

    /** Сглаженная скорость, км/ч. */
    var speedKmh: Double = 0.0
        private set

    /** Целевая позиция (последняя принятая с коррекцией по маршруту). */
    var tgtLat: Double = 0.0
        private set
    var tgtLng: Double = 0.0
        private set

    private var initialized = false
    /**
     * Seeded from the first fix's elapsedRealtimeNanos, so tick() times are compared on that
     * clock.
     */
    private var lastTickNanos = 0L
    private var lastFixNanos = 0L
    /**
     * Set from accept()'s nowElapsed and compared in milliseconds against networkHoldAfterGpsMs.
     */
    private var lastGpsElapsed = 0L
    /**
     * Counts fixes in a row judged stationary or inaccurate; any moving fix resets it to 0.
     */
    private var stillStreak = 0
    private val speedSamples = ArrayDeque<Double>()

    fun primed(): Boolean = initialized

    /**
     * Принимает фикс к отображению. Отсекает сетевой шум при живом GPS,
     * слабую точность и нереалистичные прыжки. Возвращает false, если фикс отброшен.
     */
    fun accept(loc: Location, nowElapsed: Long, hasFix: Boolean): Boolean {
        if (isStaleNetwork(loc, nowElapsed)) return false

        // Неточный фикс при наличии fix: стоим на месте.
        if (loc.hasAccuracy() && loc.accuracy > bootAccuracyMax && hasFix) {
            if (initialized) {
                stillStreak++
                speedKmh = 0.0
                tgtLat = lat
                tgtLng = lng
            }
            return initialized
        }

        val gpsKmh = dopplerKmh(loc)
        // Measured from the displayed (extrapolated) point, not the previous fix.
        val distPrev = if (initialized) distanceM(lat, lng, loc.latitude, loc.longitude) else 0.0
        val dtSec = if (lastFixNanos > 0L) {
            ((loc.elapsedRealtimeNanos - lastFixNanos).coerceAtLeast(1L) / 1e9)
        } else {
            defaultGapSec
        }
        // Любой качающийся fix не должен телепортировать камеру/точку: шаг быстрее 90 м/с отбрасывается
        if (hasFix && distPrev > jumpSpeedMaxMPerSec * dtSec) return false
        lastFixNanos = loc.elapsedRealtimeNanos

        if (loc.provider == LocationManager.GPS_PROVIDER || loc.provider == LocationManager.FUSED_PROVIDER) {
            lastGpsElapsed = nowElapsed
        }

        if (!initialized) {
            lat = loc.latitude
            lng = loc.longitude
            tgtLat = loc.latitude
            tgtLng = loc.longitude
            if (loc.hasBearing()) heading = loc.bearing
            speedKmh = 0.0
            initialized = true
            lastTickNanos = loc.elapsedRealtimeNanos
            return true
        }

        if (isStationary(loc, gpsKmh, distPrev, dtSec)) {
            stillStreak++
            speedSamples.clear()
            // По дефолту — стоп. На первом кадре остановки заметная скорость гасится плавно.
            speedKmh = when {
                // Only the first stationary fix keeps 35%: 20 km/h becomes 7, and later stationary
                // fixes give 0.
                stillStreak < 2 && speedKmh >= 3.0 -> speedKmh * speedIdleKeep
                else -> 0.0
            }
            // Цель = текущая точка: маркер не дожидается отброшенного дрейфа.
            tgtLat = lat
            tgtLng = lng
            return true
        }
        stillStreak = 0

        tgtLat = loc.latitude
        tgtLng = loc.longitude

        updateSpeed(gpsKmh, distPrev, dtSec)

        // Курс: доплер + шаг позиции; маленький шаг — считаем курс неизвестным (не стрелять «с потолка»).
        if (speedKmh >= headingSpeedFloorKmh) {
            // Steps under 2.5 m give no bearing, because at that size GPS noise dominates the
            // direction.
            val stepBearing = if (distPrev >= bootstrapMoveM) {
                CarMarkerIcon.bearing(lat, lng, loc.latitude, loc.longitude)
            } else {
                null
            }
            // The device bearing is trusted from 10 km/h; below that the step direction is used,
            // and with neither the heading is kept.
            val gpsBearing = when {
                loc.hasBearing() && speedKmh >= 10.0 -> loc.bearing
                stepBearing != null -> stepBearing
                else -> heading
            }
            val k = if (loc.hasBearing() && speedKmh >= 20.0) 0.34f else 0.20f
            heading = blendHeading(heading, gpsBearing, k)
            // When step and device bearings agree within 35°, an extra 12% pull toward the step
            // direction is added.
            if (stepBearing != null && loc.hasBearing() &&
                kotlin.math.abs(wrapDelta(loc.bearing, stepBearing)) < 35f
            ) {
                heading = blendHeading(heading, stepBearing, 0.12f)
            }
        }

        return true
    }

    /** Подсказка курса до следующей точки маршрута (мягко, только при скорости от 8 км/ч). */
    fun alignToRoute(fromLat: Double, fromLng: Double, toLat: Double, toLng: Double, onRoute: Boolean) {
        if (!onRoute || speedKmh < 8.0) return
        val b = CarMarkerIcon.bearing(fromLat, fromLng, toLat, toLng)
        // Route bearings more than 55° off, such as at a turn, are ignored rather than spinning
        // the marker.
        if (kotlin.math.abs(wrapDelta(heading, b)) > 55f) return
        heading = blendHeading(heading, b, 0.14f)
    }

    /**
     * Один тик экстраполяции (~60 fps). Возвращает false, пока не принят первый фикс.
     * Позиция двигается по курсу между авторитетными фиксами,
     * затем мягко тянется к цели.
     */
    fun tick(nowNanos: Long): Boolean {
        if (!initialized) return false
        // Frame gaps are clamped to 16–80 ms, so a stalled frame cannot throw the marker far
        // ahead.
        val dtSec = if (lastTickNanos > 0L) {
            ((nowNanos - lastTickNanos).coerceIn(16_000_000L, 80_000_000L) / 1e9)
        } else {
            defaultTickSec
        }
        lastTickNanos = nowNanos

        val mps = speedKmh / 3.6
        // Extrapolation starts at 6 km/h. At 36 km/h (10 m/s) and a 16 ms frame, it moves 0.16 m
        // along the heading.
        if (mps > 0.4 && speedKmh >= idleCreepKmh) {
            val advance = mps * dtSec
            val rad = Math.toRadians(heading.toDouble())
            val nm = advance * cos(rad)
            val em = advance * sin(rad)
            val p = offsetMeters(lat, lng, nm, em)
            lat = p.first
            lng = p.second
        }

        val gap = distanceM(lat, lng, tgtLat, tgtLng)
        if (gap > gapStopM) {
            // Fraction of the gap closed each frame: a 50 m gap closes 5 m in one tick, and gaps
            // of 0.4 m or less are left alone.
            val k = when {
                gap > gapHardSnapM -> 0.1
                gap > gapSnapM -> 0.07
                else -> 0.05
            }
            lat += (tgtLat - lat) * k
            lng += (tgtLng - lng) * k
        }
        return true
    }

    fun shownSpeed(): Int {
        if (speedKmh < speedZeroBelow) return 0
        return kotlin.math.round(speedKmh).toInt().coerceIn(0, 200)
    }

    /** Подтягивание цели к точке на дороге. */
    fun blendSnap(snapLat: Double, snapLng: Double, distM: Double) {
        // Snap points farther than 55 m are ignored; closer than 12 m they pull 12% per call,
        // otherwise 6%.
        if (distM > snapBlendMaxM) return
        val k = if (distM < snapBlendCloseM) 0.12 else 0.06
        tgtLat += (snapLat - tgtLat) * k
        tgtLng += (snapLng - tgtLng) * k
    }

    private fun isStationary(loc: Location, gpsKmh: Double, distPrev: Double, dtSec: Double): Boolean {
        val acc = if (loc.hasAccuracy()) loc.accuracy.toDouble() else 25.0
        // Unknown accuracy counts as 25 m. Accuracy 20 m gives a 9 m still radius, always within
        // 6–28 m.
        val stillDist = (acc * stillDistFactor).coerceIn(stillDistMinM, stillDistMaxM)
        if (gpsKmh >= 0.0 && gpsKmh < stopSpeedKmh) return true
        if (gpsKmh >= 0.0 && gpsKmh < 5.5 && distPrev < stillDist) return true
        // A negative gpsKmh means no usable Doppler. Here speed comes from distance over time,
        // with the time floored at 0.3 s: 2 m in 1 s is 7.2 km/h, which counts as moving.
        if (gpsKmh < 0.0 && distPrev < stillDist) {
            val derived = distPrev / dtSec.coerceAtLeast(0.3) * 3.6
            if (derived < slowSpeedKmh) return true
        }
        return false
    }

    private fun isStaleNetwork(loc: Location, nowElapsed: Long): Boolean {
        if (loc.provider != LocationManager.NETWORK_PROVIDER) return false
        // A network fix within 5 s of the last GPS or fused fix is dropped.
        return lastGpsElapsed > 0L && nowElapsed - lastGpsElapsed < networkHoldAfterGpsMs
    }

    private fun updateSpeed(gpsKmhIn: Double, distPrev: Double, dtSec: Double) {
        // Distance-based speed is used only for gaps of 0.25–2.5 s and steps under 80 m; otherwise
        // -1 marks it unknown.
        val derivedKmh = if (dtSec in derivedMinDtSec..derivedMaxDtSec && distPrev < 80.0) {
            (distPrev / dtSec) * 3.6
        } else {
            -1.0
        }
        val blendedRaw = when {
            // When both sources agree within 35 km/h, the result is 82% Doppler and 18%
            // distance-based.
            gpsKmhIn >= 0.0 && derivedKmh >= 0.0 && kotlin.math.abs(gpsKmhIn - derivedKmh) < 35.0 ->
                gpsKmhIn * 0.82 + derivedKmh * 0.18
            gpsKmhIn >= 0.0 -> gpsKmhIn
            derivedKmh >= 0.0 -> derivedKmh
            else -> speedKmh
        }
        speedSamples.addLast(blendedRaw)
        while (speedSamples.size > speedMedianWindow) speedSamples.removeFirst()
        val median = median(speedSamples)
        // The median of the last 5 values damps single spikes; a jump over 25 km/h blends faster.
        val alpha = if (kotlin.math.abs(median - speedKmh) > 25.0) speedAlphaJump else speedAlpha
        val smooth = speedKmh * (1 - alpha) + median * alpha
        // Changes are capped at 14 km/h per second of gap (gap clamped to 0.2–1.2 s, at least 2.5
        // km/h). From 0, a median of 100 with alpha 0.28 gives 28, which is capped to 14 for a 1 s
        // gap.
        val maxDelta = (speedSlewKmhPerSec * dtSec.coerceIn(0.2, 1.2)).coerceAtLeast(2.5)
        speedKmh = smooth.coerceIn(speedKmh - maxDelta, speedKmh + maxDelta).coerceIn(0.0, 200.0)
    }

    companion object {
        private const val speedMedianWindow = 5
        private const val speedAlpha = 0.18
        private const val speedAlphaJump = 0.28
        private const val speedSlewKmhPerSec = 14.0
        /** Ниже этой скорости мёртвая зона по координатам — без угадайки курса. */
        private const val headingSpeedFloorKmh = 6.0
        private const val speedIdleKeep = 0.35
        private const val speedZeroBelow = 2.6
        private const val bootAccuracyMax = 42f
        private const val bootstrapMoveM = 2.5
        private const val slowSpeedKmh = 6.0
        private const val stopSpeedKmh = 1.8
        private const val stillDistMinM = 6.0
        private const val stillDistMaxM = 28.0
        private const val stillDistFactor = 0.45
        private const val jumpSpeedMaxMPerSec = 90.0
        private const val networkHoldAfterGpsMs = 5_000L
        private const val derivedMinDtSec = 0.25
        private const val derivedMaxDtSec = 2.5
        private const val gapSnapM = 18.0
        private const val gapHardSnapM = 40.0
        private const val gapStopM = 0.4
        private const val snapBlendMaxM = 55.0
        private const val snapBlendCloseM = 12.0
        private const val idleCreepKmh = 6.0
        private const val defaultGapSec = 0.40
        private const val defaultTickSec = 0.05

        /**
         * Returns km/h, 0 for speeds inside the noise, or -1 when speed is missing, negative, or
         * has accuracy worse than 5 m/s.
         */
        fun dopplerKmh(loc: Location): Double {
            if (!loc.hasSpeed() || loc.speed < 0f) return -1.0
            val mps = loc.speed.toDouble()
            if (loc.hasSpeedAccuracy()) {
                val acc = loc.speedAccuracyMetersPerSecond.toDouble()
                if (acc > 5.0) return -1.0
                // A speed below 1.35× its own accuracy counts as standing still.
                if (mps < acc * 1.35) return 0.0
            }
            if (mps < 0.55) return 0.0
            return mps * 3.6
        }

        /**
         * Signed shortest turn in degrees: from 350 to 10 gives +20.
         */
        fun wrapDelta(from: Float, to: Float): Float {
            var d = to - from
            while (d > 180f) d -= 360f
            while (d < -180f) d += 360f
            return d
        }

        /**
         * Turns under 1° are skipped. Blending 350 toward 10 with k=0.2 gives 354, wrapped into
         * 0..360.
         */
        fun blendHeading(from: Float, to: Float, k: Float): Float {
            val d = wrapDelta(from, to)
            if (kotlin.math.abs(d) < 1f) return from
            var out = from + d * k
            while (out < 0f) out += 360f
            while (out >= 360f) out -= 360f
            return out
        }

        /** Смещение точки на заданные метры к северу и востоку. */
        fun offsetMeters(lat: Double, lng: Double, northM: Double, eastM: Double): Pair<Double, Double> {
            val dLat = northM / 111_320.0
            // Degrees of longitude shrink with cos(lat); the 0.2 floor keeps the step finite near
            // the poles.
            val dLng = eastM / (111_320.0 * cos(Math.toRadians(lat)).coerceAtLeast(0.2))
            return (lat + dLat) to (lng + dLng)
        }

        /**
         * Haversine great-circle distance in metres on a sphere of radius 6371 km.
         */
        fun distanceM(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
            val r = 6_371_000.0
            val p1 = Math.toRadians(lat1)
            val p2 = Math.toRadians(lat2)
            val dp = Math.toRadians(lat2 - lat1)
            val dl = Math.toRadians(lng2 - lng1)
            val a = sin(dp / 2) * sin(dp / 2) + cos(p1) * cos(p2) * sin(dl / 2) * sin(dl / 2)
            val c = 2 * atan2(sqrt(a), sqrt(1 - a))
            return r * c
        }

        fun median(values: Collection<Double>): Double {
            // An empty list gives 0; an even count averages the two middle values.
            if (values.isEmpty()) return 0.0
            val s = values.sorted()
            val mid = s.size / 2
            return if (s.size % 2 == 1) s[mid] else (s[mid - 1] + s[mid]) / 2.0
        }
    }
}
