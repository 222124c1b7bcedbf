/*
 * Shows an int progress from 0 to mMax as a proportional share of the arc and lets the user drag
 * it. onDraw and updateOnTouch both work from arcStart(), and for counterclockwise arcs both
 * mirror x about the centre, so a touch maps back to the angle that was drawn. Progress from
 * setProgress, setMax and touches all passes through updateProgress, which clamps it and calls the
 * listener only when the value changes. Touches also bracket a drag with start and stop tracking
 * calls.
 */
package syrabex.autoset;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The arc that AutoSeekPreference shows for typeseek "circle": the remaining arc and over it the
 * progress arc, from the start angle over the sweep angle, turned by the arc rotation. Angles
 * count from the top; a counterclockwise arc is drawn and touched mirrored.
 */
public class AutoSeekArcView extends View {

	public interface OnSeekArcChangeListener {
		void onProgressChanged(AutoSeekArcView seekArc, int progress, boolean fromUser);
		void onStartTrackingTouch(AutoSeekArcView seekArc);
		void onStopTrackingTouch(AutoSeekArcView seekArc);
	}

	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mProgressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mArcRect = new RectF();
	private OnSeekArcChangeListener mListener;
	private int mMax = 100;
	private int mProgress;
	private int mStartAngle;
	private int mSweepAngle = 360;
	private int mRotation;
	private boolean mTouchInside = true;
	private boolean mClockwise = true;

	public AutoSeekArcView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mArcPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStyle(Paint.Style.STROKE);
		mProgressPaint.setStrokeCap(Paint.Cap.ROUND);
		setArcColor(0xffd7d7d7);
		setProgressColor(0xff2979ff);
		setArcWidth(3);
		// The setters turn these dp widths into pixels; for example, 5 dp is 10 px at density 2.
		setProgressWidth(5);
	}

	public void setOnSeekArcChangeListener(OnSeekArcChangeListener listener) {
		mListener = listener;
	}

	public int getProgress() {
		return mProgress;
	}

	public void setProgress(int progress) {
		updateProgress(progress, false);
	}

	public void setMax(int max) {
		mMax = max;
		// Re-clamps the current progress. For example, progress 80 with a new max of 50 becomes
		// 50, and the listener hears it with fromUser false.
		updateProgress(mProgress, false);
	}

	/* Widths are in dp. */
	public void setArcWidth(int width) {
		mArcPaint.setStrokeWidth(width * getResources().getDisplayMetrics().density);
		invalidate();
	}

	public void setProgressWidth(int width) {
		mProgressPaint.setStrokeWidth(width * getResources().getDisplayMetrics().density);
		invalidate();
	}

	public void setArcColor(int color) {
		mArcPaint.setColor(color);
		invalidate();
	}

	public void setProgressColor(int color) {
		mProgressPaint.setColor(color);
		invalidate();
	}

	public void setStartAngle(int angle) {
		mStartAngle = angle;
		invalidate();
	}

	public void setSweepAngle(int angle) {
		mSweepAngle = angle;
		invalidate();
	}

	public void setArcRotation(int rotation) {
		mRotation = rotation;
		invalidate();
	}

	public void setTouchInSide(boolean touchInside) {
		mTouchInside = touchInside;
	}

	public void setClockwise(boolean clockwise) {
		mClockwise = clockwise;
		invalidate();
	}

	/* Canvas angle (0 at the right, clockwise) where the arc begins. */
	private float arcStart() {
		// Subtracting 90 puts angle 0 at the top: start 0 with rotation 0 gives -90, and start 45
		// with rotation 90 gives 45.
		return mStartAngle + mRotation - 90;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// The rect is inset by half the wider stroke on each side so the stroke stays inside the
		// view. For example, 200 x 200 with a 10 px stroke gives a rect from 5 to 195.
		float inset = Math.max(mArcPaint.getStrokeWidth(), mProgressPaint.getStrokeWidth());
		float size = Math.min(getWidth(), getHeight()) - inset;
		float left = (getWidth() - size) / 2;
		float top = (getHeight() - size) / 2;
		mArcRect.set(left, top, left + size, top + size);
		
		canvas.save();
		if (!mClockwise) {
			// Mirroring about the vertical centre line turns the clockwise drawArc calls into a
			// counterclockwise arc; restore undoes the mirroring.
			canvas.scale(-1, 1, getWidth() / 2f, getHeight() / 2f);
		}
		canvas.drawArc(mArcRect, arcStart(), mSweepAngle, false, mArcPaint);
		// Example: sweep 270 and progress 50 of 100 give a 135 degree progress arc; a max of 0 or
		// less draws none.
		float sweep = mMax > 0 ? (float)mSweepAngle * mProgress / mMax : 0;
		canvas.drawArc(mArcRect, arcStart(), sweep, false, mProgressPaint);
		canvas.restore();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				if (!isOnArc(event)) {
					return false;
				}
				// Stops parents such as a scrolling list from taking over the drag.
				getParent().requestDisallowInterceptTouchEvent(true);
				if (mListener != null) {
					mListener.onStartTrackingTouch(this);
				}
				updateOnTouch(event);
				return true;
			case MotionEvent.ACTION_MOVE:
				updateOnTouch(event);
				return true;
			case MotionEvent.ACTION_UP:
				updateOnTouch(event);
				// falls through: the touch ends
			case MotionEvent.ACTION_CANCEL:
				if (mListener != null) {
					mListener.onStopTrackingTouch(this);
				}
				return true;
		}
		// Other actions, such as a second pointer going down, are not taken.
		return false;
	}

	/* Without touch-inside, touches in the inner half of the circle are not taken. */
	private boolean isOnArc(MotionEvent event) {
		float x = event.getX() - getWidth() / 2f;
		float y = event.getY() - getHeight() / 2f;
		float radius = Math.min(getWidth(), getHeight()) / 2f;
		// Example: in a 200 px view the radius is 100, so without touch-inside any touch within 50
		// px of the centre is refused.
		return mTouchInside || Math.hypot(x, y) >= radius / 2;
	}

	private void updateOnTouch(MotionEvent event) {
		float x = event.getX() - getWidth() / 2f;
		float y = event.getY() - getHeight() / 2f;
		if (!mClockwise) {
			x = -x;
		}
		// atan2 with y pointing down gives the canvas angle, 0 at the right and going clockwise.
		// Subtracting arcStart() makes it the angle along the arc. For example, with start 0 and
		// rotation 0, a touch right of centre gives 0 - (-90) = 90.
		double angle = Math.toDegrees(Math.atan2(y, x)) - arcStart();
		angle = ((angle % 360) + 360) % 360;
		// A touch in the gap goes to the nearer end of the arc.
		if (angle > mSweepAngle) {
			// Example: with sweep 270, angle 300 is 30 into the 90 degree gap, under 45, so it
			// goes to 270; angle 330 goes to 0.
			angle = angle - mSweepAngle < (360 - mSweepAngle) / 2f ? mSweepAngle : 0;
		}
		// Example: angle 90 with sweep 360 and max 100 gives progress 25.
		updateProgress((int)Math.round(angle * mMax / mSweepAngle), true);
	}

	private void updateProgress(int progress, boolean fromUser) {
		// Clamps to 0..mMax. An unchanged value returns before the listener and the redraw, so
		// repeated moves on one value call the listener only once.
		progress = Math.max(0, Math.min(progress, mMax));
		if (progress == mProgress) {
			return;
		}
		mProgress = progress;
		if (mListener != null) {
			mListener.onProgressChanged(this, progress, fromUser);
		}
		invalidate();
	}
}
