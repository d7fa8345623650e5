package app.base

import k.b.p.a.a_2

/**
 * Adds a mutable enabled flag, false by default, to a_2.
 */
public abstract class BaseToggle : a_2 {
    public var enabled: Boolean = false
}
