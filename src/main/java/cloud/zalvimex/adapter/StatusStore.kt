package cloud.zalvimex.adapter

import android.content.Context

/**
 * Small SharedPreferences-backed state: the last recorded error and whether the
 * battery exemption has already been asked for.
 */
object StatusStore {
    private const val PREFS = "vyrm-adapter"

    /**
     * Overwrites any earlier error, so only the latest message is kept. apply() writes in the
     * background; reads in this process see the new value at once.
     */
    fun recordError(context: Context, message: String) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString("last_error", message).apply()
    }

    fun lastError(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString("last_error", null)

    fun clearError(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().remove("last_error").apply()
    }

    /** Remembers that the battery exemption has been asked for. */
    fun markBatteryAsked(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putBoolean("asked_battery", true).apply()
    }

    /**
     * False until markBatteryAsked has run once.
     */
    fun batteryAsked(context: Context): Boolean =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getBoolean("asked_battery", false)
}
