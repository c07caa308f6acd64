package com.oblalix.miagenda;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/** Recibe mensajes de FCM y los muestra como notificaciones con estilo propio. */
public class NotifService extends FirebaseMessagingService {
    static final String CANAL = "avisos";

    /** Crea el canal de notificaciones una sola vez (Android 8+). */
    static void crearCanal(Context c) {
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager nm = c.getSystemService(NotificationManager.class);
            // This runs on every message. After the first creation, the lookup makes it a no-op.
            if (nm != null && nm.getNotificationChannel(CANAL) == null) {
                NotificationChannel ch = new NotificationChannel(CANAL,
                        "Avisos de la agenda", NotificationManager.IMPORTANCE_HIGH);
                ch.setDescription("Mensajes, avisos y novedades de la agenda");
                nm.createNotificationChannel(ch);
            }
        }
    }

    /** Acepta únicamente ids cortos y seguros (alfanuméricos) como destino. */
    static String limpiarId(String raw) {
        // matches() tests the whole string. Anything else, including null, yields "", so no
        // "abrir" extra is set and the tag becomes "agenda".
        return raw != null && raw.matches("[A-Za-z0-9]{1,64}") ? raw : "";
    }

    @Override
    public void onMessageReceived(RemoteMessage m) {
        // Se priorizan los campos "data"; si no traen título se usa la notificación del mensaje
        Map<String, String> dt = m.getData();
        String id = limpiarId(dt.get("id"));
        String title = dt.get("title");
        String body = dt.get("body");
        String tag = dt.get("tag");
        // If data lacks a title, the data body is discarded too and both come from the
        // notification payload.
        if ((title == null || title.isEmpty()) && m.getNotification() != null) {
            title = m.getNotification().getTitle();
            body = m.getNotification().getBody();
        }
        if (title == null || title.isEmpty()) title = "Mi Agenda Digital";
        if (body == null) body = "";
        // Agrupa por destinatario: cada uno ve sus últimos avisos, no decenas apiladas
        if (tag == null || tag.isEmpty()) tag = id.isEmpty() ? "agenda" : id;

        crearCanal(this);
        Intent intent = new Intent(this, MainActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (!id.isEmpty()) intent.putExtra("abrir", id); // la app se abre ya en ese destino
        // Request code differs per tag and id, so each destination keeps its own PendingIntent.
        // FLAG_UPDATE_CURRENT refreshes the "abrir" extra when one is reused.
        PendingIntent pi = PendingIntent.getActivity(this, (tag + id).hashCode(), intent,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= 26) {
            b = new Notification.Builder(this, CANAL);
        } else {
            // Antes de Android 8 el sonido/vibración se gobierna por prioridad y defaults
            b = new Notification.Builder(this)
                    .setPriority(Notification.PRIORITY_HIGH)
                    .setDefaults(Notification.DEFAULT_ALL);
        }
        b.setSmallIcon(R.drawable.ic_notif)
                .setColor(0xFF21227F)
                .setContentTitle(title)
                .setContentText(body)
                .setStyle(new Notification.BigTextStyle().bigText(body))
                .setAutoCancel(true)
                .setContentIntent(pi);
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // With a fixed id 0, a new message with the same tag replaces the earlier notification.
        // Without notification permission, it is dropped silently.
        try { nm.notify(tag, 0, b.build()); } catch (SecurityException ignored) {} // sin permiso de avisos
    }

    @Override
    public void onNewToken(String token) {
        // Token nuevo o rotado: se envía si la actividad principal está activa
        MainActivity a = MainActivity.actual;
        // With no active activity, the token is not sent.
        if (a != null) a.enviarToken(token, "granted");
    }
}
