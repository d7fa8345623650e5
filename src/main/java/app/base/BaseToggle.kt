package app.base

import androidx.appcompat.view.ActionMode

/**
 * Adds a mutable enabled flag, false by default, to ActionMode.Callback.
 */
public abstract class BaseToggle : ActionMode.Callback {
    public var enabled: Boolean = false
}
