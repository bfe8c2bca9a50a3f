package com.mivorio.dev295341.app463461;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: the action bar (the toolbar), its colours, the delayed ad load, the Up
 * arrow and the navigation entries of activity_000_classes / activity_000_titles in the options
 * menu.
 */
public abstract class MivorioActivity extends Activity {
    /**
     * Navigation entries are told apart from the screen's own items by this group id.
     */
    private static final int NAVIGATION_GROUP = 1000;

    /**
     * Tells whether a screen can go up to its parent, the first navigation entry.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * The "material" style goes up through the action bar's Up arrow, so it needs an action
         * bar. The first entry itself has no parent.
         */
        public boolean isParentReachable(Activity activity, String style) {
            if ("material".equals(style) && activity.getActionBar() == null) {
                return false;
            }
            // The activity must be a MivorioActivity, or the cast throws.
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            // An empty array, or a screen that is itself the first entry, gets no Up arrow.
            return parents.length > 0 && !parents[0].equals(activity.getClass().getName());
        }
    }

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    /** True when the window takes the action bar's colour as well. */
    protected abstract boolean getHandleCustomWindowColor();

    /** A detail screen goes up by closing, back to the screen that opened it. */
    protected abstract boolean isDetailActivity();

    /** Sets the screen's layout; called from onCreate. */
    protected abstract void setContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout is set before the action bar is read below.
        setContentView();

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            if (!isToolbarEnabled()) {
                actionBar.hide();
            }
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }

        // Runs once the window's views are attached, that is, once the screen is shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // A screen finished before it was shown loads no ad.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // -1 stands for no colour; without an action bar both stay -1.
        int primary = -1;
        int accent = -1;
        if (getActionBar() != null) {
            primary = resolveColor(android.R.attr.colorPrimary);
            accent = resolveColor(android.R.attr.colorAccent);
        }
        // The status bar is coloured only when the screen asks for it and a primary colour
        // resolved.
        if (getHandleCustomWindowColor() && primary != -1) {
            getWindow().setStatusBarColor(primary);
        }
        onToolbarSwatchReady(primary, accent);
    }

    private int resolveColor(int attr) {
        TypedValue value = new TypedValue();
        // resolveRefs follows references to a colour. A value of any other type, a colour state
        // list for instance, gives -1.
        if (getTheme().resolveAttribute(attr, value, true)
                && value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return -1;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Logged on each start, so coming back to the screen logs another view.
        Analytics.logEvent(getActivityTypeForAnalytics(), "View", getActivityTitleForAnalytics());
    }

    /**
     * Called once the screen is shown; screens load their ads here.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called after onCreate with the action bar's primary and accent colours, -1 where there is none.
     */
    protected void onToolbarSwatchReady(int color, int accent) {
    }

    protected void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Adds the navigation entries after the screen's own items.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean showNavigation) {
        if (showNavigation) {
            String[] titles = getResources().getStringArray(R.array.activity_000_titles);
            for (int i = 0; i < titles.length; i++) {
                // Ids start at Menu.FIRST so onOptionsItemSelected maps id - Menu.FIRST back to
                // the same index in activity_000_classes. Both arrays must list entries in the
                // same order.
                menu.add(NAVIGATION_GROUP, Menu.FIRST + i, Menu.CATEGORY_SECONDARY + i, titles[i]);
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String className = null;
        Intent intent = new Intent();
        if (item.getItemId() == android.R.id.home) {
            if (isDetailActivity()) {
                finish();
                return true;
            }
            // CLEAR_TOP closes the screens above the parent when it is already in the task.
            className = getParentClassNamesArray()[0];
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        } else if (item.getGroupId() == NAVIGATION_GROUP) {
            className = getResources().getStringArray(R.array.activity_000_classes)[item.getItemId() - Menu.FIRST];
        } else {
            return super.onOptionsItemSelected(item);
        }
        try {
            openEntry(this, Class.forName(className), intent);
        } catch (ReflectiveOperationException e) {
            // A navigation entry that does not load crashes here, unlike handleMivorioUri, which
            // returns false.
            throw new IllegalStateException("Cannot open " + className, e);
        }
        return true;
    }

    /**
     * Starts the entry's screen with the intent, or runs the entry when it is an action class
     * with runIntent(Context).
     */
    static void openEntry(Context context, Class<?> entry, Intent intent) throws ReflectiveOperationException {
        if (Activity.class.isAssignableFrom(entry)) {
            // setClass keeps the extras and flags already put in the intent.
            context.startActivity(intent.setClass(context, entry));
        } else {
            // The action class needs a public no-argument constructor and a public
            // runIntent(Context). Anything it throws arrives wrapped in InvocationTargetException,
            // a ReflectiveOperationException.
            entry.getMethod("runIntent", Context.class).invoke(entry.getDeclaredConstructor().newInstance(), context);
        }
    }

    /**
     * Hands out what the screen keeps over a configuration change.
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        // Subclasses override onRetainCustomNonConfigurationInstance; the recreated screen gets
        // the value back from getLastNonConfigurationInstance().
        return onRetainCustomNonConfigurationInstance();
    }

    public Object onRetainCustomNonConfigurationInstance() {
        return null;
    }
}
