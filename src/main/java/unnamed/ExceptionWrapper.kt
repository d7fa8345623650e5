/*
 * Rebuilds a thrown exception through a reflected constructor chosen by variant, passing the
 * original along as cause, and returns null instead of propagating any failure from construction
 * or the cast.
 */
package unnamed

import java.lang.reflect.Constructor

// The variant selects which constructor signature is used to rebuild the exception.
class ExceptionWrapper(val variant: Int, val constructor: Constructor<*>) : Function1<Throwable, Throwable?> {
    override fun invoke(throwable: Throwable): Throwable? {
        if (variant !in 0..3) throw NullPointerException()
        return try {
            when (variant) {
                0 -> constructor.newInstance(throwable.message, throwable)
                1 -> constructor.newInstance(throwable)
                // Variants 2 and 3 take no cause argument, so the original is attached afterwards
                // with initCause.
                2 -> (constructor.newInstance(throwable.message) as Throwable).apply { initCause(throwable) }
                else -> (constructor.newInstance() as Throwable).apply { initCause(throwable) }
            } as Throwable
        } catch (ignored: Throwable) {
            null
        }
    }
}
