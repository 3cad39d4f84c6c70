/*
 * Base activity for this package's screens, built around hooks that subclasses override. onCreate
 * calls the setContentView hook, then either shows the Up arrow when isParentReachable holds or
 * hides the action bar when the toolbar is disabled. onPostCreate runs after the subclass's
 * onCreate has built its views, resolves the toolbar theme's colours and passes them to
 * onToolbarSwatchReady. Up in onOptionsItemSelected and ParentChecker both go through
 * findParentClass, so the arrow and the screen it leads to always agree.
 */
package com.dalveto.ringtonesmlhero;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the screens: sets their content and toolbar, colours them from the toolbar theme and
 * leads Up to their parent screen.
 */
public class AndromoActivity extends AppCompatActivity {

    /**
     * Tells whether a screen can go Up to a parent.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when one of the parent screens the activity names exists. The theme name is not
         * used.
         */
        public boolean isReachable(Activity activity, String themeName) {
            // Only an instance of this base class can name parents. With the base
            // getParentClassNamesArray the array is empty, so only a subclass that lists a
            // loadable class gets true.
            return (activity instanceof AndromoActivity)
                    && (findParentClass(((AndromoActivity) activity).getParentClassNamesArray()) != null);
        }
    }

    /**
     * Tries the names in array order and returns the first class that Class.forName can load, so
     * later names are never looked at. An empty array, or one whose names all fail to load, gives
     * null.
     */
    private static Class<?> findParentClass(String[] classNames) {
        for (String className : classNames) {
            try {
                return Class.forName(className);
            } catch (ClassNotFoundException e) {
                // Try the next one
            }
        }
        return null;
    }

    /**
     * Sets the content and the toolbar, so a subclass can find its views as soon as this returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hook runs before the action bar is read, so a subclass's layout is in place first.
        // The base hook sets nothing.
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                // The arrow appears only when the subclass says a parent is reachable. The base
                // isParentReachable returns false, so by default there is no Up arrow.
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    /**
     * Hands the toolbar colours to the screen once its onCreate has built the views they colour:
     * the toolbar theme's primary colour and the icon colour that contrasts with it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // A result of 0 is taken to mean that no toolbar theme is set.
        int theme = ThemeUtils.getResourceIdFromAttr(this, R.attr.toolbar_theme);
        if (theme != 0) {
            int backgroundColor = ThemeUtils.getPrimaryColor(this, theme);
            onToolbarSwatchReady(backgroundColor, ThemeUtils.getContrastingColor(backgroundColor));
        } else {
            // -1 for both colours means none. As an int, -1 is also opaque white, so white can
            // never be sent as a real colour.
            onToolbarSwatchReady(-1, -1);
        }
    }

    /**
     * Sets the content view; called by onCreate.
     */
    protected void setContentView() {
    }

    /**
     * The class names of the screens Up may lead to, the first existing one being used.
     */
    public String[] getParentClassNamesArray() {
        // Empty here, so findParentClass gives null: Up only closes the screen and ParentChecker
        // answers false.
        return new String[0];
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return "";
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isDetailActivity() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called with the toolbar's background and icon colours; -1 means no colour.
     */
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
    }

    /**
     * Called by an ad service that loads its ads late; the stand-in AdManager has none, so
     * nothing calls it.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu a subclass has inflated and returns whether to show it. The
     * screens pass false for the default items, and there are none to add.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addDefaultItems) {
        return super.onCreateOptionsMenu(menu);
    }

    protected void setToolbarTitle(int titleRes) {
        setTitle(titleRes);
    }

    /**
     * Handles Home as Up; returns false for every other item.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            Class<?> parent = findParentClass(getParentClassNamesArray());
            if (parent != null) {
                Intent intent = new Intent(this, parent);
                // CLEAR_TOP together with SINGLE_TOP brings an existing parent instance in the
                // task to the front and closes the screens above it, instead of stacking a new
                // copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            // Runs even when no parent class was found, so Up then just closes this screen.
            finish();
            return true;
        }
        return false;
    }
}
