// Stand-in for the Play billing client's AcknowledgePurchaseResponseListener (not served here).
package b.b.a.a;

public interface b_2 {
    void b(g result);
}
