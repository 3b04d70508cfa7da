/*
 * Compose pointer handler that adds downward drag distance into a shared float state, capped at
 * 220, and calls refresh on release only when the pull exceeds 120. Ending or cancelling a drag
 * resets the pull to zero.
 */
package ru.miteren.driver

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class PullToRefreshHandler(
    private val refresh: () -> Unit,
    private val pull: androidx.compose.runtime.MutableFloatState
) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragEnd = {
                if (pull.floatValue > 120f) refresh()
                pull.floatValue = 0f
            },
            onDragCancel = { pull.floatValue = 0f },
            onDrag = { change, drag ->
                // Only downward drags add to the pull distance.
                if (drag.y > 0) {
                    // For example, at 200 a further 50 px drag gives 220, not 250.
                    pull.floatValue = (pull.floatValue + drag.y).coerceAtMost(220f)
                }
            }
        )
    }
}
