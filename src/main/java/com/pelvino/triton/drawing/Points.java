/*
 * Holds an integer x/y pair, serializable, used to record scribble stroke points.
 */
package com.pelvino.triton.drawing;

import java.io.Serializable;

public class Points {
	public static class Point2 implements Serializable {
		public Point2(int x, int y) {
			this.posX = x;
			this.posY = y;
		}

		public int posX;
		public int posY;
	}

}
