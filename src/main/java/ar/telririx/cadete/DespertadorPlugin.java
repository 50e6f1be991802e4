package ar.telririx.cadete;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plugin nativo del aviso: estado de permisos, pedido de permisos,
 * alarma, token de Firebase y actualización de la app.
 */
@CapacitorPlugin(name = "Despertador")
public class DespertadorPlugin extends Plugin {

    static final String VERSION = "2.5";

    /** App vieja que se desinstala cuando esta la reemplaza. */
    static final String PAQUETE_VIEJO = "ar.telririx.cadete";

    /** ¿Sigue instalada la app vieja? */
    private boolean viejaInstalada(Context c) {
        if (c.getPackageName().equals(PAQUETE_VIEJO)) return false;
        try { c.getPackageManager().getPackageInfo(PAQUETE_VIEJO, 0); return true; }
        catch (Exception e) { return false; }
    }

    @PluginMethod
    public void estado(PluginCall call) {
        Context ctx = getContext();
        JSObject r = new JSObject();
        r.put("superposicion", Settings.canDrawOverlays(ctx));
        boolean pantallaCompleta = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            pantallaCompleta = nm != null && nm.canUseFullScreenIntent();
        }
        r.put("pantallaCompleta", pantallaCompleta);
        r.put("notificaciones", NotificationManagerCompat.from(ctx).areNotificationsEnabled());
        PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
        r.put("bateria", pm != null && pm.isIgnoringBatteryOptimizations(ctx.getPackageName()));
        // Volumen de la alarma (el sonido de los avisos): bajo = "no se escucha".
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        if (am != null) {
            r.put("volumenAlarma", am.getStreamVolume(AudioManager.STREAM_ALARM));
            r.put("volumenAlarmaMax", am.getStreamMaxVolume(AudioManager.STREAM_ALARM));
        }
        r.put("microfono",
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.RECORD_AUDIO)
                        == PackageManager.PERMISSION_GRANTED);
        r.put("camara",
                ContextCompat.checkSelfPermission(ctx, Manifest.permission.CAMERA)
                        == PackageManager.PERMISSION_GRANTED);
        r.put("version", BuildConfig.VERSION_NAME);
        r.put("tienda", BuildConfig.FLAVOR);
        r.put("fabricante", Build.MANUFACTURER == null ? "" : Build.MANUFACTURER.toLowerCase());
        // ¿Hay pantalla de autoinicio para esta marca?
        r.put("autoinicio", autoinicioIntent(ctx) != null);
        // ¿Hay token de Firebase guardado?
        r.put("firebase",
                !ctx.getSharedPreferences("despertador", Context.MODE_PRIVATE)
                        .getString("fcm_token", "").isEmpty());
        r.put("actualizador", true);
        // Permiso de "instalar apps desconocidas".
        r.put("puedeInstalar", puedeInstalar(ctx));
        // ¿Quedó instalada la app vieja al lado?
        r.put("viejaInstalada", viejaInstalada(ctx));
        call.resolve(r);
    }

    /** Abre la desinstalación de la app vieja. En la compilación de Play,
     *  o si eso falla, abre los ajustes de esa app. */
    @PluginMethod
    public void borrarVieja(PluginCall call) {
        Context ctx = getContext();
        if (!viejaInstalada(ctx)) {
            JSObject r = new JSObject(); r.put("yaNoEsta", true); call.resolve(r); return;
        }
        try {
            if (esPlay()) throw new Exception("play");
            Intent i = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + PAQUETE_VIEJO));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i);
        } catch (Exception e) {
            try {
                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + PAQUETE_VIEJO));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i);
            } catch (Exception ignore) {}
        }
        call.resolve();
    }

    /** ¿Esta compilación es la de Google Play? Ahí no se actualiza por apk:
     *  se abre la ficha de la tienda. */
    static boolean esPlay() {
        return "play".equals(BuildConfig.FLAVOR);
    }

    private boolean puedeInstalar(Context ctx) {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || ctx.getPackageManager().canRequestPackageInstalls();
    }

    /** Actualización por apk (solo compilación directa): baja el archivo
     *  (https o localhost) a caché privado y abre el instalador del sistema.
     *  Si falta el permiso de "instalar apps desconocidas", abre su ajuste
     *  y avisa para reintentar. */
    @PluginMethod
    public void actualizar(PluginCall call) {
        String url = call.getString("url", "");
        Context ctx = getContext();
        // Compilación de Google Play: se abre la ficha de la app en la tienda.
        if (esPlay()) {
            try {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + ctx.getPackageName()));
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i);
            } catch (Exception e) {
                try {
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + ctx.getPackageName()));
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(i);
                } catch (Exception ignore) {}
            }
            JSObject r = new JSObject(); r.put("play", true); call.resolve(r); return;
        }
        if (!(url.startsWith("https://") || url.startsWith("http://localhost"))) {
            call.reject("URL inválida"); return;
        }
        if (!puedeInstalar(ctx)) {
            try {
                Intent s = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + ctx.getPackageName()));
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK); ctx.startActivity(s);
            } catch (Exception ignore) {}
            JSObject r = new JSObject(); r.put("necesitaPermiso", true); call.resolve(r);
            return;
        }
        new Thread(() -> {
            HttpURLConnection c = null;
            try {
                File dir = new File(ctx.getCacheDir(), "actualizacion");
                File out = new File(dir, "FullCadete.apk");
                if (!dir.exists()) dir.mkdirs();
                if (out.exists()) out.delete();
                c = (HttpURLConnection) new URL(url).openConnection();
                c.setConnectTimeout(15000);
                c.setReadTimeout(60000);
                // No reusar una respuesta guardada en caché.
                c.setRequestProperty("Cache-Control", "no-cache");
                if (c.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new Exception("HTTP " + c.getResponseCode());
                try (InputStream in = c.getInputStream(); FileOutputStream fout = new FileOutputStream(out)) {
                    byte[] buf = new byte[65536];
                    int n;
                    while ((n = in.read(buf)) > 0) fout.write(buf, 0, n);
                }
                c.disconnect();
                if (out.length() < 500000) throw new Exception("Descarga incompleta");
                Uri uri = FileProvider.getUriForFile(ctx,
                        ctx.getPackageName() + ".fileprovider", out);
                Intent i = new Intent(Intent.ACTION_VIEW);
                i.setDataAndType(uri, "application/vnd.android.package-archive");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
                ctx.startActivity(i);
                JSObject r = new JSObject(); r.put("ok", true); call.resolve(r);
            } catch (Exception e) {
                if (c != null) c.disconnect();
                call.reject("No se pudo bajar la actualización: " + e.getMessage());
            }
        }).start();
    }

    /** Pide el permiso. Micrófono/cámara: el diálogo del sistema (si quedó
     *  bloqueado, los ajustes de la app). El resto: la pantalla de ajustes. */
    @PluginMethod
    public void pedirPermiso(PluginCall call) {
        String cual = call.getString("cual", "");
        Context ctx = getContext();
        String pkg = ctx.getPackageName();

        // Micrófono y cámara se piden juntos con el diálogo del sistema.
        if (cual.equals("microfono") || cual.equals("camara") || cual.equals("medios")) {
            AppCompatActivity act = getActivity();
            String[] perms = {Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA};
            // Si ya se preguntó y el sistema no vuelve a mostrar el diálogo,
            // se abren los ajustes de la app.
            SharedPreferences p = ctx.getSharedPreferences("despertador", Context.MODE_PRIVATE);
            boolean yaPedido = p.getBoolean("medios_preguntado", false);
            boolean bloqueado = false;
            for (String perm : perms) {
                if (ContextCompat.checkSelfPermission(ctx, perm) != PackageManager.PERMISSION_GRANTED
                        && yaPedido && act != null
                        && !ActivityCompat.shouldShowRequestPermissionRationale(act, perm))
                    bloqueado = true;
            }
            try {
                if (act == null || bloqueado) {
                    // Bloqueado, o no hay pantalla viva: ajustes del sistema.
                    Intent s = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.parse("package:" + pkg));
                    s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    ctx.startActivity(s);
                } else {
                    // Se marca que ya se preguntó una vez.
                    p.edit().putBoolean("medios_preguntado", true).apply();
                    // Un solo pedido para los dos permisos.
                    ActivityCompat.requestPermissions(act, perms, 4712);
                }
            } catch (Exception ignore) {}
            call.resolve();
            return;
        }

        if (cual.equals("ajustes")) {
            try {
                Intent s = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + pkg));
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(s);
            } catch (Exception ignore) {}
            call.resolve(); return;
        }
        try {
            Intent intent;
            switch (cual) {
                case "autoinicio": {
                    // Pantalla de autoinicio de la marca del celular. Si el
                    // celular no trae esa pantalla, abre los ajustes de la app.
                    intent = autoinicioIntent(ctx);
                    if (intent == null)
                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + pkg));
                    break;
                }
                case "pantallaCompleta":
                    intent = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                            ? new Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, Uri.parse("package:" + pkg))
                            : appNotifSettings(pkg);
                    break;
                case "bateria": {
                    // En la compilación de Play se abre la lista general; la
                    // directa pide la exención para esta app. Si se pidió hace
                    // menos de 5 minutos, o no hay pantalla para el pedido, se
                    // abren los ajustes de la app.
                    SharedPreferences pp = ctx.getSharedPreferences("despertador", Context.MODE_PRIVATE);
                    long ultimo = pp.getLong("bateria_pedido", 0);
                    pp.edit().putLong("bateria_pedido", System.currentTimeMillis()).apply();
                    intent = esPlay()
                            ? new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS)
                            : new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + pkg));
                    if (intent.resolveActivity(ctx.getPackageManager()) == null
                            || System.currentTimeMillis() - ultimo <= 5 * 60 * 1000L)
                        intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + pkg));
                    break;
                }
                case "superposicion":
                    intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + pkg));
                    break;
                default:
                    intent = appNotifSettings(pkg);
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            try {
                Intent s = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.parse("package:" + pkg));
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ctx.startActivity(s);
            } catch (Exception ignore) {}
        }
        call.resolve();
    }

    /** Pantalla de autoinicio según la marca (intents propios de cada
     *  fabricante); null si ninguna está en el celular. */
    static Intent autoinicioIntent(Context ctx) {
        String[][] rutas = {
            {"com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"},
            {"com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"},
            {"com.oppo.safe", "com.oppo.safe.permission.startup.StartupAppListActivity"},
            {"com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"},
            {"com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"},
            {"com.letv.android.letvsafe", "com.letv.android.letvsafe.AutobootManageActivity"},
        };
        for (String[] r : rutas) {
            Intent i = new Intent().setComponent(new ComponentName(r[0], r[1]));
            if (i.resolveActivity(ctx.getPackageManager()) != null) return i;
        }
        return null;
    }

    private Intent appNotifSettings(String pkg) {
        Intent i = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS);
        i.putExtra(Settings.EXTRA_APP_PACKAGE, pkg);
        return i;
    }

    // --- Alarma nativa: el sonido y la pantalla grande los maneja Alarma.

    @PluginMethod
    public void despertar(PluginCall call) {
        String titulo = call.getString("titulo", "📦 Nuevo pedido");
        String cuerpo = call.getString("cuerpo", "Tocá para aceptar");
        String pid = call.getString("pid", "");
        Alarma.sonar(getContext(), titulo, cuerpo, pid, 0);
        call.resolve();
    }

    @PluginMethod
    public void limpiar(PluginCall call) {
        Alarma.limpiar(getContext());
        Activity act = getActivity();
        if (act instanceof MainActivity)
            act.runOnUiThread(() -> ((MainActivity) act).soltarBloqueo());
        call.resolve();
    }

    @PluginMethod
    public void silenciar(PluginCall call) {
        Alarma.parar(getContext());
        call.resolve();
    }

    /** El token Firebase del celular. Se guarda para reusarlo. */
    @PluginMethod
    public void fcmToken(PluginCall call) {
        try {
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(t -> {
                        JSObject r = new JSObject();
                        if (t.isSuccessful() && t.getResult() != null) {
                            r.put("token", t.getResult());
                            getContext().getSharedPreferences("despertador", Context.MODE_PRIVATE)
                                    .edit().putString("fcm_token", t.getResult()).apply();
                        } else {
                            // Si falla: se devuelve el último guardado, si hay.
                            String guardado = getContext().getSharedPreferences("despertador", Context.MODE_PRIVATE)
                                    .getString("fcm_token", "");
                            if (!guardado.isEmpty()) r.put("token", guardado);
                            r.put("error", t.getException() != null
                                    ? t.getException().getMessage() : "sin código");
                        }
                        call.resolve(r);
                    });
        } catch (Exception e) {
            call.reject("Firebase no disponible: " + e.getMessage());
        }
    }
}
