/*
 * Shows the server's agenda page in a JavaScript-enabled WebView and hands that page the Firebase
 * push token. Each launch or new intent loads the server URL, adding "?abrir=<id>" when the intent
 * carries an id that NotifService.limpiarId leaves non-empty. After the Firebase app is set up,
 * notification permission is checked or requested. The token fetch then follows and ends in a call
 * to the page's registrarPush function. The static actual field lets other code reach the live
 * activity to pass it a later token.
 */
package com.oblalix.miagenda;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.messaging.FirebaseMessaging;

import org.json.JSONObject;

/** La agenda del servidor en un WebView, que recibe el registro de avisos. */
public class MainActivity extends Activity {
    /**
     * Set in onCreate and cleared in onDestroy only while it still points at this instance, so
     * destroying an older activity cannot clear a newer one.
     */
    static MainActivity actual;
    private WebView web;

    @Override
    protected void onCreate(Bundle estado) {
        super.onCreate(estado);
        actual = this;
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.setWebViewClient(new WebViewClient());
        setContentView(web);
        abrir(getIntent());
        // initializeApp fails if a default app already exists, so it runs only when none has been
        // created.
        if (FirebaseApp.getApps(this).isEmpty()) {
            FirebaseApp.initializeApp(this, new FirebaseOptions.Builder()
                    .setApplicationId(getString(R.string.google_app_id)).setApiKey(getString(R.string.google_api_key))
                    .setProjectId(getString(R.string.project_id)).setGcmSenderId(getString(R.string.gcm_defaultSenderId))
                    .setStorageBucket(getString(R.string.google_storage_bucket)).build());
        }
        String p = Manifest.permission.POST_NOTIFICATIONS;
        // From API 33 onward a missing permission is requested first, and the token is fetched in
        // onRequestPermissionsResult. Otherwise it is fetched at once as "granted".
        if (Build.VERSION.SDK_INT >= 33 && checkSelfPermission(p) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{p}, 1);
        } else pedirToken("granted");
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        abrir(intent);
    }

    private void abrir(Intent intent) {
        String id = NotifService.limpiarId(intent.getStringExtra("abrir"));
        web.loadUrl(getString(R.string.servidor) + (id.isEmpty() ? "" : "?abrir=" + id));
    }

    @Override
    public void onRequestPermissionsResult(int codigo, String[] permisos, int[] res) {
        // An empty result array, as from a cancelled request, counts as denied.
        pedirToken(res.length > 0 && res[0] == PackageManager.PERMISSION_GRANTED ? "granted" : "denied");
    }

    private void pedirToken(String permiso) {
        FirebaseMessaging.getInstance().getToken().addOnSuccessListener(t -> enviarToken(t, permiso));
    }

    /**
     * Package-private so NotifService can forward tokens. JSONObject.quote makes each value a
     * JavaScript string literal, so token t:1 becomes registrarPush("t:1","granted").
     */
    void enviarToken(String token, String permiso) {
        // onNewToken llega en otro hilo
        runOnUiThread(() -> web.evaluateJavascript("registrarPush(" + JSONObject.quote(token)
                + "," + JSONObject.quote(permiso) + ")", null));
    }

    @Override
    protected void onDestroy() {
        if (actual == this) actual = null;
        super.onDestroy();
    }
}
