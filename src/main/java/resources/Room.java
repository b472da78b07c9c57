/*
 * Models one room: its name, a background image with a 160-pixel-wide thumbnail made from it, a
 * fit-style code and a list of polygons. It also holds the switches placed in it, in a map keyed
 * by name. Switches that are Logic instances also go into a second map keyed by their event, so
 * addSwitch and remSwitch must be used to keep the two maps in step. The static maps translate
 * fit-style codes to their text names and back.
 */
package resources;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class Room {
	private String Name;
	private String ImagePath;
	private Image image;
	private Image thumbnail;
	
	private int ImageFitStyle = 0;  // 0 - obrazek dopasowany i wycięty
									// 1 - obrazek dopasowany do wysokości okna i wycięty w poziomie
									// 2 - obrazek dopasowany do szerokości okna i wycięty w pionie
									// 3 - dopasowane do okna w obu osiach
	private HashMap<String, Switch> SwitchesHM = new HashMap<String, Switch>();
	private HashMap<String, Logic> LogicsHM = new HashMap<String, Logic>();
	
	private Group group;  // Grupa, do której należy pokój
	
	private static String defaultImage = "images/defaultRoomImage.jpg";
	
	/**
	 * Both maps must stay mirror images, so that fitStylesRHM.get(fitStylesHM.get(n)) gives n back
	 * for each code 0 to 3.
	 */
	public static HashMap<Integer, String> fitStylesHM = new HashMap<Integer, String>();
	public static HashMap<String, Integer> fitStylesRHM = new HashMap<String, Integer>();
	static {
		fitStylesHM.put(0, "auto_fit_crop");
		fitStylesHM.put(1, "height_fit_crop");
		fitStylesHM.put(2, "width_fit_crop");
		fitStylesHM.put(3, "fit_both");
		
		fitStylesRHM.put("auto_fit_crop", 0);
		fitStylesRHM.put("height_fit_crop", 1);
		fitStylesRHM.put("width_fit_crop", 2);
		fitStylesRHM.put("fit_both", 3);
	}
	
	public ArrayList<Polygon> Polygons = new ArrayList<Polygon>();
	
	public Room(Group gr) {
		group = gr;
	}
	
	public static String getDefaultImage() {
		return defaultImage;
	}
	public static Image getDefaultImage2() { return new Image(Display.getCurrent(), defaultImage); }
	
	public void setName(String n) { Name = n; }
	public String getName() { return Name; }
	
	/**
	 * The path is stored either way, so getImage returns what was asked for even when the default
	 * room image is loaded because no file exists there. The thumbnail is 160 pixels wide, with
	 * its height scaled by the aspect ratio (e.g. an 800x600 image gives 160x120).
	 * Display.getCurrent() requires a thread that has an SWT Display.
	 */
	public void setImage(String n) { 
		ImagePath = n;
		if ((new File(ImagePath)).exists()) {
			image = new Image(Display.getCurrent(), ImagePath);
			thumbnail = new Image(Display.getCurrent(), 160, (int)(160.0 * (float)image.getBounds().height / (float)image.getBounds().width));
			GC gc = new GC(thumbnail);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, thumbnail.getBounds().width, thumbnail.getBounds().height);
			gc.dispose();
		} else {
			image = new Image(Display.getCurrent(), getDefaultImage());
			thumbnail = new Image(Display.getCurrent(), 160, (int)(160.0 * (float)image.getBounds().height / (float)image.getBounds().width));
			GC gc = new GC(thumbnail);
			gc.setAntialias(SWT.ON);
			gc.setInterpolation(SWT.HIGH);
			gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, 0, 0, thumbnail.getBounds().width, thumbnail.getBounds().height);
			gc.dispose();
		}
	}
	public String getImage() { return ImagePath; }
	public Image getImage2() { return image; }
	public Image getThumbnail() { return thumbnail; }
	
	public void setImageFitStyle(int fs) { ImageFitStyle = fs; }
	public int getImageFitStyle() { return ImageFitStyle; }
	
	/**
	 * A switch whose name is already present replaces the earlier one, and a Logic with an already
	 * registered event likewise replaces the earlier Logic.
	 */
	public void addSwitch(Switch s) {
		SwitchesHM.put(s.getName(), s);
		if (Logic.class.isInstance(s)) {
			LogicsHM.put(((Logic)s).getEvent(), (Logic)s);
		}
	}
	/**
	 * Removes by name and by event, so whatever entry currently holds that name or event is
	 * dropped, even if it is a different object.
	 */
	public void remSwitch(Switch s) {
		SwitchesHM.remove(s.getName());
		if (Logic.class.isInstance(s)) {
			LogicsHM.remove(((Logic)s).getEvent());
		}
	}
	public HashMap<String, Switch> getSwitches() {
		return SwitchesHM;
	}
	public HashMap<String, Logic> getLogics() {
		return LogicsHM;
	}
	
	
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\t\tRoom: "+getName()+"\n");
		// Switches appear in HashMap order, not in the order they were added.
		Iterator<Switch> itrs = SwitchesHM.values().iterator();
		while (itrs.hasNext()) sb.append(itrs.next().toString());
		return sb.toString();
	}
	
	public void update() {
		
	}
	
	public void setGroup(Group g) { group = g; }
	public Group getGroup() { return group; }
	
	
	public void addPolygon(Polygon p) { Polygons.add(p); }
	public boolean remPolygon(Polygon p) { return Polygons.remove(p); }
	public Polygon remPolygon(int id) { return Polygons.remove(id); } 
	public void clearPolygons() { Polygons.clear(); }
	public Polygon getPolygon(int id) { return Polygons.get(id); }
	public ArrayList<Polygon> getPolygons() { return Polygons; }
}
