package ru.garreria.vizmi

/**
 * Куда приложение ходит за данными.
 */
object AppConfig {
    const val API_BASE_URL = "https://service.example/"

    /**
     * Действующий адрес сервера: JVM-свойство vizmi.api.base (стенд на этой машине, тесты),
     * иначе API_BASE_URL. На устройстве свойство не задано.
     */
    val apiBaseUrl: String
        get() = System.getProperty("vizmi.api.base") ?: API_BASE_URL

    /** Точка входа API: api.php под адресом сервера, ровно с одним «/» между ними. */
    val API_BASE: String
        get() = apiBaseUrl.trimEnd('/') + "/api.php"

    // Ключ доступа к серверу.
    const val API_KEY = "API_KEY_PLACEHOLDER"

    // Страница тарифов.
    const val SUBSCRIBE_URL = "https://service.example/subscribe.html"

    // Адрес для обращений пользователей; пусто — не задан.
    const val SUPPORT_EMAIL = ""

    // Координаты города.
    const val CITY_LAT = 67.3658
    const val CITY_LNG = 32.4981

    /**
     * Привести «фото» к адресу, доступному с устройства.
     *
     * Относительный путь (`photos/ab/x.jpg`) превращаем в полный URL сервера.
     * Полные http-адреса, file:- и content://-URI не трогаем.
     */
    fun absPhoto(path: String): String {
        val p = path.trim()
        if (p.isEmpty()) return ""
        if (p.startsWith("http", true) || p.startsWith("file:", true) || p.startsWith("content:", true)) return p
        return apiBaseUrl.trimEnd('/') + "/" + p.trimStart('/')
    }

    /** true — приложение ходит на демо-сервер. */
    val isDemo: Boolean
        get() = apiBaseUrl.contains("example.com", ignoreCase = true)
}
