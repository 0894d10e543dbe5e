/*
 * Draws a rounded-rectangle outline that grows clockwise from the top centre until it closes on
 * itself. onSizeChanged builds the outline and its gradient for the current size. play() runs a
 * 700 ms animator that moves progress from 0 to 1, and onDraw strokes only that fraction of the
 * outline's length. hide() fades out and then resets, stop() resets at once, and play() undoes
 * either, so each run starts from an empty, fully opaque view.
 */
package net.ralmeren.app.ui

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PathMeasure
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.AccelerateDecelerateInterpolator
import androidx.core.content.ContextCompat
import net.ralmeren.app.R

/**
 * Rounded-rectangle path trace animation.
 */
class SplashTraceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : View(context, attrs) {

    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        strokeJoin = Paint.Join.ROUND
    }
    private val loop = Path()
    private val drawn = Path()
    private val measure = PathMeasure()
    /**
     * Fraction of the outline's length that is drawn, from 0 to 1; at 0 onDraw draws nothing.
     */
    private var progress = 0f
    private var animator: ValueAnimator? = null

    init {
        // Makes sure onDraw is called for this view.
        setWillNotDraw(false)
        importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
    }

    fun play() {
        animator?.cancel()
        // A fade from an earlier hide() would otherwise hide the view and reset this run.
        animate().cancel()
        alpha = 1f
        visibility = VISIBLE
        progress = 0f
        invalidate()
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            duration = 700L
            interpolator = AccelerateDecelerateInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun hide() {
        animator?.cancel()
        // The reset runs only when the fade finishes; play() cancels a fade still running. Alpha
        // stays 0 until play() sets it back to 1.
        animate().alpha(0f).setDuration(180L).withEndAction {
            visibility = GONE
            progress = 0f
        }.start()
    }

    fun stop() {
        animator?.cancel()
        animate().cancel()
        visibility = GONE
        progress = 0f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        val dp = resources.displayMetrics.density
        stroke.strokeWidth = 2.6f * dp
        // The pad keeps the outer half of the stroke inside the bounds: at density 2 the stroke is
        // 5.2 px and the pad is 2.6 + 4 = 6.6 px.
        val pad = stroke.strokeWidth / 2f + 2f * dp
        val radius = 42f * dp
        val left = pad
        val top = pad
        val right = w - pad
        val bottom = h - pad
        val cx = w / 2f
        loop.reset()
        // The path starts and ends at the top centre, so the trace begins there; the corner arcs
        // sweep clockwise through -90..0, 0..90, 90..180 and 180..270 degrees.
        loop.moveTo(cx, top)
        loop.lineTo(right - radius, top)
        loop.arcTo(right - 2f * radius, top, right, top + 2f * radius, -90f, 90f, false)
        loop.lineTo(right, bottom - radius)
        loop.arcTo(right - 2f * radius, bottom - 2f * radius, right, bottom, 0f, 90f, false)
        loop.lineTo(left + radius, bottom)
        loop.arcTo(left, bottom - 2f * radius, left + 2f * radius, bottom, 90f, 90f, false)
        loop.lineTo(left, top + radius)
        loop.arcTo(left, top, left + 2f * radius, top + 2f * radius, 180f, 90f, false)
        loop.lineTo(cx, top)
        // The path already returns to its start point, so it is measured without forcing a close.
        measure.setPath(loop, false)
        // The gradient runs diagonally from navy at the top-left, through blue at 45%, to cyan at
        // the bottom-right; CLAMP holds the end colours beyond that line.
        stroke.shader = LinearGradient(
            0f, 0f, w.toFloat(), h.toFloat(),
            intArrayOf(
                ContextCompat.getColor(context, R.color.navy),
                ContextCompat.getColor(context, R.color.blue),
                ContextCompat.getColor(context, R.color.cyan)
            ),
            floatArrayOf(0f, 0.45f, 1f),
            Shader.TileMode.CLAMP
        )
    }

    override fun onDraw(canvas: Canvas) {
        val length = measure.length
        // The length is 0 until the first onSizeChanged, so nothing is drawn before layout.
        if (length <= 0f || progress <= 0f) return
        drawn.reset()
        // Example: a 400 px outline at progress 0.25 draws the first 100 px, starting at the top
        // centre and heading right.
        measure.getSegment(0f, length * progress, drawn, true)
        canvas.drawPath(drawn, stroke)
    }

    override fun onDetachedFromWindow() {
        // Only the trace animator is cancelled here; a fade started by hide() keeps running.
        animator?.cancel()
        super.onDetachedFromWindow()
    }
}
