// Stand-in for Baron's velocityweather SDK (not served): the bar that shows and controls the map animation.
package com.baronservices.velocityweather.UI.Animation;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

public class AnimationBar extends View {
    /** Whether the animation is running. */
    public enum AnimationBarState {
        PLAYING,
        STOPPED
    }

    public AnimationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
