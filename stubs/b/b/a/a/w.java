// Stand-in for the Play billing client's table of results (not served here), under the names its callers use.
package b.b.a.a;

public final class w {
    private w() {
    }

    public static final g k = new g(0, "OK");
    public static final g d = new g(5, "Client is already in the process of connecting to billing service.");
    public static final g l = new g(-1, "Service disconnected.");
    public static final g c = new g(3, "Billing service unavailable on device.");
    public static final g i = new g(5, "Invalid purchase token.");
    public static final g b_4 = new g(-2, "Feature not supported.");
}
