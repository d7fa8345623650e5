/*
 * Runnable that invokes a RenameFileTask's callback with false when a callback is set, and does
 * nothing otherwise. The which values 0 and 1 behave the same; any other value throws
 * NullPointerException.
 */
package unnamed;

import app.billing.purchase.RenameFileTask;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class DelayedRunnable implements Runnable {
    public final int which;
    public final Object owner;

    @Override
    public final void run() {
        int i = this.which;
        if (i != 0) {
            if (i == 1) {
                // The owner must be a RenameFileTask, or this cast throws ClassCastException.
                Function1 callback = ((RenameFileTask) this.owner).callback;
                if (callback != null) {
                    // The Unit that the callback returns is not used.
                    Unit result = (Unit) callback.invoke(Boolean.valueOf(false));
                    return;
                }
                return;
            }
            throw null;
        }
        Function1 callback2 = ((RenameFileTask) this.owner).callback;
        if (callback2 != null) {
            Unit result2 = (Unit) callback2.invoke(Boolean.valueOf(false));
        }
    }

    public DelayedRunnable(int i, Object obj) {
        this.which = i;
        this.owner = obj;
    }
}
