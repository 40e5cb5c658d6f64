/*
 * Inflates the main drawer layout, or wraps an existing view of it, and holds a
 * SearchContentBinding for the appBar child, the drawer itself and the nav_view NavigationView.
 * Both inflate overloads pass the root to bind, which checks appBar and nav_view by id. The drawer
 * is never looked up by id, so bind requires the root view to be a DrawerLayout.
 */
package app.binding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.valsara.cardwallet.R;

import views.ViewFinder;

public final class ActivityMainBinding {
  private final DrawerLayout rootView;

  public final SearchContentBinding appBar;

  public final DrawerLayout drawerLayout;

  public final NavigationView navView;

  private ActivityMainBinding(DrawerLayout rootView, SearchContentBinding appBar,
      DrawerLayout drawerLayout, NavigationView navView) {
    this.rootView = rootView;
    this.appBar = appBar;
    this.drawerLayout = drawerLayout;
    this.navView = navView;
  }

  public DrawerLayout getRoot() {
    return rootView;
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater) {
    // Gives the root no parent and leaves it unattached.
    return inflate(inflater, null, false);
  }

  public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent,
      boolean attachToParent) {
    // false keeps the returned view as the DrawerLayout root that bind casts; addView attaches it
    // only on request and needs a non-null parent.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  public static ActivityMainBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.appBar;
      View appBar = ViewFinder.findChild(rootView, id);
      if (appBar == null) {
        break missingId;
      }
      // The appBar content is bound fully here, so a view missing inside the search content layout
      // throws from SearchContentBinding.bind before nav_view is checked.
      SearchContentBinding appBarBinding = SearchContentBinding.bind(appBar);

      // The drawer is the root view itself, so getRoot() and drawerLayout return the same object;
      // a non-DrawerLayout root throws ClassCastException here.
      DrawerLayout drawerLayout = (DrawerLayout) rootView;

      id = R.id.nav_view;
      NavigationView navView = (NavigationView) ViewFinder.findChild(rootView, id);
      if (navView == null) {
        break missingId;
      }

      return new ActivityMainBinding((DrawerLayout) rootView, appBarBinding, drawerLayout, navView
          );
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
