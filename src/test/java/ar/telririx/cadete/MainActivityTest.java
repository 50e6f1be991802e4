/*
 * Checks MainActivity's startup and lock-screen behaviour. Opened from the launcher, it registers
 * the Despertador plugin, reports version 2.7 through estado and has neither lock-screen flag.
 * Opened with despertar true, or handed such an intent later, it gets both flags; soltarBloqueo
 * clears them.
 */
package ar.telririx.cadete;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Intent;
import android.view.WindowManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Same mask as in MainActivity. flags() keeps only these bits, so 0 means neither flag is set
     * and DESPERTAR means both are.
     */
    private static final int DESPERTAR = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    private static int flags(MainActivity act) {
        return act.getWindow().getAttributes().flags & DESPERTAR;
    }

    @Test
    public void abreConElBridgeYDespertador() throws Exception {
        MainActivity act = Arranque.abrir();
        assertNotNull(act.getBridge().getPlugin("Despertador"));
        // The version is read through the bridge, as the web page would read it.
        assertEquals("2.7", Arranque.llamar(act, "estado", "{}").getJSONObject("data").getString("version"));
        assertEquals(0, flags(act));
    }

    @Test
    public void abiertaPorLaAlarmaSeMuestraSobreElBloqueoHastaSoltarlo() {
        // An explicit intent with despertar true, instead of the launcher intent; setup() runs
        // creation through resume.
        Intent alarma = new Intent(Arranque.telefono(), MainActivity.class).putExtra("despertar", true);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class, alarma).setup();
        assertEquals(DESPERTAR, flags(c.get()));
        c.get().soltarBloqueo();
        assertEquals(0, flags(c.get()));
        // Con la app ya abierta, el intent de la alarma llega a onNewIntent.
        c.newIntent(alarma);
        assertEquals(DESPERTAR, flags(c.get()));
    }
}
