/*
 * Draws a named, coloured polyline region on an ImageJ image by extending ImageJ's polygon ROI.
 * The constructor takes the name and colour from ViewerView's static arrays at index rankInList.
 * It also takes a font, which falls back to the class-wide defaults. Each draw call picks a stroke
 * width from the selected flag and swaps in the rank colour only for the superclass draw, then
 * restores the previous stroke colour.
 */
package org.peltanex;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ImageProcessor;
import ij.util.Java2;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.geom.Rectangle2D;
import java.util.Arrays;

import org.apache.commons.lang3.ArrayUtils;

public class PolygonRoi extends ij.gui.PolygonRoi {
	/**
	 * Class-wide font defaults shared by every instance: the constructor uses them when given a
	 * null font, and the static setFont replaces all three. The draw methods also overwrite fStyle
	 * with BOLD or PLAIN on every call.
	 */
	private static String fName = "SansSerif";
	private static int fStyle = Font.PLAIN;
	private static int fSize = 12;
	private Font instanceFont;
	private boolean antialiased = true;
	private Color drawColor = null;
	/**
	 * Boxed Boolean that the draw methods unbox, so it must not be set to null before drawing.
	 */
	private Boolean selected = false;
	/**
	 * Index into ViewerView.shortNameROI and ViewerView.roiColor; it stays -1 only until the
	 * constructor assigns it.
	 */
	private int rankInList = -1;
	private int order=1;
	
	public static String getFontName() {
		return fName;
	}
	
	public static int getFontSize() {
		return fSize;
	}
	
	public static int getFontStyle() {
		return fStyle;
	}
	
	public void setFont(Font font) {
		this.instanceFont = font;
	}
	
	public Font getCurrentFont() {
		return this.instanceFont;
	}
	
	public Color getDrawColor() {
		return drawColor;
	}
	
	public static void setDefaultFillColor(Color fillColor) {
		ij.gui.PolygonRoi.defaultFillColor = fillColor;
	}
	
	double getStringWidth(String s, FontMetrics metrics, Graphics g) {
		Rectangle2D r = metrics.getStringBounds(s, g);
		return r.getWidth();
	}
	
	public int isHandle(int sx, int sy) {
		return super.isHandle(sx, sy);
	}
	
	public int getRank() {
		return this.rankInList;
	}
	
	public void setOrder(int ord) {
		this.order=ord;
	}
	
	public int getOrder() {
		return this.order;
	}
	
	public Boolean isSelected() {
		return this.selected;
	}
	
	public void setSelected(Boolean bool) {
		this.selected=bool;
	}
	
	public boolean isDrawingTool() {
		return true;
	}
	
	public PolygonRoi(float[] xp, float[] yp,
			int rankInList, Font font, int order) {
		// The point count is taken from xp, so yp must hold at least as many values.
		super(xp,yp,xp.length,Roi.POLYLINE);
		System.out.println("startXD = "+super.getXBase());
		System.out.println("ROI creation "+rankInList+" with xpf="+Arrays.toString(super.xpf));
		this.rankInList=rankInList;
		// rankInList must be a valid index into both ViewerView arrays, or this line throws
		// ArrayIndexOutOfBoundsException.
		setName(ViewerView.shortNameROI[rankInList]);

		if (font==null) {
			font = new Font(fName, fStyle, fSize);
		}
		this.instanceFont=font;
		this.drawColor=ViewerView.roiColor[rankInList];
	}
	
	/**
	 * Callers pass image coordinates, not base-relative ones: with a base of (10, 20), the point
	 * (25, 30) is stored as (15, 10).
	 */
	public void addPoints(float[] xp, float[] yp, boolean isSmooth) {
		// the points are kept relative to the bounds, as the superclass keeps its own
		float[] xr = new float[xp.length];
		float[] yr = new float[xp.length];
		for (int i=0;i<xp.length;i++) {
			xr[i] = (float) (xp[i] - getXBase());
			yr[i] = (float) (yp[i] - getYBase());
		}
		System.out.println("before adding Points ..."+Arrays.toString(super.xpf));
		// xp and yp are appended pairwise, so both must have the same length to keep
		// coordinates paired.
		super.xpf=ArrayUtils.addAll(super.xpf, xr);
		super.ypf=ArrayUtils.addAll(super.ypf, yr);
		// every point counted and drawn, and the bounds grown to hold the new ones
		nPoints = super.xpf.length;
		xp2 = new int[nPoints];
		yp2 = new int[nPoints];
		resetBoundingRect();
		System.out.println("after adding Points ..."+Arrays.toString(super.xpf));

	}
	
	public void drawPixels(ImageProcessor ip) {
		ip.setFont(this.instanceFont);
		FontMetrics fm = ip.getFontMetrics();
		int height = fm.getHeight();
		int width = fm.stringWidth(this.getName());
	}
	
	public void draw(Graphics g) {
		// Selected ROIs get a 4-pixel stroke and others 2 pixels, and that width stays set on the
		// ROI after drawing.
		if (this.selected) {
			this.setStrokeWidth((float) 4.0);
			this.fStyle = Font.BOLD;
		} else {
			this.setStrokeWidth((float) 2.0);
			this.fStyle = Font.PLAIN;
		}
		// The current colour is saved so the rank colour applies only during super.draw, and
		// getStrokeColor afterwards still returns the earlier value.
		Color c = this.getStrokeColor();
		if (this.drawColor != null) {
			this.setStrokeColor(this.drawColor);
		}
		super.draw(g);
		this.setStrokeColor(c);
	}
	
	public void draw(Graphics g, double xscale, int shiftx, int shifty) {
		// Same steps as draw(Graphics) but with thinner strokes of 3 and 1.
		if (this.selected) {
			this.setStrokeWidth((float) 3.0);
			this.fStyle = Font.BOLD;
		} else {
			this.setStrokeWidth((float) 1.0);
			this.fStyle = Font.PLAIN;
		}
		Color c = this.getStrokeColor();
		if (this.drawColor != null) {
			this.setStrokeColor(this.drawColor);
		}
		super.draw(g);
		this.setStrokeColor(c);
	}
	
	public void drawOverlay(Graphics g) {
		drawText(g);		
	}
	

	/**
	 * Puts the rank colour (or the current stroke colour), text antialiasing and the instance font
	 * on g, then restores the ROI's own stroke colour.
	 */
	void drawText(Graphics g) {
		Color c = this.getStrokeColor();
		if (this.drawColor != null) {
			this.setStrokeColor(this.drawColor);
		}
		g.setColor(this.getStrokeColor());
		Java2.setAntialiasedText(g, this.antialiased);
		g.setFont(this.instanceFont);
		FontMetrics fm = g.getFontMetrics();
		int height = fm.getHeight();
		int width = fm.stringWidth(this.getName());
		this.setStrokeColor(c);
	}
	
	/**
	 * Changes the defaults used by ROIs created afterwards; existing instances keep their
	 * instanceFont. A TextRoi on the current image gets the new font with antialiasing, and the
	 * image is redrawn.
	 */
	public static void setFont(String name, int size, int style) {
		fName=name; fSize=size; fStyle=style;
		ImagePlus imp = WindowManager.getCurrentImage();
		if (imp != null) {
			Roi roi = imp.getRoi();
			if (roi != null && (roi instanceof TextRoi)) {
				((TextRoi)roi).setAntialiased(true);
				((TextRoi)roi).setCurrentFont(
						new Font(fName, fStyle, fSize));
				imp.draw();				
			}
		}
	}
	
	public void unselects() {
		this.selected=false;
	}
	
	public void selects() {
		this.selected=true;
	}

}
