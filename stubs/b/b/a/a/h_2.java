// Stand-in for the Play billing client's Purchase (not served here): c = the purchase's JSON.
package b.b.a.a;

import org.json.JSONException;
import org.json.JSONObject;

public final class h_2 {
    public final JSONObject c;

    public h_2(String json) throws JSONException {
        c = new JSONObject(json);
    }
}
