/*
 * Base class for every screen. onCreate first runs the subclass's setContentView hook. It then
 * installs the toolbar as the action bar when isToolbarEnabled is true. When the layout has
 * drawer_layout and navdrawer_list, it fills the drawer with the labels ActivityUtils gives for
 * each top-level screen. Top-level, non-detail screens get an ActionBarDrawerToggle; other screens
 * show an up arrow when isParentReachable is true and finish when it is pressed. onPostCreate
 * syncs the toggle, passes the toolbar colour to onToolbarSwatchReady, and then posts
 * onDelayedAdLoad, so subclasses are called in that order.
 */
package com.zalvolor.ad3yarsaadgamidimp3;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.Arrays;

/**
 * Base of the app's screens. onCreate() sets the layout through the setContentView() hook, makes
 * the layout's Toolbar the action bar and fills the navigation drawer (drawer_layout, its list
 * navdrawer_list) with the top-level screens of R.array.activity_000_classes; choosing one starts
 * it. Top-level screens open the drawer from the toolbar, the others go up to where they came from.
 */
public abstract class AndromoActivity extends AppCompatActivity {
  /**
   * Null when the layout has no drawer_layout.
   */
  private DrawerLayout drawerLayout;
  /**
   * Set only for non-detail screens that have both a toolbar and a drawer; whether it exists
   * decides if home opens the drawer or finishes the screen.
   */
  private ActionBarDrawerToggle drawerToggle;
  private Toolbar toolbar;

  /**
   * Parent navigation of the material style: the top-level screens sit in the drawer, so only the
   * other screens have a parent to go up to.
   */
  static class NavigationHelper {
    /**
     * True when the activity's own class name does not appear in its getParentClassNamesArray.
     */
    boolean isParentReachable(AndromoActivity activity, String style) {
      return !Arrays.asList(activity.getParentClassNamesArray()).contains(activity.getClass().getName());
    }
  }

  /**
   * Sets the screen's layout; called from onCreate().
   */
  protected abstract void setContentView();

  protected abstract boolean isToolbarEnabled();

  protected abstract boolean isDetailActivity();

  protected abstract boolean isParentReachable();

  public abstract String[] getParentClassNamesArray();

  protected abstract String getActivityTitleForAnalytics();

  protected abstract String getActivityTypeForAnalytics();

  protected abstract boolean getHandleCustomWindowColor();

  /**
   * Called after onCreate() with the toolbar's colour, -1 for none; the second colour is always -1,
   * meaning "from the theme".
   */
  protected abstract void onToolbarSwatchReady(int color, int tintColor);

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView();
    // The toolbar is looked up only when the subclass enables it; if it is disabled or the layout
    // has no R.id.toolbar, no support action bar is set from it.
    toolbar = isToolbarEnabled() ? findViewById(R.id.toolbar) : null;
    if (toolbar != null) {
      setSupportActionBar(toolbar);
    }
    drawerLayout = findViewById(R.id.drawer_layout);
    final ListView drawerList = findViewById(R.id.navdrawer_list);
    if (drawerLayout != null && drawerList != null) {
      // Labels are built in the same order as the class array, so a list position is also an index
      // into classes in the click listener below.
      final String[] classes = getResources().getStringArray(R.array.activity_000_classes);
      final String[] labels = new String[classes.length];
      for (int i = 0; i < classes.length; i++) {
        labels[i] = ActivityUtils.getActivityName(this, i);
      }
      drawerList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_activated_1, labels));
      // Highlights the row of the screen being shown; a screen that is not in the list passes -1.
      drawerList.setItemChecked(ActivityUtils.getActivityIndex(this, getClass().getName()), true);
      drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          drawerLayout.closeDrawers();
          // Choosing the screen already shown only closes the drawer and does not start a second
          // copy of it.
          if (!classes[position].equals(getClass().getName())) {
            startActivity(new Intent().setClassName(AndromoActivity.this, classes[position]));
          }
        }
      });
      // Detail screens get no toggle even inside a drawer layout, so they fall through to the
      // up-arrow branch below.
      if (toolbar != null && !isDetailActivity()) {
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.navdrawer_open, R.string.navdrawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
      }
    }
    // The up arrow is shown only when no toggle owns the navigation button; pressing it reaches
    // onOptionsItemSelected as android.R.id.home.
    if (drawerToggle == null && getSupportActionBar() != null && isParentReachable()) {
      getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // syncState runs after onCreate's state restore, so the toggle icon matches whether the drawer
    // came back open or closed.
    if (drawerToggle != null) {
      drawerToggle.syncState();
    }
    final Drawable background = toolbar != null ? toolbar.getBackground() : null;
    // Only a plain ColorDrawable background yields a colour; any other background, or having no
    // toolbar, passes -1.
    onToolbarSwatchReady(background instanceof ColorDrawable ? ((ColorDrawable) background).getColor() : -1, -1);
    // Ads load once the screen is up.
    new Handler().post(new Runnable() {
      @Override
      public void run() {
        // Posting defers the ad load until the current main-loop work is done; a screen that has
        // called finish() by then is skipped.
        if (!isFinishing()) {
          onDelayedAdLoad();
        }
      }
    });
  }

  public void onDelayedAdLoad() {
  }

  protected void setToolbarTitle(int titleRes) {
    setTitle(titleRes);
  }

  /**
   * Ends a screen's onCreateOptionsMenu(Menu); tintIcons gives the items' icons the toolbar's text
   * colour.
   */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
    if (tintIcons) {
      // The tint is ThemeHelper's contrast colour for the colour read from the theme that
      // R.attr.toolbar_theme names, so the icons follow the toolbar's text colour.
      final int color = ThemeHelper.getContrastColor(ThemeHelper.getThemeColor(this, ThemeHelper.getThemeResourceId(this, R.attr.toolbar_theme)));
      for (int i = 0; i < menu.size(); i++) {
        final Drawable icon = menu.getItem(i).getIcon();
        if (icon != null) {
          // mutate() gives this item its own drawable state, so the tint does not spread to other
          // places that use the same icon resource.
          final Drawable tinted = DrawableCompat.wrap(icon.mutate());
          DrawableCompat.setTint(tinted, color);
          menu.getItem(i).setIcon(tinted);
        }
      }
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // With no toggle, home is the up arrow and finish() returns to the screen that started this
    // one; with a toggle, the toggle itself handles the toolbar's navigation click.
    if (item.getItemId() == android.R.id.home && drawerToggle == null) {
      finish();
      return true;
    }
    return super.onOptionsItemSelected(item);
  }
}
