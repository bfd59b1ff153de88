/*
 * The app's only screen: a WebView that shows assets/index.html and hands the page a bridge
 * object. Through it the page loads and saves the whole state in RecipeDatabase, checks a licence
 * key with LicenseVerifier and sets or clears reminders with TimerReceiver. The free recipe limit
 * is held here, not in the page. Started with TimerReceiver.ACTION_OPEN, the page shows its
 * reminders.
 */
package de.dalvonor.privat;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import org.json.JSONException;
import org.json.JSONObject;

/** Startbildschirm: die App-Seite im WebView mit Anbindung an Datenbank, Lizenz und Erinnerungen. */
public final class MainActivity extends Activity {
    static final String BRIDGE = "Android";
    static final String PAGE = "file:///android_asset/index.html";
    private static final String PREFS = "lizenz";

    private RecipeDatabase database;
    private WebView web;
    // Only a key that verifies again at this start counts.
    private volatile LicenseVerifier.Result license;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        database = new RecipeDatabase(this);
        license = LicenseVerifier.verify(getSharedPreferences(PREFS, MODE_PRIVATE).getString("key", ""));
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        web.addJavascriptInterface(new Bridge(), BRIDGE);
        setContentView(web);
        web.loadUrl(TimerReceiver.ACTION_OPEN.equals(getIntent().getAction()) ? PAGE + "#zeitplan" : PAGE);
        TimerReceiver.ensureChannel(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !TimerReceiver.notificationsAllowed(this)) {
            requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 1);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        // Die Seite ist schon geladen: nur zu den Erinnerungen springen, Eingaben bleiben.
        if (TimerReceiver.ACTION_OPEN.equals(intent.getAction())) web.evaluateJavascript("zeitplan()", null);
    }

    @Override
    protected void onDestroy() {
        database.close();
        super.onDestroy();
    }

    private static String describe(LicenseVerifier.Result result) {
        try {
            return new JSONObject().put("valid", result.valid).put("error", result.error)
                    .put("edition", result.edition).put("serial", result.serial)
                    .put("issued", result.issued).put("name", result.name).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int recipeCount(String json) {
        try {
            return new JSONObject(json).getJSONArray("recipes").length();
        } catch (Exception e) {
            // Ungültiges lehnt RecipeDatabase.save ohnehin ab.
            return 0;
        }
    }

    /** Von der Seite als window.Android aufgerufen (auf dem JavaBridge-Thread). */
    final class Bridge {
        @JavascriptInterface
        public String load() {
            return database.load();
        }

        @JavascriptInterface
        public boolean save(String json) {
            if (BuildConfig.LICENSE_REQUIRED && !license.valid
                    && recipeCount(json) > LicenseVerifier.FREE_RECIPE_LIMIT) return false;
            return database.save(json);
        }

        /** Prüft einen eingegebenen Schlüssel; nur ein gültiger wird behalten. */
        @JavascriptInterface
        public String license(String key) {
            LicenseVerifier.Result result = LicenseVerifier.verify(key);
            if (result.valid) {
                getSharedPreferences(PREFS, MODE_PRIVATE).edit().putString("key", result.normalizedKey).apply();
                license = result;
            }
            return describe(result);
        }

        @JavascriptInterface
        public String licenseState() {
            return describe(license);
        }

        /** Anzahl der gesetzten Erinnerungen, -1 wenn die Liste nicht lesbar ist. */
        @JavascriptInterface
        public int schedule(String json) {
            try {
                return TimerReceiver.schedule(MainActivity.this, json);
            } catch (JSONException e) {
                return -1;
            }
        }

        @JavascriptInterface
        public void cancel() {
            TimerReceiver.cancel(MainActivity.this);
        }
    }
}
