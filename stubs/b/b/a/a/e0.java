// Stand-in for the Play billing client's acknowledge call (not served here): the bound store marks the
// purchase with the params' token acknowledged and the listener gets the result.
package b.b.a.a;

import java.util.concurrent.Callable;

public final class e0 implements Callable<Object> {
    private final d client;
    private final a params;
    private final b_2 listener;

    public e0(d client, a params, b_2 listener) {
        this.client = client;
        this.params = params;
        this.listener = listener;
    }

    @Override
    public Object call() {
        d.Store store = client.f;
        listener.b(store != null && store.acknowledge(params.a) ? w.k : new g(8, "Item not owned."));
        return null;
    }
}
