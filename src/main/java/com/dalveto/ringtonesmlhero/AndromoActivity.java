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
 * Base of the screens: sets their content and toolbar, and leads Up to their parent screen.
 */
public class AndromoActivity extends AppCompatActivity {
    // TODO(issue 8): the toolbar swatch, the window colour and the delayed ad load.

    /**
     * Tells whether a screen can go Up to a parent.
     */
    public static class ParentChecker {
        public ParentChecker() {
        }

        /**
         * True when the activity names a parent screen. The theme name is not used.
         */
        public boolean isReachable(Activity activity, String themeName) {
            return (activity instanceof AndromoActivity)
                    && (((AndromoActivity) activity).getParentClassNamesArray().length > 0);
        }
    }

    /**
     * Sets the content and the toolbar, so a subclass can find its views as soon as this returns.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
        onToolbarSwatchReady(-1, -1);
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
     * Called when the screen may load its ads.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Finishes the options menu a subclass has inflated. Returns whether to show it.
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
            navigateUp();
            return true;
        }
        return false;
    }

    private void navigateUp() {
        for (String className : getParentClassNamesArray()) {
            try {
                Intent intent = new Intent(this, Class.forName(className));
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
                break;
            } catch (ClassNotFoundException e) {
                // Try the next one
            }
        }
        finish();
    }
}
