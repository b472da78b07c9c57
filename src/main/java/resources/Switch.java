/*
 * Base for every control placed in a room. It owns a SwitchWidget that the constructor links back
 * to it, and stores its position as percentages of the RoomView composite so the position follows
 * resizing. It also provides file-dialog filter arrays and empty command methods that subclasses
 * replace. Percent positions refer to the widget centre; the pixel getters and setters add or
 * subtract half the widget size to work with its top-left corner. Every pixel conversion reads the
 * current composite and widget bounds, so both must exist before these methods are called.
 */
package resources;

import gui.RoomView;
import gui.SwitchWidget;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.swt.graphics.Point;

public class Switch {
	public enum TypeEN {STATE, EVENT};
	
	protected String Name;  // Nazwa widgetu
	protected String Info;  // Informacja generowana przez aktualizacje
	protected String SourceType;  // Typ źródła informacji
	protected Point Position = new Point(50, 50);  // Relatywna pozycja switcha (wyrazona w procentach odpowiednich wymiarów pokoju)
	protected Point lastPos = null;  // Ostatnia relatywna pozycja switcha
	protected ArrayList<String> Images;  // Ścieżki do obrazków
	protected TypeEN Type;
	protected static String defaultImage = "images/defaultSwitchImage.png";
	protected int IconSize;  // Rozmiar ikony (domyślnie 2)
	protected boolean IconNameUEn;
	
	protected String[] filterExtensions = {".png"};
	protected String[] filterFileNames = {"*"};
	protected String[] filterNames = {"Pliki graficzne"};
	/**
	 * Filled by subclasses, e.g. key on mapped to on and off; empty here.
	 */
	protected HashMap<String, String[]> fileSufixes = new HashMap<String, String[]>();
	
	protected SwitchWidget widget;
	
	private int ID = 0;
	
	
	/**
	 * The widget is created and linked here, so every switch, even one never shown, has a widget
	 * that update and the position methods can use.
	 */
	public Switch() {
		lastPos = new Point(50, 50);
		IconSize = 2;
		IconNameUEn = true;
		Name = "?";
		Images = new ArrayList<String>();
		widget = new SwitchWidget();
		widget.linkSwitch(this);
	}
	
	public Switch clone() {
		return null;
	}
	
	public static String getDefaultImage() {
		return defaultImage;
	}
	
	public void setName(String n) { Name = n; }
	public String getName() { return Name; }
	
	public void setInfo(String i) { Info = i; }
	public String getInfo() { return Info; }
	
	public void setIconSize(int size) { IconSize = size; }
	public int getIconSize() { return IconSize; }
	
	public void setIconNameUEn(boolean enable) { IconNameUEn = enable; }
	public boolean getIconNameUEn() { return IconNameUEn; }
	
	/**
	 * Stores the percentages directly without moving the widget; updatePosition applies them.
	 */
	public void setPositionRelatively(Point p) { Position = p; }
	public void setPosition(Point p) { 
		// p is the widget's top-left corner, as getPosition returns it; the widget centre is
		// converted to percent, e.g. centre x 300 in a 600-wide view gives 50.
		Point r = new Point((int)Math.round((double)(p.x + widget.getCanvas().getBounds().width/2) * 100 / RoomView.getComposite().getBounds().width),
				(int)Math.round((double)(p.y + widget.getCanvas().getBounds().height/2) * 100 / RoomView.getComposite().getBounds().height));
		widget.setLocation(p.x, p.y);
		Position = r; 
	}  // Ustawiamy pozycję na bieżącą (w procentach odpowiednich wymiarów pomieszczenia)
	public Point getRelativePosition() { return Position; }
	public Point getPosition() {
		// Percent back to pixels, e.g. 25 in an 800-wide view gives 200 for the widget centre;
		// half the widget is taken off to give its top-left corner, as setPosition takes it.
		Point p = new Point((int)Math.round((double)Position.x * RoomView.getComposite().getBounds().width / 100) - widget.getCanvas().getBounds().width/2,
				(int)Math.round((double)Position.y * RoomView.getComposite().getBounds().height / 100) - widget.getCanvas().getBounds().height/2);
		return p;
	}
	/**
	 * Stored in percent like Position, so getLastPos gives pixels for the current view size, as
	 * the top-left corner like getPosition.
	 */
	public void saveLastPos() { lastPos = new Point((int)Math.round((double)(widget.getLocation().x + widget.getCanvas().getBounds().width/2) * 100 / RoomView.getComposite().getBounds().width),
			(int)Math.round((double)(widget.getLocation().y + widget.getCanvas().getBounds().height/2) * 100 / RoomView.getComposite().getBounds().height)); }  // Zapisujemy ostatnią pozycję W procentach
	/**
	 * Converts the saved percentages with the current view size, e.g. saved (25, 50) in an 800x600
	 * view with a 40x40 widget gives (180, 280).
	 */
	public Point getLastPos() { return new Point((int)Math.round((double)lastPos.x * RoomView.getComposite().getBounds().width / 100) - widget.getCanvas().getBounds().width/2,
			(int)Math.round((double)lastPos.y * RoomView.getComposite().getBounds().height / 100) - widget.getCanvas().getBounds().height/2); }  // Zwraca ostatnią pozycję
	
	public void clearImages() { Images.clear(); }
	public void addImage(String img) { Images.add(img); }
	/**
	 * Replaces the list object itself, not its contents, and asks the widget to reload, whereas
	 * clearImages and addImage leave the widget untouched.
	 */
	public void loadImages(ArrayList<String> imgs) { 
		Images = imgs;
		widget.loadImages();
	}
	public ArrayList<String> getImages() { return Images; }
	
	public void setType(TypeEN en) { Type = en; }
	public TypeEN getType() { return Type; }
	
	public String toString() {
		return "\t\t\tSwitch: "+getName()+"\n";
	}
	
	public int countStates() {
		return 1;
	}
	
	public SwitchWidget getWidget() { return widget; }
	
	public void update(String updInfo, boolean force) {
	}
	
	/**
	 * Places the widget so its centre sits at Position, e.g. (50, 50) in an 800x600 view with a
	 * 40x40 widget gives location (380, 280).
	 */
	public void updatePosition() { 
		if (Position == null) System.out.println("Position = null");
		if (RoomView.getComposite() == null) System.out.println("RoomView.getComposite() = null");
		Point p = new Point((int)Math.round((double)Position.x * RoomView.getComposite().getBounds().width / 100),
				(int)Math.round((double)Position.y * RoomView.getComposite().getBounds().height / 100));
		widget.setLocation(p.x - widget.getCanvas().getBounds().width/2,
				p.y - widget.getCanvas().getBounds().height/2);
	}
	/**
	 * Inverse of updatePosition: reads the widget location and stores its centre as percent, e.g.
	 * location (380, 280) with a 40x40 widget in an 800x600 view gives (50, 50).
	 */
	public void storePosition() { 
		Point p = new Point((int)Math.round((double)(widget.getLocation().x + widget.getCanvas().getBounds().width/2) * 100 / RoomView.getComposite().getBounds().width),
				(int)Math.round((double)(widget.getLocation().y + widget.getCanvas().getBounds().height/2) * 100 / RoomView.getComposite().getBounds().height));
		Position = p; }
	
	public void snapToGrid() {
	}
	
	public void setID(int id) { ID = id; }
	public int getID() {
		return ID;
	}
	
	public String getSourceType() { return SourceType; }
	
	/**
	 * Builds parallel filter arrays: entry n combines file-name pattern n-1 with each extension,
	 * joined by semicolons, and entry 0 joins all the others. With patterns *czuj*_on and
	 * *automatyka*_on and extension .png, the result is "*czuj*_on.png; *automatyka*_on.png",
	 * "*czuj*_on.png", "*automatyka*_on.png".
	 */
	public String[] getFDFilterExtensions() {
		String[] filter = new String[filterFileNames.length+1];
		for (int n=1; n<=filterFileNames.length; n++) {
			filter[n] = "";
			for (int e=0; e<filterExtensions.length; e++) {
				if ((filterExtensions.length > 1) && (e < filterExtensions.length-1)) filter[n] += filterFileNames[n-1]+filterExtensions[e]+"; ";
				else filter[n] +=filterFileNames[n-1]+filterExtensions[e];
			}
		}
		filter[0] ="";
		for (int n=1; n<filter.length; n++) {
			if ((filter.length > 1) && (n < filter.length-1)) filter[0] += filter[n]+"; ";
			else filter[0] += filter[n];
		}
		return filter;
	}
	
	/**
	 * Prefixes the names with an entry for all files so that index n lines up with index n of
	 * getFDFilterExtensions.
	 */
	public String[] getFDFilterNames() {
		String[] filter = new String[filterNames.length+1];
		filter[0] = "Wszystkie";
		for (int n=1; n<=filterNames.length; n++) {
			filter[n] = filterNames[n-1];
		}
		return filter;
	}

	public HashMap<String, String[]> getFileNameSufixes() {
		return fileSufixes;
	}
	

	/**
	 * Empty command defaults; StateSwitch and its subclasses return real command strings.
	 */
	public String getActionCommand(int level) { return ""; }
	public String getUpdateCommand() { return ""; }
	public String getId() { return ""; }
	public String getReconstructionCommand() { return ""; }
	
}
