/*
 * Wraps a rectangle in the Text interface so a QR code's position can go through the same drawing
 * path as recognised text. It carries no text and no child components. Its corners are derived
 * from the box, clockwise from the top-left.
 */
package cz.calnora.eet.uctenkovka;

import android.graphics.Point;
import android.graphics.Rect;

import com.google.android.gms.vision.text.Text;

import java.util.Collections;
import java.util.List;

/**
 * A scanned QR code's box as a Text, so OcrGraphic can highlight it on the overlay.
 */
class BarcodeComponent implements Text {

    private final Rect box;

    /**
     * The Rect is kept, not copied, so later changes the caller makes to it show up here.
     */
    BarcodeComponent(Rect box) {
        this.box = box;
    }

    @Override
    public String getValue() {
        return "";
    }

    @Override
    public Rect getBoundingBox() {
        return box;
    }

    @Override
    public Point[] getCornerPoints() {
        return new Point[] {
                new Point(box.left, box.top),
                new Point(box.right, box.top),
                new Point(box.right, box.bottom),
                new Point(box.left, box.bottom)
        };
    }

    @Override
    public List<? extends Text> getComponents() {
        return Collections.emptyList();
    }
}
