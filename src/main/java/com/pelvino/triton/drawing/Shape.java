/*
 * Plain data record for one item on a drawing canvas: its type, the paint settings copied from the
 * tool, the geometry that applies to that type, and selection flags. Fields a type doesn't use
 * keep their null or -1 defaults, and toString uses those defaults to decide what to print.
 * ShapeStore fills and changes the public fields directly.
 */
package com.pelvino.triton.drawing;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Xfermode;

public class Shape {
    public String id             = "";                            // Unique id
    public ShapeStore.ShapeType type = ShapeStore.ShapeType.None;       // The type
    public int color                = Color.BLACK;        // Line color
    public float strokeWidth          = 3;                  // Line width
    public Xfermode xfermode        = null;     // Paint xfermode
    public Point point1             = null;           // Line start point
    public Point point2             = null;           // Line end point
    public RectF rect               = null;             // Rectangle
    /**
     * -1 marks the radius as unset, and toString leaves it out in that case.
     */
    public int radius               = -1;                    // Circle radius
    public Path path                = null;                   // Pen path
    public Bitmap bitmap            = null;               // Image bitmap
    public boolean undoRedo         = false;
    public boolean selected         = false;
    public RectF selectionRect      = new RectF();

    /**
     * The id is the type's name followed by the current time in milliseconds, so a Line made at
     * 5000 ms gets "Line5000". ShapeStore finds shapes by this id.
     */
    protected Shape(ShapeStore.ShapeType type) {
        this.id = String.valueOf(type) + System.currentTimeMillis();
        this.type = type;
    }

    @Override
    public String toString() {
        // Only set fields are printed: null references, a radius of -1 and false flags are
        // skipped. selectionRect starts non-null, so it normally appears.
        StringBuffer sb = new StringBuffer();
        sb.append("Shape{");
        sb.append("id='").append(id).append('\'');
        sb.append(", type=").append(type);
        if (point1 != null) {
            sb.append(", p1=").append(point1);
        }
        if (point2 != null) {
            sb.append(", p2=").append(point2);
        }
        if (rect != null) {
            sb.append(", rect=").append(rect);
        }
        if (radius != -1) {
            sb.append(", radius=").append(radius);
        }
        if (path != null) {
            sb.append(", path=").append(path);
        }
        if (bitmap != null) {
            sb.append(", bitmap=").append(bitmap);
        }
        if (undoRedo) {
            sb.append(", UndoRedoShapes");
        }
        if (selected) {
            sb.append(", SELECTED");
        }
        if (selectionRect != null) {
            sb.append(", selectionRect=").append(selectionRect);
        }
        sb.append('}');
        return sb.toString();
    }
}
