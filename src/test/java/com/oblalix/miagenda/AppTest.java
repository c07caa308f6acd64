/*
 * Robolectric tests that build MainActivity and NotifService directly and check their visible
 * effects. These are the WebView's last loaded URL, the permission requested, the JavaScript sent
 * to the page and the notification each push message posts.
 */
package com.oblalix.miagenda;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.webkit.WebView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    static final String SERVIDOR = "https://agenda.example.com/";
    /**
     * JUnit makes a new test instance per test, so each test gets a fresh service.
     */
    NotifService s = Robolectric.buildService(NotifService.class).create().get();

    static ShadowWebView web(MainActivity a) {
        return shadowOf((WebView) shadowOf(a).getContentView());
    }

    /**
     * Delivers the message and reads back the notification posted under the given tag with id 0.
     * It flattens it to channel|title|text|abrir extra, where a missing extra shows as null.
     */
    String aviso(RemoteMessage m, String tag) {
        s.onMessageReceived(m);
        Notification n = shadowOf(s.getSystemService(NotificationManager.class)).getNotification(tag, 0);
        return n.getChannelId() + "|" + n.extras.get(Notification.EXTRA_TITLE) + "|"
                + n.extras.get(Notification.EXTRA_TEXT) + "|" + shadowOf(n.contentIntent).getSavedIntent().getStringExtra("abrir");
    }

    @Test
    public void abreLaAgenda() {
        MainActivity a = Robolectric.setupActivity(MainActivity.class);
        // With no abrir extra the bare server URL loads, so the servidor resource must equal
        // SERVIDOR.
        assertEquals(SERVIDOR, web(a).getLastLoadedUrl());
        assertEquals("android.permission.POST_NOTIFICATIONS", shadowOf(a).getLastRequestedPermission().requestedPermissions[0]);
    }

    @Test
    public void abreElDestinoDelAviso() {
        var c = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra("abrir", "c1")).setup();
        assertEquals(SERVIDOR + "?abrir=c1", web(c.get()).getLastLoadedUrl());
        // newIntent goes through onNewIntent, which reloads the page for the new id.
        c.newIntent(new Intent().putExtra("abrir", "c2"));
        assertEquals(SERVIDOR + "?abrir=c2", web(c.get()).getLastLoadedUrl());
    }

    @Test
    public void elTokenLlegaALaPaginaSoloConPantalla() {
        var c = Robolectric.buildActivity(MainActivity.class).setup();
        s.onNewToken("t:1");
        assertEquals("registrarPush(\"t:1\",\"granted\")", web(c.get()).getLastEvaluatedJavascript());
        c.destroy();
        assertNull(MainActivity.actual);
        // MainActivity.actual is now null, so this passes only if the service drops the token
        // without throwing.
        s.onNewToken("t:2");
    }

    @Test
    public void avisos() {
        // A data id sets both the notification tag and the abrir extra.
        assertEquals("avisos|Tarea|Hoy|c1", aviso(new RemoteMessage.Builder("x").addData("id", "c1")
                .addData("title", "Tarea").addData("body", "Hoy").build(), "c1"));
        // An empty message falls back to the title "Mi Agenda Digital" and the tag "agenda", with
        // no text and no abrir extra.
        assertEquals("avisos|Mi Agenda Digital||null", aviso(new RemoteMessage.Builder("x").build(), "agenda"));
        // The gcm.n. title and body take precedence over the data body. The id "../x" is rejected,
        // giving the "agenda" tag and no abrir extra.
        assertEquals("avisos|Circular|Junta|null", aviso(new RemoteMessage.Builder("x").addData("gcm.n.e", "1")
                .addData("gcm.n.title", "Circular").addData("gcm.n.body", "Junta").addData("id", "../x")
                .addData("body", "no").build(), "agenda"));
    }
}
