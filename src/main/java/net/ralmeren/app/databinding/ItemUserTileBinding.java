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
 * View binding for item_user_tile.xml.
 */
public final class ItemUserTileBinding implements ViewBinding {
  /**
   * The root must be a LinearLayout, because bind() casts it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView tileSub;

  @NonNull
  public final TextView tileTitle;

  private ItemUserTileBinding(@NonNull LinearLayout rootView, @NonNull TextView tileSub, @NonNull
      TextView tileTitle) {
    this.rootView = rootView;
    this.tileSub = tileSub;
    this.tileTitle = tileTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemUserTileBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemUserTileBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_user_tile, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemUserTileBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first missing view. `id` is left holding its id for the error message.
    missingId: {
      id = R.id.tileSub;
      TextView tileSub = ViewBindings.findChildViewById(rootView, id);
      if (tileSub == null) {
        break missingId;
      }

      id = R.id.tileTitle;
      TextView tileTitle = ViewBindings.findChildViewById(rootView, id);
      if (tileTitle == null) {
        break missingId;
      }

      return new ItemUserTileBinding((LinearLayout) rootView, tileSub, tileTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
