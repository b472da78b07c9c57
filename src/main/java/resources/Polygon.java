/*
 * Holds an outline as a list of SWT points, together with a name, a link string, background colors
 * and alpha values for a normal and a hover look, and an in-polygon flag. Points can come from a
 * cloned list, from a comma-separated string, one at a time, or from setShape. setShape builds one
 * of eight preset outlines around a center and passes every vertex through
 * RoomView.transformPoligonXYCoordinates2. Colors and alphas round-trip through strings of the
 * form r,g,b:alpha. Bounds and center are recomputed from the current points on every call.
 */
package resources;

import gui.RoomView;

import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Display;

public class Polygon{
	private ArrayList<Point> points = null;
	private String Name = "";
	private String Link = null;
	/**
	 * Both default colors are created on Display.getCurrent(), the display bound to the thread
	 * that constructs the Polygon.
	 */
	private Color bgNormalColor = new Color(Display.getCurrent(), 128, 128, 128);
	private Color bgHoverColor = new Color(Display.getCurrent(), 70, 70, 170);
	
	/**
	 * Each border alpha starts out unrelated to its background alpha; the background alpha setters
	 * below overwrite it with twice the clamped value.
	 */
	private int bgNormalAlpha = 72;
	private int borderNormalAlpha = 172;
	private int bgHoverAlpha = 172;
	private int borderHoverAlpha = 240;
	private boolean in_polygon = false;
	
	/**
	 * pos is only stored and returned here; setShape takes its own center argument and neither
	 * reads nor changes this field.
	 */
	private Point pos;

    public Polygon(){
    	pos = new Point(0,0);
    	points = new ArrayList<Point>();
    }
    
    /**
     * ArrayList.clone is shallow, so the list is new but the Point objects are shared with the
     * caller; later adds to pol do not reach this polygon.
     */
    public Polygon(String name, ArrayList<Point> pol){
    	pos = new Point(0,0);
    	Name = name;
    	points = (ArrayList<Point>)pol.clone();
    }
    
    /**
     * Returns the live list, so changes made through it alter this polygon directly.
     */
    public ArrayList<Point> getListOfPoints(){return points;}
    
    public void setPoints(ArrayList<Point> pol){
    	points = (ArrayList<Point>)pol.clone();
    }
    
    /**
     * Clears first, then reads x,y pairs in order. For example, "1,2,3,4,5" gives (1,2) and (3,4),
     * and the trailing 5 is dropped because the loop stops before length-1. An empty string splits
     * into one empty field, so the list ends up empty. A non-numeric field throws
     * NumberFormatException after the clear, leaving only the pairs read before it.
     */
    public void setPointsFromString(String pstr){
    	points.clear();
    	String[] tstr = pstr.split(","); //NON-NLS-1$
    	for (int i = 0; i < tstr.length - 1; i+=2){
    		String s_x = tstr[i];
    		String s_y = tstr[i+1];
    		Point p = new Point(Integer.parseInt(s_x), Integer.parseInt(s_y));
    		points.add(p);
       	}
    }
    
    public void addPoint(int x, int y){
    	points.add(new Point(x,y));
    }
    
    public void addPoint(Point p){
    	points.add(p);
    }
    
    public void getPoint(int id){
    	points.get(id);
    }
    
    /**
     * Appends a second reference to the first point so the last vertex equals the first; each call
     * appends again, and an empty list is left unchanged.
     */
    public void closePolygon(){
    	if (points.size() > 0){
    		points.add(points.get(0));
    	}
    }
    
    public void setPos(Point pos){
    	this.pos = pos;
    }
    
    public Point getPos(){
    	return pos;
    }
    
    /**
     * Replaces the list with a fresh outline centered on the given pos, with offsets in units of
     * scale. Shapes 0 to 3 are left, up, right and down arrows of eight points whose last point
     * repeats the first; shapes 4 to 7 are not closed this way. Any other shape value leaves the
     * list empty. Offsets are truncated to int: scale 1.5 gives 2.0*1.5 = 3 but 1.0*1.5 = 1.
     */
    public void setShape(int shape, Point pos, Float scale){
    	points = new ArrayList<Point>();
    	switch (shape){
    	case 0: // <--
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), pos.y+0));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y-(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y-(int)(1.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), pos.y-(int)(1.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), pos.y+(int)(1.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y+(int)(1.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y+(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), pos.y+0));
    		break;
    	case 1: // up ^
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y-(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), pos.y+0));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(1.0f*scale), pos.y+0));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(1.0f*scale), pos.y+(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(1.0f*scale), pos.y+(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(1.0f*scale), pos.y+0));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), pos.y+0));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y-(int)(2.0f*scale)));
    		break;
    	case 2: // -->
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), pos.y+0));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y-(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y-(int)(1.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), pos.y-(int)(1.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), pos.y+(int)(1.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y+(int)(1.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y+(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), pos.y+0));
    		break;
    	case 3: // down v
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y+(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), pos.y+0));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(1.0f*scale), pos.y+0));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(1.0f*scale), pos.y-(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(1.0f*scale), pos.y-(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(1.0f*scale), pos.y+0));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), pos.y+0));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, pos.y+(int)(2.0f*scale)));
    		break;
    	case 4: // avi - triangle
    		// h_3 is a third of the height of an equilateral triangle with side 4*scale, so the
    		// base sits h_3 below pos and the apex 2*h_3 above it, putting pos at the centroid.
    		// With scale 3 and pos.y 10, the base y is (int)13.46 = 13 and the apex y is (int)3.07
    		// = 3.
    		double h_3 = (scale * 2.0f * Math.sqrt(3.0f))/3.0f;
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), (int)(pos.y+h_3)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+0, (int)(pos.y-h_3*2.0)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), (int)(pos.y+h_3)));
    		break;
    	case 5: // avi - square
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), pos.y+(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), pos.y-(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), pos.y-(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), pos.y+(int)(2.0f*scale)));
    		break;
    	case 6: // avi - oval
    		int x = 0; int y = 0; double rad = 0; int ii = 0; 
    		// 36 vertices at 10 degree steps trace a circle of radius 2*scale, rounded rather than
    		// truncated; step 9 is 90 degrees and gives (pos.x, pos.y+2*scale).
    		for (ii = 0; ii < 36; ii++){
    			rad=(ii*10.0f*Math.PI)/180.0f;
    		    x= (int) Math.round(pos.x+2.0f*scale*Math.cos(rad));
    		    y= (int) Math.round(pos.y+2.0f*scale*Math.sin(rad));
    		    points.add(RoomView.transformPoligonXYCoordinates2(x, y));
    		}
    		break;
    	case 7: // avi - home
    		// Five vertices in order: bottom-left corner 2 units below pos, left wall top 1 unit
    		// above, roof peak 3 units above, right wall top, then bottom-right corner.
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), pos.y+(int)(2.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x-(int)(2.0f*scale), pos.y-(int)(1.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x, pos.y-(int)(3.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), pos.y-(int)(1.0f*scale)));
    		points.add(RoomView.transformPoligonXYCoordinates2(pos.x+(int)(2.0f*scale), pos.y+(int)(2.0f*scale)));
    		break;
		}
    }
    
    public void setName(String name) { Name = name; }
    public String getName() { return Name; }
    
    public void setLink(String room) { Link = room; }
    public String getLink(){ return Link ;}
    
    public void setBgNormalColor(Color color) { bgNormalColor = color; }
    public Color getBgNormalColor(){ return bgNormalColor ;}
    
    public void setBgHoverColor(Color color) { bgHoverColor = color; }
    public Color getBgHoverColor(){ return bgHoverColor ;}
    
    /**
     * Clamps to 0..255, then sets the border alpha to twice the clamped value, clamped again: 100
     * gives border 200, and 200 gives border 255. Call setBorderNormalAlpha afterwards to keep a
     * different border value.
     */
    public void setBgNormalAlpha(int alpha){ bgNormalAlpha = alpha;
    if (bgNormalAlpha > 255) bgNormalAlpha = 255; else if (bgNormalAlpha < 0) bgNormalAlpha = 0;
    borderNormalAlpha = bgNormalAlpha * 2;
    if (borderNormalAlpha > 255) borderNormalAlpha = 255; else if (borderNormalAlpha < 0) borderNormalAlpha = 0;
    }
    public int getBgNormalAlpha(){ return bgNormalAlpha; }
    
    public void setBorderNormalAlpha(int alpha){ borderNormalAlpha = alpha;
    if (borderNormalAlpha > 255) borderNormalAlpha = 255; else if (borderNormalAlpha < 0) borderNormalAlpha = 0;
    }
    public int getBorderNormalAlpha(){ return borderNormalAlpha; }
    
    /**
     * Same rule as the normal alpha: the hover border becomes twice the clamped hover alpha,
     * capped at 255.
     */
    public void setBgHoverAlpha(int alpha){ bgHoverAlpha = alpha;
    if (bgHoverAlpha > 255) bgHoverAlpha = 255; else if (bgHoverAlpha < 0) bgHoverAlpha = 0;
    borderHoverAlpha = bgHoverAlpha * 2;
    if (borderHoverAlpha > 255) borderHoverAlpha = 255; else if (borderHoverAlpha < 0) borderHoverAlpha = 0;
    }
    public int getBgHoverAlpha(){ return bgHoverAlpha; }
    
    public void setBorderHoverAlpha(int alpha){ borderHoverAlpha = alpha;
    if (borderHoverAlpha > 255) borderHoverAlpha = 255; else if (borderHoverAlpha < 0) borderHoverAlpha = 0;
    }
    public int getBorderHoverAlpha(){ return borderHoverAlpha; }
    
    public void setInPolygon(boolean in){in_polygon = in;}
    public boolean inPolygon(){ return in_polygon; }
    
    /**
     * Midpoint of the box spanned by the points, using integer division: (10,20) and (31,60) give
     * (20,40). max_x and max_y start at 0, so if every coordinate is negative the maximum stays 0.
     */
    public Point getCenter(){
    	int min_x = Integer.MAX_VALUE;
    	int min_y = Integer.MAX_VALUE;
    	int max_x = 0;
    	int max_y = 0;
    	for (final Iterator<Point> itrp = points.iterator(); itrp.hasNext();){
    		Point p = itrp.next();
    		if (p.x < min_x) min_x = p.x;
    		if (p.x > max_x) max_x = p.x;
    		if (p.y < min_y) min_y = p.y;
    		if (p.y > max_y) max_y = p.y;
    	}
    	return new Point (min_x + (max_x-min_x)/2, min_y + (max_y-min_y)/2);
    }
    
    /**
     * Uses the same scan as getCenter and passes min_x, min_y, max_x, max_y to the Rectangle in
     * that order; with no points the result is (Integer.MAX_VALUE, Integer.MAX_VALUE, 0, 0).
     */
    public Rectangle getBounds(){
    	int min_x = Integer.MAX_VALUE;
    	int min_y = Integer.MAX_VALUE;
    	int max_x = 0;
    	int max_y = 0;
    	for (final Iterator<Point> itrp = points.iterator(); itrp.hasNext();){
    		Point p = itrp.next();
    		if (p.x < min_x) min_x = p.x;
    		if (p.x > max_x) max_x = p.x;
    		if (p.y < min_y) min_y = p.y;
    		if (p.y > max_y) max_y = p.y;
    	}
    	return new Rectangle(min_x, min_y, max_x, max_y);
    }
    
    /**
     * Format is r,g,b:alpha, so the default gives 128,128,128:72; the border alpha is not written.
     */
    public String getNormalColorString(){
    	String str = "";
    	str = bgNormalColor.getRed() + "," + bgNormalColor.getGreen() + "," + bgNormalColor.getBlue() + ":" +bgNormalAlpha;  //NON-NLS-1$//NON-NLS-2$//NON-NLS-3$ 
    	return str;
    }
    
    public String getHoverColorString(){
    	String str = "";
    	str = bgHoverColor.getRed() + "," + bgHoverColor.getGreen() + "," + bgHoverColor.getBlue() + ":" +bgHoverAlpha;  //NON-NLS-1$//NON-NLS-2$//NON-NLS-3$
    	return str;
    }
    
    /**
     * Splits on both comma and colon, so tab[3] is the alpha, and fewer than four fields throws
     * ArrayIndexOutOfBoundsException. Going through setBgNormalAlpha resets the border alpha to
     * twice the parsed alpha.
     */
    public void setNormalColorFromString(final String color){
    	String[] tab = color.split("[,:]");  //NON-NLS-1$
    	setBgNormalColor(new Color(Display.getCurrent(), Integer.parseInt(tab[0]), Integer.parseInt(tab[1]), Integer.parseInt(tab[2])));
    	setBgNormalAlpha((Integer.parseInt(tab[3])));
    }
    
    /**
     * Hover counterpart of setNormalColorFromString: same format, and the border alpha is reset
     * through setBgHoverAlpha.
     */
    public void setHoverColorFromString(final String color){
    	String[] tab = color.split("[,:]");  //NON-NLS-1$
    	setBgHoverColor(new Color(Display.getCurrent(), Integer.parseInt(tab[0]), Integer.parseInt(tab[1]), Integer.parseInt(tab[2])));
    	setBgHoverAlpha((Integer.parseInt(tab[3])));
    }
};
