/*
 * Declares one callback that receives a caption string each time it changes.
 */
package com.pelvino.triton.mystatus;

public interface CaptionListener {
    void onCaptionChanged(final String caption);
}
