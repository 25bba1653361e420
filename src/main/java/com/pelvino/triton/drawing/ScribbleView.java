/*
 * Records finger strokes into an off-screen bitmap and keeps them both as paths in a ShapeStore
 * and as integer point lists for replay. A touch runs pressAt, dragTo and finishStroke in turn. In
 * selection mode those same calls instead hit-test shapes and their corner handles to move,
 * rotate, flip or delete them. redraw rebuilds the bitmap from the store by clearing it, painting
 * the newest background, then drawing pens and images, with handles around selected images. The
 * bitmap is created by onSizeChanged for a positive size, and replayStep walks the stored points
 * one per call, reposting itself every 10 ms while replaying is set.
 */
package com.pelvino.triton.drawing;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;

import com.pelvino.triton.apputils.ScreenUtils;
import com.pelvino.triton.drawing.Points.Point2;

import java.util.ArrayList;
import java.util.List;

public class ScribbleView extends View {

	private static final String TAG = "b";

	private Paint bitmapPaint;
	private Paint penPaint;

	/**
	 * Set by setBounds; during replay onDraw shifts by the offsets only when this is true.
	 */
	private boolean hasBounds;

	private Bitmap bitmap;
	private Canvas canvas;
	private Path currentPath;
	private Path replayPath;

	private float lastX;
	private float lastY;
	private ReplayRunnable replayer;
	private boolean replaying;
	private boolean ready;
	private int boundLeft;
	private int boundTop;
	private int boundRight;
	private int boundBottom;

	private float scaleX;
	private float scaleY;
	private float offsetX;
	private float offsetY;

	private Paint shapePaint;
	private Path shapePath;

	private Paint selectionPaint;
	private RectF topLeftHandle;
	private RectF topRightHandle;
	private RectF bottomRightHandle;
	private RectF bottomLeftHandle;
	/**
	 * Each handle's hit box is a square of side 2 × handleRadius centered on an image corner.
	 */
	protected static float handleRadius = ScreenUtils.dpToPx(20);

	private ShapeStore shapesManager;
	private boolean selectionMode;
	private String selectedShape;

	private boolean deleting;
	private boolean moving;
	private boolean rotating;
	private boolean resizing;
	/**
	 * Top-right presses cycle this through 1, 2, 3, 1… and it is passed to flipShape; the other
	 * handles reset it to 0.
	 */
	private int handleIndex;

	private Handler handler;
	private List<Points.Point2> currentStroke;
	private List<List<Points.Point2>> strokes;
	/**
	 * Chooses the erase color in redraw (transparent when true, black otherwise) and lets
	 * updateReady set ready.
	 */
	private boolean myStatusScribbled = false;

	public ScribbleView(Context context) {
		super(context);

		ready = false;

		replayer = new ReplayRunnable();
		replaying = false;
		strokes = new ArrayList<>();
		handler = new Handler();

		hasBounds = false;

		scaleX = scaleY = 1.0f;
		offsetX = offsetY = 0;

		handleIndex = 0;
		moving = rotating = resizing = deleting = false;
		selectedShape = null;

		shapesManager = new ShapeStore();

		currentPath = new Path();
		replayPath = new Path();
		bitmapPaint = new Paint(Paint.DITHER_FLAG);
		selectionPaint = new Paint();
		setDefaultPaint(selectionPaint);
		selectionPaint.setColor(0xffff0000);
		selectionPaint.setStrokeWidth(3.0f);

		topLeftHandle = new RectF();
		topRightHandle = new RectF();
		bottomRightHandle = new RectF();
		bottomLeftHandle = new RectF();

		penPaint = new Paint();
		setDefaultPaint(penPaint);

		shapePaint = new Paint();
		shapePath = new Path();

		selectionMode = false;
	}

	private void pressAt(float x, float y) {
		if (selectionMode) {
			// The flags are cleared on every press, so a press that misses all handles falls
			// through to shape selection.
			moving = resizing = rotating = deleting = false;

			if (selectedShape != null) {
				if (bottomRightHandle.contains(x, y)) {
					// move -- bottom right
					moving = true;
					handleIndex = 0;
				} else if (bottomLeftHandle.contains(x, y)) {
					// rotate -- bottom left
					rotating = true;
					handleIndex = 0;
				} else if (topRightHandle.contains(x, y)) {
					// resize -- top right
					resizing = true;
					// From 0 this gives 1; from 3 it wraps back to 1, never to 0.
					handleIndex++;
					if (handleIndex == 4)
						handleIndex = 1;
				} else if (topLeftHandle.contains(x, y)) {
					// delete -- top left
					deleting = true;
					handleIndex = 0;
				}
			}

			// Shapes are hit-tested only when no handle was hit. A miss leaves nothing selected,
			// and redraw removes the old handles.
			if (!moving && !rotating && !resizing && !deleting) {
				selectedShape = shapesManager.selectAt(x, y);
				if (selectedShape == null) {
					handleIndex = 0;
					redraw(false);
				}
			}
		} else {
			currentPath.reset();
			currentPath.moveTo(x, y);
			replaying = false;
			currentStroke = new ArrayList<>();
			// Points are truncated to int for storage, while the live path keeps float
			// coordinates.
			currentStroke.add(new Point2((int) x, (int) y));
		}

		lastX = x;
		lastY = y;
	}

	private void applyStyle(Paint paint, Shape s) {
		paint.setColor(s.color);
		paint.setStrokeWidth(s.strokeWidth);
		if (s.xfermode != null)
			paint.setXfermode(s.xfermode);
	}

	private void dragTo(float x, float y) {
		float dx = Math.abs(x - lastX);
		float dy = Math.abs(y - lastY);
		// Moves under 4 px on both axes are ignored, and lastX/lastY stay put, so small moves add
		// up: 2 px and then 3 px from the last accepted point makes 5 px, which passes.
		if (dx >= 4 || dy >= 4) {
			if (selectionMode) {
				if (selectedShape != null) {
					// The delta is measured from the last accepted point, and the moving flag
					// tells the store which of its two operations to apply.
					shapesManager.scaleOrMoveShape(selectedShape, moving, x - lastX, y - lastY);
				}
			} else {
				// Each curve uses the previous point as control and ends at the midpoint; from
				// (0,0) to (10,4) this gives quadTo(0,0,5,2).
				currentPath.quadTo(lastX, lastY, (x + lastX) / 2, (y + lastY) / 2);
				currentStroke.add(new Point2((int) x, (int) y));
			}
			lastX = x;
			lastY = y;
		}
	}

	/**
	 * row and column index into strokes. A finished row moves on to the next row's first point by
	 * recursion, and an index past the last row ends the replay.
	 */
	private void replayStep(int row, int column) {
		if (strokes.size() <= row)
			return;

		List<Point2> currentList = strokes.get(row);

		if (currentList.size() <= column) {
			replayStep(row + 1, 0);
			return;
		}

		Point2 point = currentList.get(column);
		if (column == 0) {
			replayPath.moveTo(point.posX, point.posY);
			lastX = point.posX;
			lastY = point.posY;
		} else {

			// Uses the same 4 px filter as live drawing, so the replayed curve matches the drawn
			// one.
			float dx = Math.abs(point.posX - lastX);
			float dy = Math.abs(point.posY - lastY);
			if (dx >= 4 || dy >= 4) {
				replayPath.quadTo(lastX, lastY, (point.posX + lastX) / 2, (point.posY + lastY) / 2);
				lastX = point.posX;
				lastY = point.posY;
			}
		}

		invalidate();

		if (replaying) {
			replayer.row = row;
			replayer.column = column;

			// The next point is scheduled only while replaying; the runnable requests column + 1.
			handler.postDelayed(replayer, 10);
		} else {
			handler.removeCallbacks(replayer);
		}

	}

	private void redraw(boolean force) {
		List<Shape> shapes = shapesManager.getShapes();
		// Nothing is done when there are no shapes and the redraw is not forced, or when no bitmap
		// exists yet.
		if ((shapes.size() == 0 && !force) || bitmap == null) {
			return;
		}
		shapePath.reset();
		topLeftHandle.setEmpty();
		topRightHandle.setEmpty();
		bottomRightHandle.setEmpty();
		bottomLeftHandle.setEmpty();

		if (shapes.size() == 0) {
			if (force) {
				// A forced redraw of an empty store still clears the bitmap, to transparent or
				// black depending on myStatusScribbled.
				bitmap.eraseColor(myStatusScribbled ? 0 : Color.BLACK);
				invalidate();
			}
			return;
		}
		bitmap.eraseColor(myStatusScribbled ? 0 : Color.BLACK);

		// only the most recent background is drawn
		for (int i = shapes.size() - 1; i >= 0; i--) {
			Shape s = shapes.get(i);
			switch (s.type) {
				case BgColor:
					if (bitmap != null) {
						bitmap.eraseColor(s.color);
					}
					i = -1;
					break;
				case BgImage:
					if (bitmap != null) {
						canvas.drawBitmap(s.bitmap, null, s.rect, null);
					}
					i = -1;
					break;
			}
		}

		// All shapes are then drawn in insertion order; background entries fall through the
		// switch. The paint is reset for every shape, so one pen's style never carries over to the
		// next.
		for (Shape s : shapes) {
			setDefaultPaint(shapePaint);
			switch (s.type) {
				case Pen:
					applyStyle(shapePaint, s);
					canvas.drawPath(s.path, shapePaint);
					break;
				case Image:
					canvas.drawBitmap(s.bitmap, null, s.rect, null);
					if (s.selected) {
						canvas.drawRect(s.rect, selectionPaint);
						canvas.drawCircle(s.rect.left, s.rect.top, handleRadius, selectionPaint);
						canvas.drawCircle(s.rect.right, s.rect.top, handleRadius, selectionPaint);
						canvas.drawCircle(s.rect.left, s.rect.bottom, handleRadius, selectionPaint);
						canvas.drawCircle(s.rect.right, s.rect.bottom, handleRadius, selectionPaint);

						// The hit boxes are rebuilt here for pressAt to test; they were emptied
						// above, so without a selected image no handle can be hit.
						topLeftHandle.set(s.rect.left - handleRadius, s.rect.top - handleRadius, s.rect.left + handleRadius, s.rect.top + handleRadius);
						topRightHandle.set(s.rect.right - handleRadius, s.rect.top - handleRadius, s.rect.right + handleRadius, s.rect.top + handleRadius);
						bottomRightHandle.set(s.rect.right - handleRadius, s.rect.bottom - handleRadius, s.rect.right + handleRadius, s.rect.bottom + handleRadius);
						bottomLeftHandle.set(s.rect.left - handleRadius, s.rect.bottom - handleRadius, s.rect.left + handleRadius, s.rect.bottom + handleRadius);
					}
					break;
			}
		}

		if (!shapePath.isEmpty()) {
			canvas.drawPath(shapePath, selectionPaint);
		}
		invalidate();
	}

	private void finishStroke() {

		if (selectionMode) {
			if (rotating) {
				// A rotate press turns the shape 90 degrees on release, and a flip uses the
				// current handleIndex.
				shapesManager.rotateShape(selectedShape, 90);
			} else if (resizing) {
				shapesManager.flipShape(selectedShape, handleIndex);
			} else if (deleting) {
				shapesManager.removeShape(selectedShape);
				selectedShape = null;
			}

			if (moving || rotating || resizing || deleting) {
				moving = rotating = resizing = false;
				// The redraw is forced only after a delete, so removing the last shape still
				// clears the bitmap.
				redraw(deleting);
				deleting = false;
			}
		} else {
			// The stroke ends at the last accepted point. It is painted into the bitmap at once
			// and registered with the store, so later redraws reproduce it.
			currentPath.lineTo(lastX, lastY);
			currentStroke.add(new Point2((int) lastX, (int) lastY));

			strokes.add(currentStroke);

			canvas.drawPath(currentPath, penPaint);
			shapesManager.addPenStroke(currentPath, penPaint);
			// Resetting empties the live overlay that onDraw paints over the bitmap.
			currentPath.reset();
		}
	}

	private void setDefaultPaint(Paint paint) {

		// reset also clears any xfermode, such as the one set by setEraseMode.
		paint.reset();

		paint.setAntiAlias(true);
		paint.setDither(true);
		paint.setColor(Color.BLACK);
		paint.setStyle(Paint.Style.STROKE);
		paint.setStrokeJoin(Paint.Join.ROUND);
		paint.setStrokeCap(Paint.Cap.ROUND);
		paint.setStrokeWidth(3);
	}

	// ----------------------------------------

	public void setLayoutSize(int w, int h) {
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
		lp.width = w;
		lp.height = h;
		setLayoutParams(lp);
		invalidate();
	}

	public void setBounds(int left, int top, int right, int bottom) {
		boundLeft = left;
		boundTop = top;
		boundRight = right;
		boundBottom = bottom;

		hasBounds = true;

		// Offsets are half the bound width and height, with 40 px taken off vertically; bounds
		// (0,0,400,600) give 200 and 260.
		offsetX = Math.abs((boundRight - boundLeft) / 2.0f);
		offsetY = Math.abs((boundBottom - boundTop) / 2.0f);

		offsetY -= 40;

	}

	public void addBackgroundImage(Bitmap image) {

		shapesManager.addImage(image);
		redraw(false);
	}

	public void loadReplay(String id, List<List<Point2>> theStrokes) {

		strokes.clear();
		if (theStrokes == null || theStrokes.size() == 0) {
			updateReady();
			return;
		}

		// Rows are copied into new lists, so later changes to strokes leave the caller's lists
		// untouched.
		for (List<Point2> theRow : theStrokes) {
			List<Point2> row = new ArrayList<>();
			row.addAll(theRow);
			strokes.add(row);
		}

		updateReady();
	}

	public void clearCanvas(boolean deleteShapes) {

		if (bitmap != null) {
			// Clears to transparent, unlike redraw, which clears to black or transparent.
			bitmap.eraseColor(Color.TRANSPARENT);
		}

		if (deleteShapes) {
			strokes.clear();
			shapesManager.clear(deleteShapes);
			replaying = false;
		}
		invalidate();

		System.gc();
	}

	public boolean isReady() {
		return ready;
	}

	public void updateReady() {
		// ready becomes true here only when myStatusScribbled is set; otherwise it keeps its
		// value.
		if (myStatusScribbled) {
			ready = true;
		}
		if (!ready) {
			return;
		}
	}

	public void stopReplay() {
		replaying = false;
		handler.removeCallbacks(replayer);
		strokes.clear();
	}

	public boolean hasOnlyStrokes() {
		// An empty store returns false, as does any image or background shape; only a non-empty
		// store of other types returns true.
		if (shapesManager.getShapeCount() == 0) {
			return false;
		}
		for (Shape shape : shapesManager.getShapes()) {
			switch (shape.type) {
				case Image:
				case BgImage:
				case BgColor:
					return false;
			}
		}
		return true;
	}

	public void clearAll() {
		clearCanvas(false);
	}

	public boolean isSelectionMode() {
		return selectionMode;
	}

	public List<List<Point2>> getReplayListPoints() {
		List<List<Point2>> result = new ArrayList<>();
		for (List<Point2> theRow : strokes) {
			List<Point2> row = new ArrayList<>();
			row.addAll(theRow);
			result.add(row);
		}

		return result;
	}

	public String getReplayListPointsAsString() {
		// Each row becomes "x,y" pairs joined by ';' and ends with a newline; points (1,2) and
		// (3,4) give "1,2;3,4\n".
		StringBuffer result = new StringBuffer();
		for (List<Point2> row : strokes) {
			for (Point2 point : row) {
				if (point != row.get(0)) {
					result.append(";");
				}
				result.append(point.posX);
				result.append(",");
				result.append(point.posY);
			}
			result.append("\n");
		}
		return result.toString();
	}

	public ShapeStore getShapesManager() {
		return shapesManager;
	}

	public int getSize() {
		return shapesManager.getShapeCount();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// During replay the bitmap and replayPath are drawn, shifted when bounds are set.
		// Otherwise the in-progress currentPath is drawn over the bitmap with the pen paint.
		if (replaying) {
			if (hasBounds) {
				canvas.translate(offsetX, offsetY);
			}
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
			canvas.drawPath(replayPath, shapePaint);
		} else {
			canvas.drawBitmap(bitmap, 0, 0, bitmapPaint);
			canvas.drawPath(currentPath, penPaint);

		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		try {
			if (w > 0 && h > 0) {
				// Each size change replaces the bitmap, and only shapes in the store are redrawn
				// into it. A non-positive size or a failed allocation marks the view not ready.
				bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
				canvas = new Canvas(bitmap);
				shapesManager.setSize(w, h);
				redraw(false);
				ready = true;
			} else {
				ready = false;
			}
		} catch (Exception e) {
			ready = false;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		float x = event.getX();
		float y = event.getY();
		switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				pressAt(x, y);
				break;
			case MotionEvent.ACTION_MOVE:
				dragTo(x, y);
				break;
			case MotionEvent.ACTION_UP:
				finishStroke();
				break;
			default:
				// Other actions are consumed without redrawing.
				return true;
		}

		// In selection mode the bitmap is rebuilt only while a shape is selected; otherwise
		// invalidating shows the live stroke.
		if (selectionMode) {
			if (selectedShape != null) {
				redraw(false);
			}
		} else {
			invalidate();
		}
		return true;
	}

	public void setBackground(int color) {

		shapesManager.addBackgroundColor(color);
		redraw(false);

	}

	public void setBackground(Bitmap image) {

		shapesManager.addBackgroundImage(image);
		redraw(false);
	}

	public void setEraseMode(boolean erase) {
		// The CLEAR mode makes pen strokes cut the bitmap to transparent instead of painting
		// color.
		penPaint.setXfermode(erase ? new PorterDuffXfermode(PorterDuff.Mode.CLEAR) : null);
	}

	public void setIsMyStatusScribbled(boolean status) {
		this.myStatusScribbled = status;
	}

	public void setSelectionMode(boolean mode) {
		// Only a real change of mode clears the selection and redraws; setting the same mode does
		// nothing more.
		if (selectionMode != mode) {
			shapesManager.clearSelection();
			selectedShape = null;
			handleIndex = 0;
			redraw(false);
		}
		selectionMode = mode;
	}

	public void setShapesManager(ShapeStore shapesManager) {
		this.shapesManager = shapesManager;
	}

	public void setStrokeColor(int color) {
		penPaint.setColor(color);
	}

	public void setStrokeWidth(int width) {
		penPaint.setStrokeWidth(width);
	}

	private class ReplayRunnable implements Runnable {

		/**
		 * Both start at -1; run asks for column + 1, so after replayStep stores a position, the
		 * next run moves on to the following point.
		 */
		private int row = -1;
		private int column = -1;

		@Override
		public void run() {
			replayStep(row, column + 1);
		}

	}

}
