package app.form;

import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * Animation of the sort icon while a sort mode other than the default is on: it blinks.
 */
public class AnimationFactory {

    public static Animation create() {
        Animation animation = new AlphaAnimation(1.0f, 0.3f);
        animation.setDuration(800);
        animation.setRepeatMode(Animation.REVERSE);
        animation.setRepeatCount(Animation.INFINITE);
        return animation;
    }
}
