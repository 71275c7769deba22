/*
 * Extends ImageJ's ellipse ROI with its own center, main and short diameters, and rotation, plus a
 * name label drawn at the center and hit testing against the border. Both constructors pass their
 * computed geometry to init, which takes the name and color from the ViewerView tables by rank.
 * The selected flag, set by the selects methods, is what draw and drawText turn into thicker
 * strokes and a bold label. Font name, size and style are static, so every instance shares them;
 * both setFont(String, int, int) and draw change them.
 */
package org.peltanex;

import ij.ImagePlus;
import ij.WindowManager;
import ij.gui.EllipseRoi;
import ij.gui.Roi;
import ij.gui.TextRoi;
import ij.process.ImageProcessor;
import ij.util.Java2;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

public class CircleRoi extends EllipseRoi {

	private Font instanceFont;
	/**
	 * These defaults are shared by all instances. init uses them when it gets a null font, and
	 * drawText always uses them.
	 */
	private static String fName = "SansSerif";
	private static int fStyle = Font.PLAIN;
	private static int fSize = 12;
	private boolean antialiased = true;
	/**
	 * diameter is the main axis length, shortDiameter is the other axis, and theta is the axis
	 * rotation in radians. init sets all of them.
	 */
	private double diameter = 20.0;
	private double shortDiameter = 20.0;
	private double centerX = 0.0;
	private double centerY = 0.0;
	private double theta = 0.0;
	private Color drawColor = null;
	private Boolean selected = false;
	private int rankInList = -1;
	private int order = 1;
	private boolean oval = false;
	private String location="";
	private String cat="";
	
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
		instanceFont = font;
	}

	public Font getCurrentFont() {
		return instanceFont;
	}

	public Color getDrawColor() {
		return drawColor;
	}

	public static void setDefaultFillColor(Color fillColor) {
		// Assigns a static field inherited from the ImageJ base class, so the change applies to
		// the whole class, not to one instance.
		defaultFillColor = fillColor;
	}

	double getStringWidth(String s, FontMetrics metrics, Graphics g) {
		Rectangle2D r = metrics.getStringBounds(s, g);
		return r.getWidth();
	}

    public boolean isLocation(String loc) {
    	
    	// With the default empty string this is a plain comparison. If setLocation was given null,
    	// it throws NullPointerException; isCat behaves the same way for cat.
    	return (location.equals(loc));
    }
    public String getLocation()
    {
    	return location;
    }
    public void setLocation(String loc)
    {
    	location = loc;
    }
    public boolean isCat(String c) {
    	
    	return (cat.equals(c));
    }
    public String getCat()
    {
    	return cat;
    }
    public void setCat(String c)
    {
    	cat = c;
    }
    
	public boolean isOval() {
		return oval;
	}

	public void setOval(boolean oval) {
		// Whatever value is passed, the short axis is reset to equal the main axis and the
		// rotation to 0, so the outline becomes a circle of the current diameter.
		this.oval = oval;
		shortDiameter = diameter;
		theta = 0;
	}

	/**
	 * Handles 0 and 2 move one end of the main axis; the aspect ratio is then the short diameter
	 * divided by the new axis length. Other handles leave the parameters unchanged.
	 */
	public double[] moveHandle(int handle, double x, double y) {
		double[] params = super.getParams();
		// newParams is the same array as params, so the writes below change that array in place.
		double[] newParams = params;

		double xMean = (params[0] + params[2]) / 2;
		double yMean = (params[1] + params[3]) / 2;

		Point2D p0 = new Point2D.Double(xMean, params[3]);
		Point2D p1 = new Point2D.Double(params[0], yMean);
		Point2D p2 = new Point2D.Double(xMean, params[3]);
		Point2D p3 = new Point2D.Double(params[2], yMean);

		if (handle == 0) {
			// Handle 0 moves the end stored in params[2] and params[3]. For example, with
			// shortDiameter 10 and a new axis 20 long, params[4] becomes 0.5. If the dragged end
			// lands on the other end, d is 0 and the ratio becomes infinite.
			newParams[2] = x;
			newParams[3] = y;
			p1 = new Point2D.Double(x, y);
			p2 = new Point2D.Double(newParams[0], newParams[1]);
			double d = p1.distance(p2);
			newParams[4] = shortDiameter / d;
			return newParams;
		} else if (handle == 2) {
			newParams[0] = x;
			newParams[1] = y;
			p1 = new Point2D.Double(x, y);
			p2 = new Point2D.Double(newParams[2], newParams[3]);
			double d = p1.distance(p2);
			newParams[4] = shortDiameter / d;
			return newParams;
		}
		return newParams;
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

	public int isHandle(int sx, int sy) {
		return super.isHandle(sx, sy);
	}

	public double getShortDiameter() {
		return shortDiameter;
	}

	public int getRank() {
		return rankInList;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public int getOrder() {
		return order;
	}

	public Boolean isSelected() {
		return selected;
	}

	public void setSelected(Boolean bool) {
		selected = bool;
	}

	@Override
	public boolean isDrawingTool() {
		return true;
	}

	public CircleRoi(double x, double y, double size, int rank, Font font, int order) {
		// Starts as a circle with a vertical main axis. For example, center (50, 50) with size 20
		// gives an axis from (50, 40) to (50, 60) with ratio 1.
		super(x, y - size / 2, x, y + size / 2, 1);
		init(x, y, size, 1, 0, rank, font, order);
	}

	public CircleRoi(double x1, double y1, double x2, double y2, double ratio, int rank, Font font, int order) {
		super(x1, y1, x2, y2, ratio);
		// For ends (40, 50) and (60, 50), this gives size 20, center (50, 50), and angle atan2(0,
		// -20) = pi radians.
		double size = Math.sqrt((x1 - x2) * (x1 - x2) + (y1 - y2) * (y1 - y2));
		double x = x1 + (x2 - x1) / 2;
		double y = y1 + (y2 - y1) / 2;
		double angle = Math.atan2(y1 - y2, x1 - x2);
		init(x, y, size, ratio, angle, rank, font, order);
	}

	private void init(double x, double y, double size, double ratio, double rotation, int rank, Font font, int order) {
		diameter = size;
		shortDiameter = size * ratio;
		centerX = x;
		centerY = y;
		theta = rotation;
		oval = ratio != 1;
		rankInList = rank;
		// rank must be a valid index into both ViewerView.shortNameROI and ViewerView.roiColor, or
		// these lookups throw.
		this.setName(ViewerView.shortNameROI[rank]);
		if (font == null)
			font = new Font(fName, fStyle, fSize);
		instanceFont = font;
		drawColor = ViewerView.roiColor[rank];
		getBounds();
		// the ellipse is built with a request to redraw its image, which it has none of here
		updateFullWindow = false;
	}

	public void drawPixels(ImageProcessor ip) {
		ip.setFont(getCurrentFont());
		FontMetrics metrics = ip.getFontMetrics();
		int fontHeight = metrics.getHeight();

		int tw = metrics.stringWidth(getName());
		// Uses the instance font, unlike drawText. The label is centered on centerX, and its
		// baseline sits a third of the line height below centerY.
		ip.drawString(getName(), (int) (centerX - tw / 2.0),
				(int) (centerY + fontHeight / 3));
	}

	public void draw(Graphics g) {
		// This also overwrites the static fStyle, so drawing any ROI changes the style that
		// getFontStyle reports for every instance.
		if (selected) {
			this.setStrokeWidth(4);
			fStyle = Font.BOLD;
		} else {
			this.setStrokeWidth(2);
			fStyle = Font.PLAIN;
		}
		// The stroke color is saved and restored around drawing, so drawColor tints only this pass
		// and the ROI keeps its own stroke color.
		Color c = getStrokeColor();
		if (drawColor != null)
			setStrokeColor(drawColor);
		super.draw(g);

		drawText(g);
		setStrokeColor(c);
	}

	public void draw(Graphics g, double zoomFactor, int shiftX, int shiftY) {
		if (selected)
			this.setStrokeWidth(3);
		else
			this.setStrokeWidth(1);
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

	void drawText(Graphics g) {
		Color c = getStrokeColor();
		if (drawColor != null)
			setStrokeColor(drawColor);
		g.setColor(getStrokeColor());
		Java2.setAntialiasedText(g, antialiased);
		// Ignores the instance font: the label always uses the static name and size, and is bold
		// only while the ROI is selected.
		if (isSelected())
			g.setFont(new Font(fName, Font.BOLD, fSize));
		else
			g.setFont(new Font(fName, Font.PLAIN, fSize));
		FontMetrics metrics = g.getFontMetrics();
		int fontHeight = metrics.getHeight();

		int tw = metrics.stringWidth(getName());

		g.drawString(getName(), (int) (centerX - tw / 2), (int) (centerY + fontHeight / 3));
		setStrokeColor(c);
	}

	public static void setFont(String fontName, int fontSize, int fontStyle) {
		fName = fontName;
		fSize = fontSize;
		fStyle = fontStyle;
		// If ImageJ's current image holds a text ROI, it gets the new font and the image is
		// redrawn; otherwise only the static defaults change.
		ImagePlus imp = WindowManager.getCurrentImage();
		if (imp != null) {
			Roi roi = imp.getRoi();
			if (roi instanceof TextRoi) {
				((TextRoi) roi).setAntialiased(true);
				((TextRoi) roi).setCurrentFont(new Font(fName, fStyle, fSize));
				imp.draw();
			}
		}
	}

	public synchronized Object clone() {
		CircleRoi tr = (CircleRoi) super.clone();
		tr.setName(getName());
		tr.diameter = diameter;
		tr.shortDiameter = shortDiameter ;
		tr.theta = tr.theta;
		tr.centerX = centerX;
		tr.centerY = centerY;
		tr.drawColor=drawColor;

		return tr;
	}

	// Returns 9 when inside, 10 + border angle in degrees when on the border, 0 when outside
	public int selects(int x, int y, int delta) {
		Point2D p1 = new Point2D.Double(x, y);
		Point2D p2 = new Point2D.Double(centerX, centerY);
		double angle = Math.atan2(y - centerY, x - centerX);
		angle = angle + Math.PI / 2;
		Point2D p3 = getPeripheralPoint(angle);
		// The radius is measured along the direction of the point, so on an oval it varies with
		// the angle; floor drops the fraction.
		int radius = (int) Math.floor(p2.distance(p3));
		// Example: a circle of diameter 20 centered at (50, 50), with delta 2. Point (55, 50) is 5
		// away, within 10 - 2, so the method returns 9. Point (59, 50) is 9 away, within 12 but
		// not within 8; its angle 0 + pi/2 is 90 degrees, so it returns 100. Point (65, 50)
		// returns 0 and clears selected.
		if (p1.distance(p2) <= radius - delta) {
			selected = true;
			return 9;
		}
		if (p1.distance(p2) <= radius + delta) {
			selected = true;
			angle = Math.toDegrees(angle);
			// Brings the floored angle into 0 to 359, so border hits return 10 to 369.
			if (angle < 0.0)
				angle += 360.0;
			return (int) Math.floor(angle) + 10;
		} else {
			selected = false;
			return 0;
		}
	}

	public void unselects() {
		selected = false;
	}

	public void selects() {
		selected = true;
	}

	public Point2D getPeripheralPoint(double t) {
		Point pt = new Point(0, 0);
		// Example with theta 0, diameter 20, shortDiameter 10 and center (50, 50): t = 0 gives
		// (55, 50) and t = pi/2 gives (50, 60). Both coordinates are integers because the result
		// is an awt Point.
		double lRadius = this.diameter / 2;
		double sRadius = this.shortDiameter / 2;
		// Border point of an ellipse rotated by theta, rounded to whole pixels; t and theta in radians.
		pt.x = (int) Math
				.round(centerX + (sRadius * Math.cos(t) * Math.cos(theta))
						- (lRadius * Math.sin(t) * Math.sin(theta)));
		pt.y = (int) Math
				.round(centerY + (sRadius * Math.cos(t) * Math.sin(theta))
						+ (lRadius * Math.sin(t) * Math.cos(theta)));
		return pt;
	}
}
