/*
 * Exercises each Despertador plugin method end to end. The test opens MainActivity as the launcher
 * would and sends messages through the Capacitor bridge with Arranque.llamar. It then checks the
 * JSON reply along with what the shadows recorded: started activities, notifications, audio
 * volume, vibration, wake locks and window flags. Success replies carry a "data" object, and
 * failures carry an "error" object with a "message". Fixtures set before a call decide which
 * branch the plugin takes, such as the old package being installed, install permission, or a
 * resolvable battery screen.
 */
package ar.telririx.cadete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.WindowManager;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSettings;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class DespertadorPluginTest {

    private MainActivity act;
    private Context app;
    private AudioManager audio;
    private MediaPlayer sonido;

    @Before
    public void abrir() {
        // Arranque.abrir runs the activity through setup, so the bridge and the Despertador plugin
        // exist before any call.
        act = Arranque.abrir();
        app = act.getApplicationContext();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // sonido always ends up as the most recently created player.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sonido = player);
    }

    @After
    public void cortar() {
        // Lets timed stops still pending on the main looper run before the next test.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
    }

    private JSONObject llamar(String metodo, String opciones) throws Exception {
        return Arranque.llamar(act, metodo, opciones);
    }

    private Intent abierta() {
        // Takes the next started intent not yet read, so each call consumes one. Null means
        // nothing new was started.
        return shadowOf(act.getApplication()).getNextStartedActivity();
    }

    private void instalarVieja() {
        PackageInfo vieja = new PackageInfo();
        // A bare package under the plugin's old package name is enough for estado and borrarVieja
        // to treat it as installed.
        vieja.packageName = DespertadorPlugin.PAQUETE_VIEJO;
        shadowOf(app.getPackageManager()).installPackage(vieja);
    }

    private boolean vibrando() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void estadoDiceLoQueDiceElTelefono() throws Exception {
        // Each fixture sets one phone fact so its reply field can be checked: overlays allowed,
        // notifications off, alarm volume 3, installs allowed, and the old package present.
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).setNotificationsEnabled(false);
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 3, 0);
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        instalarVieja();
        JSONObject r = llamar("estado", "{}").getJSONObject("data");
        assertTrue(r.getBoolean("superposicion"));
        assertFalse(r.getBoolean("notificaciones"));
        assertEquals(3, r.getInt("volumenAlarma"));
        // The reply reports both the current volume, 3, and the stream's maximum, 7, on this
        // phone.
        assertEquals(7, r.getInt("volumenAlarmaMax"));
        assertTrue(r.getBoolean("puedeInstalar"));
        assertTrue(r.getBoolean("viejaInstalada"));
        // No token has been saved in this test; FcmServicioTest shows this turning true after
        // onNewToken.
        assertFalse(r.getBoolean("firebase"));
        assertEquals("directo", r.getString("tienda"));
    }

    @Test
    public void borrarViejaAbreSuDesinstalacionSoloSiEsta() throws Exception {
        // Without the old package the reply is data.yaNoEsta true and no screen is started.
        assertTrue(llamar("borrarVieja", "{}").getJSONObject("data").getBoolean("yaNoEsta"));
        assertNull(abierta());
        instalarVieja();
        // With it installed, the reply has no data field. Instead, a delete intent for that
        // package is started.
        assertFalse(llamar("borrarVieja", "{}").has("data"));
        Intent i = abierta();
        assertEquals(Intent.ACTION_DELETE, i.getAction());
        assertEquals("package:ar.telririx.cadete", i.getDataString());
    }

    /** Sirve en localhost un apk de tantos bytes, o el código de error dado. */
    private HttpServer servidor(int codigo, int bytes) throws Exception {
        // Port 0 lets the system pick a free port; actualizar reads it back through
        // getAddress().getPort().
        HttpServer s = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        s.createContext("/", ex -> {
            // The Content-Length equals the number of zero bytes written, even for error codes.
            // For example, the 404 server still sends a full 600000-byte body.
            ex.sendResponseHeaders(codigo, bytes);
            ex.getResponseBody().write(new byte[bytes]);
            ex.close();
        });
        s.start();
        return s;
    }

    private JSONObject actualizar(HttpServer s) throws Exception {
        // The handler answers every path, so the apk name in the URL only matters to the plugin.
        return llamar("actualizar", "{\"url\":\"http://localhost:" + s.getAddress().getPort() + "/app.apk\"}");
    }

    @Test
    public void actualizarBajaElApkYAbreElInstalador() throws Exception {
        // With install permission granted the plugin downloads instead of opening the permission
        // screen.
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // 600000 bytes passes as a complete download, while 499999 bytes fails below. So the
        // plugin's minimum lies between those two sizes.
        HttpServer s = servidor(200, 600000);
        try {
            assertTrue(actualizar(s).getJSONObject("data").getBoolean("ok"));
        } finally {
            // Stopping the server in finally frees the port even when the assertion fails.
            s.stop(0);
        }
        Intent i = abierta();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // The downloaded apk is handed to the installer through a FileProvider content URI, with
        // read permission granted to it.
        assertEquals("content://ar.telririx.cadete2.fileprovider/actualizacion/FullCadete.apk", i.getDataString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertTrue((i.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void actualizarRechazaUrlAjenaDescargaCortaYErrorHttp() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        // A host other than the local test server is rejected before any download.
        assertEquals("URL inválida", llamar("actualizar", "{\"url\":\"http://ejemplo.com/app.apk\"}")
                .getJSONObject("error").getString("message"));
        HttpServer corto = servidor(200, 499999);
        HttpServer falta = servidor(404, 600000);
        try {
            // Only the end of each message is checked, so the plugin may prefix it. The short body
            // fails as incomplete, and the 404 fails with the HTTP code.
            assertTrue(actualizar(corto).getJSONObject("error").getString("message").endsWith("Descarga incompleta"));
            assertTrue(actualizar(falta).getJSONObject("error").getString("message").endsWith("HTTP 404"));
        } finally {
            corto.stop(0);
            falta.stop(0);
        }
        // None of the three failures started the installer.
        assertNull(abierta());
    }

    @Test
    public void actualizarSinPermisoAbreSuAjuste() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        // No server listens on this URL; the reply is necesitaPermiso and the unknown-sources
        // settings screen is opened instead.
        assertTrue(llamar("actualizar", "{\"url\":\"https://localhost/app.apk\"}")
                .getJSONObject("data").getBoolean("necesitaPermiso"));
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, abierta().getAction());
    }

    private Intent pedir(String cual) throws Exception {
        // The reply is ignored; only the screen started by the call, or null, is returned.
        llamar("pedirPermiso", "{\"cual\":\"" + cual + "\"}");
        return abierta();
    }

    private void pantallaDeBateria() {
        // Registering a settings activity for the battery request makes that intent resolve. Both
        // tests that ask for "bateria" set this up first.
        Intent pedido = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + app.getPackageName()));
        ResolveInfo ajuste = new ResolveInfo();
        ajuste.activityInfo = new ActivityInfo();
        ajuste.activityInfo.packageName = "com.android.settings";
        ajuste.activityInfo.name = "RequestIgnoreBatteryOptimizations";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(pedido, ajuste);
    }

    @Test
    public void pedirPermisoAbreLaPantallaDeCadaUno() throws Exception {
        pantallaDeBateria();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pedir("ajustes").getAction());
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, pedir("superposicion").getAction());
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, pedir("pantallaCompleta").getAction());
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedir("bateria").getAction());
        // "autoinicio" opens an explicit component in a vendor package rather than a settings
        // action.
        assertEquals("com.miui.securitycenter", pedir("autoinicio").getComponent().getPackageName());
        // An unknown cual falls back to the app's notification settings, with the package passed
        // as an extra.
        Intent avisos = pedir("otro");
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, avisos.getAction());
        assertEquals(app.getPackageName(), avisos.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // The camera opens no screen; it asks for the runtime permission, and the request code the
        // plugin uses is checked.
        pedir("camara");
        assertEquals(4712, shadowOf(act).getLastRequestedPermission().requestCode);
    }

    @Test
    public void pedirPermisoRepetidoAbreLosAjustesDeLaApp() throws Exception {
        pantallaDeBateria();
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, pedir("bateria").getAction());
        // A second request for the same item opens the app details screen instead of the same
        // request again.
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pedir("bateria").getAction());
        // Micrófono y cámara: negados sin volver a preguntar, quedan bloqueados.
        pedir("microfono");
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, pedir("microfono").getAction());
    }

    @Test
    public void despertarHaceSonarLaAlarmaUnMinuto() throws Exception {
        ShadowSettings.setCanDrawOverlays(true);
        // The overlay permission is granted before this call. Besides ringing, the call itself
        // starts MainActivity with the despertar extra.
        llamar("despertar", "{\"titulo\":\"Pedido 12\",\"cuerpo\":\"Av. Siempreviva 742\",\"pid\":\"12\"}");
        assertTrue(sonido.isPlaying());
        // Ringing raises the alarm stream to its maximum of 7.
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        assertTrue(vibrando());
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification n = shadowOf(nm).getNotification(Alarma.NOTIF_ID);
        assertEquals("Pedido 12", shadowOf(n).getContentTitle());
        assertEquals("Av. Siempreviva 742", shadowOf(n).getContentText());
        // getSavedIntent reads the intent wrapped in the full-screen PendingIntent.
        assertTrue(shadowOf(n.fullScreenIntent).getSavedIntent().getBooleanExtra("despertar", false));
        Intent traida = abierta();
        assertEquals(MainActivity.class.getName(), traida.getComponent().getClassName());
        assertTrue(traida.getBooleanExtra("despertar", false));
        // The alarm stops on the looper clock: still playing after 59 s, stopped at 60 s.
        ShadowLooper.idleMainLooper(59, TimeUnit.SECONDS);
        assertTrue(sonido.isPlaying());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(sonido.isPlaying());
    }

    @Test
    public void limpiarCortaLaAlarmaSueltaLaPantallaYElPedidoNoVuelveASonar() throws Exception {
        // Only pid is given, with no titulo or cuerpo.
        llamar("despertar", "{\"pid\":\"21\"}");
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Delivering the notification's content intent to onNewIntent acts as a tap on it, which
        // turns on the lock-screen flags.
        act.onNewIntent(shadowOf(shadowOf(nm).getNotification(Alarma.NOTIF_ID).contentIntent).getSavedIntent());
        assertTrue((act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED) != 0);
        // limpiar stops the sound, removes the notification and clears the window flags.
        llamar("limpiar", "{}");
        assertFalse(sonido.isPlaying());
        assertNull(shadowOf(nm).getNotification(Alarma.NOTIF_ID));
        assertEquals(0, act.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        MediaPlayer cortado = sonido;
        // The same pid after limpiar creates no new player and posts no notification, so a cleared
        // pid is remembered.
        llamar("despertar", "{\"pid\":\"21\"}");
        assertSame(cortado, sonido);
        assertNull(shadowOf(nm).getNotification(Alarma.NOTIF_ID));
    }

    @Test
    public void silenciarCortaSonidoVibracionYWakeLockYDevuelveElVolumen() throws Exception {
        // Level 2 is the user's volume that silenciar must restore after the alarm raises it.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        llamar("despertar", "{\"pid\":\"31\"}");
        llamar("silenciar", "{}");
        assertFalse(sonido.isPlaying());
        assertFalse(vibrando());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(2, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void fcmTokenSinGooglePlayContestaElGuardadoConElError() throws Exception {
        // A token saved under "fcm_token" in the "despertador" preferences is returned even when
        // fetching a fresh one fails, together with a non-empty error.
        app.getSharedPreferences("despertador", Context.MODE_PRIVATE).edit().putString("fcm_token", "guardado").apply();
        JSONObject r = llamar("fcmToken", "{}").getJSONObject("data");
        assertEquals("guardado", r.getString("token"));
        assertFalse(r.getString("error").isEmpty());
    }
}
