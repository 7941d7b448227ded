/*
 * Draws a vertical bar of stacked rounded blocks from min up to max, filled according to progress,
 * with an optional text label on each block. Counts and colors come from XML attributes in the
 * two- and three-argument constructors or from the setters, and the height comes from onLayout.
 * onDraw splits the content string on semicolons to label the blocks in order. The color and
 * progress setters request a redraw; min, max and content changes show only at the next draw.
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
import android.view.View;

//Gestisce la progress verticale a blocchi
public class ESProgress extends View {

	/**
	 * Used only when the view is built in code; XML construction replaces it with the attribute
	 * value or its black default.
	 */
	private int colorfill = Color.DKGRAY;
	private int colorstroke = Color.WHITE;
    private int colorupgrade = Color.GRAY;

	private int min = 0;
	private int max = 0;
	private int progress = 0;
    private int progressUpgrade = 0;
	/**
	 * Height in pixels from the last layout; it is 0 until laid out, which makes onDraw draw
	 * nothing.
	 */
	private int altezza = 0;
	private float pxPerDPI = 0;
    /**
     * Semicolon-separated labels, with the n-th piece going to block n.
     */
    private String content = "";

	RectF rf = new RectF();
    Paint p = new Paint();
    
    public ESProgress(Context context) {
        super(context);
    }

    public ESProgress(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttribute(context, attrs);
    }
    
    public ESProgress(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttribute(context, attrs);
    }
    
    private void setAttribute(Context context,AttributeSet attrs){
        
        pxPerDPI = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());

        // Attribute indices read below: 0 fill, 1 stroke, 2 upgrade color, 3 min, 4 max, 5
        // progress, 6 upgrade progress.
        TypedArray a = context.obtainStyledAttributes(attrs,R.styleable.ESProgress);
        
        colorfill = a.getColor(0,Color.BLACK);
        colorupgrade = a.getColor(2,Color.GRAY);
        colorstroke = a.getColor(1,Color.WHITE);
        min = a.getInt(3, 0);
        max = a.getInt(4, 0);
        progress = a.getInt(5, 0);
        progressUpgrade = a.getInt(6, 0);
        
        a.recycle();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
    	super.onLayout(changed, left, top, right, bottom);
    	this.altezza = Math.abs(bottom - top);
    }
    
    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (altezza == 0)
        	return;
        float w = getWidth();
        if (pxPerDPI == 0)
            pxPerDPI = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
        
        w = w - pxPerDPI;
		// Each block gets an equal share of the height less one dp at top and bottom: with 202
		// pixels, 1 pixel per dp and max 10, blocks are 20 pixels tall. With min 0 and max 0 the
		// loop runs no block, so the result of dividing by zero is never used.
		float altezzaRect = (altezza - pxPerDPI - pxPerDPI) / max; 
        float currentH = 0;
        boolean colorato;
        int yPos;
        String content = "";
        // A limit of -1 keeps trailing empty pieces, so "a;b;" yields three labels, the last one
        // empty. An empty content still yields one empty label for block 0.
        String[] contents = this.content.split(";", -1);

        p.setAntiAlias(true);

        // A negative progress leaves the bar wholly undrawn, not even the block outlines.
        if (progress < 0)
        	return;
        
        // Blocks stack from the top; with min 0 and progress 3 the top three are filled, those
        // below progressUpgrade get the upgrade color, the rest are transparent.
        for (int i = min; i < max; i++) {
        	colorato = false;
        	if (i < progress)
    			colorato = true;
        	rf.set(pxPerDPI, currentH, w, currentH + altezzaRect);
        	p.setAntiAlias(true);
        	if (colorato)
        		p.setColor(colorfill);
        	else if(i < progressUpgrade)
        		p.setColor(colorupgrade);
        	else
        		p.setColor(Color.argb(0, 10, 10, 10));
        	p.setStyle(Paint.Style.FILL);
        	canvas.drawRoundRect(rf, 5, 5, p);
        	// The outline is drawn after the fill on the same rect, so it stays visible over any
        	// fill color.
        	p.setStrokeWidth(pxPerDPI);
        	p.setColor(colorstroke);
        	p.setStyle(Paint.Style.STROKE);
        	canvas.drawRoundRect(rf, 5, 5, p);
        	
        	// Pieces are indexed by i itself, so with min above 0 the first pieces go unused.
        	if (contents.length > i) {
        		content = contents[i];
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setFakeBoldText(true);
                p.setColor(Color.parseColor("#FFFFFF"));
                p.setStyle(Paint.Style.FILL);
                // Label height is half the block: a 20-pixel block gets text size 10. The text is
                // centered vertically by the ascent and descent offset, then moved down to the
                // block's top.
                p.setTextSize(rf.height()/2);
                yPos = (int) ((rf.height()/2) - ((p.descent() + p.ascent()) / 2)); 
                yPos = yPos + (int)rf.top;
                canvas.drawText(content, rf.width()/2, yPos, p);
        	}

        	// currentH starts at 0 and grows by one block per step, so the blocks begin at the top
        	// edge whatever min is.
        	currentH = currentH + altezzaRect;
        	
		}

    }

	public int getColorfill() {
		return colorfill;
	}


	public void setColorfill(int colorfill) {
		this.colorfill = colorfill;
        // postInvalidate requests a redraw from any thread, unlike invalidate.
        postInvalidate();
	}


	public int getColorstroke() {
		return colorstroke;
	}


	public void setColorstroke(int colorstroke) {
		this.colorstroke = colorstroke;
        postInvalidate();
	}


	public int getMin() {
		return min;
	}


	public void setMin(int min) {
		// No redraw is requested; the new bound shows at the next draw.
		this.min = min;
	}


	public int getMax() {
		return max;
	}


	public void setMax(int max) {
		this.max = max;
	}


	public int getProgress() {
		return progress;
	}


	public void setProgress(int progress) {
		this.progress = progress;
        postInvalidate();
	}

    /**
     * Returns the upgrade threshold, below which unfilled blocks take the upgrade color.
     */
    public int getProgressUpdate() {
        return progressUpgrade;
    }


    public void setProgressUpdate(int progress) {
        this.progressUpgrade = progress;
        postInvalidate();
    }


	public String getContent() {
		return content;
	}


	public void setContent(String content) {
		this.content = content;
	}
    
}
