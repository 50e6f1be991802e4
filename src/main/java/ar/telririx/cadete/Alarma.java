package ar.telririx.cadete;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

final class Alarma {

    static final String CANAL = "pedidos_alarma";
    /** Duración por defecto del sonido de la alarma: 1 minuto. */
    static final long CORTE_MS = 60000L;
    /**
     * A fixed id lets limpiar() and cancelar() remove it. A new alarm replaces the previous one
     * instead of adding another.
     */
    static final int NOTIF_ID = 4711;

    private static Context app;
    // el sonido de la alarma vive en una referencia estática, aparte del avisito corto
    private static MediaPlayer player;
    private static PowerManager.WakeLock cpu;
    private static int volumenAntes = -1;
    private static final Handler h = new Handler(Looper.getMainLooper());
    // corte de seguridad: corta la alarma al terminar la duración, salga como salga
    private static final Runnable cortar = () -> {
        if (app != null) parar(app);
    };

    private Alarma() {
    }

    // PID que está sonando ahora; y el último que se respondió (manual o por app)
    private static String pidSonando = "";
    private static String pidRespondido = "";

    static synchronized void sonar(Context ctx, String titulo, String texto, String pid, long durMs) {
        // Keeping the application context avoids holding an Activity in a static field.
        app = ctx.getApplicationContext();
        if (pid != null && !pid.isEmpty()) {
            // si ya lo respondieron, no volver a sonar
            if (pid.equals(pidRespondido)) return;
            pidSonando = pid;
        }
        // sonido con corte de seguridad (1 minuto por defecto, o la duración pedida)
        long dur = durMs > 0L ? durMs : CORTE_MS;
        sonido(app, dur);
        vibrar(app);
        notificacion(app, titulo, texto, dur);
        traerApp(app);
    }

    // llamar al ABRIR el pedido: corta la alarma al instante
    static synchronized void limpiar(Context ctx) {
        // Opening the app counts as answering whatever order is ringing.
        if (!pidSonando.isEmpty()) pidRespondido = pidSonando;
        pidSonando = "";
        parar(ctx);
        try {
            NotificationManagerCompat.from(ctx).cancel(NOTIF_ID);
        } catch (Exception ignorar) {
        }
    }

    // el pedido se respondió/canceló: cortar si es el pedido que suena
    static synchronized void cancelar(Context ctx, String pid) {
        // A null or empty PID stops any alarm. A different PID leaves the current alarm untouched.
        if (pid == null || pid.isEmpty() || pid.equals(pidSonando)) {
            // With no PID the last answered PID is kept as it was.
            if (pid != null && !pid.isEmpty()) pidRespondido = pid;
            pidSonando = "";
            parar(ctx);
            try {
                NotificationManagerCompat.from(ctx).cancel(NOTIF_ID);
            } catch (Exception ignorar) {
            }
        }
    }

    private static void sonido(Context ctx, long dur) {
        // si un avisito estaba sonando, soltarlo para que no se pisen
        if (corto != null) {
            // If the short notice sound is cut off by the alarm, its saved volume is the one from
            // before the short sound raised the alarm stream to maximum. Taking it over keeps the
            // user's own level for parar() to restore, instead of the maximum.
            if (volumenAntes < 0 && volCorto >= 0) volumenAntes = volCorto;
            try { corto.stop(); } catch (Exception ig) {}
            try { corto.release(); } catch (Exception ig) {}
            corto = null;
            volCorto = -1;
        }
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        try {
            if (am != null) {
                // The volume is saved only once per alarm. A repeated sonar() before parar() keeps
                // the first value, not the maximum it set itself.
                if (volumenAntes < 0) volumenAntes = am.getStreamVolume(AudioManager.STREAM_ALARM);
                am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            }
        } catch (Exception ignorar) {
        }
        // mantener el CPU despierto mientras dura, para que el aviso se
        // escuche sí o sí aunque el teléfono esté en el bolsillo/standby
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // The wake lock is renewed with the cut below: a held one is released and a new one
            // taken. The extra 5000 ms keeps the CPU awake a little past the scheduled cut, so the
            // cut can still run. The timeout also releases the lock if parar() is never called.
            if (pm != null) {
                if (cpu != null && cpu.isHeld()) cpu.release();
                cpu = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "fullcadete:alarma");
                cpu.acquire(dur + 5000L);
            }
        } catch (Exception ignorar) {
        }
        // corta SOLA a los dur ms (o la siguiente limpiar() de la app)
        h.removeCallbacks(cortar);
        h.postDelayed(cortar, dur);
        // The loop is not restarted if it is already playing. Only the volume, the wake lock and
        // the timer above are renewed.
        if (player != null && player.isPlaying()) return;
        try {
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            player = new MediaPlayer();
            player.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            player.setDataSource(ctx, uri);
            player.setLooping(true);
            player.prepare();
            player.start();
        } catch (Exception e) {
            // With no player, vibration, the notification and bringing the app forward still go
            // ahead. This also happens when all three default ringtone URIs are null.
            player = null;
        }
    }

    // corta TODO: sonido + vibración + volumen + wake lock (idempotente)
    static synchronized void parar(Context ctx) {
        // The pending cut is removed first, so a stale cut cannot later stop a new alarm.
        h.removeCallbacks(cortar);
        if (player != null) {
            try { player.stop(); } catch (Exception ignorar) {}
            try { player.release(); } catch (Exception ignorar) {}
            player = null;
        }
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v != null) v.cancel();
        } catch (Exception ignorar) {
        }
        if (volumenAntes >= 0) {
            try {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, volumenAntes, 0);
            } catch (Exception ignorar) {
            }
            // Reset to -1 so the next alarm saves the level current at that time.
            volumenAntes = -1;
        }
        // soltar el wake lock (lo adquirió sonido)
        try {
            if (cpu != null && cpu.isHeld()) {
                cpu.release();
            }
        } catch (Exception ignorar) {
        }
    }

    private static void vibrar(Context ctx) {
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            if (v == null) return;
            // This is a delay of 0, then 900 ms on and 400 ms off, three times. Repeat index 0
            // loops it until parar() cancels the vibrator.
            long[] pat = {0, 900, 400, 900, 400, 900, 400};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pat, 0));
            } else {
                v.vibrate(pat, 0);
            }
        } catch (Exception ignorar) {
        }
    }

    // abre la app al frente. reqCode distinto por tipo (alarma=1, aviso=2) para
    // que los extras ("despertar") NO se pisen entre sí (FLAG_UPDATE_CURRENT
    // reemplaza los extras).
    private static PendingIntent abrirApp(Context ctx, int reqCode) {
        Intent i = new Intent(ctx, MainActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        // Only the alarm request (1) carries true. The notice request (2) carries false.
        i.putExtra("despertar", reqCode == 1); // la pantalla completa despierta de alarma
        return PendingIntent.getActivity(ctx, reqCode, i,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private static void notificacion(Context ctx, String titulo, String texto, long dur) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Android keeps a channel's settings once it exists. Changing them means a new channel
            // id, as done with the notice channel.
            if (nm.getNotificationChannel(CANAL) == null) {
                NotificationChannel ch = new NotificationChannel(CANAL, "Pedidos nuevos (alarma)",
                        NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Suena fuerte cuando te llega un pedido");
                // The channel stays silent because sound and vibration come from MediaPlayer and
                // vibrar().
                ch.setSound(null, null); // el sonido lo toca la alarma, no el canal
                ch.enableVibration(false);
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.setBypassDnd(true);
                nm.createNotificationChannel(ch);
            }
        }

        PendingIntent pi = abrirApp(ctx, 1); // alarma → con despertar completo

        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CANAL)
                .setSmallIcon(R.drawable.ic_stat_full)
                .setLargeIcon(logo(ctx)) // logo de la app grande, a la derecha
                .setColor(0xFFFFE500) // acento amarillo: el paquete blanco se ve sobre blanco
                .setContentTitle(titulo)
                .setContentText(texto)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setCategory(NotificationCompat.CATEGORY_ALARM)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setOngoing(true)
                .setAutoCancel(true)
                .setContentIntent(pi)
                .setFullScreenIntent(pi, true)
                .setTimeoutAfter(Math.max(dur, CORTE_MS)); // no se va antes que el sonido
        try {
            NotificationManagerCompat.from(ctx).notify(NOTIF_ID, b.build());
        } catch (SecurityException ignorar) {
        }
        // pantalla encendida ~10s para que se vea el aviso con el teléfono apagado
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            // The screen is woken only when it is off. The lock releases itself after 10 s.
            if (pm != null && !pm.isInteractive()) {
                pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP,
                        "fullcadete:pedido").acquire(10000L);
            }
        } catch (Exception ignorar) {
        }
    }

    // Canal viejo del AVISO cortito (de la base); ahora se borra.
    static final String CANAL_AVISOS = "avisos_base";
    // Canal nuevo de avisos (IMPORTANCE_HIGH = heads-up).
    static final String CANAL_AVISOS2 = "avisos_base2";

    // Avisito breve a la BASE (mensaje, recordatorio). Sin alarma ni
    // despierte: un toque corto para enterarse de que hay novedad.
    static void aviso(Context ctx, String titulo, String texto) {
        NotificationManager nm = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // borra el canal viejo y usa uno nuevo alto
            try { if (nm.getNotificationChannel(CANAL_AVISOS) != null) nm.deleteNotificationChannel(CANAL_AVISOS); } catch (Exception ig) {}
            if (nm.getNotificationChannel(CANAL_AVISOS2) == null) {
                NotificationChannel ch = new NotificationChannel(CANAL_AVISOS2, "Avisos de la base",
                        NotificationManager.IMPORTANCE_HIGH); // vuela arriba (el avisito es cortito, no molesta)
                ch.setDescription("Mensajes y recordatorios de la base (suenan fuerte)");
                ch.setSound(null, null); // el sonido lo disparamos nosotros
                ch.enableVibration(false); // la vibración la disparamos nosotros
                ch.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
                ch.setBypassDnd(true);
                nm.createNotificationChannel(ch);
            }
        }
        // A null or empty title is replaced by a default title.
        String t = (titulo == null || titulo.isEmpty()) ? "\uD83D\uDCE3 Aviso de la base" : titulo;
        NotificationCompat.Builder b = new NotificationCompat.Builder(ctx, CANAL_AVISOS2)
                .setSmallIcon(R.drawable.ic_stat_full)
                .setLargeIcon(logo(ctx)) // logo de la app grande, a la derecha
                .setColor(0xFFFFE500) // acento amarillo: el paquete blanco se ve sobre blanco
                .setContentTitle(t)
                .setContentText(texto)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(texto))
                .setPriority(NotificationCompat.PRIORITY_HIGH) // heads-up
                .setCategory(NotificationCompat.CATEGORY_MESSAGE)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setAutoCancel(true)
                .setContentIntent(abrirApp(ctx, 2));
        try {
            // Ids run from 5000 to 104999, so notices stack instead of replacing each other. They
            // never reuse NOTIF_ID, which is below 5000.
            NotificationManagerCompat.from(ctx).notify(5000 + (int) (System.currentTimeMillis() % 100000), b.build());
        } catch (SecurityException ignorar) {
        }
        // SIEMPRE el mismo toque de aviso (timbre por defecto de notificación),
        // NO el de pedido: alto y corto siempre (~4s).
        sonidoCorto(ctx.getApplicationContext(), 4000);
        // AVISO: una ráfaga corta (~2 s total), no el zumbido largo del despacho.
        try {
            Vibrator v = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
            // Repeat -1 plays it once: 500+250+500+250+500 = 2000 ms.
            long[] pat = {0, 500, 250, 500, 250, 500};
            if (v != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    v.vibrate(VibrationEffect.createWaveform(pat, -1));
                } else {
                    v.vibrate(pat, -1);
                }
            }
        } catch (Exception ignorar) {
        }
    }

    private static MediaPlayer corto;
    private static int volCorto = -1;

    // AVISO: sonido breve (avisa pero NO molesta: solo se escucha).
    private static synchronized void sonidoCorto(Context ctx, long dur) {
        // si justo está sonando la alarma fuerte, el aviso se calla (no pisarse)
        if (player != null && player.isPlaying()) return;
        // A notice arriving while one is sounding neither restarts nor extends it.
        if (corto != null) return; // ya está avisando
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        try {
            // forzar el volumen de la ALARMA a tope y garantizar que se OIGA
            if (am != null) {
                volCorto = am.getStreamVolume(AudioManager.STREAM_ALARM);
                am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0);
            }
            Uri uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            if (uri == null) uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
            corto = new MediaPlayer();
            // uso ALARM (no notification) para que se escuche fuerte aunque
            // haya otro audio de fondo
            corto.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            corto.setDataSource(ctx, uri);
            corto.setLooping(true); // toque en BUCLE hasta que lo frene el tope
            corto.prepare();
            corto.start();
        } catch (Exception e) {
            // On failure the volume raised above is put back.
            soltarCorto(ctx);
            return;
        }
        // This cut is not removed by parar(). It releases only this notice's player: if the alarm
        // already released it, or a newer notice took its place, it does nothing.
        MediaPlayer este = corto;
        h.postDelayed(() -> { if (corto == este) soltarCorto(ctx); }, dur); // tope: nunca suena más que esto
    }

    private static synchronized void soltarCorto(Context ctx) {
        if (corto != null) {
            try { corto.stop(); } catch (Exception ignorar) {}
            try { corto.release(); } catch (Exception ignorar) {}
            corto = null;
        }
        // restaurar el volumen (solo si nada más está sonando)
        if (volCorto >= 0 && (player == null || !player.isPlaying())) {
            try {
                AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
                if (am != null) am.setStreamVolume(AudioManager.STREAM_ALARM, volCorto, 0);
            } catch (Exception ignorar) {
            }
        }
        volCorto = -1;
    }

    private static void traerApp(Context ctx) {
        // Android bloquea startActivity desde background salvo con el permiso
        // de superposición; si lo dieron, traemos la app de frente.
        if (!Settings.canDrawOverlays(ctx)) return;
        try {
            Intent i = new Intent(ctx, MainActivity.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            i.putExtra("despertar", true);
            ctx.startActivity(i);
        } catch (Exception ignorar) {
        }
    }

    // Logo grande de la app (ícono lanzador) para la notificación.
    private static Bitmap logo(Context ctx) {
        try {
            return BitmapFactory.decodeResource(
                    ctx.getResources(), R.mipmap.ic_launcher);
        } catch (Exception e) {
            // A null icon just leaves the notification without a large icon.
            return null;
        }
    }
}
