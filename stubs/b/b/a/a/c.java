// Stand-in for the Play billing client's BillingClient (not served here). a() = the client is ready.
package b.b.a.a;

import java.util.List;

public abstract class c {
    public abstract boolean a();

    /** The purchases the store holds for the user: none unless a store is bound (see d.Store). */
    public abstract List<h_2> queryPurchases();
}
