package ar.telririx.cadete;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;
import com.google.firebase.provider.FirebaseInitProvider;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

/**
 * El arranque de la app en Robolectric, que hace de teléfono: abre MainActivity como el lanzador
 * y le manda al plugin los mensajes que manda la página web por el bridge de Capacitor.
 * Lo usan las pruebas; solo, arranca la app y muestra la respuesta de "estado":
 * mvn -q test -Dtest=Arranque
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    private static int llamadas;

    /** Lo que pone el teléfono: el WebView, los tonos, Firebase iniciado al arrancar el proceso. */
    static Context telefono() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        Context ctx = RuntimeEnvironment.getApplication();
        for (Uri tono : new Uri[] {Settings.System.DEFAULT_ALARM_ALERT_URI, Settings.System.DEFAULT_NOTIFICATION_URI})
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, tono), new ShadowMediaPlayer.MediaInfo(600000, 0));
        Robolectric.setupContentProvider(FirebaseInitProvider.class, ctx.getPackageName() + ".firebaseinitprovider");
        return ctx;
    }

    /** La app abierta desde el lanzador. */
    static MainActivity abrir() {
        Context ctx = telefono();
        Intent lanzador = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        return Robolectric.buildActivity(MainActivity.class, lanzador).setup().get();
    }

    /** Llama a un método de Despertador como la web y espera su respuesta (la de fromNative). */
    static JSONObject llamar(MainActivity act, String metodo, String opciones) throws Exception {
        String id = "c" + (++llamadas);
        MessageHandler bridge = (MessageHandler) shadowOf(act.getBridge().getWebView())
                .getJavascriptInterface("androidBridge");
        bridge.postMessage("{\"type\":\"message\",\"callbackId\":\"" + id + "\",\"pluginId\":\"Despertador\","
                + "\"methodName\":\"" + metodo + "\",\"options\":" + opciones + "}");
        long hasta = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < hasta) {
            shadowOf(Looper.getMainLooper()).idle();
            String js = shadowOf(act.getBridge().getWebView()).getLastEvaluatedJavascript();
            if (js != null && js.contains("\"callbackId\":\"" + id + "\"")) {
                return new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
            }
            Thread.sleep(10);
        }
        throw new AssertionError("sin respuesta a " + metodo);
    }

    @Test
    public void arrancar() throws Exception {
        System.out.println(llamar(abrir(), "estado", "{}").toString(2));
    }
}
