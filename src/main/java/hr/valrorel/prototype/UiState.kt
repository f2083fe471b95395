/*
 * Holds an immutable snapshot of dictation screen state, defaulting to idle and not loading.
 */
package hr.valrorel.prototype

/**
 * Change single fields with copy(); rawText and cleanText start empty.
 */
data class UiState(
    val recording: Boolean = false,
    val loading: Boolean = false,
    val provider: String = "openai",
    val mode: String = "clean",
    val rawText: String = "",
    val cleanText: String = "",
    val message: String = "Spremno za hrvatski + English diktat",
)
