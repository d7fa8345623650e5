/*
 * Wraps one integer value that cannot change after construction.
 */
package app.model

public class CountHolder(value: Int) {

    public val value: Int = value
}
