/*
 * Drives Alarma directly on the Robolectric phone, without opening the activity. The tests check
 * two things: which alarm-stream volume comes back after a stop, and how a long alarm and a short
 * notice interact. Each test starts with the user's alarm volume at 2. It keeps the last
 * MediaPlayer created so it can ask whether that player still plays.
 */
package ar.telririx.cadete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AlarmaTest {

    private Context app;
    private AudioManager audio;
    private MediaPlayer sonido;

    @Before
    public void iniciar() {
        // Arranque.telefono registers media info for the default alarm and notification tones so
        // the shadow players can load them. It also starts the Firebase init provider.
        app = Arranque.telefono();
        audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        // Level 2 is the user's volume that every stop is expected to restore. It differs from 7,
        // the level sonar and aviso raise the stream to here.
        audio.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0);
        // Each new player overwrites sonido, so after a call it holds the player that call
        // created, or the earlier one if the call created none.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sonido = player);
    }

    @After
    public void cortar() {
        // Running the main looper two minutes ahead lets pending delayed stops fire before the
        // next test.
        ShadowLooper.idleMainLooper(2, TimeUnit.MINUTES);
    }

    private int volumen() {
        return audio.getStreamVolume(AudioManager.STREAM_ALARM);
    }

    @Test
    public void alCortarVuelveElVolumenDelUsuarioNoElMaximo() {
        // Dos alarmas seguidas: la segunda no guarda el máximo que puso la primera.
        Alarma.sonar(app, "Pedido", "", "71", 0);
        // The second sonar comes while the first has already raised the volume to 7. It must not
        // save that 7 as the user's level, so parar still restores 2.
        Alarma.sonar(app, "Pedido", "", "72", 0);
        Alarma.parar(app);
        assertEquals(2, volumen());
        // Una alarma que corta el sonido de un aviso se queda con el volumen de antes del aviso.
        Alarma.aviso(app, "Aviso", "");
        // Kept aside because the next sonar replaces sonido with the alarm's player.
        MediaPlayer corto = sonido;
        assertEquals(7, volumen());
        // The alarm must stop the notice and keep 2 as the level to restore, not the 7 the notice
        // set.
        Alarma.sonar(app, "Pedido", "", "73", 0);
        assertFalse(corto.isPlaying());
        Alarma.parar(app);
        assertEquals(2, volumen());
    }

    @Test
    public void unAvisoNoSuenaSobreLaAlarma() {
        Alarma.sonar(app, "Pedido", "", "74", 0);
        MediaPlayer alarma = sonido;
        Alarma.aviso(app, "Aviso", "");
        // No new player was created for the notice, and the alarm keeps playing.
        assertSame(alarma, sonido);
        assertTrue(alarma.isPlaying());
    }
}
