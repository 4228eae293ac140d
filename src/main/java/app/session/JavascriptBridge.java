/*
 * Receives JSON messages posted from page JavaScript and turns each into app actions: updating
 * shared stores and login state, publishing navigation events, starting activities and toggling
 * UI. Each message carries a name that selects a branch. Most branches read a data object whose
 * required fields throw JSONException when absent, and the single catch logs and swallows it. The
 * bridge is built either around a Turbolinks visitor and base URL or around a bare activity, and
 * branches that need an activity prefer the visitor's. UI work is handed to the handler or to
 * runOnUiThread because interface methods are called off the main thread.
 */
package app.session;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import app.di.modules.MainHandlerQualifier;
import app.location.VisitAction;
import app.turbo.TurboVisitor;

import com.obvono.nuaandroid.activities.common.InAppMessageActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.koin.core.qualifier.TypeQualifier;
import org.koin.java.KoinJavaComponent;

import kotlin.Lazy;
import kotlin.jvm.JvmClassMappingKt;
import timber.log.Timber;

public class JavascriptBridge {
    public final Context context;
    /**
     * Koin lazies resolve their dependency on the first getValue, not at construction.
     */
    public final Lazy<BiometricController> loginService = KoinJavaComponent.inject(BiometricController.class);
    public final Lazy<SessionPulse> sessionPulse = KoinJavaComponent.inject(SessionPulse.class);

    public final Lazy<Handler> handler = KoinJavaComponent.inject(Handler.class,
            new TypeQualifier(JvmClassMappingKt.getKotlinClass(MainHandlerQualifier.class)));
    public String baseUrl;
    public TurboVisitor session;
    public Activity activity;

    /**
     * Visitor form: session and baseUrl are set, and activity stays null unless assigned later.
     */
    public JavascriptBridge(Context context, TurboVisitor session, String baseUrl) {
        this.context = context;
        this.session = session;
        this.baseUrl = baseUrl;
    }

    /**
     * Activity form: session and baseUrl stay null, so visitProposed stores no baseURL and token
     * registration gets a null session.
     */
    public JavascriptBridge(Context context, Activity activity) {
        this.context = context;
        this.activity = activity;
    }

    /**
     * The WebView calls this on a background thread, not the UI thread. A payload that is not JSON
     * or lacks a name is logged in full and dropped.
     */
    @JavascriptInterface public void postMessage(final String stringifiedJson) {
        String name = null;
        try {
            JSONObject json = new JSONObject(stringifiedJson);
            name = json.getString("name");

            // As on the error path, a loginAttempt logs only its name, never its payload.
            if(name.equals("loginAttempt")) {
                Timber.i("postMessage %s", name);
            } else {
                Timber.i("postMessage %s", stringifiedJson);
            }

            switch (name) {
                case "openVideoConsultationRoom": {
                    JSONObject data = json.getJSONObject("data");
                    VideoConsultationConfigStore.getInstance().updateConfig(data);
                    break;
                }
                case "loginAttempt":
                    // The credential values are not used here; after the presence check the branch
                    // only resolves the lazily injected controller.
                    JSONObject data = json.getJSONObject("data");
                    // throws when the credentials are missing
                    data.getString("password");
                    data.getString("email");
                    loginService.getValue();
                    break;
                case "onLoginSuccessful":
                    // Set directly rather than through setLoggedIn, so observers are not notified;
                    // setLoggedIn would not notify for this transition anyway.
                    LoginState.getInstance().loggedIn = Boolean.TRUE;
                    TokenRegistrar tokenRegistrar = new TokenRegistrar(context, session);
                    tokenRegistrar.registerTokenForUser();
                    break;
                case "onLogoutSuccessful":
                    // logOut clears the flag without notifying observers, unlike
                    // setLoggedIn(false) called while logged in.
                    LoginState.getInstance().logOut();
                    sessionPulse.getValue().stop();
                    break;
                case "buildMenu": {
                    JSONObject menuData = json.getJSONObject("data");
                    MenuStore.getInstance().updateMenu(menuData);
                    break;
                }
                case "returnToDashboard":
                    // The launch runs later on the injected handler rather than on the JavaScript
                    // callback thread.
                    handler.getValue().post(new DashboardLauncher(this));
                    break;
                case "visitProposed":
                    JSONObject visitProposedData = json.getJSONObject("data");
                    // With the activity-form constructor baseUrl is null, and JSONObject.put with
                    // a null value removes baseURL instead of storing it.
                    visitProposedData.put("baseURL", this.baseUrl);
                    NavigationEventBus.getInstance().publish(new VisitAction(visitProposedData));
                    break;
                case "showInAppMessage":
                    // optJSONObject yields null when data is absent or is not an object, which
                    // takes the warning branch instead of throwing.
                    JSONObject inAppMessageData = json.optJSONObject("data");
                    if(inAppMessageData != null) {
                        Timber.d("In app message response from server, json = %s", stringifiedJson);
                        String html = json.getJSONObject("data").getString("html");
                        String onLoad = json.getJSONObject("data").getString("onLoad");
                        // The JSON key is spelled backgroundColor, while the intent extra is named
                        // backgroundColour.
                        String backgroundColour = json.getJSONObject("data").getString("backgroundColor");
                        Intent intent = new Intent(context, InAppMessageActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.putExtra("html", html);
                        intent.putExtra("onLoad", onLoad);
                        intent.putExtra("backgroundColour", backgroundColour);
                        // If a visitor exists, its activity is used even when it is null; the
                        // bridge's own activity is a fallback only when there is no visitor.
                        Activity activity = this.session != null
                                ? this.session.activity
                                : this.activity;
                        if (activity != null) activity.startActivity(intent);
                        else Timber.w("No activity found");
                    } else {
                        Timber.w("No in app message from server, response from server, json = %s", stringifiedJson);
                    }
                    break;
                case "updateCart":
                    JSONObject cartResponseBody = json.optJSONObject("data");
                    if(cartResponseBody != null) {
                        Timber.d("Updating cart = %s", stringifiedJson);
                        // CartStore.updateCart throws when cart_path or quantity is missing, and
                        // the exception lands in the catch below.
                        CartStore.InstanceHolder.INSTANCE.updateCart(json.getJSONObject("data"));
                    } else {
                        Timber.w("No cart data received from server, response from server, json = %s", stringifiedJson);
                    }
                    break;
                case "hideCart":
                    CartStore.InstanceHolder.INSTANCE.clear();
                    break;
                case "openApp":
                    openExternalUrl(json.getJSONObject("data"));
                    break;
                case "registerFcmTokenForUserResponse":
                    JSONObject tokenResponseBody = json.getJSONObject("data");
                    // A missing success field throws; otherwise the value only changes the log
                    // level.
                    boolean success = tokenResponseBody.getBoolean("success");
                    if(success) {
                        Timber.d("Token response from server, json = %s", stringifiedJson);
                    } else {
                        Timber.w("Could not save token to server, response from server, json = %s", stringifiedJson);

                    }
                    break;
                 case "hideBackButton":
                    JSONObject hideBackButtonData = json.getJSONObject("data");
                    // A false result does nothing; nothing here ever shows the button again.
                    boolean hideBackButton = hideBackButtonData.getBoolean("result");
                    if(hideBackButton) {
                        Activity activity = this.session != null
                                ? this.session.activity
                                : this.activity;
                        if(activity != null) {
                            // Toolbar changes must happen on the UI thread, hence runOnUiThread.
                            activity.runOnUiThread(new HideBackButtonTask(activity));
                        }
                    }
                     break;
                case "dismissModal":
                    // Without data the modal closes by publishing a resetRoot action; with data
                    // present it must be an object, or getJSONObject throws.
                    if (json.has("data")) {
                        NavigationEventBus.getInstance().publish(new VisitAction(json.getJSONObject("data")));
                    } else {
                        JSONObject action = new JSONObject();
                        action.put("action", "resetRoot");
                        NavigationEventBus.getInstance().publish(new VisitAction(action));
                    }
                    break;
                // Recognized names with no work, listed so they do not reach the missing-handler
                // warning.
                case "isLoggedIn":
                    break;
                case "onLogoutFailed":
                    break;
                default:
                    Timber.w("Missing handler for json='%s'", stringifiedJson);
            }
        } catch (JSONException e) {
            // A login attempt carries the password, so only its name is logged.
            Timber.e(e, "json='%s'", "loginAttempt".equals(name) ? name : stringifiedJson);
        }
    }

    /**
     * Opens a URL with ACTION_VIEW, optionally pinned to a package and carrying string extras. If
     * nothing can handle it, the appMissingError text is shown as a toast. The url field is
     * required.
     */
    public final void openExternalUrl(JSONObject json) throws JSONException {
        String url = json.getString("url");
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // NEW_TASK is needed because context may be a non-activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(url));

        if (json.has("extras")) {
            // extras is read with getString and parsed again, so it may arrive as a JSON array or
            // as a string holding one; each element needs key and value strings.
            JSONArray extras = new JSONArray(json.getString("extras"));
            for (int i = 0; i < extras.length(); i++) {
                JSONObject keyValue = extras.getJSONObject(i);
                intent.putExtra(keyValue.getString("key"), keyValue.getString("value"));
            }
        }

        String packageName = null;
        if (json.has("packageName")) {
            packageName = json.getString("packageName");
        }
        if (packageName != null) {
            // Pinning to a package makes the first attempt throw ActivityNotFoundException when
            // that app is absent.
            intent.setPackage(packageName);
        }

        boolean failed;
        try {
            context.startActivity(intent);
            failed = false;
        } catch (ActivityNotFoundException e) {
            failed = true;
        }

        if (failed) {
            // Example: packageName is set and that app is not installed, so the second try lets
            // any other handler of the URL open it, and the toast appears only if that also fails.
            intent.setPackage(null);
            // retry without the package restriction only when one was set
            if (packageName != null) {
                try {
                    context.startActivity(intent);
                    failed = false;
                } catch (ActivityNotFoundException e1) {
                    failed = true;
                }
            }
            if (failed) {
                // appMissingError is read only on failure; if it is absent it throws
                // JSONException, which postMessage catches and logs, and no toast is shown.
                String error = json.getString("appMissingError");
                Toast.makeText(context, error, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
