/*
 * Records a freehand signature as one flat, shared snapshot list of points. Each drag adds its
 * start offset, then every move position, then a null, so each null marks the boundary between
 * strokes and several strokes can share the list.
 */
package ru.miteren.driver

import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class SignatureDragHandler(private val pts: SnapshotStateList<Offset?>) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        detectDragGestures(
            onDragStart = { offset -> pts.add(offset) },
            // A null point ends the current stroke, whether the drag ends or is cancelled.
            onDragEnd = { pts.add(null) },
            onDragCancel = { pts.add(null) },
            onDrag = { change, _ -> pts.add(change.position) }
        )
    }
}
