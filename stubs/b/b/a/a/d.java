// Stand-in for the Play billing client's BillingClientImpl (not served here), with the fields and methods
// under the names BillingManager, PurchaseCheckCallback and MainActivity use. It answers unpaid: it connects
// only to a bound service named by the store package (com.android.vending) that is a d.Store, and there is
// none on the device, so the connection ends "unavailable" and no purchases are returned. Only a test's own
// call (registering and binding a Store holding purchases) changes that. No key, setting or date makes a user pro.
package b.b.a.a;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

public class d extends c {
    /** A store the client can bind to: the purchases it holds and the tokens acknowledged. */
    public static class Store extends Binder {
        private final List<h_2> purchases = new ArrayList<>();
        public final Set<String> acknowledged = new HashSet<>();

        public Store(h_2... purchases) {
            Collections.addAll(this.purchases, purchases);
        }

        synchronized List<h_2> purchases() {
            return new ArrayList<>(purchases);
        }

        synchronized boolean acknowledge(String token) {
            for (h_2 p : purchases) {
                if (token.equals(p.c.optString("purchaseToken"))) {
                    acknowledged.add(token);
                    return true;
                }
            }
            return false;
        }
    }

    /** Owner of the purchases-updated receiver: a = context, b = receiver, a() = unregister. */
    public final class Broadcasts {
        public final Context a;
        public final Receiver b = new Receiver(this);
        private final k_2 updates;

        Broadcasts(Context context, k_2 updates) {
            a = context;
            this.updates = updates;
        }

        public void a() {
            if (b.b) {
                a.unregisterReceiver(b);
                b.b = false;
            }
        }
    }

    /** The purchases-updated receiver: b = registered, c = its owner; hands the store's purchases on. */
    public final class Receiver extends BroadcastReceiver {
        public boolean b;
        public final Broadcasts c;

        Receiver(Broadcasts owner) {
            c = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (c.updates != null) c.updates.a(w.k, queryPurchases());
        }
    }

    /** The store connection: a = lock, c = the state listener, b_4 = disconnected for good. */
    public final class Connection implements ServiceConnection {
        public final Object a = new Object();
        public e c;
        public boolean b_4;

        Connection(e listener) {
            c = listener;
        }

        private void report(g result, boolean lost) {
            e listener;
            synchronized (a) {
                if (b_4) return;
                listener = c;
            }
            if (listener == null) return;
            if (lost) listener.e();
            else listener.c(result);
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            if (service instanceof Store) {
                f = (Store) service;
                l = true;
                d.this.a = 2;
                report(w.k, false);
            } else {
                d.this.a = 0;
                report(w.c, false);
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            f = null;
            d.this.a = 0;
            report(null, true);
        }
    }

    /** 0 disconnected, 1 connecting, 2 connected, 3 closed. */
    public int a;
    public final Broadcasts d_4;
    public Connection g;
    public final Context e;
    public final String b_4 = "stand-in";
    public Store f;
    public ExecutorService q;
    /** The store supports acknowledgement. */
    public boolean l;

    public d(boolean enablePendingPurchases, Context context, k_2 listener) {
        e = context.getApplicationContext();
        d_4 = new Broadcasts(e, listener);
    }

    @Override
    public boolean a() {
        return a == 2 && g != null && f != null;
    }

    public Connection a(e listener, Object unused) {
        return new Connection(listener);
    }

    /** The result for the current state, for a call that could not run. */
    public g e() {
        return (a == 0 || a == 3) ? w.l : w.k;
    }

    /** Runs a store call; it finishes at once, so the timeout never fires. */
    public Future<Object> c(Callable<Object> call, long timeoutMillis, Runnable onTimeout) {
        FutureTask<Object> task = new FutureTask<>(call);
        task.run();
        return task;
    }

    @Override
    public List<h_2> queryPurchases() {
        Store store = f;
        return a() && store != null ? store.purchases() : new ArrayList<>();
    }
}
