/*
 * Draws one OCR result (a block, line or word from the vision library) on the camera overlay as a
 * rectangle, optionally with its recognized text. The overlay calls draw for each added instance.
 * The two Paint objects are static and shared by every instance, so draw sets their color and
 * style again on every call instead of relying on constructor values. The three-argument
 * constructor gives a text color of zero, which draw treats as a filled box with no text.
 */
package cz.calnora.eet.uctenkovka;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

import com.google.android.gms.vision.text.Text;
import com.google.android.gms.vision.text.TextBlock;

import cz.calnora.eet.uctenkovka.ui.camera.GraphicOverlay;

import java.util.List;

public class OcrGraphic extends GraphicOverlay.Graphic {

    /**
     * Created lazily by whichever constructor runs first and reused afterwards; stroke width and
     * text size are set only at that point.
     */
    private static Paint outlinePaint;
    private static Paint textPaint;
    private final int boxColor, textColor;
    private final Text component; // text/line/word

    OcrGraphic(GraphicOverlay overlay, Text component) {
        super(overlay);

        this.component = component;

        this.boxColor = Color.WHITE;
        this.textColor = 0xFF76FF03;

        if (outlinePaint == null) {
            outlinePaint = new Paint();
            outlinePaint.setStyle(Paint.Style.STROKE);
            outlinePaint.setStrokeWidth(4.0f);
        }

        if (textPaint == null) {
            textPaint = new Paint();
            textPaint.setTextSize(54.0f);
        }

        refresh();
    }

    OcrGraphic(GraphicOverlay overlay, Text component, int boxColor) {
        super(overlay);
        this.component = component;
        this.boxColor = boxColor;
        // Zero switches draw into filled-box mode and skips the text; the 0x40 alpha of the box
        // color the tracker passes lets the camera image show through.
        this.textColor = 0x000000;

        if (OcrGraphic.outlinePaint == null) {
            OcrGraphic.outlinePaint = new Paint();
            OcrGraphic.outlinePaint.setStyle(Paint.Style.STROKE);
            OcrGraphic.outlinePaint.setStrokeWidth(4.0f);
        }

        if (OcrGraphic.textPaint == null) {
            OcrGraphic.textPaint = new Paint();
            OcrGraphic.textPaint.setTextSize(54.0f);
        }

        if (overlay != null) {
            refresh();
        }
    }

    @Override
    public void draw(Canvas canvas) {
        if (component == null) {
            return;
        }

        // --- Boxes and text

        outlinePaint.setColor(boxColor);
        textPaint.setColor(textColor);

        // The paint is shared, so the style must be reset here: the previously drawn instance may
        // have left it as FILL.
        outlinePaint.setStyle(textColor == 0 ? Paint.Style.FILL : Paint.Style.STROKE);

        // The bounding box is converted corner by corner with translateX and translateY before
        // drawing.
        RectF rect = new RectF(component.getBoundingBox());
        rect.left = translateX(rect.left);
        rect.top = translateY(rect.top);
        rect.right = translateX(rect.right);
        rect.bottom = translateY(rect.bottom);
        canvas.drawRect(rect, outlinePaint);

        if (textColor == 0) {
            return;
        }

        // A block is drawn line by line, each at its own left edge with the line's bottom as
        // baseline, so a multi-line block does not collapse into one row.
        if (component instanceof TextBlock) {
            List<? extends Text> lines = component.getComponents();

            for (Text line : lines) {
                float left = translateX(line.getBoundingBox().left);
                float bottom = translateY(line.getBoundingBox().bottom);
                canvas.drawText(line.getValue(), left, bottom, textPaint);
            }
        } else {
            // A line or word is drawn with its own value at its own bottom-left corner.
            float left = translateX(component.getBoundingBox().left);
            float bottom = translateY(component.getBoundingBox().bottom);
            canvas.drawText(component.getValue(), left, bottom, textPaint);
        }
    }
}
