package com.lanlazo.facialcapture.workflow.widget

import android.content.Context
import android.util.AttributeSet
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import androidx.annotation.AnimRes
import androidx.annotation.AnimatorRes
import androidx.annotation.ArrayRes
import androidx.annotation.IntRange
import androidx.annotation.StyleRes
import com.google.android.material.textview.MaterialTextView
import com.lanlazo.facialcapture.workflow.R

/**
 * Displays a countdown sequence at a fixed time interval.
 *
 * @see R.styleable.CountdownTimerView
 */
class CountdownTimerView @JvmOverloads constructor(context: Context,
                                                   attrs: AttributeSet? = null,
                                                   defStyleAttr: Int = R.attr.countdownTimerStyle,
                                                   @StyleRes defStyleRes: Int = R.style.Widget_CountdownTimer)
  : MaterialTextView(context, attrs, defStyleAttr, defStyleRes) {

  private var anim: Animation? = null
  private var labels: List<String> = emptyList()
  private var delayInterval = 0
  private var time = 0
  private var index = -1

  private val runnable = object : Runnable {
    override fun run() {
      // index runs one past the last label; that extra tick sets null text, so the view clears one
      // interval after the final label.
      val label = if (index < labels.size) {
        labels[index]
      } else null
      text = label

      animation?.run {
        // A zero duration is filled in from the interval. REVERSE plays forward then back, so each
        // half gets half: a 1000 ms interval gives 500 ms.
        if (duration == 0L) {
          duration = when (repeatMode) {
            Animation.REVERSE -> delayInterval.toLong() / 2
            else -> delayInterval.toLong()
          }
        }
        this@CountdownTimerView.startAnimation(this)
      }
      text?.run(::announceForAccessibility)
      postRunnable()
    }
  }

  init {
    context.theme.obtainStyledAttributes(attrs, R.styleable.CountdownTimerView, defStyleAttr, defStyleRes).run {
      try {
        labels = getTextArray(R.styleable.CountdownTimerView_labels)?.run {
          map { it.toString() }
        } ?: emptyList()
        time = getInt(R.styleable.CountdownTimerView_time, 0)
        updateDelayInterval()
        // android:animation from attrs is loaded through setAnimation(Int)
        val id = getResourceId(R.styleable.CountdownTimerView_android_animation, 0)
        if (id != 0) setAnimation(id)
      } finally {
        recycle()
      }
    }
  }

  // Example: time 3000 with 3 labels gives 1000 ms per label; no labels give no interval.
  private fun updateDelayInterval() {
    delayInterval = if (labels.isEmpty()) 0 else time / labels.size
  }

  private fun postRunnable() {
    when {
      // With 3 labels, ticks show index 0, 1 and 2, then clear, then index returns to -1, which
      // marks the timer idle.
      index < labels.size -> {
        index++
        handler?.postDelayed(runnable, delayInterval.toLong())
      }
      else -> index = -1
    }
  }

  override fun onDetachedFromWindow() {
    super.onDetachedFromWindow()
    // Pending ticks are dropped and the timer is idle again, so a later start() runs.
    index = -1
    handler?.removeCallbacks(runnable)
  }

  /**
   * Initiates the countdown timer process.
   */
  fun start() {
    // index above -1 means a countdown is running; the setters ignore calls while it runs.
    if (index > -1) return
    index = 0
    // The first label is shown without delay.
    handler?.post(runnable)
  }

  /**
   * Resets the countdown timer to its initial state.
   */
  fun reset() {
    if (index == -1) return
    index = -1
    text = null
    handler?.removeCallbacks(runnable)
  }

  /**
   * Set the countdown timer [labels] using [resId]. All values are arrayOf(String);
   */
  fun setLabels(@ArrayRes resId: Int) {
    setLabels(context.resources.getStringArray(resId).toList())
  }

  /**
   * Set the countdown timer [labels]. Labels will calculate time delays depending on
   * the total time for evenly distributed delays.
   */
  fun setLabels(labels: List<String>) {
    if (index > -1) return
    this.labels = labels
    updateDelayInterval()
  }

  /**
   * @return [labels] of the countdown view
   */
  fun getLabels() = labels

  /**
   * Set the countdown timer [time] in milliseconds
   */
  fun setTime(@IntRange(from = 1) timeInMillis: Int) {
    if (index > -1) return
    time = timeInMillis
    // The interval is recalculated when the total time changes.
    updateDelayInterval()
  }

  /**
   * @return the total time in milliseconds
   */
  fun getTime() = time

  /**
   * @return delay interval throughout the transition(s)
   */
  fun getDelayInterval() = delayInterval

  /**
   * Specifically handles 0 and assumes that if 0 is passed,
   * the developer intends to remove the associated animation.
   */
  fun setAnimation(@AnimatorRes @AnimRes resId: Int) {
    if (index > -1) return
    anim = if (resId == 0) {
      null
    } else {
      AnimationUtils.loadAnimation(context, resId)
    }
  }

  /**
   * anim is kept in step so each tick replays this animation.
   */
  override fun setAnimation(animation: Animation?) {
    super.setAnimation(animation)
    anim = animation
  }

  override fun getAnimation() = anim
}
