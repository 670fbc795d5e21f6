/*
 * Plays the chest Lottie animation once its composition has been parsed from a stream. The
 * composition goes onto the activity's chestAnimation with image assets under "images/". Any
 * running playback is cancelled, and the view is shown and replayed from progress 0.
 */
package com.cmcm.pullnew.activity;

import android.view.View;

import com.airbnb.lottie.LottieComposition;
import com.airbnb.lottie.OnCompositionLoadedListener;

import java.io.IOException;
import java.io.InputStream;

public final class TurnplateActivity$5 implements OnCompositionLoadedListener
{
    final TurnplateActivity activity;
    final InputStream stream;

    public TurnplateActivity$5(TurnplateActivity activity, InputStream stream)
    {
        this.activity = activity;
        this.stream = stream;
    }

    @Override
    public final void onCompositionLoaded(LottieComposition composition)
    {
        activity.chestAnimation.setComposition(composition);
        activity.chestAnimation.setImageAssetsFolder("images/");
        if (activity.chestAnimation.isAnimating())
            activity.chestAnimation.cancelAnimation();
        activity.chestAnimation.clearAnimation();
        activity.chestAnimation.setVisibility(View.VISIBLE);
        activity.chestAnimation.setProgress(0.0F);
        activity.chestAnimation.playAnimation();
        // The stream is closed only after parsing has finished; a failed close is just logged.
        if (stream != null)
            try
            {
                stream.close();
                return;
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
    }
}
