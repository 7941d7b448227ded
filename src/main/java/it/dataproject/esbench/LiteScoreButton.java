/*
 * Draws a button face by hand. It paints a rounded fill, an optional underline bar and a one-pixel
 * rounded border, then the text in one of three layouts chosen by doublevalue and reverse, and
 * finally a faint white overlay while pressed. onLayout records the height in altezza, which sizes
 * and places every text drawing in onDraw. Touch handling only tracks the pressed flag and
 * redraws, leaving click behaviour to Button. Most setters store a value and request a redraw.
 */
package it.dataproject.esbench;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.Button;

public class LiteScoreButton extends Button {

	  private String numvalue="";
	  private Boolean doublevalue=false;
      private Boolean reverse=false;
	  /**
	   * Height that onDraw uses. It stays 100 until the first onLayout stores the real height.
	   */
	  private int altezza=100;

	  private int colorfill=0xFF000000;
	  private int colorstroke=0xFFFFFFFF;
	  private int colornumvalue=0xFFFFFFFF;
	  private int colortext=0xFFFFFFFF;

	  private boolean doublecolor=true;

	  private boolean underlined=false;
	  private boolean separateFirstNumber=false;
      private boolean buttonPressed=false;

	  /**
	   * The same RectF and Paints are reused for every draw. Because p keeps its settings between
	   * steps and calls, each step first sets the colour, style, size or alignment it depends on.
	   */
	  RectF rf = new RectF();
	  Paint p = new Paint();
	  Paint bordo= new Paint();
	  

	    public LiteScoreButton(Context context) {
	        super(context);
	    }

	    /**
	     * Attributes are read by position in the LiteScoreButton styleable array: 0 number, 1
	     * doublevalue, 2 fill, 3 stroke, 4 number colour, 5 text colour, 6 doublecolor, 7 reverse.
	     * The other two constructors read no attributes and keep the field defaults.
	     */
	    public LiteScoreButton(Context context, AttributeSet attrs) {
	        super(context, attrs);
	        
			//CUSTOM LABEL:	       
	        TypedArray a =context.obtainStyledAttributes(attrs, R.styleable.LiteScoreButton);
	        CharSequence s = a.getString(0);
	        if(s != null) {
	            numvalue = s.toString();
	        }
	        doublevalue = a.getBoolean(1, false);
            reverse = a.getBoolean(7, false);
	        // If the fill attribute cannot be read as a colour, the exception is swallowed and the
	        // black default stays.
	        try {
		        colorfill = a.getColor(2,colorfill);
	        } catch (Exception e) {
	        }        
	        colorstroke = a.getColor(3,colorstroke);	        
	        doublecolor = a.getBoolean(6, true);
	        colornumvalue = a.getColor(4,colornumvalue);	
	        colortext = a.getColor(5,colortext);		            	      
	        // The TypedArray must be recycled once all values are read.
	        a.recycle();
	        
	    }

	    public LiteScoreButton(Context context, AttributeSet attrs, int defStyle) {
	        super(context, attrs, defStyle);
	    }

	    @Override
	    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
	    	super.onLayout(changed, left, top, right, bottom);
	    	// For example, a button laid out from top 20 to bottom 100 stores 80.
	    	this.altezza=Math.abs(bottom-top);
	    }

	    @Override
	    protected void onDraw(Canvas canvas) {
	    	int w,h,size_bordo;
	    	w=this.getWidth();
	    	h=this.altezza;
	    	size_bordo=1;
	    	
	    	p.setAntiAlias(true);
	    	p.setColor(colorfill);
	        p.setStyle(Paint.Style.FILL);
	        rf.set(0,0,w,h);
    		canvas.drawRoundRect(rf, 10, 10, p);
		
	        doublecolor=false;
	        if (doublecolor) {
	        	p.setColor(Color.WHITE);
	        	p.setAlpha(50);
	            rf.set(0, 0, w, h/2);
        		canvas.drawRoundRect(rf, 10, 10, p);
	        }

	        if (underlined) {
	        	p.setColor(colortext);
	        	p.setAlpha(255);
	            // The bar spans the middle three fifths of the width and is one thirtieth of the
	            // height tall, ending a third above the bottom. For example, w=100 and h=90 gives
	            // 20..80 by 57..60.
	            rf.set(w/5,h-h/3-h/30,w-w/5,h-h/3);
        		canvas.drawRect(rf,p);
	        }
	                
	        p.setShader(null);	        
	        bordo.setColor(colorstroke);
	        bordo.setStrokeWidth(size_bordo);
	        bordo.setAntiAlias(true);
	        bordo.setStyle(Paint.Style.STROKE);	        
	        // Stroke width 1, starting one pixel in, so the top and left edges of the outline are
	        // not clipped at the view edge.
	        rf.set(size_bordo,size_bordo,w,h);
		    canvas.drawRoundRect(rf, 10, 10, bordo);

	       
		    String s;

		    // -- CENTRO IL TESTO DELLA LABEL
		    float x;
		    int y,wView;
		    Rect bounds = new Rect();
		    wView=getWidth();
	        
            if (doublevalue) {
                if (reverse) {
                    //TESTO PICCOLO IN BASSO ALLINEATO A DESTRA:
                    p.setTextAlign(Paint.Align.LEFT);
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    p.setFakeBoldText(true);
                    p.setColor(colortext);
                    p.setStyle(Paint.Style.FILL);
                    // The small label is a quarter of the height and the big number half. For
                    // example, altezza 80 gives 20px and 40px.
                    p.setTextSize(altezza/4);

                    // "lp" has both an ascender and a descender, so its bounds give the full
                    // height of a text line.
                    p.getTextBounds("lp", 0, 2, bounds);

                    s = getText().toString();
                    // Left-aligned text is drawn at width minus its own width minus 15, so its
                    // right edge sits 15px in from the right.
                    x=getWidth()-(p.measureText(s)+15);
                    y=altezza/2+bounds.height();
                    // The label's baseline is half the height plus half of y. For example, altezza
                    // 80 and a 15px line gives y=55 and a baseline at 40+27=67, in the lower half.
                    canvas.drawText(s, x, altezza/2+(y>>1), p);

                    //NUMERO GRANDE VERTICALMENTE AL CENTRO A SINISTRA:
                    p.setTypeface(Typeface.DEFAULT);
                    p.setTextSize(altezza/2);

                    p.getTextBounds("8", 0, 1, bounds);

                    x=15;
                    y=altezza;
                    p.setColor(colornumvalue);
                    // A baseline at (height + digit height)/2 centres the digit vertically. For
                    // example, altezza 80 and an "8" 30px tall gives baseline 55, so the digit
                    // spans 25..55 around 40.
                    canvas.drawText(numvalue, x, (y+bounds.height())>>1, p);
                } else {
                    //TESTI SOVRAPPOSTI (UNO ALLINEATO A SINISTRA E L'ALTRO DESTRA)
                    //TESTO PICCOLO IN BASSO ALLINEATO A SINISTRA:
                    p.setTextAlign(Paint.Align.LEFT);
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    p.setFakeBoldText(true);
                    p.setColor(colortext);
                    p.setStyle(Paint.Style.FILL);
                    p.setTextSize(altezza/4);

                    p.getTextBounds("lp", 0, 2, bounds);

                    s = getText().toString();
                    x=15;
                    y=altezza/2+bounds.height();
                    canvas.drawText(s, x, altezza/2+(y>>1), p);

                    //NUMERO GRANDE VERTICALMENTE AL CENTRO A DESTRA:
                    p.setTypeface(Typeface.DEFAULT);
                    p.setTextSize(altezza/2);

                    p.getTextBounds("8", 0, 1, bounds);

                    x=getWidth()-(p.measureText(numvalue)+15);
                    y=altezza;
                    p.setColor(colornumvalue);
                    canvas.drawText(numvalue, x, (y+bounds.height())>>1, p);
                }
            } else {
				//TESTO SINGOLO
				s = getText().toString();

                if (separateFirstNumber) {
                    // The first character is drawn apart and the second is skipped. For example,
                    // "1 SET" draws "1" on the left and centres "SET". Text shorter than two
                    // characters makes substring(2) throw StringIndexOutOfBoundsException.
                    String numero=s.substring(0,1);
                    s=s.substring(2);
                    float[] widths ={0};

                    p.setTextAlign(Paint.Align.CENTER);
                    p.setTypeface(Typeface.DEFAULT_BOLD);
                    p.setFakeBoldText(true);
                    p.setColor(colortext);
                    p.setStyle(Paint.Style.FILL);
                    p.setTextSize(Math.round(altezza/2));

                    p.getTextBounds("a", 0, 1, bounds);
                    p.getTextWidths(numero,0,1,widths);

                    // With centre alignment, placing the character at 1.5 times its own width
                    // leaves a gap of one character width before it.
                    x= (widths[0]*3)/2;
                    y=altezza;
                    canvas.drawText(numero, x, (y+bounds.height())>>1, p);
                }
                p.setTextAlign(Paint.Align.CENTER);
                p.setTypeface(Typeface.DEFAULT_BOLD);
                p.setFakeBoldText(true);
                p.setColor(colortext);
                p.setStyle(Paint.Style.FILL);
                // The main text is smaller than in the other layouts. For example, altezza 78
                // gives 30px, centred horizontally at half the view width.
                p.setTextSize(Math.round(altezza/2.6f));

                p.getTextBounds("a", 0, 1, bounds);

                x=wView/2;
                y=altezza;
                canvas.drawText(s, x, (y+bounds.height())>>1, p);

            }

            p.setTextAlign(Paint.Align.CENTER);

            // The pressed overlay is drawn last, so it lightens everything beneath it.
            if (buttonPressed) {
                p.setStyle(Paint.Style.FILL);
                p.setColor(Color.WHITE);
                p.setAlpha(20);
                rf.set(0,0,w,h);
                canvas.drawRect(rf,p);
            }

	        
	    }

	    @Override
	    public boolean onTouchEvent(MotionEvent event) {
	        switch(event.getAction()) {
	        case MotionEvent.ACTION_DOWN:
	        	buttonPressed=true;
                postInvalidate();
	        	break;
	        case MotionEvent.ACTION_MOVE:
                // While dragging, the button counts as pressed only while the finger stays inside
                // its bounds.
                buttonPressed=event.getX()>=0 && event.getY()>=0 && event.getX()<getWidth() && event.getY()<getHeight();
                postInvalidate();
	            break;
	        case MotionEvent.ACTION_CANCEL:
	        case MotionEvent.ACTION_UP:
                buttonPressed=false;
                // The redraw is delayed 100ms, so even a very quick tap shows the highlight
                // briefly.
                postInvalidateDelayed(100);
	            break;
	        default: break;
	        }
	        // Passing the event on lets Button still perform its normal click handling.
	        return super.onTouchEvent(event);
	    }

	public String getNumvalue() {
		return numvalue;
	}

	public void setNumvalue(String numvalue) {
		this.numvalue = numvalue;
		this.postInvalidate();
	}

	public Boolean getDoublevalue() {
		return doublevalue;
	}

	public void setDoublevalue(Boolean doublevalue) {
		this.doublevalue = doublevalue;
		this.postInvalidate();
	}
	
	public int getColorfill() {
		return colorfill;
	}

	public void setColorfill(int colorfill) {
		this.colorfill = colorfill;
		this.postInvalidate();
	}

	public int getColorstroke() {
		return colorstroke;
	}

	public void setColorstroke(int colorstroke) {
		this.colorstroke = colorstroke;
		this.postInvalidate();
	}

	public int getColornumvalue() {
		return colornumvalue;
	}

	public void setColornumvalue(int colornumvalue) {
		this.colornumvalue = colornumvalue;
		this.postInvalidate();
	}

	public int getColortext() {
		return colortext;
	}

	public void setColortext(int colortext) {
		this.colortext = colortext;
		this.postInvalidate();
	}

	public boolean isDoublecolor() {
		return doublecolor;
	}

	public void setDoublecolor(boolean doublecolor) {
		this.doublecolor = doublecolor;
		this.postInvalidate();
	}

    public boolean isUnderlined() {
        return underlined;
    }

    public void setUnderlined(boolean value) {
        this.underlined = value;
        this.postInvalidate();
    }

    public boolean isSeparateFirstNumber() {
        return separateFirstNumber;
    }

    public void setSeparateFirstNumber(boolean separateFirstNumber) {
        this.separateFirstNumber = separateFirstNumber;
    }
}
