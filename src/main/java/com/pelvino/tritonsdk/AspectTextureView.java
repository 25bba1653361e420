/*
 * Sizes a TextureView to a stored width:height ratio. setAspectRatio records the ratio and
 * requests a new layout, and onMeasure fits the largest box of that ratio into the space offered,
 * using all of it while either part is zero.
 */
package com.pelvino.tritonsdk;

import android.view.TextureView;

public class AspectTextureView extends TextureView{

	private int ratioWidth,ratioHeight;

	protected AspectTextureView(){
		super(null);
	}

	public void setAspectRatio(final int width, final int height) {
		if (width < 0 || height < 0) {
			throw new IllegalArgumentException("Size cannot be negative.");
		}
		ratioWidth = width;
		ratioHeight = height;
		requestLayout();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
		super.onMeasure(widthMeasureSpec,heightMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		if (0 == ratioWidth || 0 == ratioHeight) {
			setMeasuredDimension(width, height);
		} else {
			// For example, 1080x1920 offered with a 3:4 ratio gives 1920*3/4=1440. Since 1080 <
			// 1440, the width is kept and the height becomes 1080*4/3=1440.
			if (width < height * ratioWidth / ratioHeight) {
				setMeasuredDimension(width, width * ratioHeight / ratioWidth);
			} else {
				setMeasuredDimension(height * ratioWidth / ratioHeight, height);
			}
		}
	}

}
