package net.ralmeren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralmeren.app.R;

/**
 * View binding for activity_terms.xml.
 */
public final class ActivityTermsBinding implements ViewBinding {
  /**
   * The root must be a LinearLayout, because bind() casts it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView agreeBtn;

  @NonNull
  public final TextView quitBtn;

  @NonNull
  public final TextView termsBody;

  /**
   * Private. Only bind() creates instances, after agreeBtn, quitBtn and termsBody are all found.
   */
  private ActivityTermsBinding(@NonNull LinearLayout rootView, @NonNull TextView agreeBtn,
      @NonNull TextView quitBtn, @NonNull TextView termsBody) {
    this.rootView = rootView;
    this.agreeBtn = agreeBtn;
    this.quitBtn = quitBtn;
    this.termsBody = termsBody;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityTermsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null. The root is inflated unattached and
   * added afterwards.
   */
  @NonNull
  public static ActivityTermsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_terms, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityTermsBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first missing view. `id` is left holding its id for the error message.
    missingId: {
      id = R.id.agreeBtn;
      TextView agreeBtn = ViewBindings.findChildViewById(rootView, id);
      if (agreeBtn == null) {
        break missingId;
      }

      id = R.id.quitBtn;
      TextView quitBtn = ViewBindings.findChildViewById(rootView, id);
      if (quitBtn == null) {
        break missingId;
      }

      id = R.id.termsBody;
      TextView termsBody = ViewBindings.findChildViewById(rootView, id);
      if (termsBody == null) {
        break missingId;
      }

      // Throws ClassCastException if activity_terms.xml has a root other than LinearLayout.
      return new ActivityTermsBinding((LinearLayout) rootView, agreeBtn, quitBtn, termsBody);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
