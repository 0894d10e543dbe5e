/*
 * Gates entry on accepted terms, plays a timed splash that morphs into a login form, and signs the
 * user in before routing to a host or user lobby. `onCreate` either redirects to terms, jumps
 * straight to a lobby when `RoomController` reports a session, or starts the splash (fresh launch)
 * or the settled form (recreation). Splash steps are posted on `splashHandler` and each checks
 * `splashDone`, so `morphToLogin` can end the sequence at any moment by setting that flag and
 * clearing the queue. `signIn` needs a username and the microphone permission before calling
 * `RoomController.login`, and `enterRoom` finishes this activity.
 */
package net.ralmeren.app.ui

import android.Manifest
import android.animation.ArgbEvaluator
import android.animation.ObjectAnimator
import android.animation.ValueAnimator
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.isVisible
import androidx.dynamicanimation.animation.DynamicAnimation
import androidx.dynamicanimation.animation.SpringAnimation
import androidx.dynamicanimation.animation.SpringForce
import net.ralmeren.app.R
import net.ralmeren.app.RoomController
import net.ralmeren.app.databinding.ActivityLoginBinding
import net.ralmeren.app.update.UpdateHost

class LoginActivity : AppCompatActivity() {

    private lateinit var binding: ActivityLoginBinding
    /**
     * Set when sign-in was deferred to ask for the microphone permission; the `mic` callback
     * retries sign-in only while it is set.
     */
    private var pending = false

    /**
     * Carries every splash step, each typed character and `autofillSubmit`, so
     * `removeCallbacksAndMessages(null)` cancels all of them at once.
     */
    private val splashHandler = Handler(Looper.getMainLooper())
    /**
     * Kept so `onDestroy` can cancel springs still running.
     */
    private val splashSprings = mutableListOf<SpringAnimation>()
    /**
     * Once true, every splash step and the splash touch handler do nothing, and `autofillSubmit`
     * is allowed to run.
     */
    private var splashDone = false
    private var cursorBlink: ObjectAnimator? = null
    private var textMorph: ValueAnimator? = null
    /**
     * Base paddings are captured before insets are added, so repeated inset passes add the bar
     * size to the base instead of stacking.
     */
    private var brandPadTop = 0
    private var formPadBottom = 0
    /**
     * Makes `placeBrandAtCenter` measure and translate only once.
     */
    private var brandPlaced = false

    private val mic =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
            if (granted && pending) { pending = false; signIn() }
            else if (!granted) binding.errorText.text = getString(R.string.mic_required)
        }

    private val notifications =
        registerForActivityResult(ActivityResultContracts.RequestPermission()) { }

    private val playUpdate =
        registerForActivityResult(ActivityResultContracts.StartIntentSenderForResult()) { }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Content draws under the system bars; `bindSystemBars` adds the bar sizes back as
        // padding.
        WindowCompat.setDecorFitsSystemWindows(window, false)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }

        // Runs before inflation, so `binding` stays uninitialized on this path; the `return` is
        // needed because `finish` does not stop `onCreate`.
        if (!TermsActivity.isAccepted(this)) {
            startActivity(Intent(this, TermsActivity::class.java))
            finish()
            return
        }

        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        bindSystemBars()
        binding.versionText.text = "Ver. 1.19"

        binding.loginButton.setOnClickListener { signIn() }
        // Placed before the logged-in shortcut so the update check also runs when the user goes
        // straight to a lobby.
        UpdateHost.checkAuto(this, playUpdate)

        if (RoomController.loggedIn) {
            enterRoom()
            return
        }

        binding.passwordInput.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                signIn()
                true
            } else {
                false
            }
        }

        watchAutofill(binding.usernameInput)
        watchAutofill(binding.passwordInput)

        // A null bundle means a fresh launch and plays the splash; on recreation the splash
        // progress is not restored, so the final layout is shown directly.
        if (savedInstanceState == null) {
            armSplashPosition()
            startSplash()
        } else {
            showSettledLogin()
        }

        RoomController.resume { err ->
            if (err == null) enterRoom()
            else if (err != "sign-in") binding.errorText.text = err
        }
    }

    override fun onResume() {
        super.onResume()
        UpdateHost.resume(this, playUpdate)
    }

    override fun onDestroy() {
        splashHandler.removeCallbacks(autofillSubmit)
        splashHandler.removeCallbacksAndMessages(null)
        cursorBlink?.cancel()
        textMorph?.cancel()
        splashSprings.forEach { it.cancel() }
        // Guarded because the terms redirect returns from `onCreate` before `binding` is assigned.
        if (::binding.isInitialized) binding.splashTrace.stop()
        UpdateHost.detach()
        super.onDestroy()
    }

    private fun bindSystemBars() {
        brandPadTop = binding.brandPad.paddingTop
        formPadBottom = binding.loginForm.paddingBottom
        // Example: a base top padding of 16 px with a 63 px status bar gives 79 px; a later pass
        // recomputes from 16, not 79.
        ViewCompat.setOnApplyWindowInsetsListener(binding.root) { _, insets ->
            val bars = insets.getInsets(WindowInsetsCompat.Type.systemBars())
            binding.brandPad.setPadding(
                binding.brandPad.paddingLeft,
                brandPadTop + bars.top,
                binding.brandPad.paddingRight,
                binding.brandPad.paddingBottom,
            )
            binding.loginForm.setPadding(
                binding.loginForm.paddingLeft,
                binding.loginForm.paddingTop,
                binding.loginForm.paddingRight,
                formPadBottom + bars.bottom,
            )
            // Insets are returned unconsumed so child views still receive them.
            insets
        }
        // Requests a pass now that the listener is attached.
        ViewCompat.requestApplyInsets(binding.root)
    }

    private fun applyLoginChrome() {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }

        // The login form uses dark status-bar icons, unlike the splash, which sets light ones.
        val ins = WindowCompat.getInsetsController(window, window.decorView)
        ins.isAppearanceLightNavigationBars = true
        ins.isAppearanceLightStatusBars = false
    }

    private fun armSplashPosition() {
        // Runs before each frame until the brand is placed or the splash ends. The logo has height
        // 0 before layout, so early passes leave the listener attached, and placement happens
        // before the first visible frame.
        binding.loginLogo.viewTreeObserver.addOnPreDrawListener(
            object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    if (!splashDone) placeBrandAtCenter()
                    if (brandPlaced || splashDone) {
                        if (binding.loginLogo.viewTreeObserver.isAlive) {
                            binding.loginLogo.viewTreeObserver.removeOnPreDrawListener(this)
                        }
                    }
                    return true
                }
            },
        )
    }

    private fun startSplash() {
        window.statusBarColor = Color.TRANSPARENT
        window.navigationBarColor = Color.TRANSPARENT
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            window.isStatusBarContrastEnforced = false
            window.isNavigationBarContrastEnforced = false
        }
        val ins = WindowCompat.getInsetsController(window, window.decorView)
        ins.isAppearanceLightNavigationBars = true
        ins.isAppearanceLightStatusBars = true

        // While the splash runs, every touch is consumed and a finger lift skips to the login
        // form; afterwards it returns false so scrolling works normally.
        binding.loginScroll.setOnTouchListener { _, event ->
            if (splashDone) return@setOnTouchListener false
            if (event.action == MotionEvent.ACTION_UP) morphToLogin()
            true
        }

        // Posting defers `play` until the view has been attached and laid out.
        binding.splashTrace.post { if (!splashDone) binding.splashTrace.play() }

        // Typing "RalmeRen" puts its last character at 250 + 7 × 75 = 775 ms. The subtitle
        // follows at 1100 ms, and the morph to the login form at 2150 ms.
        splashHandler.postDelayed({ typeBrand() }, 250)
        splashHandler.postDelayed({ showSubtitle() }, 1100)
        // The meta line shows from 1300 ms; its 180 ms fade from 1950 ms ends at 2130 ms, just
        // before the morph.
        splashHandler.postDelayed({ showMeta() }, 1300)
        splashHandler.postDelayed({ hideMeta() }, 1950)
        splashHandler.postDelayed({ morphToLogin() }, 2150)
    }

    private fun placeBrandAtCenter() {
        val logo = binding.loginLogo
        if (logo.height == 0 || brandPlaced) return
        brandPlaced = true

        val loc = IntArray(2)
        logo.getLocationOnScreen(loc)
        val logoTopOnScreen = loc[1]
        // Example: on a 2400 px tall screen with a 200 px logo, `centerY` is 1000; with the logo
        // top at 300 px the block moves down by 700 px.
        val centerY = resources.displayMetrics.heightPixels / 2f - logo.height
        // The logo's container is moved, using the logo's own screen position as the reference.
        binding.brandBlock.translationY = centerY - logoTopOnScreen
        logo.scaleX = 1f
        logo.scaleY = 1f
    }

    private fun typeBrand() {
        if (splashDone) return
        binding.splashCursor.visibility = View.VISIBLE
        // The cursor fades between full and 0.15 alpha every 300 ms, reversing, until
        // `showSubtitle` or `morphToLogin` cancels it.
        cursorBlink = ObjectAnimator.ofFloat(binding.splashCursor, View.ALPHA, 1f, 0.15f).apply {
            duration = 300
            repeatMode = ValueAnimator.REVERSE
            repeatCount = ValueAnimator.INFINITE
            start()
        }
        val title = "RalmeRen"
        // Each prefix is scheduled i × 75 ms after this call, so the eighth character appears 525 ms later.
        title.forEachIndexed { i, _ ->
            splashHandler.postDelayed({
                // Each character is its own message, so each checks whether the morph has already
                // taken over.
                if (splashDone) return@postDelayed
                binding.brandTitle.text = title.substring(0, i + 1)
            }, i * 75L)
        }
    }

    private fun showSubtitle() {
        if (splashDone) return
        cursorBlink?.cancel()
        binding.splashCursor.visibility = View.GONE
        binding.brandSubtitle.animate().alpha(1f).setDuration(200).start()
    }

    private fun showMeta() {
        if (splashDone) return
        binding.splashMeta.animate().alpha(1f).translationY(0f).setDuration(320).start()
    }

    private fun hideMeta() {
        if (splashDone) return
        binding.splashMeta.animate().alpha(0f).setDuration(180).start()
        binding.splashTrace.hide()
    }

    private fun morphToLogin() {
        // Reached from the timer, a touch or `signIn`; the flag makes the transition run only
        // once.
        if (splashDone) return
        splashDone = true
        // Drops any queued splash step, including characters not yet typed.
        splashHandler.removeCallbacksAndMessages(null)
        cursorBlink?.cancel()
        binding.splashCursor.visibility = View.GONE

        // Ensures the block has a translated starting point for the spring back to 0.
        if (!brandPlaced) placeBrandAtCenter()
        // Writes the full title in case typing was interrupted.
        binding.brandTitle.text = "RalmeRen"
        binding.brandSubtitle.animate().cancel()
        binding.brandSubtitle.alpha = 1f
        binding.splashMeta.animate().cancel()
        binding.splashMeta.alpha = 0f
        binding.splashMeta.visibility = View.GONE
        binding.splashTrace.hide()
        binding.loginForm.visibility = View.VISIBLE

        applyLoginChrome()

        // Springs return each view to its layout position and full opacity.
        spring(binding.brandBlock, DynamicAnimation.TRANSLATION_Y, 0f)
        spring(binding.heroChrome, DynamicAnimation.TRANSLATION_Y, 0f)
        spring(binding.heroChrome, DynamicAnimation.ALPHA, 1f)
        spring(binding.loginForm, DynamicAnimation.TRANSLATION_Y, 0f)
        spring(binding.loginForm, DynamicAnimation.ALPHA, 1f)
        spring(binding.versionText, DynamicAnimation.ALPHA, 1f)
        morphBrandText()

        // Gives autofill that arrived during the splash a chance to submit once the form is
        // visible.
        splashHandler.postDelayed(autofillSubmit, 250)
    }

    private fun showSettledLogin() {
        // Sets the state `morphToLogin` ends in, without animation, for a recreated activity.
        splashDone = true
        splashHandler.removeCallbacksAndMessages(null)
        cursorBlink?.cancel()
        binding.heroChrome.alpha = 1f
        binding.heroChrome.translationY = 0f
        binding.brandBlock.translationY = 0f
        binding.loginLogo.scaleX = 1f
        binding.loginLogo.scaleY = 1f
        binding.brandTitle.text = "RalmeRen"
        binding.brandTitle.textSize = 26f
        binding.brandTitle.setTextColor(Color.WHITE)
        binding.brandSubtitle.alpha = 1f
        binding.brandSubtitle.textSize = 13f
        binding.brandSubtitle.setTextColor(Color.parseColor("#D7EEFF"))
        binding.splashCursor.visibility = View.GONE
        binding.splashMeta.visibility = View.GONE
        binding.splashTrace.stop()
        binding.brandRow.scaleX = 1f
        binding.brandRow.scaleY = 1f
        binding.versionText.alpha = 1f

        binding.loginForm.visibility = View.VISIBLE
        binding.loginForm.alpha = 1f
        binding.loginForm.translationY = 0f
        applyLoginChrome()
        splashHandler.postDelayed(autofillSubmit, 250)
    }

    private fun spring(view: View, prop: DynamicAnimation.ViewProperty, to: Float) {
        // Non-bouncing springs of stiffness 320, each tracked for cancellation.
        val s = SpringAnimation(view, prop, to)
        s.spring.dampingRatio = SpringForce.DAMPING_RATIO_NO_BOUNCY
        s.spring.stiffness = 320f
        splashSprings += s
        s.start()
    }

    private fun morphBrandText() {
        // Start colors are read from the views, so the fade begins from whatever colors the splash
        // left.
        val fromTitle = binding.brandTitle.currentTextColor
        val toTitle = ContextCompat.getColor(this, R.color.white)
        val fromSub = binding.brandSubtitle.currentTextColor
        val toSub = Color.parseColor("#D7EEFF")

        // The title size jumps to 26 rather than animating.
        binding.brandTitle.textSize = 26f

        val evaluator = ArgbEvaluator()
        // Over 420 ms the fraction `f` blends each ARGB channel; at f = 0.5 each channel is
        // halfway between the start and end values.
        textMorph = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 420
            addUpdateListener { va ->
                val f = va.animatedValue as Float
                binding.brandTitle.setTextColor(evaluator.evaluate(f, fromTitle, toTitle) as Int)
                binding.brandSubtitle.setTextColor(evaluator.evaluate(f, fromSub, toSub) as Int)
            }
            start()
        }
    }

    // Changes of more than one character at once are treated as autofill and trigger a delayed sign-in attempt.
    private fun watchAutofill(field: EditText) {
        field.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun afterTextChanged(s: Editable?) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Typing one character gives count 1 and never triggers this; a paste or a fill
                // inserting or removing several characters at once does.
                if (count > 1 || before > 1) {
                    // Debounces the attempt: filling both fields within 280 ms leads to a single
                    // attempt.
                    splashHandler.removeCallbacks(autofillSubmit)
                    splashHandler.postDelayed(autofillSubmit, 280)
                }
            }
        })
    }

    private val autofillSubmit = Runnable {
        // Skips while the splash runs or a login is already in progress.
        if (!splashDone || binding.loginProgress.isVisible || !binding.loginButton.isEnabled) return@Runnable
        // The username is trimmed but the password is not; either one empty means no attempt.
        val user = binding.usernameInput.text?.toString()?.trim().orEmpty()
        val pass = binding.passwordInput.text?.toString().orEmpty()
        if (user.isEmpty() || pass.isEmpty()) return@Runnable
        signIn()
    }

    private fun signIn() {
        // Finishes the splash first so the form and any error message are visible.
        if (!splashDone) morphToLogin()

        val user = binding.usernameInput.text?.toString()?.trim().orEmpty()
        val pass = binding.passwordInput.text?.toString().orEmpty()
        // Only the username is required here; an empty password is passed on to `login`.
        if (user.isEmpty()) {
            binding.errorText.text = "Enter username."
            return
        }

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO)
            != PackageManager.PERMISSION_GRANTED) {
            // The microphone is mandatory; `pending` lets the permission callback resume this
            // attempt.
            pending = true
            binding.errorText.text = getString(R.string.mic_required)
            mic.launch(Manifest.permission.RECORD_AUDIO)
            return
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
            ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS)
            != PackageManager.PERMISSION_GRANTED) {
            // The notification request does not wait for an answer and never blocks sign-in.
            notifications.launch(Manifest.permission.POST_NOTIFICATIONS)
        }

        binding.errorText.text = ""
        // A disabled button and visible progress block duplicate submissions, which
        // `autofillSubmit` also checks.
        binding.loginButton.isEnabled = false
        binding.loginProgress.isVisible = true
        RoomController.login(user, pass) { err ->
            binding.loginButton.isEnabled = true
            binding.loginProgress.isVisible = false
            if (err != null) binding.errorText.text = err else enterRoom()
        }
    }

    private fun enterRoom() {
        // The lobby is chosen by the host flag in the controller state, and `finish` keeps this
        // screen off the back stack.
        val next = if (RoomController.state.isHost) HostLobbyActivity::class.java
        else UserLobbyActivity::class.java
        startActivity(Intent(this, next))
        finish()
    }
}
