/*
 * Samples an ellipse centred on (x0, y0) with semi-axes sRadius and lRadius rotated by theta
 * degrees, one point per degree, and stores the rounded points. With theta 0, t 0 gives
 * (x0+sRadius, y0) and t 90 gives (x0, y0+lRadius).
 */
package org.peltanex;

import java.awt.Point;
import java.util.ArrayList;

public class HeartRoi {
	
	ArrayList<Point> points = new ArrayList<Point>();
	int theta = 0;
	int x0 = 0;
	int y0 = 0;
	int sRadius = 100; //length of the small axis
	int lRadius = 100; //length of the large axis
	
	public HeartRoi(int x0, int y0, int sRadius, int lRadius, int theta) {
		this.x0 = x0;
		this.y0 = y0;
		this.sRadius = sRadius;
		this.lRadius = lRadius;
		this.theta = theta;
		int nbPoints = 0;
		int previousX=-1,previousY=-1;
		for(int t=0;t<360;t++) {
			int x = getX(t);
			int y = getY(t);
			// Only consecutive repeats caused by rounding are dropped; a point equal to an earlier
			// non-adjacent one is kept.
			if((x==previousX)&&(y==previousY)) continue; //discard duplicate points
			previousX=x;
			previousY=y;
			points.add(new Point(x, y));
		}
	}
	
	public int getX(int t) {
		return x0 + (int) Math.round(  sRadius*Math.cos(Math.toRadians(t)) * Math.cos(Math.toRadians(theta)) -
									   lRadius*Math.sin(Math.toRadians(t)) * Math.sin(Math.toRadians(theta)));
	}
	
	public int getY(int t) {
		return y0 + (int) Math.round(  sRadius*Math.cos(Math.toRadians(t)) * Math.sin(Math.toRadians(theta)) +
				   lRadius*Math.sin(Math.toRadians(t)) * Math.cos(Math.toRadians(theta)));
		
	}

}
