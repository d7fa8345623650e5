// Stand-in for the Play billing client's AcknowledgePurchaseParams (not served here): a = purchase token.
package b.b.a.a;

public final class a {
    public String a;

    public a(Object unused) {
    }
}
