/*
 * Draws a player badge. It is a TextView whose text, when a nonzero selection is set, sits in
 * white on a filled oval colored by that selection, with an optional small captain mark in the
 * top-right corner. onDraw takes the height from onLayout. It takes the dp-to-pixel factor from
 * the attribute constructors or, failing that, computes it on the first draw. The court flag and
 * list position are only stored for callers and play no part in drawing.
 */
package it.dataproject.esbench;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

public class ESPlayer extends TextView {

    /**
     * Selection code, read from the first ESPlayer styleable attribute: 0 leaves only the plain
     * text, and 1 to 6 each pick a fixed oval color.
     */
    private int selection = 0;
    /**
     * Pixels per dp; it stays 0 when the one-argument constructor skips setAttribute, and onDraw
     * then fills it in.
     */
    private float pxPerDPI = 0;
    /**
     * View height in pixels from the last layout; it is 0 until laid out, which makes onDraw skip
     * the custom drawing.
     */
    private float altezza = 0;
    private boolean isOnCourt = false;
    private int listPosition = -1;
    private boolean isCaptain = false;

    /**
     * Reused on every draw, so paint settings carry over from one draw to the next and each step
     * sets only the properties it needs.
     */
    RectF rf = new RectF();
    Paint p = new Paint();

    public ESPlayer(Context context) {
        super(context);
    }

    public ESPlayer(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttribute(context, attrs);
    }

    public ESPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttribute(context, attrs);
    }

    private void setAttribute(Context context, AttributeSet attrs) {

        pxPerDPI = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ESPlayer);

        selection = a.getInt(0, 0);
        a.recycle();

    }

    public int getSelection() {
        return selection;
    }

    /**
     * No invalidate is requested here, so a new selection shows only at the next redraw.
     */
    public void setSelection(int selection) {
        this.selection = selection;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        this.altezza = Math.abs(bottom - top);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Before the first layout there is no height to size the oval and mark, so only the plain
        // text drawn above remains.
        if (altezza <= 0)
            return;
        float w = getWidth();
        if (pxPerDPI == 0) {
            pxPerDPI = TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, getResources()
                            .getDisplayMetrics()
            );
        }
        float bordo = pxPerDPI * 10;

        p.setAntiAlias(true);
        if (isCaptain) {
            p.setColor(Color.parseColor("#FFFFFF"));
            p.setStyle(Paint.Style.FILL);
            p.setStrokeWidth(bordo);
            // The mark fills the top-right box of one 3.5th of the width and height: for 70 by 70
            // pixels it spans x 50 to 70 and y 0 to 20, and the letter is centered at x 60.
            rf.set(w - (w / 3.5f), 0, w, altezza / 3.5f);
            canvas.drawOval(rf, p);

            p.setTextAlign(Paint.Align.CENTER);
            p.setTypeface(Typeface.DEFAULT_BOLD);
            p.setFakeBoldText(true);
            p.setColor(Color.parseColor("#0000FF"));
            p.setStyle(Paint.Style.FILL);
            p.setTextSize(altezza / 5);
            String s = "C";
            // Ascent is negative, so subtracting half of descent plus ascent from the box's
            // mid-height puts the glyphs' vertical center there.
            int yPos = (int) ((altezza / 3.5f / 2) - ((p.descent() + p.ascent()) / 2));
            canvas.drawText(s, w - (w / 3.5f / 2), yPos, p);
        }

        // For a nonzero value outside 1 to 6 none of the branches below sets a color, and the oval
        // takes whatever color the paint last held.
        if (selection != 0) {

            p.setAntiAlias(true);
            if (selection == 1) {
                p.setColor(Color.parseColor("#1D94CA"));
            }
            if (selection == 2) {
                p.setColor(Color.parseColor("#A24B79"));
            }
            if (selection == 3) {
                p.setColor(Color.parseColor("#33CCCC"));
            }
            if (selection == 4) {
                p.setColor(Color.parseColor("#99CC00"));
            }
            if (selection == 5) {
                p.setColor(Color.parseColor("#165614"));
            }
            if (selection == 6) {
                p.setColor(Color.parseColor("#FFAAAA"));
            }

            p.setStrokeWidth(bordo);
            p.setStyle(Paint.Style.FILL);
            rf.set(0, 0, w, altezza);
            // The oval covers the text the first super.onDraw drew, so the text is made white and
            // drawn again on top.
            canvas.drawOval(rf, p);
            this.setTextColor(Color.WHITE);
            super.onDraw(canvas);

            // The captain mark is drawn again here so it lies above the oval rather than under it.
            if (isCaptain) {

                p.setColor(Color.parseColor("#FFFFFF"));
                p.setStyle(Paint.Style.FILL);
                p.setStrokeWidth(bordo);
                rf.set(w - (w / 3.5f), 0, w, altezza / 3.5f);
                canvas.drawOval(rf, p);

                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setFakeBoldText(true);
                p.setColor(Color.parseColor("#0000FF"));
                p.setStyle(Paint.Style.FILL);
                p.setTextSize(altezza / 5);
                String s = "C";
                int yPos = (int) ((altezza / 3.5f / 2) - ((p.descent() + p.ascent()) / 2));
                canvas.drawText(s, w - (w / 3.5f / 2), yPos, p);
            }

        }

    }

    /**
     * Stored only; onDraw never reads it.
     */
    public boolean isOnCourt() {
        return isOnCourt;
    }

    public void setOnCourt(boolean isOnCourt) {
        this.isOnCourt = isOnCourt;
    }

    public int getListPosition() {
        return listPosition;
    }

    public void setListPosition(int listPosition) {
        this.listPosition = listPosition;
    }

    public boolean isCaptain() {
        return isCaptain;
    }

    public void setCaptain(boolean isCaptain) {
        this.isCaptain = isCaptain;
    }
}
