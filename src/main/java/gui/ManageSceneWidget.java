/*
 * Runs a floating panel in the room view where the user gathers up to 18 switches for a new scene
 * and then confirms with Create or drops them with Cancel. Each accepted switch is stored with its
 * action command for argument 1 and with a SceneSwitchWidget, in three lists kept at matching
 * indexes. The widgets are laid out in rows of six below the panel's title strip, computed from
 * the panel's location. Most visible changes are posted through NexoVision.display.asyncExec, so
 * list edits take effect at once but widget disposal, relayout and button state follow later on
 * the UI thread. dispose restores edit mode and the controls that were locked while the panel was
 * open.
 */
package gui;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;

import resources.AnalogSensor;
import resources.Scene;
import resources.Sensor;
import resources.Switch;
import resources.Termometer;

public class ManageSceneWidget
{
	private int textWrap = 11;
	
	private Color textColor;
		
	/**
	 * img is painted scaled to the panel width under the title strip, and update replaces it.
	 */
	private Image img, shadow;

	private FontData fd;
	private Font font;

	private String imagePath;
	
	/**
	 * Read from the shell when the object is built, so NexoVision.shell must already exist; the
	 * paint listener uses it for the inner fill.
	 */
	private Color default_bkg = NexoVision.shell.getBackground();
	private Color busyColor;
	private Color freeColor;
	private Color infoColor;
	private Color normalColor;
	private Color selectionColor;
	private Color bgColor;
	
	/**
	 * IconSize is the panel size in pixels, and Margin and Spacing drive the grid in
	 * setSSWsLocations.
	 */
	private Point IconSize, Margin, Spacing;
	
	private Composite comp = null;
	
	private boolean blackout = false;
	private boolean selection = false;
    

	/**
	 * The same index in Switches, Commands and SceneSwitchWidgets refers to the same switch, and
	 * every add or remove method edits all three together.
	 */
	private ArrayList<Switch> Switches = null;
	private ArrayList<String> Commands = null;
	private ArrayList<SceneSwitchWidget> SceneSwitchWidgets = null;
	
	public Button B_CreateScene;
    public Button B_Cancel;

	/**
	 * Rows are read by getIconSizeContent(id, content); the constructor uses row 2, column 1 (8)
	 * as the title font height.
	 */
	private static ArrayList<Integer[]> IconSizes = new ArrayList<Integer[]>();
	
    static
    {
    	IconSizes.add(0, new Integer[]{40, 7, 7});
    	IconSizes.add(1, new Integer[]{60, 7, 9});
    	IconSizes.add(2, new Integer[]{80, 8, 11});
    	IconSizes.add(3, new Integer[]{100, 8, 14});
    }
    
    public ManageSceneWidget()
    {	
    	// Edit mode stays off while the panel exists; the runnable queued by dispose turns it back
    	// on.
    	NexoVision.EnableEditMode(false);
    	
    	Switches = new ArrayList<Switch>();
    	Commands = new ArrayList<String>();
    	SceneSwitchWidgets = new ArrayList<SceneSwitchWidget>();
    	
    	normalColor = new Color(Display.getCurrent(), 250, 250, 250);
		busyColor = new Color(Display.getCurrent(), 200, 200, 0);
		bgColor = new Color(Display.getCurrent(), 60, 80, 100);
		freeColor = null;
		infoColor = new Color(Display.getCurrent(), 0, 100, 200);
		selectionColor = new Color(Display.getCurrent(), 0, 100, 200);
		textColor = new Color(Display.getCurrent(), 40, 40, 40);
		
		// Only the font name is taken from the room composite's first FontData; height and bold
		// style are set here.
		fd = RoomView.getComposite().getFont().getFontData()[0];
		font = new Font(Display.getCurrent(), fd.getName(), getIconSizeContent(2, 1) , SWT.BOLD);
		
		IconSize = new Point(310, 240);
		
		Margin = new Point(10, 10);
		Spacing = new Point(10, 10);
		
        img = new Image(Display.getCurrent(), "images/Ikonki_api/koszyk.png");
        shadow = new Image(Display.getCurrent(), "images/Ikonki_api/podcien.png");
        
		// The panel starts disabled. autoEnable and the buttons' mouse-exit listeners switch it on
		// only while the pointer is over a button.
		comp = new Composite(RoomView.getComposite(), SWT.TRANSPARENT);
		comp.setEnabled(false);
    	comp.setSize(IconSize.x, IconSize.y);
    	
    	// Create Button
    	B_CreateScene = new Button(comp, SWT.PUSH);
    	B_CreateScene.setText(NexoVision.I18N_Dictionary.getString("ManageSceneWidget-ButtonCreate"));
    	B_CreateScene.setBounds(50, 196, 100, 32);
    	// Create stays disabled until Switches holds at least one entry.
    	B_CreateScene.setEnabled(false);
    	B_CreateScene.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
    	B_CreateScene.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e){}
			public void widgetSelected(SelectionEvent e)
			{
				comp.setEnabled(false);
				
				new ManageSwitchWindow(new Scene(), false, null);
			}
		});
    	B_CreateScene.addMouseTrackListener(new MouseTrackListener()
		{
			public void mouseHover(MouseEvent e){}
			// Leaving a button disables the panel again until autoEnable sees the pointer over a
			// button.
			public void mouseExit(MouseEvent e)
			{
				comp.setEnabled(false);
			}
			
			public void mouseEnter(MouseEvent e){}
		});
    	
    	// Cancel Button
    	B_Cancel = new Button(comp, SWT.PUSH);
    	B_Cancel.setText(NexoVision.I18N_Dictionary.getString("ManageSceneWidget-ButtonCancel"));
    	B_Cancel.setBounds(160, 196, 100, 32);
    	B_Cancel.setEnabled(true);
    	B_Cancel.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
    	B_Cancel.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent e){}
			public void widgetSelected(SelectionEvent e)
			{
				comp.setEnabled(false);
				
				
				// Both calls queue UI runnables in this order, so the switch widgets are disposed
				// before the panel composite.
				clearSwitches();
				dispose();
			}
		});
    	B_Cancel.addMouseTrackListener(new MouseTrackListener()
		{
			public void mouseHover(MouseEvent e){}
			public void mouseExit(MouseEvent e)
			{
				comp.setEnabled(false);
			}
			
			public void mouseEnter(MouseEvent e){}
		});
		
		comp.addPaintListener(new PaintListener()
		{	
			@Override
			public void paintControl(PaintEvent e)
			{
				//Draw
				String title = NexoVision.I18N_Dictionary.getString("ManageSceneWidget-Title");
				int corners_r = 0;
				int shadow_offset_x = 8;
				int shadow_offset_y = 8;
				int rl_frame_width = 8;
				
				e.gc.setAntialias(SWT.ON);
				Color shade = new Color(Display.getCurrent(), 30, 30, 30);
				e.gc.setForeground(shade);
				e.gc.setBackground(shade);

				// Eight nested rectangles, each inset 1 px per side, with alpha rising 16, 24, …
				// 72. The last one spans (7,7) with size w-14 by h-14, so the overlap darkens
				// toward the inside.
				for(int i = 0; i < shadow_offset_x; i++)
				{
					e.gc.setAlpha(16+i*8);
					// corners_r is 0, so every rounded rectangle here is drawn with square
					// corners.
					e.gc.fillRoundRectangle(i, 0+i, comp.getSize().x-i*2, comp.getSize().y-i*2, (int) (corners_r*1.5f), (int) (corners_r*1.5f));
				}
				
				// Draw "window frame"
				e.gc.setAntialias(SWT.ON);
				e.gc.setAlpha(255);				
				Color frame = new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY);
				e.gc.setForeground(frame);
				e.gc.setBackground(frame);
				// The frame is inset by half the shadow offset: for 310x240 it covers (4,4) with
				// size 302x232.
				e.gc.fillRoundRectangle(shadow_offset_x/2, 0+shadow_offset_y/2, comp.getSize().x-shadow_offset_x, comp.getSize().y-shadow_offset_y, corners_r, corners_r);
				e.gc.setForeground(default_bkg);
				e.gc.setBackground(default_bkg);
				// Leaves 8 px frame strips at left and right; for width 310 the inner fill runs
				// from x 12 with width 286.
				e.gc.fillRectangle(shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, comp.getSize().x-shadow_offset_x-rl_frame_width*2, comp.getSize().y-shadow_offset_y);
				Color lines = new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES);
				e.gc.setForeground(lines);
				e.gc.setLineWidth(2);
				e.gc.drawRectangle(shadow_offset_x/2, 0+shadow_offset_y/2, comp.getSize().x-shadow_offset_x, comp.getSize().y-shadow_offset_y);
				
				e.gc.setForeground(default_bkg);
				e.gc.setBackground(default_bkg);
				// The image is scaled to width w-10 (300 px) with its aspect ratio kept by integer
				// division, e.g. a 200x100 image becomes 300x150, drawn at (5,36) below the 32 px
				// title strip.
				e.gc.drawImage(img, 0, 0, img.getBounds().width, img.getBounds().height, shadow_offset_x/2+1, shadow_offset_y/2+32, comp.getSize().x-shadow_offset_x-2, (comp.getSize().x-shadow_offset_x-2)*img.getBounds().height/img.getBounds().width);
				
				e.gc.setFont(font);
				final Point textSize = e.gc.textExtent(title);
				e.gc.setForeground(textColor);
				// The title is centred across the full composite width and vertically within the
				// 32 px strip that starts at y 4.
				e.gc.drawText(title, (comp.getBounds().width - textSize.x) / 2, shadow_offset_y/2+(32-textSize.y)/2, SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER);
				
				// These colors are made on every paint and freed here; img and font live until
				// dispose.
				shade.dispose(); frame.dispose(); lines.dispose();
			}
		});
		
		// Stays hidden until update or show makes it visible.
		comp.setVisible(false);
    }
	
    /**
     * ex and ey are relative to the room composite. Adding its display origin turns them into
     * screen coordinates, which is what containsToDisplay compares against.
     */
    public void autoEnable(int ex, int ey)
    {
    	int x = ex+RoomView.getComposite().toDisplay(0, 0).x;
    	int y = ey+RoomView.getComposite().toDisplay(0, 0).y;
    	
    	if (!containsToDisplay(B_CreateScene, x, y) && !containsToDisplay(B_Cancel, x, y))
        {
        	comp.setEnabled(false);
        }
        else
        {
        	comp.setEnabled(true);
        }
    }
    
    public boolean containsToDisplay(Control ctrl, int x, int y)
    {
    	Point pos = ctrl.toDisplay(0, 0);
    	
    	// Strict comparisons leave points on the button's edges outside.
    	if(x > pos.x && x < (pos.x+ctrl.getBounds().width) && y > pos.y && y < (pos.y+ctrl.getBounds().height))
    	{
    		return true;
    	}
    	
    	return false;
    }
    
    public boolean containsXY(int x, int y)
    {
    	// comp bounds are in the parent's coordinates, so x and y must be relative to the room
    	// composite.
    	if (comp.getBounds().contains(x, y))
		{
			return true;
		}
		return false;
    }
    
    public Point toDisplayPosition()
    {
    	return comp.toDisplay(0, 0);
    }
    
    public void setLocation(int x, int y)
    {
    	comp.setLocation(x, y);
    	// Switch widget positions are derived from the panel location, so they must be recomputed
    	// after every move.
    	setSSWsLocations();
    }
    
    public void setCentered()
    {
    	// Integer division centres the panel; a room smaller than the panel gives negative
    	// coordinates.
    	int x = (RoomView.getComposite().getBounds().width-comp.getBounds().width)/2;
    	int y = (RoomView.getComposite().getBounds().height-comp.getBounds().height)/2;
    	
    	comp.setLocation(x, y);
    	setSSWsLocations();
    }
    
    /**
     * Widget j goes 50 px (40 + spacing) right of the previous one, and every sixth restarts at x
     * 10 one row lower. Rows sit at y 42, 92 and 142, so 18 widgets end at 182, above the buttons
     * at 196.
     */
    public void setSSWsLocations()
    {
    	int j = 0;
    	
    	int offsetx = Margin.x;
    	int offsety = Margin.y+32;
    	
    	Point rel_offset = getLocation();
    	
    	Iterator<SceneSwitchWidget> itrs = SceneSwitchWidgets.iterator();
    	while(itrs.hasNext())
    	{
    		SceneSwitchWidget tmp_ssw = itrs.next();
    		
    		if(j > 0)
    		{
    			offsetx += 40+Spacing.x;
    			
    			if(j % 6 == 0)
    			{
    				offsetx = Margin.x;
    				offsety += 40+Spacing.y;
    			}
    		}
    		
    		tmp_ssw.setLocation(rel_offset.x+offsetx, rel_offset.y+offsety);
    		tmp_ssw.saveLastPos();
    		
    		j++;
    	}
    }
    
    
    public Point getLocation()
    {
    	return comp.getLocation();
    }
    
    /**
     * Falls back to the default switch image when the given path does not exist. imagePath is read
     * later by the UI-thread runnable.
     */
    public void update(String image)
    {
    	imagePath = null;
    	
    	if (new File(image).exists())
		{
    		imagePath = image;
		}
		else
		{
			imagePath = Switch.getDefaultImage();
		}
    	
    	NexoVision.display.asyncExec(new Runnable()
		{
			public void run()
			{
				if(!comp.isVisible())
		    	{
		    		comp.setVisible(true);
		    	}
				
				// imagePath is read when the runnable runs, so a later update call before then
				// changes which file is loaded.
				img = new Image(Display.getCurrent(), imagePath);
				comp.redraw();
			}
		});
    }
    
    public void redraw(boolean blackout)
	{
		this.blackout = blackout;
		comp.redraw();
	}
	
	/**
	 * Runs on the UI thread and makes the panel, both buttons and every collected switch widget
	 * visible.
	 */
	public void show()
	{
		NexoVision.display.asyncExec(new Runnable()
		{
			public void run()
			{
				comp.setVisible(true);
				B_CreateScene.setVisible(true);
				B_Cancel.setVisible(true);
				
				Iterator<SceneSwitchWidget> itrssw = getSceneSwitchWidgets().iterator();
	        	while(itrssw.hasNext())
	        	{
	        		SceneSwitchWidget tSSW = itrssw.next();
	        		tSSW.show();
	        	}
			}
		});
	}
	
	public void hide()
	{
		NexoVision.display.asyncExec(new Runnable()
		{
			public void run()
			{
				comp.setVisible(false);
			}
		});
	}
	
	public void dispose()
	{
		// Unregistering happens at once on the calling thread; disposal and restoring the main
		// window's controls are queued for the UI thread.
		RoomView.removeFromOrder(this);
		
		NexoVision.display.asyncExec(new Runnable()
		{
			public void run()
			{
				comp.dispose();
				img.dispose(); shadow.dispose(); font.dispose();
				RoomView.removeWidgetFlickerWorkaround();
				
				// Clearing RoomView.MSW and re-enabling the add-scene items lets another panel be
				// opened.
				RoomView.MSW = null;
				NexoVision.addsceneItem.setEnabled(true);
				NexoVision.addsceneItemC.setEnabled(true);
				NexoVision.EnableEditMode(true);
				NexoVision.B_connect.setEnabled(true, false);
			}
		});
	}
    
    public Point getSize()
	{
		return comp.getSize();
	}
    
    public Composite getCanvas()
    {
    	return comp;
    }
    
    public static int getIconSizesCount()
	{
		return IconSizes.size();
	}
    
    /**
     * No bounds check: an id outside 0..3 or content outside 0..2 throws an index exception.
     */
    public static int getIconSizeContent(int id, int content)
	{
		return IconSizes.get(id)[content]; 
	}
    
    public void setSelection(boolean selected)
    {
    	selection = selected;
    }
    
    public boolean getSelection()
    {
    	return selection;
    }
	
    public void addSwitch(Switch sw)
    {
    	// Accepts a switch only while fewer than 18 are held and it is not a Scene, Termometer,
    	// Sensor or AnalogSensor; isInstance also rejects their subclasses.
    	if(Switches.size() < 18 &&
    	   !Scene.class.isInstance(sw) &&
    	   !Termometer.class.isInstance(sw) &&
    	   !Sensor.class.isInstance(sw) &&
    	   !AnalogSensor.class.isInstance(sw))
		{
    		String command = sw.getActionCommand(1);
    		// A switch with no command for argument 1 is skipped, and no widget is created for it.
    		if(command == null)
    		{
    			return;
    		}
    		
    		Commands.add(command);
    		Switches.add(sw);
    		
    		// Add SSW Graphic Widget to Room
			SceneSwitchWidget new_ssw = new SceneSwitchWidget();
			new_ssw.linkSwitch(sw);
			new_ssw.show();
			RoomView.addToOrder(new_ssw);
			SceneSwitchWidgets.add(new_ssw);
			comp.redraw();
			
			setSSWsLocations();
			
			// After an add the list is never empty, so this branch always enables Create.
			if(Switches.size() > 0)
			{
				B_CreateScene.setEnabled(true);
			}
			else
			{
				B_CreateScene.setEnabled(false);
			}
		}
    }
    /**
     * sw must be in Switches: otherwise id is -1 and Commands.remove(-1) throws. With duplicates,
     * indexOf and remove both act on the first match.
     */
    public void remSwitch(Switch sw)
    {
    	if(Switches.size() > 0)
    	{
    		int id = Switches.indexOf(sw);
    		
    		// The lists change now on the calling thread; disposing the widget and relaying out
    		// the rest wait for the UI thread.
    		Switches.remove(sw);
    		Commands.remove(id);
    		RoomView.removeFromOrder(SceneSwitchWidgets.get(id));
    		final SceneSwitchWidget ssw = SceneSwitchWidgets.remove(id);
    	
    		NexoVision.display.asyncExec(new Runnable()
    		{
    			public void run()
    			{
    				ssw.dispose();
    				
    				setSSWsLocations();
    				RoomView.removeWidgetFlickerWorkaround();
    				
    				if(Switches.size() > 0)
    				{
    					B_CreateScene.setEnabled(true);
    				}
    				else
    				{
    					B_CreateScene.setEnabled(false);
    				}
    			}
    		});
    	}
    }
    /**
     * Same as the Switch overload, but the widget's index selects the switch and command to drop;
     * ssw must be present.
     */
    public void remSwitch(SceneSwitchWidget ssw)
    {
    	if(SceneSwitchWidgets.size() > 0)
    	{
    		int id = SceneSwitchWidgets.indexOf(ssw);
    	
    		RoomView.removeFromOrder(ssw);
    		SceneSwitchWidgets.remove(ssw);
    		Switches.remove(id);
    		Commands.remove(id);
    		
    		NexoVision.display.asyncExec(new Runnable()
    		{
    			public void run()
    			{
    				ssw.dispose();
    				
    				setSSWsLocations();
    				RoomView.removeWidgetFlickerWorkaround();
    				
    				if(Switches.size() > 0)
    				{
    					B_CreateScene.setEnabled(true);
    				}
    				else
    				{
    					B_CreateScene.setEnabled(false);
    				}
    			}
    		});
    	}	
    }
    /**
     * Switches and Commands are cleared at once, but SceneSwitchWidgets is cleared only when the
     * runnable runs, so for a moment it still holds widgets while the other lists are empty.
     */
    public void clearSwitches()
    {
    	Switches.clear();
    	Commands.clear();
    	
    	NexoVision.display.asyncExec(new Runnable()
		{
			public void run()
			{
		    	Iterator<SceneSwitchWidget> itrssw = SceneSwitchWidgets.iterator();
				while(itrssw.hasNext())
				{
					SceneSwitchWidget ssw = itrssw.next();
					
					RoomView.removeFromOrder(ssw);
		    		
					ssw.dispose();
				}
				SceneSwitchWidgets.clear();
				RoomView.removeWidgetFlickerWorkaround();
				
				// Switches is empty here unless addSwitch ran after the clear, so Create is
				// normally disabled.
				if(Switches.size() > 0)
				{
					B_CreateScene.setEnabled(true);
				}
				else
				{
					B_CreateScene.setEnabled(false);
				}
			}
		});
    }
    
    /**
     * Returns the live list, so a caller that edits it breaks the matching-index rule between the
     * three lists.
     */
    public ArrayList<Switch> getSwitches()
	{
    	return Switches;
	}
    
    public ArrayList<String> getCommands()
	{
		return Commands;
	}
    
    public ArrayList<SceneSwitchWidget> getSceneSwitchWidgets()
	{
    	return SceneSwitchWidgets;
	}
    
    /**
     * Restacks the widgets so the first sits just above the panel and each later one above its
     * predecessor. It returns the last-added widget's composite as the topmost, or the panel when
     * none are held.
     */
    public Composite getTop()
    {
    	SceneSwitchWidget top = null;
    	
		Iterator<SceneSwitchWidget> itrssw = SceneSwitchWidgets.iterator();
		while(itrssw.hasNext())
		{
			SceneSwitchWidget ssw = itrssw.next();
			
			if(top != null)
			{
				ssw.getCanvas().moveAbove(top.getCanvas());
			}
			else
			{
				ssw.getCanvas().moveAbove(getCanvas());
			}
			
			top = ssw;
		}
		
		if(top != null)
		{
			return top.getCanvas();
		}
    	
    	return getCanvas();
    }
    
    /**
     * Applies the same restacking as getTop but always returns the panel, which ends up below
     * every switch widget.
     */
    public Composite getBottom()
    {
    	SceneSwitchWidget top = null;
    	
		Iterator<SceneSwitchWidget> itrssw = SceneSwitchWidgets.iterator();
		while(itrssw.hasNext())
		{
			SceneSwitchWidget ssw = itrssw.next();
			
			if(top != null)
			{
				ssw.getCanvas().moveAbove(top.getCanvas());
			}
			else
			{
				ssw.getCanvas().moveAbove(getCanvas());
			}
			
			top = ssw;
		}
		
    	return getCanvas();
    }
}
