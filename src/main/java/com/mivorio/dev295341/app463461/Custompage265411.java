/*
 * Shows a web page inside the app, loading an asset page named by an intent extra, restored
 * WebView state, or a default URL from resources. PageWebViewClient decides for each navigation
 * whether an external app, via an intent, or the WebView itself handles it. It remembers the last
 * handled URL so that an about:blank navigation can replay it. PageChromeClient answers
 * geolocation prompts from runtime permissions and parks the WebView callback until
 * onRequestPermissionsResult. The fields currentUrl, pageLoading, resumed and refreshItem tie the
 * client callbacks to the lifecycle, the error dialog and the refresh menu item.
 */
package com.mivorio.dev295341.app463461;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions.Callback;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Custompage265411 extends MivorioActivity
{
    /**
     * Requested together under request code 1, which onRequestPermissionsResult matches before
     * answering the pending geolocation callback.
     */
    private static String[] locationPermissions =
            {Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * Static, so every instance shares it; here it is used only by isParentReachable.
     */
    private static ParentChecker helper = new ParentChecker();

	private final class PageWebViewClient extends WebViewClient
	{
        /**
         * URL most recently routed or handed to the WebView, replayed by the about:blank branch of
         * handleUrl; it starts empty, and shouldOverrideUrlLoading can set it to null.
         */
        String lastUrl = "";

		@Override
		public void onLoadResource(WebView view, String url)
		{
		}

		private boolean handleUrl(WebView view, Uri uri)
		{
			String scheme = uri.getScheme();
			String urlStr = uri.toString();

			// Handle Special Mivorio scheme
			if (UriUtils.isMivorioUri(uri))
			{
				// The URL is consumed whether or not the helper managed to open it; a failure only
				// adds a toast.
				if (!IntentHelper.handleMivorioUri(Custompage265411.this, uri))
				{
					Toast.makeText(
						getApplicationContext(),
						getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
						Toast.LENGTH_SHORT).show();
				}
				// Recorded so that a later about:blank navigation can route this custom-scheme URL
				// through handleUrl again.
				lastUrl = uri.toString();
				return true;
			}

			// Handle special cases
			if ("tel".equals(scheme))
			{
				// The tel URI is converted by UriUtils.toPhoneUri before being prepared, and
				// ACTION_DIAL opens the dialer without placing a call. This and the following
				// scheme branches fall through to the final return true.
				openIntentWithToast(Intent.ACTION_DIAL, IntentFactory.prepare(UriUtils.toPhoneUri(uri), 5432), R.string.dialer_not_available);
			}
			else if (!handleUnknownSchemes && ("sms".equals(scheme) || "smsto".equals(scheme)))
			{
				// SMS schemes are taken here only while handleUnknownSchemes is false; when it is
				// true they go to the generic resolver below.
				openWithIntent(IntentFactory.prepare(uri, 5432), scheme);
			}
			else if ("mailto".equals(scheme))
			{
				openIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_email_clients_configured);
			}
			else if ("geo".equals(scheme))
			{
				openIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5418), R.string.no_app_found_to_open_map_location);
			}
			else if ("market".equals(scheme))
			{
				openIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5432), R.string.no_app_found_to_open_market_link);
			}
			else if ("vnd.youtube".equals(scheme))
			{
				openIntentWithToast(Intent.ACTION_VIEW, IntentFactory.prepare(uri, 5383), R.string.no_app_found_to_open_url);
			}
			else if (handleUnknownSchemes)
			{
                // Resolve the unknown uri
                Uri intentUri = null;
                // Declared outside the try so the catch can tell whether IntentFactory.resolve
                // succeeded before the failure.
                String intentUriStr = null;

                try
                {
                    // Let the WebView load uris it can handle itself
                    if (UriUtils.isWebUri(uri))
                    {
                        // Web URIs stay in the WebView, and they are recorded so an error replay
                        // reloads them.
                        lastUrl = urlStr;
                        return false;
                    }

                    // Resolution may throw on bad data, which falls to the outer catch.
                    intentUri = IntentFactory.resolve(uri);
                    intentUriStr = intentUri.toString();
                    try
                    {
                        // A missing target app only raises a toast; the resolved URL is still
                        // recorded and consumed.
                        IntentHelper.openUrl(view.getContext(), intentUriStr);
                    }
                    catch (ActivityNotFoundException ex)
                    {
                        // App not found
                        Toast.makeText(
							getApplicationContext(),
							R.string.no_app_found_to_open_url,
							Toast.LENGTH_SHORT).show();
                    }
					lastUrl = intentUriStr;
                    return true;
                }
                catch (Exception ex)
                {
                    // Deal with bad data
                    if (UriUtils.isWebUri(uri))
                    {
						Toast.makeText(
								getApplicationContext(),
								getString(R.string.failed_to_open_url, UriUtils.toDisplayText(UriUtils.toDisplayString(uri))),
								Toast.LENGTH_SHORT).show();
                    }
                    else
                    {
                        // A non-null intentUri means resolution worked and a later step failed, so
                        // the resolved form is shown and remembered. Otherwise the original URI is
                        // shown, and lastUrl becomes the original string below.
                        if (intentUri != null)
                        {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.failed_to_open_url, UriUtils.toDisplayString(intentUri)),
									Toast.LENGTH_SHORT).show();

							lastUrl = intentUriStr;
							return true;
                        }
                        else
                        {
							Toast.makeText(
									getApplicationContext(),
									getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
									Toast.LENGTH_SHORT).show();
                        }
                    }

					lastUrl = urlStr;
					return true;
                }
            }
            else if ("file:///android_asset/webkit/".equals(urlStr))
            {
				// Leave this built-in url to the WebView
                return false;
            }
			else if ("about:blank".equalsIgnoreCase(urlStr))
			{
				// about:blank is loaded after an error; fall back to the last known url.
				Uri lastUri = Uri.parse(lastUrl);
				boolean shouldHandleLastUrl = false;

				if (lastUri != null)
				{
					String lastUrlScheme = lastUri.getScheme();

					// These are the schemes the earlier branches route to apps, so replaying them
					// goes back through handleUrl instead of loadUrl. For example, an error after
					// "tel:123" leaves lastUrl as the prepared tel URI, and the dialer opens
					// again.
					if ("mivorio".equals(lastUrlScheme) || "tel".equals(lastUrlScheme) || "mailto".equals(lastUrlScheme) ||
							"geo".equals(lastUrlScheme) || "market".equals(lastUrlScheme) || "vnd.youtube".equals(lastUrlScheme) ||
							"sms".equals(lastUrlScheme) || "smsto".equals(lastUrlScheme))
					{
						shouldHandleLastUrl = true;
					}
				}

				// The recursion ends because lastUri has one of the listed schemes and so never
				// reaches the about:blank branch again.
				if (shouldHandleLastUrl)
				{
					// Handle the last good Url again
					handleUrl(view, lastUri);
				}
				else
				{
					// Load the last url again
					view.loadUrl(lastUrl);
				}

				// Returning true keeps the WebView from loading about:blank through this
				// navigation.
				return true;
			}
			else
			{
				// Any other scheme goes to the WebView and becomes the URL to replay.
				lastUrl = urlStr;
				return false;
			}

			// Reached after the fixed-scheme branches. Their intent results are ignored, so those
			// URLs are always consumed.
			return true;
		}

		/**
		 * lastUrl is set before the launch attempt, so a failed launch is still remembered.
		 * handleUrl ignores the returned result.
		 */
		private boolean openWithIntent(Uri uri, String scheme)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = IntentHelper.createIntent(uri, scheme);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				Toast.makeText(
						getApplicationContext(),
						R.string.no_app_found_to_open_url,
						Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * A messageId of 0 suppresses the toast on failure; lastUrl is recorded first, as in
		 * openWithIntent.
		 */
		private boolean openIntentWithToast(String action, Uri uri, int messageId)
		{
			lastUrl = uri.toString();
			try
			{
				Intent intent = new Intent(action, uri);
				startActivity(intent);
				return true;
			}
			catch (Exception ex)
			{
				if (messageId != 0)
				{
					Toast.makeText(getApplicationContext(), messageId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		/**
		 * Errors for subresources or stale URLs are ignored by comparing against currentUrl, which
		 * onPageStarted sets. Once matched, the blank page is loaded even when the dialog is then
		 * skipped.
		 */
		private void showErrorDialog(final WebView view, final String failingUrl)
		{
			// Check that this is the page we're currently loading
			if (currentUrl == null || !currentUrl.equals(failingUrl))
				return;

			// Replace the failed page with a blank one
			view.loadUrl("about:blank");

			// Only show the dialog while the activity is resumed and not finishing
			if (!resumed || Custompage265411.this.isFinishing())
			{
				return;
			}

			// Retry reloads currentUrl, which still names the failed page because onPageStarted
			// never stores about:blank.
			android.support.v7.app.AlertDialog.Builder builder =
					new android.support.v7.app.AlertDialog.Builder(Custompage265411.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					if (currentUrl != null)
					{
						view.loadUrl(currentUrl);
					}
				}
			});

			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dialog, int which)
				{
					dialog.dismiss();
				}
			});

			builder.create().show();
		}

        /**
         * The request-based overload, used from API 24, and the string overload below both funnel
         * into handleUrl.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request)
        {
            return handleUrl(view, request.getUrl());
        }

        @Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// A null or empty URL is consumed without loading, and lastUrl takes that same value.
			if (url == null || url.equals(""))
			{
                lastUrl = url;
				return true;
			}

			return handleUrl(view, Uri.parse(url));
		}

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url)
        {
            return super.shouldInterceptRequest(view, url);
        }


        /**
         * This overload also reports subresource failures; the currentUrl check in showErrorDialog
         * filters them out.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(final WebView view, WebResourceRequest request, WebResourceError error)
        {
            showErrorDialog(view, request.getUrl().toString());
        }

		@SuppressWarnings("deprecation")
		@Override
		public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl)
		{
			showErrorDialog(view, failingUrl);
		}


		@Override
		public void onPageFinished(WebView view, String url)
		{
			// Stops the loading indicator started in onPageStarted and pushes cookies to storage
			// for each finished page.
			pageLoading = false;

			if (refreshItem != null)
			{
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
			}

			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank"))
			{
				// Clearing history on the blank page means onKeyDown can no longer step back
				// through the entries behind it.
				view.clearHistory();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			// about:blank is skipped so currentUrl keeps the failed page for Retry and for the
			// refresh item.
			if (!url.equals("about:blank"))
			{
				currentUrl = url;
			}

			pageLoading = true;
			startRefreshIndicator();
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, final SslError error)
		{
			// Keeps the default WebViewClient behaviour, which cancels the load.
			super.onReceivedSslError(view, handler, error);
		}
	}

	private final class PageChromeClient extends WebChromeClient
	{
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
																				long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater)
		{
			// Grants twice the estimated size; an estimate of 5 MB yields a 10 MB quota.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final Callback callback)
		{
			// geolocationEnabled starts false, and in that case every prompt is denied at once.
			if (geolocationEnabled)
			{
				// Both permissions must already be granted; retain is false, so the WebView asks
				// again on a later prompt.
				if (android.support.v4.content.ContextCompat.checkSelfPermission(Custompage265411.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
						android.support.v4.content.ContextCompat.checkSelfPermission(Custompage265411.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
				{
					callback.invoke(origin, true, false);
					return;
				}

				// Kept for the dialog listeners and onRequestPermissionsResult; a newer prompt
				// overwrites an unanswered one.
				pendingGeoCallback = callback;
				pendingGeoOrigin = origin;

				// When Android advises a rationale, a dialog explains first: OK requests the
				// permissions, while Cancel or dismissing denies the origin.
				if (ActivityCompat.shouldShowRequestPermissionRationale(Custompage265411.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
						ActivityCompat.shouldShowRequestPermissionRationale(Custompage265411.this, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					String message = getString(R.string.location_permission_request);
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							switch (which)
							{
								case DialogInterface.BUTTON_POSITIVE:
									ActivityCompat.requestPermissions(Custompage265411.this, locationPermissions, 1);
									break;

								case DialogInterface.BUTTON_NEGATIVE:
									pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
									break;
							}
						}
					};

					DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
					{
						@Override
						public void onCancel(DialogInterface dialog)
						{
							pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
						}
					};

					new android.support.v7.app.AlertDialog.Builder(Custompage265411.this)
							.setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
				}
				else
				{
					ActivityCompat.requestPermissions(Custompage265411.this, locationPermissions, 1);
				}
			}
			else
			{
				callback.invoke(origin, false, false);
			}
		}
	}

	WebView webView;

    /**
     * -1 marks the theme as not yet resolved; onCreate fills it in.
     */
    int themeId = -1;
	MenuItem refreshItem;

	/**
	 * Main-frame URL of the page being loaded, used to filter errors and to reload.
	 */
	private String currentUrl;

	/**
	 * True between onResume and onPause; the error dialog is shown only while it holds.
	 */
	private boolean resumed;

	private int errorState = -1;

	private boolean handleUnknownSchemes = false;

	private boolean pageLoading = false;

	private boolean geolocationEnabled = false;

	private boolean zoomEnabled = true;

	private Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;

    /**
     * Looks up a public no-argument WebView method by name through reflection and calls it; lookup
     * and call failures are silently ignored, and nothing happens before webView is set.
     */
    private void invokeWebViewMethod(String methodName)
    {
        Method method;

        if (webView != null)
        {
            try
            {
                method = WebView.class.getMethod(methodName);
                method.invoke(webView);
            }
            catch (NoSuchMethodException e)
            {
            }
            catch (IllegalAccessException e)
            {
            }
            catch (InvocationTargetException e)
            {
            }
        }
    }

    /**
     * Expanding the refresh item's action view serves as the loading indicator; before the menu
     * exists this does nothing.
     */
    protected final void startRefreshIndicator()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
		}
	}

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Custompage265411_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Custom Page";
    }


    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return helper.isParentReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

	@Override
	@SuppressLint("SetJavaScriptEnabled")
	public void onCreate(Bundle savedInstanceState)
	{
        super.onCreate(savedInstanceState);

        // The theme is looked up only once per instance.
        if (themeId == -1)
            themeId = ThemeHelper.getThemeId(this);

		setToolbarTitle(R.string.Custompage265411_activity_title);

		// Must run before the CookieSyncManager.getInstance calls in onPageFinished, onResume and
		// onPause.
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);
		webView.setWebChromeClient(new PageChromeClient());

		// The WebView setting is touched only when the flag is on; otherwise the chrome client
		// denies prompts anyway.
		if (geolocationEnabled)
			webView.getSettings().setGeolocationEnabled(true);

		webView.setWebViewClient(new PageWebViewClient());

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Points database storage at the databases folder under the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + this.getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);

		// Mixed-content mode and third-party cookie settings exist only from API 21.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptThirdPartyCookies(webView, true);
		}

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);

		// Each zoom-related setting follows zoomEnabled, while the on-screen zoom buttons stay
		// hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);


		// Downloads go to any app that views the URL's MIME type; if none exists,
		// IntentHelper.openUrl gets the bare URL.
		webView.setDownloadListener(new DownloadListener()
			{
				public void onDownloadStart(
					String url,
					String userAgent,
					String contentDisposition,
					String mimetype,
					long contentLength)
				{
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setDataAndType(Uri.parse(url), mimetype);
					try
					{
						startActivity(intent);
					}
					catch (ActivityNotFoundException anfe)
					{
						IntentHelper.openUrl(webView.getContext(), url);
					}
				}
			});

        // Priority: an intent extra names an asset page; otherwise saved WebView state is
        // restored; otherwise the default URL string resource is loaded.
        String contentUrl = "";

        Intent intent = getIntent();
        if (intent != null)
        {
            contentUrl = intent.getStringExtra("com.mivorio.dev295341.app463461.NAVIGATION_PAGE");
        }

        if (contentUrl == null || contentUrl.equals(""))
        {
            if (savedInstanceState != null)
            {
                webView.restoreState(savedInstanceState);
            }
            else
            {
                webView.loadUrl(getString(R.string.Custompage265411_webview_content));
            }
        }
        else
        {
            contentUrl = "file:///android_asset/Custompage265411" + contentUrl;
            webView.loadUrl(contentUrl);
        }

        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
	}

    @Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);

		// The menu can be built after onPageStarted has fired, so the indicator is restarted if a
		// load is still under way.
		refreshItem = menu.findItem(R.id.refresh);
		if (pageLoading)
		{
			startRefreshIndicator();
		}

		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdLoader.load(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.Placement.CONTENT);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The Back key walks WebView history first and leaves the activity only when no history
		// remains.
		if (keyCode == KeyEvent.KEYCODE_BACK && webView.canGoBack())
		{
			webView.goBack();
			return true;
		}
		else
		{
			return super.onKeyDown(keyCode, event);
		}
	}

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		if (item.getItemId() == R.id.refresh)
		{
			if (webView != null)
			{
				// Reloading currentUrl rather than calling reload() recovers the failed page after
				// the about:blank placeholder has replaced it.
				if (currentUrl != null)
				{
					webView.loadUrl(currentUrl);
				}
				else
				{
					webView.reload();
				}
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

    @Override
	protected void onPause()
	{
		super.onPause();
        // Pauses the WebView through reflection, matched by the onResume call in onResume.
        invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
		// After this point showErrorDialog loads the blank page but shows no dialog.
		resumed = false;
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// Only request code 1 with a parked callback is answered here; anything else goes to the
		// superclass.
		if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null)
		{
			boolean permissionsEnabled = false;

			// An empty result array, as from an interrupted request, counts as denied; otherwise
			// every permission must be granted.
			if (grantResults.length > 0)
			{
				permissionsEnabled = true;
				for (int r : grantResults)
				{
					if (r != PackageManager.PERMISSION_GRANTED)
					{
						permissionsEnabled = false;
						break;
					}
				}
			}

			pendingGeoCallback.invoke(pendingGeoOrigin, permissionsEnabled, false);
			// Cleared so that a late or repeated result cannot call the callback a second time.
			pendingGeoCallback = null;
			pendingGeoOrigin = null;
		}
		else
		{
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume()
	{
		super.onResume();

        invokeWebViewMethod("onResume");
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

    @Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// The WebView's own state is saved beside the activity's.
		webView.saveState(outState);
	}

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView()
    {
        // The layout must contain webView1 and contentAdLayout, which onCreate looks up.
        setContentView(R.layout.webview_main);
    }
}
