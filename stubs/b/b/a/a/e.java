// Stand-in for the Play billing client's BillingClientStateListener (not served here):
// c = setup finished, e = service disconnected.
package b.b.a.a;

public interface e {
    void c(g result);

    void e();
}
