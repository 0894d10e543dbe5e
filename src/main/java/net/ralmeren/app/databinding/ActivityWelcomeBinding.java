package net.ralmeren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralmeren.app.R;

/**
 * View binding for activity_welcome.xml.
 */
public final class ActivityWelcomeBinding implements ViewBinding {
  /**
   * The root must be a LinearLayout, because bind() casts it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final CheckBox agreeBox;

  @NonNull
  public final TextView agreeText;

  @NonNull
  public final Button allowBtn;

  @NonNull
  public final Button continueBtn;

  @NonNull
  public final TextView permList;

  @NonNull
  public final TextView settingsHint;

  private ActivityWelcomeBinding(@NonNull LinearLayout rootView, @NonNull CheckBox agreeBox,
      @NonNull TextView agreeText, @NonNull Button allowBtn, @NonNull Button continueBtn, @NonNull
      TextView permList, @NonNull TextView settingsHint) {
    this.rootView = rootView;
    this.agreeBox = agreeBox;
    this.agreeText = agreeText;
    this.allowBtn = allowBtn;
    this.continueBtn = continueBtn;
    this.permList = permList;
    this.settingsHint = settingsHint;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWelcomeBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first missing view. `id` is left holding its id for the error message.
    missingId: {
      id = R.id.agreeBox;
      CheckBox agreeBox = ViewBindings.findChildViewById(rootView, id);
      if (agreeBox == null) {
        break missingId;
      }

      id = R.id.agreeText;
      TextView agreeText = ViewBindings.findChildViewById(rootView, id);
      if (agreeText == null) {
        break missingId;
      }

      id = R.id.allowBtn;
      Button allowBtn = ViewBindings.findChildViewById(rootView, id);
      if (allowBtn == null) {
        break missingId;
      }

      id = R.id.continueBtn;
      Button continueBtn = ViewBindings.findChildViewById(rootView, id);
      if (continueBtn == null) {
        break missingId;
      }

      id = R.id.permList;
      TextView permList = ViewBindings.findChildViewById(rootView, id);
      if (permList == null) {
        break missingId;
      }

      id = R.id.settingsHint;
      TextView settingsHint = ViewBindings.findChildViewById(rootView, id);
      if (settingsHint == null) {
        break missingId;
      }

      return new ActivityWelcomeBinding((LinearLayout) rootView, agreeBox, agreeText, allowBtn,
          continueBtn, permList, settingsHint);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
