/*
 * A Button that draws its whole face on the canvas instead of relying on the default look. Styled
 * attributes are read once in the constructors, onLayout records the height that drives every
 * vertical size and text size, and onDraw paints, in order, the rounded fill, an optional
 * underline, the stroked border, the text, and a translucent overlay while pressed. Setters change
 * one field and schedule a redraw, and onTouchEvent keeps the pressed flag in step with the
 * finger.
 */
package it.dataproject.esbench;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

/**
 * Disegna il pulsante con lo stile personalizzato
 *
 */
public class ESBenchButton extends Button {

	private String numvalue = "";
	private Boolean doublevalue=false;
	private Boolean reverse=false;
	private int altezza=100;
	private int colorfill=Color.BLACK;
	private int colorstroke=Color.WHITE;
	private int colornumvalue=Color.WHITE;
	private int colortext=Color.WHITE;
	private boolean doublecolor = true;
	private boolean underlined = false;
	private int border_size = 1; 
	
	private boolean buttonPressed =false;

	RectF rf = new RectF();
	Paint p = new Paint();
	Paint bordo = new Paint();
	Rect bounds = new Rect();

    /**
     * Reads the ESBenchButton styleable by position, so each index must match the styleable's
     * attribute order; every read falls back to the default passed when the attribute is not set
     * in XML, and recycle must come after the last read.
     */
    private void setAttribute(Context context, AttributeSet attrs) {
    	TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ESBenchButton);
    	CharSequence Cnumvalue = a.getString(0);
    	
    	if (Cnumvalue!=null) numvalue = Cnumvalue.toString();
    	doublevalue = a.getBoolean(1, false);
    	reverse = a.getBoolean(7, false);
    	try {
    		colorfill = a.getColor(2, Color.BLACK);
    	} catch (Exception e) {
    		
    	}
    	colorstroke = a.getColor(3, Color.WHITE);
    	doublecolor = a.getBoolean(6, true);
    	colornumvalue = a.getColor(4, Color.WHITE);
    	colortext = a.getColor(5, Color.WHITE);
    	// Border width arrives already converted to pixels, defaulting to 1 px when not given.
    	border_size = a.getDimensionPixelSize(8, 1);
    	underlined = a.getBoolean(9, false); //Underlined
    	a.recycle();
    }
    
    /**
     * This constructor reads no attributes, so every field keeps its initializer default.
     */
    public ESBenchButton(Context context) {
        super(context);
    }

    public ESBenchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttribute(context, attrs);
    }

    public ESBenchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setAttribute(context, attrs);
    }
    
    @Override
    protected void onLayout (boolean changed, int left, int top, int right, int bottom){
        super.onLayout(changed, left, top, right, bottom);
        // The laid-out height, e.g. top 20 and bottom 140 give 120; before the first layout it
        // stays at 100.
        altezza = Math.abs(bottom-top);
    }
    
    @Override
    protected void onDraw(Canvas canvas) {
        int w = getWidth();
        int h = altezza;
        int size_bordo = border_size;
		p.setAntiAlias(true);
        p.setColor(colorfill);
        p.setStyle(Style.FILL);
        rf.set(0, 0, w, h);
        // Corners use a 10 px radius in both directions, matching the border drawn later.
        canvas.drawRoundRect(rf, 10, 10, p);

        doublecolor = false;
        if (doublecolor) {
	        p.setColor(Color.WHITE);
	        p.setAlpha(50);
	        rf.set(0, 0, w, h/2);
	        canvas.drawRoundRect(rf, 10, 10, p);
        }
        
        if (underlined) {
            p.setColor(colortext);
            p.setAlpha(255);
            // A bar h/30 thick, one third above the bottom, spanning the middle three fifths; for
            // w 300 and h 120 it covers x 60 to 240 and y 76 to 80.
            rf.set(w/5, h - (h/3) - (h/30), w - (w/5), h - (h/3)) ;
            canvas.drawRect(rf, p);
        }
        
        // Disegno il bordo
		// Clears any shader, so fills use plain colors.
		p.setShader(null);
		
		bordo.setColor(colorstroke);
		bordo.setStrokeWidth(size_bordo);
        bordo.setAntiAlias(true);
        bordo.setStyle(Style.STROKE);
        // calcolo il margine da gestire in base alla grandezza del bordo
        int margine = (int) Math.floor(size_bordo/2.0);
        if (size_bordo == 1) margine =0;
        rf.set(margine, margine, w - margine, h - margine) ;
        canvas.drawRoundRect(rf, 10, 10, bordo);
        
        // Print Custom Value on display together the button text
        if (doublevalue){
        	if (reverse){
        		p.setTextAlign(Align.LEFT);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setFakeBoldText(true);
        		p.setColor(colortext);
	            p.setStyle(Style.FILL);
	            // The label is a quarter of the height; measuring "lp" gives a height that
	            // includes both an ascender and a descender.
	            p.setTextSize(altezza/4);
	            p.getTextBounds("lp", 0, 2, bounds);
	            
	            String Text1 = this.getText().toString();
	            // Right-aligned 15 px from the edge, with its baseline centred in the lower half;
	            // for altezza 120 and a bounds height of 22 the baseline is 60 + (60 + 22) / 2 =
	            // 101.
	            canvas.drawText(Text1, this.getWidth() - (p.measureText(Text1) + 15), (altezza/2) + ((altezza /2 + bounds.height()) >> 1) , p);
	            
	            p.setTypeface(Typeface.DEFAULT);
	            p.setTextSize(altezza/2);
	            p.getTextBounds("8", 0, 1, bounds);	            
	            p.setColor(colornumvalue);
	            // The value is half the height and sits 15 px from the left; measuring "8" gives
	            // the digit height, and (altezza + height) >> 1 centres the digit vertically, e.g.
	            // (120 + 44) >> 1 = 82.
	            canvas.drawText(numvalue, 15, (altezza + bounds.height()) >> 1, p);
        	} else {
                p.setTextAlign(Align.LEFT);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setFakeBoldText(true);
        		p.setColor(colortext);
	            p.setStyle(Style.FILL);
	            p.setTextSize(altezza/4);
	            p.getTextBounds("lp", 0, 2, bounds);
	            
	            String Text1 = this.getText().toString();
	            // Non-reversed layout mirrors the reversed one: label on the left at 15 px, value
	            // right-aligned 15 px from the right edge.
	            canvas.drawText(Text1, 15, (altezza/2) + ((altezza /2 + bounds.height()) >> 1) , p);
	            
	            p.setTypeface(Typeface.DEFAULT);
	            p.setTextSize(altezza/2);
	            p.getTextBounds("8", 0, 1, bounds);            
	            p.setColor(colornumvalue);
	            canvas.drawText(numvalue, this.getWidth() - ( p.measureText(numvalue) + 15) ,(altezza + bounds.height()) >> 1 , p );
        	}
        	
        } else {
        	p.setTextAlign(Align.CENTER);
            p.setTypeface(Typeface.DEFAULT_BOLD);
        	p.setColor(colortext);
            p.setFakeBoldText(true);
            p.setStyle(Style.FILL);
            p.setTextSize(altezza/4);
            p.getTextBounds("a", 0, 1, bounds);
            
            String Text1 = this.getText().toString();
            // With centre alignment the x coordinate is the middle of the text, and the baseline
            // centres the height of "a" in the view.
            canvas.drawText(Text1, this.getWidth()/2, (altezza + bounds.height()) >> 1 , p);
        }
        // The Paint is shared between draws, so it is left in centre alignment.
        p.setTextAlign(Align.CENTER);
        if (buttonPressed){
            p.setStyle(Style.FILL);
            p.setColor(Color.WHITE);
            p.setAlpha(20);
            // The pressed overlay is a plain rectangle over the whole face, drawn last so it tints
            // everything beneath it.
            rf.set(0, 0, w, h);
            canvas.drawRect(rf, p);
        }
        
    }
        
    @Override
    public boolean onTouchEvent(MotionEvent event){
    	// Moving off the button clears the highlight at once. Release or cancel clears it, but the
    	// redraw waits 100 ms, so the press stays visible briefly.
    	switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	buttonPressed =true;
        		postInvalidate();
                break;
            case MotionEvent.ACTION_MOVE: 
            	buttonPressed =event.getX()>=0 && event.getY()>=0 && event.getX()<getWidth() && event.getY()<getHeight();
        		postInvalidate();
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
            	buttonPressed =false;
            	postInvalidateDelayed(100);
                break;
        }
    	// Click handling and the return value come from Button itself; this override only tracks
    	// the highlight.
    	return super.onTouchEvent(event);
    }

	public String getNumvalue() {
		return numvalue;
	}

	public void setNumvalue(String numvalue) {
		// postInvalidate may be called from any thread, so these setters can be used off the UI
		// thread.
		this.numvalue = numvalue;
		postInvalidate();
	}

	public Boolean getDoublevalue() {
		return doublevalue;
	}

	public void setDoublevalue(Boolean doublevalue) {
		this.doublevalue = doublevalue;
		postInvalidate();
	}

	public int getColorfill() {
		return colorfill;
	}

	public void setColorfill(int colorfill) {
		this.colorfill = colorfill;
		postInvalidate();
	}

	public int getColorstroke() {
		return colorstroke;
	}

	public void setColorstroke(int colorstroke) {
		this.colorstroke = colorstroke;
		postInvalidate();
	}

	public int getColornumvalue() {
		return colornumvalue;
	}

	public void setColornumvalue(int colornumvalue) {
		this.colornumvalue = colornumvalue;
		postInvalidate();
	}

	public int getColortext() {
		return colortext;
	}

	public void setColortext(int colortext) {
		this.colortext = colortext;
		postInvalidate();
	}

	public boolean isDoublecolor() {
		return doublecolor;
	}

	public void setDoublecolor(boolean doublecolor) {
		this.doublecolor = doublecolor;
		postInvalidate();
	}

	public boolean isUnderlined() {
		return underlined;
	}

	public void setUnderlined(boolean underlined) {
		this.underlined = underlined;
		postInvalidate();
	}

	/**
	 * Value in pixels; it is applied on the next draw.
	 */
	public void setBorder_size(int border_size) {
		this.border_size = border_size;
		postInvalidate();
	}
}
