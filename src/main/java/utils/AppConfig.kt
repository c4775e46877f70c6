package utils

/** The shared app config; the screens only need it to exist. */
object AppConfig {
    fun getInstance(): AppConfig? = this
}
