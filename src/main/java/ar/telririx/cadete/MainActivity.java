package ar.telririx.cadete;

import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;

import com.getcapacitor.BridgeActivity;

/**
 * La pantalla de la app: la web con el plugin Despertador. Abierta por la
 * alarma ("despertar"), se muestra sobre el bloqueo y prende la pantalla.
 */
public class MainActivity extends BridgeActivity {

    private static final int DESPERTAR = WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        registerPlugin(DespertadorPlugin.class);
        super.onCreate(savedInstanceState);
    }

    // BridgeActivity también pasa por acá el intent con que se abrió.
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null && intent.getBooleanExtra("despertar", false))
            getWindow().addFlags(DESPERTAR);
    }

    // al abrir el pedido: ya no hace falta verse sobre el bloqueo
    void soltarBloqueo() {
        getWindow().clearFlags(DESPERTAR);
    }
}
