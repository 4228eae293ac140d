/*
 * Displays the file at a url extra in a WebView and lets the user save it to the public Downloads
 * directory through the system DownloadManager. The save button calls checkPermissionAndDownload,
 * which either downloads at once or requests storage permission; once the permission is granted,
 * onRequestPermissionsResult makes the same choice. useGeneratedFileName picks the route:
 * downloadFromUrl saves fileUrl under a timestamped name, while downloadFromInfo reads
 * downloadInfo, which must be set before that route runs. Each route registers
 * downloadCompleteReceiver, which closes the activity when the download completes.
 */
package com.obvono.nuaandroid.activities.common;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.URLUtil;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.belmetra.WebViewHostActivity;
import app.web.activity.file.FileDownloadListener;
import app.web.activity.file.FileWebViewClient;

import com.obvono.jinga.prod.R;

import pub.devrel.easypermissions.AppSettingsDialog;

import timber.log.Timber;

public class FileViewActivity extends WebViewHostActivity {

	/**
	 * Passed to requestPermissions and checked again in onRequestPermissionsResult, so both sides
	 * use this one value.
	 */
	public static final int PERMISSION_REQUEST_CODE = 0;
	public Toolbar toolbar;
	public ProgressBar progressBar;
	public WebView webView;

	public String fileUrl;

	public Button saveButton;

	public DownloadInfo downloadInfo;
	public Boolean useGeneratedFileName = true;

	public BroadcastReceiver downloadCompleteReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// With a named download the activity finishes on any broadcast received here; the
			// completion check below still runs and shows the toast as well.
			if (!useGeneratedFileName)
				finish();

			String action = intent.getAction();
			if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
				String message = String.format(getResources().getString(R.string.document_download_no_name_complete));
				Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
				finish();
			}
		}
	};

	@Override
	public WebView getWebView() {
		return webView;
	}

	public final void checkPermissionAndDownload(Activity activity) {
		// WRITE_EXTERNAL_STORAGE is only checked up to API 28; from API 29 the download starts
		// without it.
		boolean permissionNeeded = Build.VERSION.SDK_INT <= Build.VERSION_CODES.P;
		int permissionCheck = ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		if (permissionNeeded == false || permissionCheck == PackageManager.PERMISSION_GRANTED) {
			if (useGeneratedFileName)
				downloadFromUrl();
			else
				downloadFromInfo();
		} else {
			ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
					PERMISSION_REQUEST_CODE);
		}
	}

	public final void downloadFromInfo() {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadInfo.url));
		request.setMimeType(downloadInfo.mimeType);
		// The WebView's cookies for this url are sent so the DownloadManager request carries the
		// same session, and the User-Agent matches the one recorded for the download.
		String cookies = CookieManager.getInstance().getCookie(downloadInfo.url);
		request.addRequestHeader("cookie", cookies);
		request.addRequestHeader("User-Agent", downloadInfo.userAgent);
		// The name comes from the url, the Content-Disposition header and the MIME type, and
		// serves as both the notification title and the file name in Downloads.
		String filename = URLUtil.guessFileName(downloadInfo.url, downloadInfo.contentDisposition, downloadInfo.mimeType);
		request.setTitle(filename);
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, filename);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		dm.enqueue(request);
		registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	public final void downloadFromUrl() {
		DownloadManager.Request request = new DownloadManager.Request(Uri.parse(fileUrl));
		String cookies = CookieManager.getInstance().getCookie(fileUrl);
		request.addRequestHeader("cookie", cookies);
		request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
		// No name is known on this route, so the file is saved as "production-" followed by the
		// current time in milliseconds, giving each save a distinct name without an extension.
		request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, "production-".concat(String.valueOf(System.currentTimeMillis())));
		DownloadManager dm = (DownloadManager) getSystemService(DOWNLOAD_SERVICE);
		dm.enqueue(request);
		registerReceiver(downloadCompleteReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_file_view);
		// The launching intent must carry a "url" string extra; fileUrl is loaded in onPostCreate
		// and used by downloadFromUrl.
		fileUrl = getIntent().getExtras().getString("url");
		webView = findViewById(R.id.fileView);
		progressBar = findViewById(R.id.progressBar);
		toolbar = findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		saveButton = findViewById(R.id.save_button);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				checkPermissionAndDownload(FileViewActivity.this);
				// Fades the button out over 500 ms and then sets it GONE so it can't be tapped
				// again or keep its space; this happens even when permission still has to be
				// asked.
				saveButton.animate().alpha(0).setDuration(500).setListener(new AnimatorListenerAdapter() {
					@Override
					public void onAnimationEnd(Animator animation) {
						saveButton.setVisibility(View.GONE);

					}
				});
			}
		});
	}

	@Override
	public void onDestroy() {
		try {
			unregisterReceiver(downloadCompleteReceiver);
		} catch (IllegalArgumentException e) {
			// The receiver is only registered once a download has started.
			Timber.d("Tried to unregister the onDownloadComplete handler for Download but it was not registered. No big deal.");
		}
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				finish();
				break;
			default:
				break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Built-in zoom without the on-screen controls leaves pinch zoom working, and overview
		// mode with a wide viewport fits the page to the screen width.
		webView.getSettings().setAllowFileAccess(true);
		webView.getSettings().setBuiltInZoomControls(true);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setLoadWithOverviewMode(true);
		webView.getSettings().setUseWideViewPort(true);
		// The download listener and client are set before loadUrl so the first load already goes
		// through them.
		webView.setDownloadListener(new FileDownloadListener(this, this));
		webView.setWebViewClient(new FileWebViewClient(this));
		webView.loadUrl(fileUrl);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		if (requestCode == PERMISSION_REQUEST_CODE) {
			// Only the first result is read, since checkPermissionAndDownload asks for a single
			// permission.
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				if (useGeneratedFileName)
					downloadFromUrl();
				else
					downloadFromInfo();
			} else {
				String title = getString(R.string.title_settings_dialog);
				String documentPermissionDenied = getString(R.string.document_download_permission_denied);
				String settingText = getString(R.string.setting);
				String cancelText = getString(R.string.cancel);
				new AppSettingsDialog.Builder(this).setRationale(documentPermissionDenied).setTitle(title)
						.setPositiveButton(settingText).setNegativeButton(cancelText).build().show();
				finish();
			}
		}
	}

	/**
	 * Holds the request details read by downloadFromInfo; as an inner class, each instance is tied
	 * to its FileViewActivity.
	 */
	public class DownloadInfo {

		public String url;
		public String userAgent;
		public String contentDisposition;
		public String mimeType;


		public DownloadInfo(String url, String userAgent, String contentDisposition, String mimeType, long contentLength) {
			this.url = url;
			this.userAgent = userAgent;
			this.contentDisposition = contentDisposition;
			this.mimeType = mimeType;
		}
	}

}
