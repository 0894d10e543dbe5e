package net.ralmeren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralmeren.app.R;

/**
 * View binding for activity_host_room.xml.
 */
public final class ActivityHostRoomBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind() casts the root to FrameLayout, so a layout whose root is
   * any other type fails there with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * Every view field below is non-null once an instance exists, because bind() throws before
   * construction if any of these ids is absent.
   */
  @NonNull
  public final TextView addUserBtn;

  @NonNull
  public final ImageButton backBtn;

  @NonNull
  public final TextView daysLeftText;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final TextView endMeetingBtn;

  @NonNull
  public final TextView expiryText;

  @NonNull
  public final ImageButton headerActionBtn;

  @NonNull
  public final TextView headerRecBtn;

  @NonNull
  public final LinearLayout joinOverlay;

  @NonNull
  public final TextView listenAllBtn;

  @NonNull
  public final TextView logoutAllBtn;

  @NonNull
  public final FrameLayout micBtn;

  @NonNull
  public final View micInner;

  @NonNull
  public final TextView muteAllBtn;

  @NonNull
  public final TextView overlaySub;

  @NonNull
  public final TextView overlayTitle;

  @NonNull
  public final TextView participantsLabel;

  @NonNull
  public final ImageButton speakerBtn;

  @NonNull
  public final TextView toastText;

  @NonNull
  public final RecyclerView userGrid;

  /**
   * Private, so bind() is the only way to build an instance. It runs only after all twenty lookups
   * have succeeded.
   */
  private ActivityHostRoomBinding(@NonNull FrameLayout rootView, @NonNull TextView addUserBtn,
      @NonNull ImageButton backBtn, @NonNull TextView daysLeftText, @NonNull TextView emptyText,
      @NonNull TextView endMeetingBtn, @NonNull TextView expiryText,
      @NonNull ImageButton headerActionBtn, @NonNull TextView headerRecBtn,
      @NonNull LinearLayout joinOverlay, @NonNull TextView listenAllBtn,
      @NonNull TextView logoutAllBtn, @NonNull FrameLayout micBtn, @NonNull View micInner,
      @NonNull TextView muteAllBtn, @NonNull TextView overlaySub, @NonNull TextView overlayTitle,
      @NonNull TextView participantsLabel, @NonNull ImageButton speakerBtn,
      @NonNull TextView toastText, @NonNull RecyclerView userGrid) {
    this.rootView = rootView;
    this.addUserBtn = addUserBtn;
    this.backBtn = backBtn;
    this.daysLeftText = daysLeftText;
    this.emptyText = emptyText;
    this.endMeetingBtn = endMeetingBtn;
    this.expiryText = expiryText;
    this.headerActionBtn = headerActionBtn;
    this.headerRecBtn = headerRecBtn;
    this.joinOverlay = joinOverlay;
    this.listenAllBtn = listenAllBtn;
    this.logoutAllBtn = logoutAllBtn;
    this.micBtn = micBtn;
    this.micInner = micInner;
    this.muteAllBtn = muteAllBtn;
    this.overlaySub = overlaySub;
    this.overlayTitle = overlayTitle;
    this.participantsLabel = participantsLabel;
    this.speakerBtn = speakerBtn;
    this.toastText = toastText;
    this.userGrid = userGrid;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityHostRoomBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the layout_* attributes on the XML root are not resolved against any
    // container, and the root is left unattached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityHostRoomBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is passed only so the root's layout params are generated for it. Attachment is
    // left to the explicit addView below, so this returned root is always the layout's own root
    // view, which bind() needs.
    View root = inflater.inflate(R.layout.activity_host_room, parent, false);
    // If attachToParent is true, parent must be non-null, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityHostRoomBinding bind(@NonNull View rootView) {
    int id;
    // Views are looked up in a fixed order. On the first null, the break leaves `id` holding that
    // view's id, so the exception below names the first missing view in this order, not all of
    // them.
    missingId: {
      id = R.id.addUserBtn;
      TextView addUserBtn = ViewBindings.findChildViewById(rootView, id);
      if (addUserBtn == null) {
        break missingId;
      }

      id = R.id.backBtn;
      ImageButton backBtn = ViewBindings.findChildViewById(rootView, id);
      if (backBtn == null) {
        break missingId;
      }

      id = R.id.daysLeftText;
      TextView daysLeftText = ViewBindings.findChildViewById(rootView, id);
      if (daysLeftText == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.endMeetingBtn;
      TextView endMeetingBtn = ViewBindings.findChildViewById(rootView, id);
      if (endMeetingBtn == null) {
        break missingId;
      }

      id = R.id.expiryText;
      TextView expiryText = ViewBindings.findChildViewById(rootView, id);
      if (expiryText == null) {
        break missingId;
      }

      id = R.id.headerActionBtn;
      ImageButton headerActionBtn = ViewBindings.findChildViewById(rootView, id);
      if (headerActionBtn == null) {
        break missingId;
      }

      id = R.id.headerRecBtn;
      TextView headerRecBtn = ViewBindings.findChildViewById(rootView, id);
      if (headerRecBtn == null) {
        break missingId;
      }

      id = R.id.joinOverlay;
      LinearLayout joinOverlay = ViewBindings.findChildViewById(rootView, id);
      if (joinOverlay == null) {
        break missingId;
      }

      id = R.id.listenAllBtn;
      TextView listenAllBtn = ViewBindings.findChildViewById(rootView, id);
      if (listenAllBtn == null) {
        break missingId;
      }

      id = R.id.logoutAllBtn;
      TextView logoutAllBtn = ViewBindings.findChildViewById(rootView, id);
      if (logoutAllBtn == null) {
        break missingId;
      }

      id = R.id.micBtn;
      FrameLayout micBtn = ViewBindings.findChildViewById(rootView, id);
      if (micBtn == null) {
        break missingId;
      }

      id = R.id.micInner;
      View micInner = ViewBindings.findChildViewById(rootView, id);
      if (micInner == null) {
        break missingId;
      }

      id = R.id.muteAllBtn;
      TextView muteAllBtn = ViewBindings.findChildViewById(rootView, id);
      if (muteAllBtn == null) {
        break missingId;
      }

      id = R.id.overlaySub;
      TextView overlaySub = ViewBindings.findChildViewById(rootView, id);
      if (overlaySub == null) {
        break missingId;
      }

      id = R.id.overlayTitle;
      TextView overlayTitle = ViewBindings.findChildViewById(rootView, id);
      if (overlayTitle == null) {
        break missingId;
      }

      id = R.id.participantsLabel;
      TextView participantsLabel = ViewBindings.findChildViewById(rootView, id);
      if (participantsLabel == null) {
        break missingId;
      }

      id = R.id.speakerBtn;
      ImageButton speakerBtn = ViewBindings.findChildViewById(rootView, id);
      if (speakerBtn == null) {
        break missingId;
      }

      id = R.id.toastText;
      TextView toastText = ViewBindings.findChildViewById(rootView, id);
      if (toastText == null) {
        break missingId;
      }

      id = R.id.userGrid;
      RecyclerView userGrid = ViewBindings.findChildViewById(rootView, id);
      if (userGrid == null) {
        break missingId;
      }

      // The cast comes after all lookups, so a missing id is reported before a wrong root type.
      return new ActivityHostRoomBinding((FrameLayout) rootView, addUserBtn, backBtn, daysLeftText,
          emptyText, endMeetingBtn, expiryText, headerActionBtn, headerRecBtn, joinOverlay,
          listenAllBtn, logoutAllBtn, micBtn, micInner, muteAllBtn, overlaySub, overlayTitle,
          participantsLabel, speakerBtn, toastText, userGrid);
    }
    // getResourceName gives the full "package:type/entry" name, so the message shows which layout
    // id is absent.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
