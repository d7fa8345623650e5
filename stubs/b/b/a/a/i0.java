// Stand-in for the Play billing client's acknowledge timeout (not served here): tells the listener.
package b.b.a.a;

public final class i0 implements Runnable {
    private final b_2 listener;

    public i0(b_2 listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        listener.b(new g(-3, "Timeout."));
    }
}
