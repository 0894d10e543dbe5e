package net.ralmeren.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;

import net.ralmeren.app.R;
import net.ralmeren.app.ui.SplashTraceView;

/**
 * View binding for activity_login.xml.
 */
public final class ActivityLoginBinding implements ViewBinding {
  /**
   * Root of the inflated layout. bind() casts it to FrameLayout, so changing the root element's
   * type in activity_login.xml breaks binding with a ClassCastException.
   */
  @NonNull
  private final FrameLayout rootView;

  /**
   * All view fields are final and non-null. bind() refuses to construct the binding unless every
   * id below resolves under the root.
   */
  @NonNull
  public final FrameLayout brandBlock;

  @NonNull
  public final LinearLayout brandCopy;

  @NonNull
  public final LinearLayout brandPad;

  @NonNull
  public final LinearLayout brandRow;

  @NonNull
  public final TextView brandSubtitle;

  @NonNull
  public final TextView brandTitle;

  @NonNull
  public final TextView errorText;

  @NonNull
  public final FrameLayout heroChrome;

  @NonNull
  public final FrameLayout heroSlot;

  @NonNull
  public final MaterialButton loginButton;

  @NonNull
  public final LinearLayout loginForm;

  @NonNull
  public final ImageView loginLogo;

  @NonNull
  public final ProgressBar loginProgress;

  @NonNull
  public final ScrollView loginScroll;

  @NonNull
  public final TextInputEditText passwordInput;

  @NonNull
  public final View splashCursor;

  @NonNull
  public final LinearLayout splashMeta;

  /**
   * This is an app-defined view type, so the element with this id in the layout must be that
   * class, or its cast fails at lookup.
   */
  @NonNull
  public final SplashTraceView splashTrace;

  @NonNull
  public final TextInputEditText usernameInput;

  @NonNull
  public final TextView versionText;

  /**
   * Private. Instances come only from bind(), after every lookup has returned a view.
   */
  private ActivityLoginBinding(@NonNull FrameLayout rootView, @NonNull FrameLayout brandBlock,
      @NonNull LinearLayout brandCopy, @NonNull LinearLayout brandPad,
      @NonNull LinearLayout brandRow, @NonNull TextView brandSubtitle,
      @NonNull TextView brandTitle, @NonNull TextView errorText, @NonNull FrameLayout heroChrome,
      @NonNull FrameLayout heroSlot, @NonNull MaterialButton loginButton,
      @NonNull LinearLayout loginForm, @NonNull ImageView loginLogo,
      @NonNull ProgressBar loginProgress, @NonNull ScrollView loginScroll,
      @NonNull TextInputEditText passwordInput, @NonNull View splashCursor,
      @NonNull LinearLayout splashMeta, @NonNull SplashTraceView splashTrace,
      @NonNull TextInputEditText usernameInput, @NonNull TextView versionText) {
    this.rootView = rootView;
    this.brandBlock = brandBlock;
    this.brandCopy = brandCopy;
    this.brandPad = brandPad;
    this.brandRow = brandRow;
    this.brandSubtitle = brandSubtitle;
    this.brandTitle = brandTitle;
    this.errorText = errorText;
    this.heroChrome = heroChrome;
    this.heroSlot = heroSlot;
    this.loginButton = loginButton;
    this.loginForm = loginForm;
    this.loginLogo = loginLogo;
    this.loginProgress = loginProgress;
    this.loginScroll = loginScroll;
    this.passwordInput = passwordInput;
    this.splashCursor = splashCursor;
    this.splashMeta = splashMeta;
    this.splashTrace = splashTrace;
    this.usernameInput = usernameInput;
    this.versionText = versionText;
  }

  @Override
  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // A null parent means the root element's layout_* attributes are dropped and the view is
    // returned detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent supplies layout params only. attachToParent is always false here, so the returned
    // view is the layout root itself rather than the parent, and bind() can search it and cast it.
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    // Attaching requires a non-null parent. A true flag with a null parent throws a
    // NullPointerException at addView.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    int id;
    // Each lookup overwrites `id` before searching, so when one returns null and breaks out, `id`
    // still names that view. Reordering these blocks changes which missing view gets reported
    // first.
    missingId: {
      id = R.id.brandBlock;
      FrameLayout brandBlock = ViewBindings.findChildViewById(rootView, id);
      if (brandBlock == null) {
        break missingId;
      }

      id = R.id.brandCopy;
      LinearLayout brandCopy = ViewBindings.findChildViewById(rootView, id);
      if (brandCopy == null) {
        break missingId;
      }

      id = R.id.brandPad;
      LinearLayout brandPad = ViewBindings.findChildViewById(rootView, id);
      if (brandPad == null) {
        break missingId;
      }

      id = R.id.brandRow;
      LinearLayout brandRow = ViewBindings.findChildViewById(rootView, id);
      if (brandRow == null) {
        break missingId;
      }

      id = R.id.brandSubtitle;
      TextView brandSubtitle = ViewBindings.findChildViewById(rootView, id);
      if (brandSubtitle == null) {
        break missingId;
      }

      id = R.id.brandTitle;
      TextView brandTitle = ViewBindings.findChildViewById(rootView, id);
      if (brandTitle == null) {
        break missingId;
      }

      id = R.id.errorText;
      TextView errorText = ViewBindings.findChildViewById(rootView, id);
      if (errorText == null) {
        break missingId;
      }

      id = R.id.heroChrome;
      FrameLayout heroChrome = ViewBindings.findChildViewById(rootView, id);
      if (heroChrome == null) {
        break missingId;
      }

      id = R.id.heroSlot;
      FrameLayout heroSlot = ViewBindings.findChildViewById(rootView, id);
      if (heroSlot == null) {
        break missingId;
      }

      id = R.id.loginButton;
      MaterialButton loginButton = ViewBindings.findChildViewById(rootView, id);
      if (loginButton == null) {
        break missingId;
      }

      id = R.id.loginForm;
      LinearLayout loginForm = ViewBindings.findChildViewById(rootView, id);
      if (loginForm == null) {
        break missingId;
      }

      id = R.id.loginLogo;
      ImageView loginLogo = ViewBindings.findChildViewById(rootView, id);
      if (loginLogo == null) {
        break missingId;
      }

      id = R.id.loginProgress;
      ProgressBar loginProgress = ViewBindings.findChildViewById(rootView, id);
      if (loginProgress == null) {
        break missingId;
      }

      id = R.id.loginScroll;
      ScrollView loginScroll = ViewBindings.findChildViewById(rootView, id);
      if (loginScroll == null) {
        break missingId;
      }

      id = R.id.passwordInput;
      TextInputEditText passwordInput = ViewBindings.findChildViewById(rootView, id);
      if (passwordInput == null) {
        break missingId;
      }

      id = R.id.splashCursor;
      View splashCursor = ViewBindings.findChildViewById(rootView, id);
      if (splashCursor == null) {
        break missingId;
      }

      id = R.id.splashMeta;
      LinearLayout splashMeta = ViewBindings.findChildViewById(rootView, id);
      if (splashMeta == null) {
        break missingId;
      }

      id = R.id.splashTrace;
      SplashTraceView splashTrace = ViewBindings.findChildViewById(rootView, id);
      if (splashTrace == null) {
        break missingId;
      }

      id = R.id.usernameInput;
      TextInputEditText usernameInput = ViewBindings.findChildViewById(rootView, id);
      if (usernameInput == null) {
        break missingId;
      }

      id = R.id.versionText;
      TextView versionText = ViewBindings.findChildViewById(rootView, id);
      if (versionText == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded. The root cast still throws if
      // activity_login.xml has a non-FrameLayout root.
      return new ActivityLoginBinding((FrameLayout) rootView, brandBlock, brandCopy, brandPad,
          brandRow, brandSubtitle, brandTitle, errorText, heroChrome, heroSlot, loginButton,
          loginForm, loginLogo, loginProgress, loginScroll, passwordInput, splashCursor, splashMeta,
          splashTrace, usernameInput, versionText);
    }
    // Turns the numeric id of the first missing view into its resource name for the exception
    // message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
