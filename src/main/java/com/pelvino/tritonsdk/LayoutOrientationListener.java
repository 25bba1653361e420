package com.pelvino.tritonsdk;

import android.content.Context;
import android.view.OrientationEventListener;

class LayoutOrientationListener extends OrientationEventListener
{
    final MocaVideoManager manager;

    LayoutOrientationListener(MocaVideoManager manager, Context context, int rate) {
        super(context, rate);
        this.manager = manager;
    }

    @Override
    public void onOrientationChanged(int orientation)
    {
        // -1 means unknown orientation. Values 0..359 give indices 0..23.
        if (orientation != -1) {

            // the table holds one entry per 15 degrees
            final int layoutIndex = MocaVideoManager.rotationTable[orientation/15];

            // Only a change of bucket schedules a layout, one second later.
            if(MocaVideoManager.lastOrientation!=layoutIndex) {

                MocaVideoManager.lastOrientation = layoutIndex;

                // schedule layout
                manager.scheduleLayout(1000);
            }
        }
    }
}
