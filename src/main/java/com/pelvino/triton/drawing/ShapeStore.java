/*
 * Owns the ordered list of canvas shapes, where later entries count as on top, plus the current
 * selection. Every add method builds its Shape through createShape, which copies paint settings
 * and drops the redo list, then appends it. selectAt hit-tests from the top and flags one shape,
 * moving a newly chosen one to the end. scaleOrMoveShape then edits only that selected shape, kept
 * inside the size given by setSize. flipShape and rotateShape swap a shape's bitmap for a
 * transformed copy.
 */
package com.pelvino.triton.drawing;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the list of shapes and the currently selected shape
 */
public class ShapeStore {

    /**
     * Shape type
     */
    public enum ShapeType {
        None, Line, Rect, Circle, Pen, BgColor, BgImage, Image
    }

    private List<ArrayList<Shape>> undoStack;
    private List<Shape> shapes;
    /**
     * Stay -1 until setSize is called; they bound moves in scaleOrMoveShape and centre new images
     * in addImage.
     */
    private int width = -1;
    private int height = -1;
    private static final String TAG = "f";
    /**
     * Id of the shape picked by the last selectAt, or null; selectAt compares against it to tell a
     * new pick from a repeated one.
     */
    private String selectedId = null;
    private List<Shape> redoShapes;

    public ShapeStore() {
        undoStack = new ArrayList<ArrayList<Shape>>();
        shapes = new ArrayList<Shape>();
        redoShapes = new ArrayList<Shape>();
    }

    /**
     * Create a new shape, taking color, stroke width and xfermode from the paint if given
     */
    private Shape createShape(ShapeType type, Paint tool) {
        // With a null tool the shape keeps its defaults (black, stroke width 3, no xfermode), as
        // the background and image adders pass null.
        Shape shape = new Shape(type);
        if (tool != null) {
            shape.color = tool.getColor();
            shape.strokeWidth = tool.getStrokeWidth();
            shape.xfermode = tool.getXfermode();
        }

        redoShapes.clear();// If a new shape was added, existing redo stack should be removed
        return shape;
    }

    /**
     * scan shape's list and select the one enclosing the clicked point
     * @return Selected shape id
     */
    public String selectAt(float x, float y) {
        String result = null;
        int move = -1;
        for (int i = shapes.size() - 1; i >= 0; i--) {
            Shape cur = shapes.get(i);
            if (cur.type != ShapeType.BgColor && cur.type != ShapeType.BgImage
                    && result == null && cur.rect != null && cur.rect.contains(x, y)) {
                cur.selected = true;
                result = cur.id;
                if (!result.equals(selectedId)) { // new selection, move the shape to the end of the shape's queue
                    move = i;
                } else {
                    // Tapping the already selected shape stops here, so shapes below it keep their
                    // flags and nothing is reordered.
                    break;
                }
            } else {
                cur.selected = false;
            }
        }
        if (move >= 1) {
            shapes.add(shapes.remove(move));
        }
        selectedId = result;
        return result;
    }

    /**
     * Add a new shape with background color type
     */
    public String addBackgroundColor(int color) {
        Shape s = createShape(ShapeType.BgColor, null);
        s.color = color;
        shapes.add(s);
        return s.id;
    }

    /**
     * Add a new shape with the provided bitmap
     */
    public String addBackgroundImage(Bitmap bitmap) {
        Shape s = createShape(ShapeType.BgImage, null);
        s.bitmap = bitmap;
        s.rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
        shapes.add(s);
        return s.id;
    }

    /**
     * Add a new shape with pen path
     */
    public String addPenStroke(Path path, Paint paint) {
        Shape s = createShape(ShapeType.Pen, paint);
        // Stores a copy, so later edits to the caller's path don't change the saved stroke.
        s.path = new Path(path);
        shapes.add(s);
        return s.id;
    }

    public List<Shape> getShapes() {
        return shapes;
    }

    /**
     * Set canvas size
     */
    public void setSize(int w, int h) {
        width = w;
        height = h;
    }

    /**
     * Remove shape with provided id
     */
    public void removeShape(String id) {
        if (id == null) {
            return;
        }
        for (int i = 0; i < shapes.size(); i++) {
            if (shapes.get(i).id.equals(id)) {
                // Dropping the id keeps selectAt from treating a later hit as a re-selection of a
                // removed shape.
                if (id.equals(selectedId)) {
                    selectedId = null;
                }
                shapes.remove(i);
                break;
            }
        }
    }

    /**
     * Direction 1 mirrors left-right, 2 mirrors top-bottom, and any other value does both, which
     * equals a half turn. The matching shape must carry a bitmap, and rect is left unchanged.
     */
    public void flipShape(String id, int direction) {
        if (id == null) {
            return;
        }
        for (int i = 0; i < shapes.size(); i++) {
            Shape cur = shapes.get(i);
            if (cur.id.equals(id)) {
                Matrix mat = new Matrix();
                switch (direction) {
                    case 1: {mat.preScale(-1, 1); break; }
                    case 2: {mat.preScale(1, -1); break; }
                    default: {mat.preScale(-1, -1); break; }
                }
                Bitmap sourceBitmap = cur.bitmap;
                Bitmap createdBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                        sourceBitmap.getWidth(), sourceBitmap.getHeight(), mat,
                        false);
                createdBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                cur.bitmap = createdBitmap;
                break;
            }
        }
    }

    /**
     * Acts only when the id names the selected shape, so rect is non-null, since selectAt selects
     * only shapes with a rect. The step is rejected whole if shifting every edge by dx, dy would
     * leave 0..width or 0..height. Scaling insets by -dx, -dy, so 100..200 with dx 10 becomes
     * 90..210. The scale is undone when either side drops to ScribbleView.handleRadius or below.
     */
    public void scaleOrMoveShape(String id, boolean scale, float dx, float dy) {
        for (int i = 0; i < shapes.size(); i++) {
            Shape cur = shapes.get(i);
            if (cur.selected && cur.id.equals(id)) {
                if (cur.rect.left + dx < 0 || cur.rect.right + dx > width
                        || cur.rect.top + dy < 0 || cur.rect.bottom + dy > height) {
                    break;
                }
                if (scale) {
                    cur.rect.inset(-dx, -dy);
                    if (cur.rect.width() <= ScribbleView.handleRadius || cur.rect.height() <= ScribbleView.handleRadius) {
                        cur.rect.inset(dx, dy);
                    }
                } else {
                    cur.rect.offset(dx, dy);
                }
                break;
            }
        }
    }

    public void clear(boolean frontMarkerSensitive) {
        shapes.clear();
        redoShapes.clear();
    }

    public int getShapeCount() {
        return shapes.size() ;
    }

    /**
     * Centres with integer division: canvas 1080x1920 and bitmap 301x200 give x = 540 - 150 = 390
     * and y = 960 - 100 = 860. Before setSize the -1 sizes halve to 0, so the image sits around
     * the origin.
     */
    public String addImage(Bitmap bitmap) {
        Shape s = createShape(ShapeType.Image, null);
        s.bitmap = bitmap;
        PointF middle = new PointF(width / 2 - bitmap.getWidth() / 2, height / 2 - bitmap.getHeight() / 2);
        s.rect = new RectF(middle.x, middle.y, middle.x + bitmap.getWidth(), middle.y + bitmap.getHeight());
        shapes.add(s);
        return s.id;
    }

    /**
     * createBitmap sizes the result to the rotated bounds, so 90 degrees on 300x200 yields
     * 200x300, while rect keeps its old size.
     */
    public void rotateShape(String id, int angle) {
        if (id == null) {
            return;
        }
        for (int i = 0; i < shapes.size(); i++) {
            Shape cur = shapes.get(i);
            if (cur.id.equals(id)) {
                Bitmap sourceBitmap = cur.bitmap;
                Matrix mat = new Matrix();
                mat.postRotate(angle);
                Bitmap createdBitmap = Bitmap.createBitmap(sourceBitmap, 0, 0,
                        sourceBitmap.getWidth(), sourceBitmap.getHeight(), mat,
                        false);
                createdBitmap.setDensity(DisplayMetrics.DENSITY_DEFAULT);
                cur.bitmap = createdBitmap;
                break;
            }
        }
    }

    /**
     * Returns true only when an id is held and a flagged shape exists; only the first flagged
     * shape is cleared.
     */
    public boolean clearSelection() {
        if (selectedId == null) {
            return false;
        }
        for (int i = 0; i < shapes.size(); i++) {
            Shape cur = shapes.get(i);
            if (cur.selected) {
                selectedId = null;
                cur.selected = false;
                return true;
            }
        }
        return false;
    }
}
