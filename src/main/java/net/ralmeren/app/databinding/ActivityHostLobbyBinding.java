package net.ralmeren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralmeren.app.R;

/**
 * View binding for activity_host_lobby.xml.
 */
public final class ActivityHostLobbyBinding implements ViewBinding {
  /**
   * The root must be a LinearLayout, because bind() casts it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView expiryText;

  @NonNull
  public final ImageView joinLight;

  @NonNull
  public final TextView logoutBtn;

  @NonNull
  public final TextView recordingsBtn;

  @NonNull
  public final TextView resetPasswordBtn;

  @NonNull
  public final LinearLayout startMeetingBtn;

  @NonNull
  public final TextView startMeetingLabel;

  @NonNull
  public final TextView welcomeName;

  private ActivityHostLobbyBinding(@NonNull LinearLayout rootView, @NonNull TextView expiryText,
      @NonNull ImageView joinLight, @NonNull TextView logoutBtn, @NonNull TextView recordingsBtn,
      @NonNull TextView resetPasswordBtn, @NonNull LinearLayout startMeetingBtn, @NonNull TextView
      startMeetingLabel, @NonNull TextView welcomeName) {
    this.rootView = rootView;
    this.expiryText = expiryText;
    this.joinLight = joinLight;
    this.logoutBtn = logoutBtn;
    this.recordingsBtn = recordingsBtn;
    this.resetPasswordBtn = resetPasswordBtn;
    this.startMeetingBtn = startMeetingBtn;
    this.startMeetingLabel = startMeetingLabel;
    this.welcomeName = welcomeName;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHostLobbyBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHostLobbyBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_host_lobby, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHostLobbyBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first missing view. `id` is left holding its id for the error message.
    missingId: {
      id = R.id.expiryText;
      TextView expiryText = ViewBindings.findChildViewById(rootView, id);
      if (expiryText == null) {
        break missingId;
      }

      id = R.id.joinLight;
      ImageView joinLight = ViewBindings.findChildViewById(rootView, id);
      if (joinLight == null) {
        break missingId;
      }

      id = R.id.logoutBtn;
      TextView logoutBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutBtn == null) {
        break missingId;
      }

      id = R.id.recordingsBtn;
      TextView recordingsBtn = ViewBindings.findChildViewById(rootView, id);
      if (recordingsBtn == null) {
        break missingId;
      }

      id = R.id.resetPasswordBtn;
      TextView resetPasswordBtn = ViewBindings.findChildViewById(rootView, id);
      if (resetPasswordBtn == null) {
        break missingId;
      }

      id = R.id.startMeetingBtn;
      LinearLayout startMeetingBtn = ViewBindings.findChildViewById(rootView, id);
      if (startMeetingBtn == null) {
        break missingId;
      }

      id = R.id.startMeetingLabel;
      TextView startMeetingLabel = ViewBindings.findChildViewById(rootView, id);
      if (startMeetingLabel == null) {
        break missingId;
      }

      id = R.id.welcomeName;
      TextView welcomeName = ViewBindings.findChildViewById(rootView, id);
      if (welcomeName == null) {
        break missingId;
      }

      return new ActivityHostLobbyBinding((LinearLayout) rootView, expiryText, joinLight, logoutBtn,
          recordingsBtn, resetPasswordBtn, startMeetingBtn, startMeetingLabel, welcomeName);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
