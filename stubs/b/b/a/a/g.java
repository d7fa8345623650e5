// Stand-in for the Play billing client's BillingResult (not served here): a = response code (0 = OK).
package b.b.a.a;

public final class g {
    public final int a;
    public final String b;

    public g(int code, String message) {
        a = code;
        b = message;
    }
}
