package com.mellarel.sb

import android.animation.Animator
import android.animation.AnimatorInflater
import android.animation.AnimatorSet
import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import androidx.appcompat.app.AppCompatActivity

import com.mellarel.security.mobileaccess.AccessResult
import com.mellarel.security.mobileaccess.AutomaticAccessListener
import com.mellarel.security.mobileaccess.MobileAccess
import com.mellarel.security.mobileaccess.MobileAccessProvider
import com.mellarel.security.mobileaccess.Reader
import com.mellarel.security.mobileaccess.ReaderConnectionError

/**
 * Shows the auto-connect tip and closes its task once the reader reports a return or a completed
 * access.
 */
class NfcReturnToReaderActivity : AppCompatActivity(), AutomaticAccessListener {

	/**
	 * A strong reference to the active Animation Set currently under control by this
	 * instance
	 */
	private var mAnimatorSet = Ref<AnimatorSet?>(null)

	/**
	 * A strong reference to the StubView controlled by this instance
	 */
	private var mStubView = Ref<View?>(null)

	private val mMobileAccess: MobileAccess = MobileAccessProvider.getInstance()


	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		setContentView(R.layout.activity_nfc_return_to_reader)

		// is this the best way we can lookup the top level view at runtime?
		val view = findViewById<View>(android.R.id.content)
		// The Refs let the companion helper store the animator and stub in this instance, so
		// onDestroy can release them.
		performAutoConnectAnimation(this, view, mAnimatorSet, mStubView)

		// register for automatic events
		mMobileAccess.addAutomaticAccessListener(this)
	}

	override fun onDestroy() {
		super.onDestroy()

		// Avoid possible memory leaks:
		mAnimatorSet.value?.apply {
			// cancel fires onAnimationCancel and then onAnimationEnd; the listener's flag keeps
			// the set from restarting.
			cancel()
			removeAllListeners()
			mAnimatorSet.value = null
		}

		(mStubView.value as? ViewGroup)?.let { unbindDrawables(it) }

		// remove automatic access listener
		mMobileAccess.removeAutomaticAccessListener(this)

		// Only a request; the runtime may ignore it.
		System.gc()
	}

	override fun onReturnedToReader(reader: Reader) {
		// Also removes the activity from the recent tasks list.
		finishAndRemoveTask()
	}

	override fun onAccessStarted(reader: Reader) {}

	override fun onAccessCompleted(reader: Reader, accessResult: AccessResult?, error: ReaderConnectionError?) {
		finishAndRemoveTask()
	}

	override fun onReturnToReaderRequired(reader: Reader) {}

	companion object {

		/**
		 * Inflates the Auto Connect tip stub view and animates it.
		 * NOTE: The 'animatorSet' and 'stubView' are passed in as references to the
		 *       caller's instances so that the repeating animation and the inflated
		 *       stub can be cleaned up later (see onDestroy).
		 */
		private fun performAutoConnectAnimation(context: Context, root: View, animatorSet: Ref<AnimatorSet?>, stubView: Ref<View?>) {
			val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

			// Fetch our container which we will be inflating the stub tip layout:
			val container = root.findViewById<LinearLayout>(R.id.tip_stub_container)

			// preload the stub into the content window and assign the reference
			inflater.inflate(R.layout.stub_auto_connect_tip, container)
			// Holds the container, not the stub root; inflate with a parent attaches the stub to
			// the container, and onDestroy unbinds the whole container.
			stubView.value = container

			// Pull the animated views from the inflated stub
			val autoPhone = container.findViewById<ImageView>(R.id.auto_phone)
			val autoSignal = container.findViewById<ImageView>(R.id.auto_signal)
			autoSignal.alpha = 0f
			val autoLED = container.findViewById<ImageView>(R.id.auto_led)

			// if we're running a previous instance; kill it...
			animatorSet.value?.cancel()

			val newAnimatorSet = AnimatorSet()
			val actions = AnimatorInflater.loadAnimator(context, R.animator.auto_rotate_phone) as AnimatorSet
			val signalHide = AnimatorInflater.loadAnimator(context, R.animator.show_then_hide) as AnimatorSet
			val ledAnim = AnimatorInflater.loadAnimator(context, R.animator.hide_then_show) as AnimatorSet

			// set animations
			actions.setTarget(autoPhone)
			signalHide.setTarget(autoSignal)
			ledAnim.setTarget(autoLED)

			// set delays
			signalHide.startDelay = 600
			ledAnim.startDelay = 1400

			// we repeat ourselves...
			newAnimatorSet.addListener(createRepeatingAnimatorListener())

			// give it a sec
			newAnimatorSet.startDelay = 1000

			// combine all animations
			newAnimatorSet.playTogether(actions, signalHide, ledAnim)

			// startup animation
			newAnimatorSet.start()
			// Stored only after start, so onDestroy can cancel the set that is running.
			animatorSet.value = newAnimatorSet
		}

		/**
		 * Repeats a specific animation set over and over again
		 */
		private fun createRepeatingAnimatorListener(): Animator.AnimatorListener {
			return object : Animator.AnimatorListener {
				private var mCancelled: Boolean = false

				override fun onAnimationStart(animation: Animator) {
					// Cleared on each start, so a cancel only stops the run it interrupted.
					mCancelled = false
				}

				override fun onAnimationEnd(animation: Animator) {
					if (!mCancelled) {
						// The same set is restarted, so every loop after the first waits 5000 ms
						// instead of the initial 1000 ms.
						animation.startDelay = 5000
						animation.start()
					}
				}

				override fun onAnimationCancel(animation: Animator) {
					// onAnimationEnd follows a cancel; this flag keeps that end from restarting
					// the set.
					mCancelled = true
				}

				override fun onAnimationRepeat(animation: Animator) {
					// nothing to do
				}
			}
		}

		/**
		 * Detaches drawable callbacks and removes child views so the view tree
		 * can be garbage collected
		 */
		private fun unbindDrawables(view: View) {
			// Clearing the callback drops the drawable's reference back to the view.
			view.background?.callback = null
			if (view is ViewGroup) {
				(0 until view.childCount).forEach { i -> unbindDrawables(view.getChildAt(i)) }
				// Children are unbound first and only then detached.
				view.removeAllViews()
			}
		}
	}
}
