/*
 * Feeds FcmServicio data-only messages as Firebase would deliver them. It checks the alarm or
 * notice that each value of "tipo" produces: "pedido" rings the alarm, "prueba" rings a 15-second
 * test, and "cancelar" stops the alarm of one pedido_id. Any other type posts a short notice,
 * which can also cut the alarm. The service runs without the activity, and the last created player
 * is kept to check playback.
 */
package ar.telririx.cadete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Vibrator;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class FcmServicioTest {

    private Context app;
    private FcmServicio servicio;
    private ShadowNotificationManager avisos;
    private MediaPlayer sonido;

    @Before
    public void iniciar() {
        app = Arranque.telefono();
        // create() runs the service's onCreate; messages are then handed straight to
        // onMessageReceived.
        servicio = Robolectric.buildService(FcmServicio.class).create().get();
        avisos = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sonido = player);
    }

    @After
    public void cortar() {
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
    }

    /** Entrega un aviso como Firebase: los datos de a pares clave, valor. */
    private void push(String... datos) {
        Map<String, String> d = new HashMap<>();
        // Arguments are read as key, value pairs. An odd count throws
        // ArrayIndexOutOfBoundsException on the last key.
        for (int i = 0; i < datos.length; i += 2) d.put(datos[i], datos[i + 1]);
        // The message carries only data, with no notification payload.
        servicio.onMessageReceived(new RemoteMessage.Builder("cadete@fcm").setData(d).build());
    }

    private boolean vibrando() {
        return shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).isVibrating();
    }

    @Test
    public void pedidoHaceSonarLaAlarmaConTextosPorDefecto() {
        // An empty titulo gets the default title, just as the missing cuerpo gets the default
        // text.
        push("tipo", "pedido", "titulo", "", "pedido_id", "41");
        assertTrue(sonido.isPlaying());
        Notification n = avisos.getNotification(Alarma.NOTIF_ID);
        assertEquals("📦 Nuevo pedido", shadowOf(n).getContentTitle());
        assertEquals("Tocá para aceptar", shadowOf(n).getContentText());
    }

    @Test
    public void pruebaSuenaQuinceSegundosYDejaTodoComoEstaba() {
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Level 4 is saved before the test ring raises the stream to 7, and it is restored when
        // the ring ends.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 4, 0);
        push("tipo", "prueba");
        assertTrue(sonido.isPlaying());
        assertEquals(7, audio.getStreamVolume(AudioManager.STREAM_ALARM));
        // The test ring lasts exactly 15 s on the looper clock. Its end also stops vibration and
        // releases the wake lock.
        ShadowLooper.idleMainLooper(14, TimeUnit.SECONDS);
        assertTrue(sonido.isPlaying());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(sonido.isPlaying());
        assertFalse(vibrando());
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_ALARM));
    }

    @Test
    public void cancelarCortaSoloSuPedidoQueNoVuelveASonar() {
        push("tipo", "pedido", "pedido_id", "51");
        // A cancel for another pedido_id leaves pedido 51 ringing.
        push("tipo", "cancelar", "pedido_id", "52");
        assertTrue(sonido.isPlaying());
        push("tipo", "cancelar", "pedido_id", "51");
        assertFalse(sonido.isPlaying());
        assertNull(avisos.getNotification(Alarma.NOTIF_ID));
        MediaPlayer cortado = sonido;
        // A cancelled pedido_id does not ring again or post a notification when it arrives again.
        push("tipo", "pedido", "pedido_id", "51");
        assertSame(cortado, sonido);
        assertNull(avisos.getNotification(Alarma.NOTIF_ID));
    }

    @Test
    public void otroTipoEsUnAvisoCortoQueConCortarApagaLaAlarma() throws Exception {
        push("tipo", "pedido", "pedido_id", "61");
        MediaPlayer alarma = sonido;
        // With cortar set, the notice stops the ringing alarm and removes its notification. It
        // then plays its own short sound with vibration.
        push("tipo", "mensaje", "titulo", "", "cuerpo", "Pasá por la base", "cortar", "1");
        assertFalse(alarma.isPlaying());
        assertNull(avisos.getNotification(Alarma.NOTIF_ID));
        assertNotSame(alarma, sonido);
        assertTrue(sonido.isPlaying());
        assertTrue(vibrando());
        Notification n = avisos.getAllNotifications().get(0);
        // The notice goes on the CANAL_AVISOS2 channel with the default title, since titulo is
        // empty.
        assertEquals(Alarma.CANAL_AVISOS2, n.getChannelId());
        assertEquals("📣 Aviso de la base", shadowOf(n).getContentTitle());
        // The notice sound has stopped within 4 s.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertFalse(sonido.isPlaying());
        // The pause puts the second notice at a later millisecond. Afterwards both notices are
        // shown at once.
        Thread.sleep(2);
        push("tipo", "mensaje", "cuerpo", "Otro");
        assertEquals(2, avisos.size());
    }

    @Test
    public void elTokenNuevoQuedaGuardadoParaEstado() throws Exception {
        MainActivity act = Arranque.abrir();
        // onNewToken saves the token, which estado then reports as firebase true.
        servicio.onNewToken("token-nuevo");
        assertTrue(Arranque.llamar(act, "estado", "{}").getJSONObject("data").getBoolean("firebase"));
    }
}
