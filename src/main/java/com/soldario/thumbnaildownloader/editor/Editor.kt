/*
 * Names the seven tools that EditImageActivity's tool-strip callback dispatches on.
 */
package com.soldario.thumbnaildownloader.editor

enum class Editor {
    BRUSH,
    TEXT,
    CROP,
    EMOJI,
    ERASOR,
    UNDO,
    REDO
}
