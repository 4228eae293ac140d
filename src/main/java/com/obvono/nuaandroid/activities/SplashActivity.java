/*
 * Decides at launch whether to open the main activity, holding back when the installed WebView
 * provider fails a version check. canProceed is the shared gate. onCreate sets it from the check,
 * and it stays true when the feature flag is off. The dialog callbacks flip it and onStop resets
 * it to true. onResume calls launchMainActivity, which only starts the next screen while the gate
 * is open. Before the check, a url extra that parses as a URL is stored in UrlLimiterHolder.
 */
package com.obvono.nuaandroid.activities;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;

import app.core.BaseApplication;
import app.menu.adapter.UnsupportedWebViewDialogFragment;
import app.session.LoginState;
import app.session.UrlLimiterHolder;
import app.state.WebViewStatus;

import androidx.appcompat.app.AppCompatActivity;
import androidx.webkit.WebViewCompat;

import app.flags.FeatureFlag;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SplashActivity extends AppCompatActivity implements UnsupportedWebViewDialogFragment.WebViewDialogListener {

	/**
	 * Starts true so that, with the check disabled or passed, the first onResume proceeds straight
	 * away.
	 */
	public boolean canProceed = true;

	public final void launchMainActivity() {
		if (!canProceed) {
			return;
		}
		Intent intent = new Intent(this, BaseApplication.getMainActivityClass());
		// CLEAR_TOP with NEW_TASK, together with finish() below, keeps this splash out of the back
		// stack.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}

	@Override public void onContinue(UnsupportedWebViewDialogFragment fragment) {
		canProceed = true;
		launchMainActivity();
	}

	@Override
	public void onUpdate(UnsupportedWebViewDialogFragment fragment) {
		// With the gate closed, a later onResume only launches after onStop has reopened it, for
		// example once the user has left this activity.
		canProceed = false;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getIntent().getExtras() != null && getIntent().getExtras().get("url") != null) {
			UrlLimiterHolder urlLimiter = UrlLimiterHolder.INSTANCE;
			String url = getIntent().getExtras().get("url").toString();
			try {
				urlLimiter.url = new URL(url);
				if (!LoginState.getInstance().isLoggedIn()) {
					// Signed-out users are not redirected from here.
				}
			} catch (MalformedURLException e) {
				// An invalid url extra is ignored.
			}
		}
		if (FeatureFlag.isEnabled(17, this)) {
			WebViewStatus webViewResult = WebViewStatus.WEB_VIEW_VERSION_TOO_OLD;
			PackageInfo webViewPackage = WebViewCompat.getCurrentWebViewPackage(this);
			if (webViewPackage == null) {
				webViewResult = WebViewStatus.MISSING_WEB_VIEW_PACKAGE;
			} else if (!(webViewPackage.packageName.equals("com.android.chrome")
					|| webViewPackage.packageName.equals("com.android.webview")
					|| webViewPackage.packageName.equals("com.google.android.webview"))) {
				webViewResult = WebViewStatus.UNKNOWN_WEB_VIEW_PACKAGE;
			} else {
				// Requires exactly four dot-separated parts and captures the first as the major
				// version: "60.0.3112.107" gives 60 and OK, "51.0.2704.81" from com.android.chrome
				// gives CHROME_VERSION_TOO_OLD, and a three-part name gives UNMATCHED_VERSION.
				Pattern pattern = Pattern.compile("([0-9]+)\\.[^.]+\\.[^.]+\\.[^.]+");
				Matcher matcher = pattern.matcher(webViewPackage.versionName);
				if (!matcher.matches()) {
					webViewResult = WebViewStatus.UNMATCHED_VERSION;
				} else {
					int version = Integer.parseInt(matcher.group(1), 10);
					// The major version must be at least 52.
					if (version >= 52) {
						webViewResult = WebViewStatus.OK;
					} else if (webViewPackage.packageName.equals("com.android.webview")
							|| webViewPackage.packageName.equals("com.google.android.webview")) {
						webViewResult = WebViewStatus.WEB_VIEW_VERSION_TOO_OLD;
					} else {
						webViewResult = WebViewStatus.CHROME_VERSION_TOO_OLD;
					}
				}
			}

			boolean validWebView = (webViewResult == WebViewStatus.OK);

			// The tag lookup keeps a second dialog from being added when onCreate runs again, such
			// as after recreation.
			if (!validWebView
					&& getSupportFragmentManager().findFragmentByTag("UNSUPPORTED_WEB_VIEW_TAG") == null) {
				UnsupportedWebViewDialogFragment dialogFragment = new UnsupportedWebViewDialogFragment();

				Bundle arguments = new Bundle();
				arguments.putSerializable("EXTRA_WEB_VIEW_RESULT", webViewResult);
				dialogFragment.setArguments(arguments);

				// Show the dialog under its tag.
				dialogFragment.show(getSupportFragmentManager(), "UNSUPPORTED_WEB_VIEW_TAG");
			}

			canProceed = validWebView;
		}
	}

	@Override public void onResume() {
		super.onResume();
		launchMainActivity();
	}

	@Override public void onStop() {
		super.onStop();
		// Reopens the gate so the next onResume after coming back launches the main activity.
		canProceed = true;
	}
}
