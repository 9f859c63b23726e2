/*
 * Finishes DetailsActivity once its closing circular reveal ends, first making the card invisible
 * so it is not redrawn. Start, cancel and repeat do nothing, so a cancelled reveal does not finish
 * the activity.
 */
package se.dw.rocketlauncher.activity;

import android.animation.Animator;
import android.view.View;

class HideAndFinishListener implements Animator.AnimatorListener {
    final DetailsActivity activity;
    final View root;

    HideAndFinishListener(DetailsActivity activity, View root) {
        this.activity = activity;
        this.root = root;
    }

    @Override
    public void onAnimationStart(Animator animator) {

    }

    @Override
    public void onAnimationEnd(Animator animator) {
        root.setVisibility(View.INVISIBLE);
        activity.finish();
    }

    @Override
    public void onAnimationCancel(Animator animator) {

    }

    @Override
    public void onAnimationRepeat(Animator animator) {

    }
}
