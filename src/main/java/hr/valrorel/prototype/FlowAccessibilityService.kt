package hr.valrorel.prototype

import android.accessibilityservice.AccessibilityService
import android.graphics.Color
import android.graphics.PixelFormat
import android.os.Bundle
import android.view.Gravity
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo
import android.widget.Button

/**
 * The floating mic: a button over other apps. A tap records with the saved auto-stop and format
 * mode, the next tap stops and transcribes, and the cleaned text goes into the focused text field
 * after what it already holds. Nothing is ever sent.
 */
class FlowAccessibilityService : AccessibilityService() {
    private val model = FlowViewModel()
    private var mic: Button? = null
    // The text field that last took the focus in another app.
    private var field: AccessibilityNodeInfo? = null

    override fun onServiceConnected() {
        FlowAccount.init(this)
        val prefs = getSharedPreferences("flow_history", MODE_PRIVATE)
        val button = Button(this).apply {
            text = "Diktiraj"
            setTextColor(Color.WHITE)
            setBackgroundColor(0xFFE82436.toInt())
            setOnClickListener {
                if (model.state.recording) model.stopAndTranscribe()
                else if (!model.state.loading) {
                    model.chooseMode(prefs.getString("mode", "clean") ?: "clean")
                    model.startRecording(cacheDir, prefs.getInt("auto_stop_ms", 0))
                }
            }
        }
        var shown = ""
        model.onChange = { state ->
            button.text = if (state.recording) "Stop" else if (state.loading) "…" else "Diktiraj"
            // A new result arrives as cleanText going from blank to text.
            if (shown.isBlank() && state.cleanText.isNotBlank()) insert(state.cleanText)
            shown = state.cleanText
        }
        val params = WindowManager.LayoutParams(
            WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
            WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY, WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE, PixelFormat.TRANSLUCENT,
        ).apply { gravity = Gravity.END or Gravity.CENTER_VERTICAL }
        getSystemService(WindowManager::class.java).addView(button, params)
        mic = button
    }

    private fun insert(text: String) {
        val field = field?.takeIf { it.refresh() } ?: return
        val old = if (field.isShowingHintText) "" else field.text?.toString().orEmpty()
        val arguments = Bundle().apply { putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, if (old.isBlank()) text else "$old $text") }
        field.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, arguments)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {
        if (event?.eventType == AccessibilityEvent.TYPE_VIEW_FOCUSED) event.source?.takeIf { it.isEditable }?.let { field = it }
    }

    override fun onInterrupt() {}

    override fun onDestroy() {
        mic?.let { getSystemService(WindowManager::class.java).removeView(it) }
        super.onDestroy()
    }
}
