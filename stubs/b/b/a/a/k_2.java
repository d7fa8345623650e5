// Stand-in for the Play billing client's PurchasesUpdatedListener (not served here).
package b.b.a.a;

import java.util.List;

public interface k_2 {
    void a(g result, List<h_2> purchases);
}
