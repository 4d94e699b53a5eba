/*
 * Turns progress numbers into bridge events for the page. accept maps a 0–100 percentage to a
 * transcricao event whose progresso is a fraction. onProgress chooses its event by kind: 0 sends
 * atualizacao with a fraction or null, 2 sends modelo with a fixed total, and any other kind sends
 * download with done and total bytes.
 */
package app.web;

import app.result.VoidResult;

import kotlin.jvm.internal.Intrinsics;

import org.json.JSONException;
import org.json.JSONObject;

import functions.Callback;

public final class DownloadProgressReporter implements Callback{
    public final int kind;
    public final CortexBridge bridge;

    public DownloadProgressReporter(CortexBridge bridge, int kind) {
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public Object accept(Object p) throws JSONException {
        int p1 = (Integer) p;
        // Dividing by 100.0 keeps the fraction, so 45 becomes 0.45.
        JSONObject jSONObjectPut = new JSONObject().put("progresso", p1 / 100.0);
        Intrinsics.checkNotNullExpressionValue(jSONObjectPut, "put(...)");
        this.bridge.postEvent("transcricao", jSONObjectPut);
        return VoidResult.INSTANCE;
    }

    public void onProgress(Long d,Long t) throws JSONException {
        switch (this.kind) {
            case 0:
                JSONObject jSONObjectPut = new JSONObject()
                        .put("texto", "Baixando a versão nova…")
                        .put("fracao", t > 0 ? Double.valueOf(d / ((double) t)) : JSONObject.NULL);
                Intrinsics.checkNotNullExpressionValue(jSONObjectPut, "put(...)");
                this.bridge.postEvent("atualizacao", jSONObjectPut);
                return;
            case 2:
                // The total here is a fixed byte count and t is ignored.
                JSONObject jSONObjectPut2 = new JSONObject().put("feito", d.longValue()).put("total", 208044816L);
                Intrinsics.checkNotNullExpressionValue(jSONObjectPut2, "put(...)");
                this.bridge.postEvent("modelo", jSONObjectPut2);
                return;
            default:
                JSONObject jSONObjectPut3 = new JSONObject().put("feito", d.longValue()).put("total", t.longValue());
                Intrinsics.checkNotNullExpressionValue(jSONObjectPut3, "put(...)");
                this.bridge.postEvent("download", jSONObjectPut3);
                return;
        }
    }
}
