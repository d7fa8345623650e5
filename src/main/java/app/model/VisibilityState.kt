/*
 * Wraps one boolean visible flag fixed at construction.
 */
package app.model

public class VisibilityState(visible: Boolean) {

    public val visible: Boolean = visible
}
