/*
 * onCreate calls the screen's setContentView right after the framework setup, then hides the
 * action bar or enables up navigation depending on the screen's hooks. onPostCreate passes the
 * theme's colorPrimary to onToolbarSwatchReady. Up presses are resolved by trying each class name
 * from getParentClassNamesArray in order. ThemeHelper tests a theme by its resource entry name.
 */
package com.mivorio.dev842139.app961336;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every player screen: sets the screen's content view, the toolbar title and the up
 * button, and declares the hooks that the screens fill in.
 */
public abstract class MivorioActivity extends AppCompatActivity {

	/**
	 * Tells whether the screen's theme is the named one, e.g. "material".
	 */
	public static class ThemeHelper {
		public boolean isTheme(Context context, String name) {
			// 0 means no theme was found. The check falls back first to the activity's manifest
			// theme, then to the application's.
			int theme = 0;
			if (context instanceof MivorioActivity) {
				try {
					ActivityInfo info = context.getPackageManager().getActivityInfo(((MivorioActivity) context).getComponentName(), 0);
					theme = info.getThemeResource();
				} catch (PackageManager.NameNotFoundException e) {
					theme = 0;
				}
			}
			if (theme == 0) theme = context.getApplicationInfo().theme;
			// The match is a case-insensitive substring of the theme's entry name:
			// "Theme_Material_Light" contains "material". No theme at all gives false.
			return theme != 0 && context.getResources().getResourceEntryName(theme).toLowerCase().contains(name.toLowerCase());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The screen's views exist when its own onCreate continues after super.onCreate.
		setContentView();
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			if (!isToolbarEnabled()) {
				actionBar.hide();
			} else if (isParentReachable() && getParentClassNamesArray().length > 0) {
				actionBar.setDisplayHomeAsUpEnabled(true);
			}
		}
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// The toolbar's colour is the swatch; -1 leaves the light colour to the screen's theme.
		onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
	}

	/** Sets the screen's layout; called from onCreate. */
	protected abstract void setContentView();

	protected void setToolbarTitle(int titleRes) {
		setTitle(titleRes);
	}

	protected boolean isToolbarEnabled() {
		return true;
	}

	/** Whether the up button may lead to a screen named in getParentClassNamesArray(). */
	protected boolean isParentReachable() {
		return false;
	}

	public String[] getParentClassNamesArray() {
		return new String[0];
	}

	protected boolean isDetailActivity() {
		return false;
	}

	/** Whether the screen colours the window itself. */
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	protected void onToolbarSwatchReady(int vibrant, int lightVibrant) {
	}

	/** Called when an ad may be loaded late; ads are a stand-in (AdHelper) that shows none. */
	public void onDelayedAdLoad() {
	}

	/** Analytics hooks: they feed no service. */
	protected abstract String getActivityTypeForAnalytics();

	protected abstract String getActivityTitleForAnalytics();

	/**
	 * Ends a screen's onCreateOptionsMenu. The flag asks for the base's own items; the base has
	 * none to add.
	 */
	public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
		// Adds nothing itself and ignores the inflater and flag, returning whatever the
		// framework's onCreateOptionsMenu returns for the menu.
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			// Up returns to the first parent screen that exists in this app.
			for (String className : getParentClassNamesArray()) {
				try {
					// Class.forName looks up the name, so a listed class missing from the app is
					// skipped.
					Intent parent = new Intent(this, Class.forName(className));
					// CLEAR_TOP returns to an existing parent instance by finishing the screens
					// above it, instead of adding another.
					parent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(parent);
					// This screen finishes after starting the parent, so back doesn't return to
					// it.
					finish();
					return true;
				} catch (ClassNotFoundException e) {
					// Try the next one.
				}
			}
			// When no listed parent exists, up just closes this screen.
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
