/*
 * Binds the search content view used as the main layout's appBar and exposes its coffeeCup image,
 * fabAdd button, search text field, toolbar and a nested ListContentBinding for mainContent. There
 * is no inflate; ActivityMainBinding calls bind with its appBar view. bind checks six ids in order
 * and throws on the first one absent. textField must exist but is not kept.
 */
package app.binding;

import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.valsara.cardwallet.R;

import views.ViewFinder;

public final class SearchContentBinding {
  public final ImageView coffeeCup;

  public final FloatingActionButton fabAdd;

  public final ListContentBinding mainContent;

  public final TextInputEditText searchText;

  public final Toolbar toolbar;

  /**
   * rootView and textField are parameters only; neither is stored, so the text input layout must
   * be reached through the searchText view or the parent root.
   */
  private SearchContentBinding(CoordinatorLayout rootView, ImageView coffeeCup,
      FloatingActionButton fabAdd, ListContentBinding mainContent, TextInputEditText searchText,
      TextInputLayout textField, Toolbar toolbar) {
    this.coffeeCup = coffeeCup;
    this.fabAdd = fabAdd;
    this.mainContent = mainContent;
    this.searchText = searchText;
    this.toolbar = toolbar;
  }

  public static SearchContentBinding bind(View rootView) {
    // Leaves the block with the id of the first required view that is missing.
    int id;
    missingId: {
      id = R.id.coffeeCup;
      ImageView coffeeCup = (ImageView) ViewFinder.findChild(rootView, id);
      if (coffeeCup == null) {
        break missingId;
      }

      id = R.id.fabAdd;
      FloatingActionButton fabAdd = (FloatingActionButton) ViewFinder.findChild(rootView, id);
      if (fabAdd == null) {
        break missingId;
      }

      id = R.id.mainContent;
      View mainContent = ViewFinder.findChild(rootView, id);
      if (mainContent == null) {
        break missingId;
      }
      // The list content is bound here in full, so a view missing inside it throws from
      // ListContentBinding.bind before searchText, textField and toolbar are checked.
      ListContentBinding mainContentBinding = ListContentBinding.bind(mainContent);

      id = R.id.searchText;
      TextInputEditText searchText = (TextInputEditText) ViewFinder.findChild(rootView, id);
      if (searchText == null) {
        break missingId;
      }

      id = R.id.textField;
      // textField is still required: if it is absent, bind throws with R.id.textField even though
      // the binding keeps no field for it.
      TextInputLayout textField = (TextInputLayout) ViewFinder.findChild(rootView, id);
      if (textField == null) {
        break missingId;
      }

      id = R.id.toolbar;
      Toolbar toolbar = (Toolbar) ViewFinder.findChild(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // The search content root must be a CoordinatorLayout, or this cast throws
      // ClassCastException.
      return new SearchContentBinding((CoordinatorLayout) rootView, coffeeCup, fabAdd,
          mainContentBinding, searchText, textField, toolbar);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
