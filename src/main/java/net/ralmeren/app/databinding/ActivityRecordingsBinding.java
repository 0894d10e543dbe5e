package net.ralmeren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralmeren.app.R;

/**
 * View binding for activity_recordings.xml.
 */
public final class ActivityRecordingsBinding implements ViewBinding {
  /**
   * The root must be a LinearLayout, because bind() casts it to that type.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView closeBtn;

  @NonNull
  public final TextView deleteAllBtn;

  @NonNull
  public final TextView emptyText;

  @NonNull
  public final RecyclerView recycler;

  /**
   * Private, so only bind() constructs this, with all four views already found.
   */
  private ActivityRecordingsBinding(@NonNull LinearLayout rootView, @NonNull TextView closeBtn,
      @NonNull TextView deleteAllBtn, @NonNull TextView emptyText, @NonNull RecyclerView recycler) {
    this.rootView = rootView;
    this.closeBtn = closeBtn;
    this.deleteAllBtn = deleteAllBtn;
    this.emptyText = emptyText;
    this.recycler = recycler;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRecordingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * When attachToParent is true, parent must be non-null. The layout is inflated unattached and
   * then added, so bind() always gets the layout root.
   */
  @NonNull
  public static ActivityRecordingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_recordings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRecordingsBinding bind(@NonNull View rootView) {
    int id;
    // On the first missing view, `id` still holds its id when the block is left. That lets the
    // message name it; later ids are not checked.
    missingId: {
      id = R.id.closeBtn;
      TextView closeBtn = ViewBindings.findChildViewById(rootView, id);
      if (closeBtn == null) {
        break missingId;
      }

      id = R.id.deleteAllBtn;
      TextView deleteAllBtn = ViewBindings.findChildViewById(rootView, id);
      if (deleteAllBtn == null) {
        break missingId;
      }

      id = R.id.emptyText;
      TextView emptyText = ViewBindings.findChildViewById(rootView, id);
      if (emptyText == null) {
        break missingId;
      }

      id = R.id.recycler;
      RecyclerView recycler = ViewBindings.findChildViewById(rootView, id);
      if (recycler == null) {
        break missingId;
      }

      // Throws ClassCastException if the inflated root is not a LinearLayout.
      return new ActivityRecordingsBinding((LinearLayout) rootView, closeBtn, deleteAllBtn,
          emptyText, recycler);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
