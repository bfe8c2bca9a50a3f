/*
 * Robolectric tests that start the app from its manifest launcher entry and reach the
 * Custompage265411 web screen through the launcher's options menu. They then drive that screen's
 * WebView client, download listener and menu entries, and check which intents, toasts and dialogs
 * follow. launch() sets the shared activity field, and menu(), client() and choose(int) all read
 * it, so each test calls launch() first. noAppsBut() makes starting an intent with no registered
 * handler fail, and install() then adds handlers one by one. IntentHelper.store is static, so it
 * is reset after every test.
 */
package com.mivorio.dev295341.app463461;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * The asset URL the web screen loads first; tests compare the WebView's last loaded URL
     * against it.
     */
    private static final String PAGE = "file:///android_asset/Custompage265411/index.html";
    private static final String PACKAGE = "com.mivorio.dev295341.app463461";

    /**
     * Robolectric's application for this test; its shadow records each activity start, which
     * nextStarted() reads back.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Null until launch() assigns it.
     */
    private Custompage265411 activity;

    @After
    public void resetStore() {
        // The store field is static, so a value set by one test would otherwise carry into the
        // next.
        IntentHelper.store = "google";
    }

    /**
     * Launches the manifest's MAIN/LAUNCHER activity as the launcher does, and opens the web page
     * through its navigation entry.
     */
    private Custompage265411 launch() throws Exception {
        // The launcher is a radio screen: it binds the player and the cache.
        AppHost.bind("AudioCache.action.START", AudioCacheService.class);
        AppHost.bind("audio.action.START", AudioService.class);
        // If the package declares no MAIN/LAUNCHER activity, resolveActivity gives null and the
        // next line throws.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(PACKAGE);
        ResolveInfo info = app.getPackageManager().resolveActivity(main, 0);
        main.setClassName(PACKAGE, info.activityInfo.name);
        // asSubclass throws ClassCastException if the launcher is not a MivorioActivity; setup()
        // runs the activity through create, start and resume.
        MivorioActivity launcher = Robolectric.buildActivity(
                Class.forName(info.activityInfo.name).asSubclass(MivorioActivity.class), main).setup().get();
        // Runs the work the launcher posted to the main looper before its options menu is read.
        idle();
        // The entry's action only records a start intent, so the next line builds the web screen
        // from that intent, and any extras the launcher set reach it.
        choose(shadowOf(launcher).getOptionsMenu(), R.string.Custompage265411_activity_title);
        activity = Robolectric.buildActivity(Custompage265411.class, nextStarted()).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Menu menu() {
        return shadowOf(activity).getOptionsMenu();
    }

    private void choose(int titleRes) {
        choose(menu(), titleRes);
    }

    /**
     * Compares with contentEquals because getTitle returns a CharSequence, which need not be a
     * String; the first matching item is used, and an AssertionError is thrown if none matches.
     */
    private void choose(Menu menu, int titleRes) {
        String title = app.getString(titleRes);
        for (int i = 0; i < menu.size(); i++) {
            if (title.contentEquals(menu.getItem(i).getTitle())) {
                menu.performIdentifierAction(menu.getItem(i).getItemId(), 0);
                return;
            }
        }
        throw new AssertionError("no menu entry " + title);
    }

    private WebViewClient client() {
        return shadowOf(activity.webView).getWebViewClient();
    }

    /**
     * Each call takes the oldest started intent not yet read and gives null when none is left, so
     * a call both checks and consumes.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** From here on, only the apps installed with install() open intents. */
    private void noAppsBut() {
        // From here on, starting an activity that no registered filter matches throws
        // ActivityNotFoundException instead of being recorded, so tests see the app's fallback
        // toasts.
        shadowOf(app).checkActivities(true);
    }

    private void install(String scheme, String mimeType) throws Exception {
        // The class name joins the scheme and type, so each pair gets its own component: ("http",
        // "audio/wav") gives View + httpaudio/wav, and a null type gives Viewhttpnull.
        ComponentName viewer = new ComponentName("org.example.viewer", "org.example.viewer.View" + scheme + mimeType);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        // Implicit startActivity intents carry CATEGORY_DEFAULT, so a filter without it would
        // never match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme(scheme);
        if (mimeType != null) {
            filter.addDataType(mimeType);
        }
        // The activity must be registered before a filter can be attached to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(viewer);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(viewer, filter);
    }

    @Test
    public void webPageEntryShowsTheWebPageScreenWithItsTitleAndTheNavigationEntries() throws Exception {
        launch();
        assertEquals("Home", activity.getTitle().toString());
        assertEquals("Home", activity.getActionBar().getTitle().toString());
        String[] titles = activity.getResources().getStringArray(R.array.activity_000_titles);
        // Item 0 is the launcher entry, so the remaining items are compared in order with the
        // title array.
        String[] shown = new String[menu().size() - 1];
        for (int i = 0; i < shown.length; i++) {
            shown[i] = menu().getItem(i + 1).getTitle().toString();
        }
        assertArrayEquals(titles, shown);
        // The launcher is the first entry, so the web page has an Up arrow to it.
        assertEquals(ActionBar.DISPLAY_HOME_AS_UP, activity.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
    }

    @Test
    public void webPageLoadsRefreshReloadsWithItsSpinnerAndBackStepsThroughHistory() throws Exception {
        launch();
        assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
        // read() gives -1 at end of file, so a value above 0 means the asset exists and its first
        // byte is not zero.
        assertTrue(activity.getAssets().open("Custompage265411/index.html").read() > 0);

        MenuItem refresh = menu().findItem(R.id.refresh);
        String other = "file:///android_asset/Custompage265411/other.html";
        // False means the WebView loads a same-folder page itself instead of the app routing it.
        assertFalse(client().shouldOverrideUrlLoading(activity.webView, other));
        client().onPageStarted(activity.webView, other, null);
        // The refresh item's action view serves as the spinner: it is expanded from page start
        // until page finish.
        assertTrue(refresh.isActionViewExpanded());
        client().onPageFinished(activity.webView, other);
        assertFalse(refresh.isActionViewExpanded());

        // Loading directly does not go through the client, so refresh reloading other instead of
        // about:blank shows that it uses the page reported through the client callbacks.
        activity.webView.loadUrl("about:blank");
        menu().performIdentifierAction(R.id.refresh, 0);
        assertEquals(other, shadowOf(activity.webView).getLastLoadedUrl());

        shadowOf(activity.webView).pushEntryToHistory(PAGE);
        shadowOf(activity.webView).pushEntryToHistory(other);
        // With history PAGE then other, the first Back steps to PAGE; the second finds no earlier
        // entry and finishes the activity.
        pressBack();
        assertEquals(PAGE, activity.webView.getUrl());
        assertFalse(activity.isFinishing());
        pressBack();
        assertTrue(activity.isFinishing());
    }

    private void pressBack() {
        // Activity's default Back handling acts on the key-up that follows a tracked key-down, so
        // both events are sent.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void linksOpenTheMatchingAppElseTheMatchingToast() throws Exception {
        launch();
        // Columns: link, expected action, expected data, and the name of the string shown when no
        // app can open it. For example, the tel link loses its spaces, parentheses and dash, and
        // its plus sign becomes %2B.
        String[][] links = {
            {"tel:+1 (555) 123-4567", Intent.ACTION_DIAL, "tel:%2B15551234567", "dialer_not_available"},
            {"sms:5551234", Intent.ACTION_VIEW, "sms:5551234", "no_app_found_to_open_url"},
            {"smsto:5551234", Intent.ACTION_SENDTO, "smsto:5551234", "no_app_found_to_open_url"},
            {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", "no_email_clients_configured"},
            {"geo:52.5,13.4", Intent.ACTION_VIEW, "geo:52.5,13.4", "no_app_found_to_open_map_location"},
            {"market://details?id=x.y", Intent.ACTION_VIEW, "market://details?id=x.y", "no_app_found_to_open_market_link"},
            {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc", "no_app_found_to_open_url"},
        };
        for (String[] link : links) {
            // True means the app handles the link itself instead of loading it in the WebView.
            assertTrue(link[0], client().shouldOverrideUrlLoading(activity.webView, link[0]));
            Intent opened = nextStarted();
            assertEquals(link[0], link[1], opened.getAction());
            assertEquals(link[0], link[2], opened.getDataString());
        }
        noAppsBut();
        for (String[] link : links) {
            client().shouldOverrideUrlLoading(activity.webView, link[0]);
            // The toast text is looked up by resource name, so a renamed string fails here.
            int message = activity.getResources().getIdentifier(link[3], "string", PACKAGE);
            assertEquals(link[0], activity.getString(message), ShadowToast.getTextOfLatestToast());
        }
        // With no handlers installed, the second pass must start nothing at all.
        assertNull(nextStarted());
    }

    @Test
    public void mivorioLinksOpenTheAppsOwnScreensAndActions() throws Exception {
        launch();
        // For a mivorio link, the host names the screen to open and the path travels in the
        // NAVIGATION_PAGE extra.
        assertTrue(client().shouldOverrideUrlLoading(activity.webView, "mivorio://Custompage265411/about.html"));
        Intent page = nextStarted();
        assertEquals(Custompage265411.class.getName(), page.getComponent().getClassName());
        assertEquals("/about.html", page.getStringExtra(PACKAGE + ".NAVIGATION_PAGE"));
        // The second screen appends that path to its asset folder: /about.html gives the
        // about.html URL checked below.
        Custompage265411 second = Robolectric.buildActivity(Custompage265411.class, page).setup().get();
        assertEquals("file:///android_asset/Custompage265411/about.html",
                shadowOf(second.webView).getLastLoadedUrl());

        client().shouldOverrideUrlLoading(activity.webView, "mivorio://Email17522");
        assertEquals(Intent.ACTION_SENDTO, nextStarted().getAction());

        // An unknown host starts nothing and shows a toast naming the whole link.
        client().shouldOverrideUrlLoading(activity.webView, "mivorio://NoSuchScreen");
        assertNull(nextStarted());
        assertEquals("Could not open mivorio://NoSuchScreen", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedLoadShowsNoConnectionDialogAndRetryLoadsThePageAgain() throws Exception {
        launch();
        client().onPageStarted(activity.webView, PAGE, null);
        client().onReceivedError(activity.webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", PAGE);
        // After the error, the page is replaced by about:blank behind the dialog.
        assertEquals("about:blank", shadowOf(activity.webView).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("No Internet connection", shadowOf(dialog).getTitle().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the retry's posted work run before the reload is checked.
        idle();
        assertEquals(PAGE, shadowOf(activity.webView).getLastLoadedUrl());
    }

    @Test
    public void downloadIsOfferedToAnAppForItsTypeElseOpenedAsUrl() throws Exception {
        launch();
        String file = "http://localhost:8642/files/tone.wav";
        noAppsBut();
        // Both a typed handler and a plain http handler are registered, so each download branch
        // has a target.
        install("http", "audio/wav");
        install("http", null);
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(file, "", "", "audio/wav", 10);
        Intent offered = nextStarted();
        assertEquals(file, offered.getDataString());
        assertEquals("audio/wav", offered.getType());

        // No handler takes video/mp4, so the download falls back to a plain VIEW of the URL with
        // no type, which the plain http handler accepts.
        shadowOf(activity.webView).getDownloadListener().onDownloadStart(file, "", "", "video/mp4", 10);
        Intent opened = nextStarted();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals(file, opened.getDataString());
        assertNull(opened.getType());
    }

    @Test
    public void emailEntryOpensMailComposerWithAddressSubjectAndText() throws Exception {
        launch();
        choose(R.string.Email17522_title);
        Intent mail = nextStarted();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto:" + activity.getString(R.string.Email17522_address), mail.getDataString());
        assertEquals(activity.getString(R.string.Email17522_subject), mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(activity.getString(R.string.Email17522_text), mail.getStringExtra(Intent.EXTRA_TEXT));

        // After this, no mail app exists, so the same entry shows the no-email toast.
        noAppsBut();
        choose(R.string.Email17522_title);
        assertEquals(activity.getString(R.string.no_email_clients_configured), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeEntryOpensTheStoreTheAppShipsFor() throws Exception {
        launch();
        choose(R.string.Market53773_title);
        assertEquals("market://details?id=" + PACKAGE, nextStarted().getDataString());
        IntentHelper.store = "amazon";
        choose(R.string.Market53773_title);
        assertEquals("amzn://apps/android?p=" + PACKAGE, nextStarted().getDataString());
        IntentHelper.store = "samsung";
        choose(R.string.Market53773_title);
        assertEquals("samsungapps://ProductDetail/" + PACKAGE, nextStarted().getDataString());

        // No store app: the web page of the store.
        noAppsBut();
        // Only a plain http handler exists, so each store falls back to its web page.
        install("http", null);
        IntentHelper.store = "google";
        choose(R.string.Market53773_title);
        assertEquals("http://play.google.com/store/apps/details?id=" + PACKAGE, nextStarted().getDataString());
        IntentHelper.store = "amazon";
        choose(R.string.Market53773_title);
        assertEquals("http://www.amazon.com/gp/mas/dl/android?p=" + PACKAGE, nextStarted().getDataString());
    }

    @Test
    public void amazonStoreWithoutAppIdTellsItCannotOpenTheLink() throws Exception {
        launch();
        IntentHelper.store = "amazon";
        final Resources real = activity.getResources();
        // Overrides only the sublink string, so Market53773 reads a developer link while every
        // other string stays real.
        final Resources developerLink = new Resources(real.getAssets(), real.getDisplayMetrics(), real.getConfiguration()) {
            @Override
            public String getString(int id) {
                return id == R.string.Market53773_sublink ? "developer?id=Mivorio" : super.getString(id);
            }
        };
        // getApplicationContext returns the wrapper itself, so code that goes through the
        // application context still sees the overridden resources.
        Context context = new ContextWrapper(activity) {
            @Override
            public Context getApplicationContext() {
                return this;
            }

            @Override
            public Resources getResources() {
                return developerLink;
            }
        };
        new Market53773().runIntent(context);
        // With amazon chosen and a developer link, no intent is started; only the toast shows.
        assertNull(nextStarted());
        assertEquals(activity.getString(R.string.unable_to_open_market_link), ShadowToast.getTextOfLatestToast());
    }
}
