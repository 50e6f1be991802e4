package ar.telririx.cadete;

import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Recepción nativa de los avisos FCM.
 *
 * Campo "tipo" del mensaje:
 *  - "pedido": hace sonar la alarma con el título y cuerpo recibidos.
 *  - "prueba": el aviso de prueba.
 *  - "cancelar": corta la alarma del pedido indicado.
 *  - cualquier otro: muestra un aviso normal; con "cortar" = "1" antes
 *    corta la alarma que esté sonando.
 */
public class FcmServicio extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage msg) {
        Map<String, String> d = msg.getData();
        String tipo = val(d, "tipo");
        String titulo = val(d, "titulo");
        String cuerpo = val(d, "cuerpo");
        String pedidoId = val(d, "pedido_id");
        Context ctx = getApplicationContext();

        switch (tipo) {
            case "pedido":
                Alarma.sonar(ctx,
                            titulo.isEmpty() ? "📦 Nuevo pedido" : titulo,
                            cuerpo.isEmpty() ? "Tocá para aceptar" : cuerpo,
                            pedidoId, 0);
                break;
            case "prueba":
                Alarma.sonar(ctx, "🔔 Aviso de prueba",
                        "¡Te sonó! Abrí la app y tocá \"Sí, me sonó\"", "", 15000);
                break;
            case "cancelar":
                Alarma.cancelar(ctx, pedidoId);
                break;
            default:
                // Aviso normal: no prende la alarma; con "cortar" = "1"
                // primero corta la que esté sonando.
                if ("1".equals(val(d, "cortar"))) Alarma.cancelar(ctx, "");
                Alarma.aviso(ctx, titulo, cuerpo);
                break;
        }
    }

    @Override
    public void onNewToken(String token) {
        // Se guarda el token nuevo.
        getSharedPreferences("despertador", Context.MODE_PRIVATE)
                .edit().putString("fcm_token", token).apply();
    }

    private static String val(Map<String, String> data, String key) {
        String v = data.get(key);
        return v == null ? "" : v;
    }
}
