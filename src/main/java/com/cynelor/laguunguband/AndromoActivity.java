package com.cynelor.laguunguband;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content and the action bar up, tells the subclass the
 * toolbar colour once its views exist, loads the ad after the first pass, and handles Up.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Sets the screen's content view; called from onCreate before the action bar is set up.
     */
    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * Entries are class names relative to the package; the first one is the app's home screen.
     */
    public abstract String[] getParentClassNamesArray();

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
    }

    /**
     * The subclass has found its views by now, so the toolbar colour (colorPrimary of the
     * toolbar_theme) is handed on here, with the icon colour that stands out on it.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            int color = ThemeUtils.getThemeColor(this, toolbarTheme);
            onToolbarSwatchReady(color, ThemeUtils.getForegroundColor(color));
        }
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                onDelayedAdLoad();
            }
        });
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
    }

    /**
     * rgbColor is the toolbar colour, backgroundColorTheme the icon colour for it.
     */
    protected void onToolbarSwatchReady(int rgbColor, int backgroundColorTheme) {
    }

    /**
     * Runs once the window has had its first pass.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The menu is already inflated by the subclass; the base adds no entries of its own, whatever
     * showCommonItems asks.
     */
    public boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean showCommonItems) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Up finishes a detail screen and otherwise brings the home screen back to the front.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            if (!isDetailActivity()) {
                Intent intent = new Intent();
                intent.setClassName(this, getPackageName() + "." + getParentClassNamesArray()[0]);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A screen can go Up when it is not the home screen (the first of its parent class names).
     */
    public static class ParentReachability {
        /**
         * navigationStyle names the app's navigation ("material"); Up works the same for each.
         */
        public boolean isReachable(Activity activity, String navigationStyle) {
            if (!(activity instanceof AndromoActivity)) {
                return false;
            }
            String[] classNames = ((AndromoActivity) activity).getParentClassNamesArray();
            return classNames != null && classNames.length > 0
                    && !activity.getClass().getName().equals(activity.getPackageName() + "." + classNames[0]);
        }
    }
}
