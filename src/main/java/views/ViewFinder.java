/*
 * Searches a view tree for an id below its root: each child's subtree is asked in turn through
 * findViewById and the first hit wins, so a root that is not a ViewGroup yields null.
 */
package views;

import android.view.View;
import android.view.ViewGroup;

/**
 * Finds the views the binding classes bind.
 */
public final class ViewFinder {
  private ViewFinder() {
  }

  /**
   * Returns the first descendant of rootView with the given id, searching the children in order;
   * the root itself is not matched. Null when there is none.
   */
  public static View findChild(View rootView, int id) {
    if (!(rootView instanceof ViewGroup)) {
      return null;
    }
    ViewGroup group = (ViewGroup) rootView;
    for (int i = 0; i < group.getChildCount(); i++) {
      // findViewById also matches the child itself, so a direct child with the id is found before
      // anything deeper in it.
      View view = group.getChildAt(i).findViewById(id);
      if (view != null) {
        return view;
      }
    }
    return null;
  }
}
