/*
 * Wraps one boolean enabled flag fixed at construction.
 */
package app.model

public class FlagHolder(enabled: Boolean) {

    public val enabled: Boolean = enabled
}
