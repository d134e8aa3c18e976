/*
 * Gives the app's screens their common setup. onCreate first calls the subclass's setContentView.
 * Then, when the subclass enables a toolbar and the layout has one, it installs that toolbar as
 * the support action bar. Up navigation is shown and handled only when the subclass reports a
 * reachable parent, and an Up press simply finishes the screen. NavigationChecker decides
 * reachability from the parent class names the subclass returns.
 */
package com.velsafen.ajmal.adan;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of the app's screens: it sets the content view, puts the toolbar in place of the action
 * bar and offers up navigation when a parent screen can be reached.
 */
public abstract class AndromoActivity extends AppCompatActivity {
	protected Toolbar toolbar;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// The layout must be set before findViewById below, or the toolbar lookup finds nothing
		// and no action bar is installed.
		setContentView();
		if (isToolbarEnabled()) {
			toolbar = (Toolbar)findViewById(R.id.toolbar);
			if (toolbar != null) {
				setSupportActionBar(toolbar);
				ActionBar actionBar = getSupportActionBar();
				if (actionBar != null && isParentReachable()) {
					actionBar.setDisplayHomeAsUpEnabled(true);
				}
			}
		}
	}

	/**
	 * Falls back to the window title when no support action bar was installed, for example when
	 * the toolbar is disabled or missing from the layout.
	 */
	protected void setToolbarTitle(int titleResId)
	{
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			actionBar.setTitle(titleResId);
		} else {
			setTitle(titleResId);
		}
	}

	/**
	 * Finishes the options menu that a screen has inflated. The flag tells whether the screen wants
	 * the base to add items of its own; this base has none to add.
	 */
	protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems)
	{
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Up finishes this screen instead of starting the parent, so the user returns to whatever
		// screen lies beneath in the back stack. When no parent is reachable, the press goes on to
		// the platform handler.
		if (item.getItemId() == android.R.id.home && isParentReachable()) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}

	/** Called when a delayed ad may be loaded; screens with an ad area show it again. */
	public void onDelayedAdLoad()
	{
	}

	/** Called with the toolbar's text colours once they are known. */
	protected void onToolbarSwatchReady(int titleTextColor, int baseTextColor)
	{
	}

	protected abstract String getActivityTitleForAnalytics();

	protected abstract String getActivityTypeForAnalytics();

	protected abstract boolean getHandleCustomWindowColor();

	public abstract String[] getParentClassNamesArray();

	protected abstract boolean isDetailActivity();

	protected abstract boolean isParentReachable();

	protected abstract boolean isToolbarEnabled();

	protected abstract void setContentView();

	/**
	 * Tells whether a screen has a parent to go up to: another screen among the names its
	 * navigation list holds.
	 */
	public static class NavigationChecker {
		/**
		 * navigationStyle is not consulted, and any activity that does not extend AndromoActivity
		 * is never reachable.
		 */
		public boolean isReachable(Activity activity, String navigationStyle)
		{
			if (!(activity instanceof AndromoActivity)) {
				return false;
			}
			String[] classNames = ((AndromoActivity)activity).getParentClassNamesArray();
			String ownName = activity.getClass().getSimpleName();
			// The screen counts as reachable as soon as one listed name differs from its own
			// simple class name. A null list, an empty list or a list holding only its own name
			// gives false.
			if (classNames != null) {
				for (String className : classNames) {
					if (!ownName.equals(className)) {
						return true;
					}
				}
			}
			return false;
		}
	}
}
