/*
 * The opening animation, posted to the card by DetailsActivity.animateIn so that it runs after
 * layout, when the card has bounds. It makes the card visible and expands it with a circular
 * reveal on Lollipop and later. It also fades the backdrop in over a fixed second and sets it
 * visible when the fade ends, so it stays shown.
 */
package se.dw.rocketlauncher.activity;

import android.animation.Animator;
import android.os.Build;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import se.dw.rocketlauncher.R;
import se.dw.rocketlauncher.settings.Settings;

class RevealRunnable implements Runnable {
    final DetailsActivity activity;

    RevealRunnable(DetailsActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        View root = activity.findViewById(R.id.slideroot);
        root.setVisibility(View.VISIBLE);

        // The centre is the midpoint of the card's edges. A radius of max(width, height) is at
        // least half the diagonal, so the final circle covers the card; for 600x400 that is 600
        // against about 361.
        int middleX = (root.getLeft() + root.getRight()) / 2;
        int middleY = (root.getTop() + root.getBottom()) / 2;
        int radius = Math.max(root.getWidth(),root.getHeight());
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Animator animator = ViewAnimationUtils.createCircularReveal(root, middleX, middleY, 0, radius);
            // For example, a factor of 10 gives 350 ms; with a factor of 0 the card appears at
            // once.
            animator.setDuration(Settings.getAnimationFactor()*35);
            animator.start();
        }
        Animation fadein = AnimationUtils.loadAnimation(activity, android.R.anim.fade_in);
        fadein.setDuration(1000);
        fadein.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {
                activity.findViewById(R.id.fadeinview).setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        activity.findViewById(R.id.fadeinview).startAnimation(fadein);
    }
}
