/*
 * Base activity that every screen extends, with abstract hooks the subclass answers. Creation runs
 * in a fixed order: onCreate calls the subclass's setContentView before it reads the action bar,
 * and onPostCreate then hands the theme's colorPrimary to the onToolbarSwatchReady hook. The menu
 * callback is routed to an overload that subclasses fill in. Both the Up arrow and Up navigation
 * rely on ParentChecker.findParent, which walks getParentClassNamesArray in order.
 */
package com.mivorio.dev546104.app960205;

import android.app.ActionBar;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens. onCreate lets the subclass set its layout, then shows the Up arrow
 * when one of the subclass's parent activities can be started.
 */
public abstract class MivorioActivity extends FragmentActivity {

    /**
     * Called from onCreate after super.onCreate and before the action bar is read, so the layout
     * is in place first.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    /**
     * When true, Up skips the parent lookup and only finishes this screen.
     */
    protected abstract boolean isDetailActivity();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Fully qualified class names, tried in array order; the first one that loads, is not this
     * class and is declared in the manifest becomes the parent.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Read only in onCreate to show or hide the Up arrow; Up itself does its own lookup.
     */
    protected abstract boolean isParentReachable();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        // getActionBar returns null when the window has no action bar, hence the null check.
        ActionBar actionBar = getActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
        }
    }

    /**
     * Runs once the subclass has built its views: the screen takes the action bar's color.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        TypedValue value = new TypedValue();
        // With resolveRefs true a reference is followed, so value.data holds the color itself; a
        // theme without colorPrimary skips the hook.
        if (getTheme().resolveAttribute(android.R.attr.colorPrimary, value, true)) {
            onToolbarSwatchReady(value.data, -1);
        }
    }

    protected void setToolbarTitle(int resId) {
        setTitle(resId);
    }

    /**
     * backgroundColor -1 means no color; foregroundColor -1 means the toolbar theme's own.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int foregroundColor) {
    }

    public void onDelayedAdLoad() {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addCommonItems) {
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return onCreateOptionsMenu(getMenuInflater(), menu, true);
    }

    /**
     * Up starts the first reachable parent on top of the back stack and closes this screen.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning false leaves other items to the default handling.
        if (item.getItemId() != android.R.id.home) {
            return false;
        }
        Class<?> parent = isDetailActivity() ? null : ParentChecker.findParent(this);
        if (parent != null) {
            startActivity(new Intent(this, parent).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP));
        }
        // finish runs even without a parent, so Up then behaves like Back.
        finish();
        return true;
    }

    /**
     * A parent is reachable when its class loads, is declared in the manifest and is not the
     * screen itself. The style names the navigation look and does not change the answer.
     */
    public static class ParentChecker {

        public boolean isReachable(MivorioActivity activity, String style) {
            return findParent(activity) != null;
        }

        /**
         * The manifest lookup is the test itself: getActivityInfo throws NameNotFoundException for
         * a class not declared there, and the catch moves on to the next name.
         */
        static Class<?> findParent(MivorioActivity activity) {
            for (String name : activity.getParentClassNamesArray()) {
                try {
                    Class<?> parent = Class.forName(name);
                    if (parent != activity.getClass()) {
                        activity.getPackageManager().getActivityInfo(new ComponentName(activity, parent), 0);
                        return parent;
                    }
                } catch (ClassNotFoundException | PackageManager.NameNotFoundException e) {
                    // not reachable; try the next name
                }
            }
            return null;
        }
    }
}
