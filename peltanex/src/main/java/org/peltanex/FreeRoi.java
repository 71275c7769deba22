/*
 * A polygon ROI that paints its name as a label centred on its creation point and hit-tests clicks
 * against a circle around that point. Both draw overloads pick the stroke width and the static
 * fStyle from selected, swap in drawColor if one is set, let PolygonRoi draw the outline, then
 * call drawText and restore the original stroke colour. selects reports where a click falls and
 * updates selected, which the next draw then shows. The text itself is drawn with the per-instance
 * instanceFont, which starts null and is only assigned through setFont(Font).
 */
package org.peltanex;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.PolygonRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ImageProcessor;
import ij.util.Java2;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class FreeRoi extends PolygonRoi {
    /**
     * Shared by every instance; the draw methods rewrite fStyle on each call, so its value follows
     * the selection state of whichever ROI drew last.
     */
    private static String fName = "SansSerif";
    private static int fStyle = Font.PLAIN;
    private static int fSize = 12;
    private Font instanceFont;
    private boolean antialiased = true;
    /**
     * Diameter of the circular hit area used by selects; the radius is floor(diameter/2), so the
     * default 20 gives 10.
     */
    private double diameter = 20;
    private double centerX = 0;
    private double centerY = 0;
    private Color drawColor = null;
    private Boolean selected = false;
    private int rankInList = -1;
    private int order = 1;


    public static String getFontName() {
        return fName;
    }

    public static int getFontSize() {
        return fSize;
    }

    public static int getFontStyle() {
        return fStyle;
    }

    public void setFont(Font f) {
        instanceFont = f;
    }

    public Font getCurrentFont() {
        return instanceFont;
    }

    public Color getDrawColor() {
        return drawColor;
    }

    /**
     * Writes the static defaultFillColor inherited from Roi, so it changes the default for every
     * ROI, not only this class.
     */
    public static void setDefaultFillColor(Color fillColor) {
        defaultFillColor = fillColor;
    }

    double getStringWidth(String s, FontMetrics fm, Graphics g) {
        Rectangle2D r = fm.getStringBounds(s, g);
        return r.getWidth();
    }

	public double getX() {
		return centerX;
	}

	public double getY() {
		return centerY;
	}

	public double getDiameter() {
		return diameter;
	}	

	public int getRank() {
		return rankInList;
	}
	
	public void setOrder(int order) {
		this.order = order;
	}


	public int getOrder() {
		return this.order;
	}


	public Boolean isSelected() {
		return this.selected;
	}

	public void setSelected(Boolean bool) {
		this.selected = bool;
	}

	public boolean isDrawingTool() {
        return true;
    }


    public FreeRoi(int x, int y, ImagePlus img) {
        super(x, y, img);
        centerX = x;
        centerY = y;
    }


    /**
     * Burns the label into the processor's pixels using integer half-width and a downward shift of
     * a third of the font height: a 30-pixel-wide name at (100, 50) with a 15-pixel font lands at
     * (85, 55).
     */
    public void drawPixels(ImageProcessor ip) {
        ip.setFont(instanceFont);
        FontMetrics fm = ip.getFontMetrics();
        int fontHeight = fm.getHeight();
        int tw = fm.stringWidth(getName());
        // Centred on centerX/centerY as in drawText.
        ip.drawString(getName(), (int)(centerX-tw/2), (int)(centerY+fontHeight/3));
    }

	/**
	 * Selected ROIs get a 4-pixel stroke and bold style, others 2 pixels and plain; the stroke
	 * colour is saved before the drawColor swap and restored last so the override never stays on
	 * the ROI.
	 */
	public void draw(Graphics g) {
		if(selected) {	
			setStrokeWidth(4);
			fStyle = Font.BOLD;
		}
		else {
			setStrokeWidth(2);
			fStyle = Font.PLAIN;
		}
		
		Color c = getStrokeColor();

		if (drawColor != null)
			setStrokeColor(drawColor);
		
		
		super.draw(g);
		
		drawText(g);
		setStrokeColor(c);
	}
	    


	/**
	 * Same sequence as draw(Graphics) with thinner strokes: 3 pixels when selected, 1 otherwise.
	 */
	public void draw(Graphics g, double zoomFactor, int shiftX, int shiftY) {
		if(selected) {
			setStrokeWidth(3);
			fStyle = Font.BOLD;
		}
		else {
			setStrokeWidth(1);
			fStyle = Font.PLAIN;
		}
		
		Color c = getStrokeColor();

		if (drawColor != null)
			setStrokeColor(drawColor);
		
		
		super.draw(g);
		
		drawText(g);
		setStrokeColor(c);
	}
	

    public void drawOverlay(Graphics g) {
     	drawText(g);   
    }


    /**
     * Takes the graphics colour from drawColor when set, else the stroke colour, and restores the
     * stroke colour before returning; when called from draw that restore gives back drawColor, and
     * draw's own restore then brings back the original.
     */
    void drawText(Graphics g) {
    	
       	Color c = getStrokeColor();

		if (drawColor != null)
			setStrokeColor(drawColor);
		
		g.setColor(getStrokeColor());
    	
    	// draw the text
        Java2.setAntialiasedText(g, antialiased);
        g.setFont(instanceFont);
        FontMetrics fm = g.getFontMetrics();
        int fontHeight = fm.getHeight();
        int tw = fm.stringWidth(getName());
        g.drawString(getName(), (int)(centerX-tw/2), (int)((centerY+fontHeight/3)));
        
        setStrokeColor(c);
        
    }


    /**
     * Updates the shared font fields, then applies that font to a TextRoi on the current image and
     * redraws it; with no open image or another ROI type only the static fields change.
     */
    public static void setFont(String fontName, int fontSize, int style) {
        fName = fontName;
        fSize = fontSize;
        fStyle = style;
        ImagePlus imp = WindowManager.getCurrentImage();
        if (imp == null)
            return;
        Roi roi = imp.getRoi();
        if (roi instanceof TextRoi) {
            ((TextRoi)roi).setAntialiased(true);
            ((TextRoi)roi).setCurrentFont(new Font(fName, fStyle, fSize));
            imp.draw();
        }
    }


    public synchronized Object clone() {
    	FreeRoi tr = (FreeRoi)super.clone();
        tr.setName(getName());
        tr.diameter = this.diameter;
        tr.centerX = this.centerX;
        tr.centerY = this.centerY;
        tr.drawColor = this.drawColor;    
        return tr;
    }
    
    /**
     * Inside radius - delta returns 9; within radius + delta returns 10 plus the whole-degree
     * angle clockwise from straight up (screen y grows downward), so 10 to 369; further out
     * returns 0, and each branch sets selected. With diameter 20 and delta 2, a click 11 pixels
     * right of centre gives atan2 0 plus 90 degrees, returning 100; 11 pixels above returns 10.
     */
    public int selects(int x, int y, int delta) {
    	
    	int radius = (int) Math.floor(diameter/2);
    	
		Point2D p1 = new Point2D.Double(x, y);
		Point2D p2 = new Point2D.Double(centerX, centerY);
		
		System.out.println("ROI creation 2 " + delta);
		
		if(p1.distance(p2) <= radius - delta) { 
			selected = true;
			return 9;
		}
		
		else if (p1.distance(p2) <= radius + delta){
			selected = true;
			
			double theta = Math.atan2( (y - centerY), (x - centerX));	
			theta += Math.PI/2.0;
			double angle = Math.toDegrees(theta);
			// atan2 plus 90 degrees spans -90 to 270, so points up and to the left of the centre
			// come out negative and are wrapped into 0-360.
			if (angle < 0) angle += 360;
			return 10+(int)Math.floor(angle);
						
		}
		else {
			selected = false;
			return 0;
		}
    }
}
