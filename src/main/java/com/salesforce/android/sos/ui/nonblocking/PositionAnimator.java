package com.salesforce.android.sos.ui.nonblocking;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.Point;
import android.view.animation.DecelerateInterpolator;

/**
 * Animates a position from its current location to a new one, either along a linear path
 * or along a flick path, reporting each frame to a {@link Listener}.
 */
public class PositionAnimator extends AnimatorListenerAdapter {
    /**
     * Duration of one movement in milliseconds. Every linear move and every flick takes 500 ms,
     * whatever the distance.
     */
    private final static int ANIMATION_DURATION = 500;

    public interface Listener {
        void onAnimationFrame(int x, int y);
    }

    private final Listener mListener;
    /**
     * Target of the running or most recent animation. animateMovement() compares against it to
     * drop duplicate requests.
     */
    private Point mEndPosition = null;
    /**
     * Holds at most one pending target. A newer request replaces an older one, so rapid updates
     * collapse into one follow-up move.
     */
    private Point mQueuedPosition = null;
    private ValueAnimator mAnimator;

    public PositionAnimator(Listener listener) {
        mListener = listener;
    }

    /**
     * While an animation runs, startPosition is ignored. A queued move later starts from the
     * current target instead.
     */
    public void animateMovement(final Point startPosition, final Point endPosition) {
        if (mAnimator != null) {
            // animation in progress. queue the ending position.
            // if 'endPosition' has already been queued, this will
            // replace it, preventing the queue growing infinitely.
            if (endPosition.equals(mEndPosition)) {
                // negate any previously queued updates
                mQueuedPosition = null;
            } else {
                // Only the latest target is kept. Intermediate targets sent during an animation
                // are never visited.
                mQueuedPosition = endPosition;
            }

            return;
        }

        // make sure we have something to animate
        if (startPosition.equals(endPosition)) {
            // Equal points create no animator, so the listener receives no frames and
            // isAnimating() stays false.
            return;
        }

        doAnimation(endPosition, PositionHelper.linearPath(startPosition, endPosition));
    }

    /**
     * A flick always wins. The running movement is stopped and the flick's own path is used,
     * whatever was queued.
     */
    public void animateFlick(final AnimationPath animationPath) {
        if (mAnimator != null) {
            // Cancel current animation for the flick
            mQueuedPosition = null;
            mAnimator.cancel();
            mAnimator = null;
        }

        doAnimation(animationPath.getEndPosition(), animationPath.getPath());
    }

    public boolean isAnimating() {
        return mAnimator != null;
    }

    private void doAnimation(final Point endPosition, final Path animationPath) {
        // Copied so that later changes to the caller's Point cannot change the duplicate check in
        // animateMovement().
        mEndPosition = new Point(endPosition);
        // forceClosed is false, so the length is that of the open path only, with no segment back
        // to the start.
        final PathMeasure measure = new PathMeasure(animationPath, false);

        mAnimator = ValueAnimator.ofFloat(0f, 1f);
        mAnimator.setDuration(ANIMATION_DURATION);
        // Decelerating, so the position moves quickly at first and slows near the end.
        mAnimator.setInterpolator(new DecelerateInterpolator());
        mAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // This is the interpolated fraction, not elapsed time. On a 200 px path, a
                // fraction of 0.5 puts the point 100 px along it.
                final float fraction = animation.getAnimatedFraction();
                float[] position = new float[2];
                measure.getPosTan(measure.getLength() * fraction, position, null);

                // Coordinates are rounded to whole pixels. For example, 12.5 becomes 13.
                mListener.onAnimationFrame(Math.round(position[0]), Math.round(position[1]));
            }
        });
        // Registers this object, so that onAnimationEnd() can start any queued move.
        mAnimator.addListener(this);
        mAnimator.start();
    }

    @Override
    public void onAnimationEnd(Animator animator) {
        // no animation in progress now
        mAnimator = null;

        // Check to see if we have a queued position
        if(mQueuedPosition != null) {
            // Runs only when a target was queued. The point just reached becomes the start, and
            // the queued point becomes the new end.
            final Point endPosition = mEndPosition;
            mEndPosition = null;
            final Point startPosition = mQueuedPosition;
            mQueuedPosition = null;

            // mAnimator was cleared above, so this starts a fresh animator rather than being
            // queued again.
            doAnimation(startPosition, PositionHelper.linearPath(endPosition, startPosition));
        }
    }
}
