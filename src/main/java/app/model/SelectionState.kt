/*
 * Wraps one boolean selected flag fixed at construction.
 */
package app.model

public class SelectionState(selected: Boolean) {

    public val selected: Boolean = selected
}
