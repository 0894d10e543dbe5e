package net.ralmeren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import net.ralmeren.app.R;

/**
 * View binding for item_recording.xml.
 */
public final class ItemRecordingBinding implements ViewBinding {
  /**
   * The root must be a LinearLayout, because bind() casts it.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView deleteBtn;

  @NonNull
  public final TextView playBtn;

  @NonNull
  public final LinearLayout progressRow;

  @NonNull
  public final TextView recDuration;

  @NonNull
  public final TextView recMeta;

  @NonNull
  public final TextView recTitle;

  @NonNull
  public final SeekBar seekBar;

  @NonNull
  public final TextView shareBtn;

  @NonNull
  public final TextView timeCurrent;

  @NonNull
  public final TextView timeTotal;

  private ItemRecordingBinding(@NonNull LinearLayout rootView, @NonNull TextView deleteBtn, @NonNull
      TextView playBtn, @NonNull LinearLayout progressRow, @NonNull TextView recDuration, @NonNull
      TextView recMeta, @NonNull TextView recTitle, @NonNull SeekBar seekBar, @NonNull TextView
      shareBtn, @NonNull TextView timeCurrent, @NonNull TextView timeTotal) {
    this.rootView = rootView;
    this.deleteBtn = deleteBtn;
    this.playBtn = playBtn;
    this.progressRow = progressRow;
    this.recDuration = recDuration;
    this.recMeta = recMeta;
    this.recTitle = recTitle;
    this.seekBar = seekBar;
    this.shareBtn = shareBtn;
    this.timeCurrent = timeCurrent;
    this.timeTotal = timeTotal;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemRecordingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemRecordingBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.item_recording, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemRecordingBinding bind(@NonNull View rootView) {
    int id;
    // Lookups stop at the first missing view. `id` is left holding its id for the error message.
    missingId: {
      id = R.id.deleteBtn;
      TextView deleteBtn = ViewBindings.findChildViewById(rootView, id);
      if (deleteBtn == null) {
        break missingId;
      }

      id = R.id.playBtn;
      TextView playBtn = ViewBindings.findChildViewById(rootView, id);
      if (playBtn == null) {
        break missingId;
      }

      id = R.id.progressRow;
      LinearLayout progressRow = ViewBindings.findChildViewById(rootView, id);
      if (progressRow == null) {
        break missingId;
      }

      id = R.id.recDuration;
      TextView recDuration = ViewBindings.findChildViewById(rootView, id);
      if (recDuration == null) {
        break missingId;
      }

      id = R.id.recMeta;
      TextView recMeta = ViewBindings.findChildViewById(rootView, id);
      if (recMeta == null) {
        break missingId;
      }

      id = R.id.recTitle;
      TextView recTitle = ViewBindings.findChildViewById(rootView, id);
      if (recTitle == null) {
        break missingId;
      }

      id = R.id.seekBar;
      SeekBar seekBar = ViewBindings.findChildViewById(rootView, id);
      if (seekBar == null) {
        break missingId;
      }

      id = R.id.shareBtn;
      TextView shareBtn = ViewBindings.findChildViewById(rootView, id);
      if (shareBtn == null) {
        break missingId;
      }

      id = R.id.timeCurrent;
      TextView timeCurrent = ViewBindings.findChildViewById(rootView, id);
      if (timeCurrent == null) {
        break missingId;
      }

      id = R.id.timeTotal;
      TextView timeTotal = ViewBindings.findChildViewById(rootView, id);
      if (timeTotal == null) {
        break missingId;
      }

      return new ItemRecordingBinding((LinearLayout) rootView, deleteBtn, playBtn, progressRow,
          recDuration, recMeta, recTitle, seekBar, shareBtn, timeCurrent, timeTotal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
