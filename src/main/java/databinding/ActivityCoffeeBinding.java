/*
 * Inflates or binds activity_coffee and keeps references to its four buttons; bind looks them up
 * in array order through ViewFinder.findChild and throws on the first one missing.
 */
package databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.valsara.cardwallet.R;

import views.ViewFinder;

/**
 * View references for activity_coffee, the coffee offer: three size buttons and cancel.
 */
public final class ActivityCoffeeBinding {
  private final LinearLayout rootView;

  public final Button smallButton;

  public final Button mediumButton;

  public final Button largeButton;

  public final Button cancelButton;

  private ActivityCoffeeBinding(LinearLayout rootView, Button smallButton, Button mediumButton,
      Button largeButton, Button cancelButton) {
    this.rootView = rootView;
    this.smallButton = smallButton;
    this.mediumButton = mediumButton;
    this.largeButton = largeButton;
    this.cancelButton = cancelButton;
  }

  public LinearLayout getRoot() {
    return rootView;
  }

  public static ActivityCoffeeBinding inflate(LayoutInflater inflater) {
    // With no parent the root's own layout_ attributes are not turned into layout params, and the
    // view is left unattached for the caller to place.
    return bind(inflater.inflate(R.layout.activity_coffee, null, false));
  }

  /** All four buttons are required; the first missing one throws, naming its resource. */
  public static ActivityCoffeeBinding bind(View rootView) {
    // The order here fixes which button lands in which constructor slot: index 0 small, 1 medium,
    // 2 large, 3 cancel.
    int[] ids = {R.id.smallButton, R.id.mediumButton, R.id.largeButton, R.id.cancelButton};
    Button[] buttons = new Button[ids.length];
    for (int i = 0; i < ids.length; i++) {
      buttons[i] = (Button) ViewFinder.findChild(rootView, ids[i]);
      if (buttons[i] == null) {
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // The root cast follows the button checks, so a missing button is reported before a wrong root
    // type.
    return new ActivityCoffeeBinding((LinearLayout) rootView, buttons[0], buttons[1], buttons[2],
        buttons[3]);
  }
}
