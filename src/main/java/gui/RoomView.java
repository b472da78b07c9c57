/*
 * Shows one room at a time as a background image, with switch widgets, an optional scene widget
 * and clickable polygon regions drawn over it, all kept in static state that the constructor must
 * create before any static method runs. One mouse listener drives editing: a press picks the
 * topmost object under the pointer and raises it, a move drags it or updates hover highlights, and
 * a release stores the new position, opens a linked room or an edit window, or shows the context
 * menu. Polygon points are kept in a 0..1000 space and mapped to pixels by two transform methods
 * that follow the same fit style as setRoomImage. open, change and close swap rooms and start or
 * stop a background thread that polls state switches while KeepGoing is true.
 */
package gui;

import communication.Communication;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import misc.InPolygon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;

import resources.Home;
import resources.Polygon;
import resources.Room;
import resources.StateSwitch;
import resources.Switch;

public class RoomView 
{
	/**
	 * Written on the UI thread by openCON, closeCON and the constructor, and read by the sync
	 * thread on every switch; volatile makes a false write visible so that thread returns.
	 */
	private static volatile boolean KeepGoing = false;
	/**
	 * The switch the sync thread is visiting; skipSwitch reads it. The mouse handler declares its
	 * own local of the same name.
	 */
	private static Switch tSwitch;
	/**
	 * Thread made by getSynTask in openCON; closeCON waits on it until it ends.
	 */
	private static Thread syn;
	/**
	 * Outer container that holds the title label above the drawing composite in a single grid
	 * column.
	 */
	public static Composite grp = null;
	/**
	 * Drawing surface: setRoomImage sets its background, switch and scene canvases are its
	 * children, and the mouse, resize and paint listeners are attached to it.
	 */
	public static Composite composite;
	/**
	 * A one-element array so the anonymous listener can replace its value. It holds the pointer
	 * position minus the pressed object's display position while a left-button drag is active, and
	 * is null otherwise.
	 */
	private static Point[] offset = new Point[1];
	/**
	 * Source image last passed to setRoomImage. Both transform methods read its bounds, so it must
	 * be non-null before they run; the constructor sets the default image.
	 */
	private static Image img = null;
	/**
	 * Room shown by this view. Home's current room is a separate value that change updates only at
	 * the end of its runnable.
	 */
	private static Room CurrentRoom;
	/**
	 * Evaluated when the class is loaded, so NexoVision.shell must already exist by then.
	 */
	private static Color border = NexoVision.shell.getBackground();
	/**
	 * Objects hit by the last press. The insertion rule keeps the one highest in ObjectOrder at
	 * index 0. MouseUp clears the list.
	 */
	private static ArrayList<Object> pointed = null;
	/**
	 * Stacking order of switches, the scene widget and scene switch widgets, from bottom to top;
	 * the last element is the top. Each change here is paired with a moveAbove call so the
	 * canvases stack the same way.
	 */
	private static ArrayList<Object> ObjectOrder = null;
	public static Point LastClickSwitchPosition = null;
	/**
	 * Composite coordinates of the last right click on empty space, set just before the context
	 * menu opens.
	 */
	public static Point LastClickPosition = null;
	/**
	 * Set by setRoomImage. While it is true the paint listener divides every polygon alpha by 3.
	 */
	public static boolean Blackout = false;
	/**
	 * Scene widget, or null when there is none. Every use checks for null first.
	 */
	public static ManageSceneWidget MSW = null;
	/**
	 * Display position of the object under the last press. The right-click windows open 80 pixels
	 * to the right of it.
	 */
	private static Point pt1;
	/**
	 * Display position of the pointer at the last press. It is paired with pt1 to get the drag
	 * offset.
	 */
	private static Point pt2;
	private static Canvas placebo = null;
	/**
	 * Number of selected switches, counted when a right click opens a switch window.
	 */
	private static int selected_count = 0;
	/**
	 * Vertices of the polygon being drawn, in 0..1000 space. It stays null until the first vertex,
	 * and closing it repeats the first point at the end.
	 */
	private static ArrayList<Point> polygon = null;
	private static boolean polygon_closed = false;
	/**
	 * Hover state of the closed edited polygon. The paint listener fills it blue while this is
	 * true and red otherwise.
	 */
	private static boolean in_polygon = false;
	private static FontData fd;
	private static Font font;
	private static Color textColor;
	/**
	 * While true, or while ALT is held, left clicks on empty space add vertices instead of placing
	 * a shape.
	 */
	private static boolean drawingPolygon = false;
	/**
	 * While true, the next left click on empty space places a new polygon at the pointer.
	 */
	private static boolean positionPolygonShape = false;
	private static Label RoomViewTitle;
	
	/**
	 * @wbp.parser.entryPoint
	 */
	public RoomView()
	{
		// Clearing the flag makes any running sync thread return at its next switch.
		KeepGoing = false;
		// The parent NexoVision.composite must already exist when this constructor runs.
		grp = new Composite(NexoVision.composite, SWT.NONE);
		grp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		GridLayout gl = new GridLayout();gl.numColumns = 1;
		gl.marginHeight = 4;
		gl.marginWidth = 0;
		grp.setLayout(gl);
		
		GridData title_gd = new GridData();
		title_gd.grabExcessHorizontalSpace = true;
		title_gd.horizontalAlignment = SWT.CENTER;
		
		RoomViewTitle = new Label(grp, SWT.NONE);
		RoomViewTitle.setLayoutData(title_gd);
		RoomViewTitle.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_LOGO_BLUE));
		RoomViewTitle.setFont(NexoVision.getFont(8,  SWT.BOLD));
		RoomViewTitle.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
				
		GridData gd = new GridData();
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalAlignment = SWT.FILL;
		gd.verticalAlignment = SWT.FILL;
		gd.grabExcessVerticalSpace = true;
		
		// Double buffering keeps dragging and polygon repaints from flickering.
		composite = new Composite(grp, SWT.DOUBLE_BUFFERED);
		composite.setLayoutData(gd);
		
		pointed = new ArrayList<Object>();
		ObjectOrder = new ArrayList<Object>();
		
		// The name comes from the composite's default font. The size is forced to 8 bold, and the
		// font is used for polygon names.
		fd = getComposite().getFont().getFontData()[0];
		font = new Font(Display.getCurrent(), fd.getName(), 8, SWT.BOLD);
		textColor = new Color(Display.getCurrent(), 250,250,250);
		
		// Sets a default image so the transform methods have bounds even before any room is
		// opened.
		img = Room.getDefaultImage2();
		
		// A single listener handles press, release and move. They communicate only through the
		// static fields pointed, offset, pt1 and the current switch in Home.
		Listener listener = new Listener() {
			@Override
			public void handleEvent(Event event) {
				switch (event.type) {
		          case SWT.MouseDown:
		        	  
		  		  // All press handling sits inside this check, so while connected a press does
		  		  // nothing and only the release logic runs.
		  		  if(!Communication.isConnected())
		        	  {
		        	  // ====== ADD POINTED ARRAY ======== 
		        	  if(Home.getCurrentRoom() != null)
		        	  for (Iterator<Switch> itrs = Home.getCurrentRoom().getSwitches().values().iterator(); itrs.hasNext();) 
		        	  {
		        			// Only switches that have a widget are hit-tested; the local hides the
		        			// static field of the same name.
		        			Switch tSwitch = itrs.next();
		        			if(tSwitch.getWidget() != null && tSwitch.getWidget().containsXY(event.x, event.y))
		        					{
		        						// The head is replaced only when the new hit is at least
		        						// as high in ObjectOrder, so index 0 ends up as the
		        						// topmost hit. Example: with order [A,B,C] and hits A then
		        						// C, A is added, then C (index 2 ≥ 0) goes to the front,
		        						// giving [C,A]. Objects missing from the order have index
		        						// −1.
		        						if(pointed.size() > 0 && ObjectOrder.indexOf(tSwitch) >= ObjectOrder.indexOf(pointed.get(0)))
		        						{
		        							pointed.add(0, tSwitch);
		        						} else { pointed.add(tSwitch); } 
		        					}
		     	  }
		        	  // Inside the scene widget, its scene switch widgets are tested first. The
		        	  // widget itself is only a candidate when none of them is hit, so a press on
		        	  // a child picks the child.
		        	  if(MSW != null && MSW.containsXY(event.x, event.y))
			        	{
		        		Iterator itrssw = MSW.getSceneSwitchWidgets().iterator();
		        		boolean ssw_contains = false;
		        		while(itrssw.hasNext())
		        		{
		        			SceneSwitchWidget tSSW = (SceneSwitchWidget)itrssw.next();
		        			if(tSSW.containsXY(event.x, event.y))
		        			{
		        				if(pointed.size() > 0 && ObjectOrder.indexOf(tSSW) >= ObjectOrder.indexOf(pointed.get(0)))
		    					{
		    						pointed.add(0, tSSW);
		    					} else { pointed.add(tSSW); }
		        				ssw_contains = true; 
		        			}
		        		}
		        		if(!ssw_contains){
		        		if(pointed.size() > 0 && ObjectOrder.indexOf(MSW) >= ObjectOrder.indexOf(pointed.get(0)))
  						{
  							pointed.add(0, MSW);
  						} 
  						else 
  						{ 
  							pointed.add(MSW); 
  						} 
		        		}
		        	}
		        	 
		        	  // ====== MOVE TOP ====
		        	  if(pointed.size() > 0)
		        	  {
		        		  if(pointed.size() > 0) pointed.get(0);
		        		  // A press on nothing skips this block and falls through to the polygon
		        		  // placing and drawing branches below.
		        		  Object clicked = pointed.get(0);
		        		  // The previous top is read before reordering. After the remove and add,
		        		  // the last element would be the clicked object itself.
		        		  Object top = ObjectOrder.get(ObjectOrder.size()-1);
		        		  // Each branch moves the clicked object to the end of ObjectOrder and
		        		  // moves its canvas above the former top's canvas, so the list and the
		        		  // widget stack stay aligned.
		        		  if(Switch.class.isInstance(clicked))
		        		  {
		        			  // if object is switch
		        			  ObjectOrder.remove(pointed.get(0));
		        			  ObjectOrder.add(pointed.get(0)); 
		        			  if(Switch.class.isInstance(top))
		        			  {
		        				  ((Switch)clicked).getWidget().getCanvas().moveAbove(((Switch)top).getWidget().getCanvas());
		        			  }
		        			  else
		        			  if(ManageSceneWidget.class.isInstance(top))
		        			  {
		        				  ((Switch)clicked).getWidget().getCanvas().moveAbove(((ManageSceneWidget)top).getCanvas());
		        			  }
		        			  else
		        			  if(SceneSwitchWidget.class.isInstance(top))
		        			  {
		        				  ((Switch)clicked).getWidget().getCanvas().moveAbove(((SceneSwitchWidget)top).getCanvas());
		        			  }
		        		  }
		        		  else
		        		  if(ManageSceneWidget.class.isInstance(clicked))
		        		  {
		        			  // if object is the scene widget
		        			  ObjectOrder.remove(MSW);
		        			  ObjectOrder.add(MSW); 
		        			  if(Switch.class.isInstance(top))
		        			  {
		        				  ((ManageSceneWidget)clicked).getCanvas().moveAbove(((Switch)top).getWidget().getCanvas());
		        			  }
		        			  else
		        			  if(ManageSceneWidget.class.isInstance(top))
		        			  {
		        				  ((ManageSceneWidget)clicked).getCanvas().moveAbove(((ManageSceneWidget)top).getCanvas());
		        			  }
		        			  else
		        			  if(SceneSwitchWidget.class.isInstance(top))
		        			  {
		        				  ((ManageSceneWidget)clicked).getCanvas().moveAbove(((SceneSwitchWidget)top).getCanvas());
		        			  }
		        			  // keep the scene switch widgets stacked above the scene widget
		        			  Iterator itrssw = MSW.getSceneSwitchWidgets().iterator();
		        			  // Each scene switch widget is taken out and re-added after whatever
		        			  // is then last, with its canvas moved above that object. On the
		        			  // first pass that object is the scene widget itself.
		        			  while(itrssw.hasNext())
		        			  {
		        				  SceneSwitchWidget tmp_ssw = (SceneSwitchWidget)itrssw.next();
		        				  ObjectOrder.remove(tmp_ssw);
		        				  Object tmp_obj = ObjectOrder.get(ObjectOrder.size()-1);
		        				  ObjectOrder.add(tmp_ssw);
		        				  if(Switch.class.isInstance(tmp_obj))
			        			  {
									tmp_ssw.getCanvas().moveAbove(((Switch)tmp_obj).getWidget().getCanvas());
			        			  }
		        				 else
			        			  if(ManageSceneWidget.class.isInstance(tmp_obj))
			        			  {
									tmp_ssw.getCanvas().moveAbove(((ManageSceneWidget)tmp_obj).getCanvas());
			        			  }
			        			  else
			        			  if(SceneSwitchWidget.class.isInstance(tmp_obj))
			        			  {
									tmp_ssw.getCanvas().moveAbove(((SceneSwitchWidget)tmp_obj).getCanvas());
			        			  }
		        			  }
		        		  }
		        		  else
		        		  if(SceneSwitchWidget.class.isInstance(clicked))
		        		  {
		        			  // if object is a scene switch widget
		        			  ObjectOrder.remove(pointed.get(0));
		        			  ObjectOrder.add(pointed.get(0)); 
		        			  if(Switch.class.isInstance(top))
		        			  {
		        				  ((SceneSwitchWidget)clicked).getCanvas().moveAbove(((Switch)top).getWidget().getCanvas());
		        			  }
		        			  else
		        			  if(ManageSceneWidget.class.isInstance(top))
		        			  {
		        				  ((SceneSwitchWidget)clicked).getCanvas().moveAbove(((ManageSceneWidget)top).getCanvas());
		        			  }
		        			  else
		        			  if(SceneSwitchWidget.class.isInstance(top))
		        			  {
		        				  ((SceneSwitchWidget)clicked).getCanvas().moveAbove(((SceneSwitchWidget)top).getCanvas());
		        			  }
		        		  }
		        		  
		        		  
		        		  // The current switch is set only when the topmost hit is a switch;
		        		  // MouseUp relies on it to store the dragged position.
		        		  if(Switch.class.isInstance(pointed.get(0))) { Home.setCurrentSwitch((Switch)pointed.get(0)); } else { Home.setCurrentSwitch(null); }
						  
		        		  // saveLastPos records where the object was before the drag, so a switch
		        		  // dropped onto the scene widget can be put back.
		        		  if(Switch.class.isInstance(pointed.get(0))) 
			        	  { pt1 = ((Switch)pointed.get(0)).getWidget().toDisplayPosition(); ((Switch)pointed.get(0)).saveLastPos(); }
			        	  else if(ManageSceneWidget.class.isInstance(pointed.get(0))) 
			        	  { pt1 = ((ManageSceneWidget)pointed.get(0)).toDisplayPosition(); }
			        	  else if(SceneSwitchWidget.class.isInstance(pointed.get(0))) 
			        	  { pt1 = ((SceneSwitchWidget)pointed.get(0)).toDisplayPosition(); ((SceneSwitchWidget)pointed.get(0)).saveLastPos(); }
			        	  
			        	  // Both points are in display coordinates, so their difference is valid
			        	  // for composite coordinates too. Example: object at (300,200) and
			        	  // pointer at (320,215) give offset (20,15), and MouseMove then places
			        	  // the object at pointer minus (20,15).
			        	  pt2 = composite.toDisplay(event.x, event.y);
		        		  // The right button never starts a drag, because offset stays null from
		        		  // the last MouseUp.
		        		  if(event.button != 3) {offset[0] = new Point(pt2.x - pt1.x, pt2.y - pt1.y);}
		        		  // ==== OPEN MANAGE SWITCH CONTEXT WINDOW ===
		        		  if(event.button == 3 && Home.getCurrentRoom() != null && Home.getCurrentSwitch() != null && pointed.size() > 0)
		        		  {
		        			  // Deferred with asyncExec so the selection pass and window opening
		        			  // run after this event has been handled.
		        			  NexoVision.display.asyncExec(new Runnable() {
				        			  public void run() { if(pointed.size() > 0 )
				        			  {
			        			  		// STATUS CHECK
			        			  		Iterator<Switch> itrs = Home.getCurrentRoom().getSwitches().values().iterator();
			        			  		RoomView.selected_count = 0;
			        			  		boolean singlesel = false;
			        			  		// A right click on an unselected switch starts a single
			        			  		// selection, so every other switch is deselected below.
			        			  		if(!Home.getCurrentSwitch().getWidget().getSelection())
			        			  		{
			        			  			singlesel = true;
			        			  		}
			        			  		while(itrs.hasNext()) 
			        			  		{
			        			  			
			        			  			Switch tmp_switch = itrs.next(); 
			        			  			if(tmp_switch != Home.getCurrentSwitch())
			        			  			{
			        			  				
			        			  				if(singlesel){
						        					  tmp_switch.getWidget().setSelection(false);
					        				    }
					        				    // Other switches are redrawn with the flag true when
					        				    // unselected, as BlackOut(true) does, so only the
					        				    // selection stays bright.
					        				    tmp_switch.getWidget().redraw(!tmp_switch.getWidget().getSelection());
					        				    
					        			    } 
					        				else 
					        				{
					        				  
					        				  if(singlesel){
					        					  tmp_switch.getWidget().setSelection(false);
					        				  }
					        				  tmp_switch.getWidget().redraw(false);
					        				  
			        			  			}
					        				if(tmp_switch.getWidget().getSelection()) 
					        				{
					        					RoomView.selected_count++;
					        				}
			        			  		}
			        			  		// The background is darkened and painted at once with
			        			  		// update before the modal window opens.
			        			  		setRoomImage(null, true);
			        			  		composite.update();
			        			  		
		        					    // Example: with three switches selected, including the
		        					    // pressed one, the multi-switch window opens. Otherwise
		        					    // the pressed switch is deselected and the single-switch
		        					    // window opens.
		        					    if(selected_count>1 && Home.getCurrentSwitch().getWidget().getSelection())
		        					    {
		        					    	new ManageMultiSwitchWindow(Home.getCurrentSwitch(), true, new Point(pt1.x+80,pt1.y));
		        					    }
		        					    else
		        					    {
		        					    	if(Home.getCurrentSwitch() != null) Home.getCurrentSwitch().getWidget().setSelection(false);
		        					    	new ManageSwitchWindow(Home.getCurrentSwitch(), true, new Point(pt1.x+80,pt1.y));
		        					    }

				        				  }}
		        			  }); 
		        		  }
		        		  
		        		  // A plain left click selects the switch without clearing other
		        		  // selections, while CTRL+click toggles it. Both only apply while
		        		  // disconnected and when the canvas is visible.
		        		  if(Switch.class.isInstance(clicked))
		        		  {
		        			final Switch tSwitch = (Switch)clicked;
		        			  if(!NexoVision.getCTRL() && tSwitch.getWidget().getCanvas().isVisible() && !Communication.isConnected() && event.button == 1)
			        		  {
		        				tSwitch.getWidget().setSelection(true);
		        				NexoVision.display.asyncExec(new Runnable() {
			        				public void run() {
			        					tSwitch.getWidget().redraw(false);
			        				}});
			        		  }
		        			  else
		        			  if(NexoVision.getCTRL() && tSwitch.getWidget().getCanvas().isVisible() && !Communication.isConnected() && event.button == 1)
			        		  {
		        				tSwitch.getWidget().setSelection(!tSwitch.getWidget().getSelection()); 
		        				NexoVision.display.asyncExec(new Runnable() {
			        				public void run() {
			        					tSwitch.getWidget().redraw(false);
			        				}});
			        		  }
		        		  }
		        	  }
		        	  else
		        	  if(!(NexoVision.getALT() || getDrawingPolygon()))
		        	  {
		        		  // In positioning mode a left click on empty space leaves both polygon
		        		  // modes, darkens the view, and opens the polygon window for a new
		        		  // Polygon placed at the click in composite pixels.
		        		  if(getPositionPolygonShape() && event.button == 1)
		        		  {
			        		  composite.redraw();
			        		  NexoVision.t2_SB_addPolygon.setActive(false);
			        		  setDrawingPolygon(false);
		        			  setPositionPolygonShape(false);
		        			  BlackOut(true);
		        			  Polygon pol = new Polygon();
			        		  pol.setPos(new Point(event.x, event.y));
			        		  new ManagePolygonWindow(0, pol, false, null);
		        		  }
		        	  }
		        	  else
		        	  {
		        		  // add polygon
		        		  if(event.button == 1 && polygon_closed == false)
			        	  {
			        		  // In drawing mode each left click adds a vertex until the polygon
			        		  // closes. The list is created on first use.
			        		  if(polygon == null){ polygon = new ArrayList<Point>(); }
			        		  
			        		  // clicking near the first point closes the polygon
			        		  if(polygon.size() > 2 && (getDistanceBwPoints(new Point(event.x, event.y), transformPoligonXYCoordinates(polygon.get(0).x, polygon.get(0).y)) <= 5.0f) )
		        			  {
		        				  // A click within 5 pixels of the first vertex closes the
		        				  // polygon, once it has at least 3 points. Example: first vertex
		        				  // shown at (100,100) and a click at (103,104) gives a distance
		        				  // of exactly 5, so it closes.
		        				  polygon.add(polygon.get(0));
		        				  composite.redraw();
		        				  polygon_closed = true;
		        				  NexoVision.t2_SB_addPolygon.setActive(false);
		        				  setDrawingPolygon(false);
		        				  setPositionPolygonShape(false);
		        				  BlackOut(true);
		        				  new ManagePolygonWindow(-1, new Polygon(), false, null);
		        				  } 
			        		  else 
		        			  {
			        			  // Vertices are stored in 0..1000 space so they stay on the image
			        			  // after a resize or a fit-style change.
			        			  Point p = transformPoligonXYCoordinates2(event.x, event.y);
				        		  polygon.add(p);
				        		  composite.redraw();
		        			  }
			        	  }
		        	  }
		        	  }
		          break;
		          case SWT.MouseUp:
		        	  // Any release ends the drag, so a later move cannot move an object without a
		        	  // new press.
		        	  offset[0] = null;
		        	  // A pressed switch exists only after a disconnected press hit one; its final
		        	  // position is handled here.
		        	  if(!Communication.isConnected() && Home.getCurrentSwitch() != null)
		        	  {
		        		  	Point tmp_pos = Home.getCurrentSwitch().getPosition();
		        		  	// The center is computed only for the log line below.
		        		  	Point tmp_cent_pos = new Point(tmp_pos.x + Home.getCurrentSwitch().getWidget().getCanvas().getBounds().width/2, tmp_pos.y + Home.getCurrentSwitch().getWidget().getCanvas().getBounds().height/2);
		        		  	System.out.println("TMP_POS("+tmp_pos.x+","+tmp_pos.y+"), TMP_CENT_POS("+tmp_cent_pos.x+","+tmp_cent_pos.y+")");
		        		  	if(MSW != null)
		        		  	{
		        		  		// check if dropped inside the scene widget
		        		  		if(MSW.containsXY(tmp_pos.x, tmp_pos.y))
		        		  		{
		        		  			// The drop test uses the switch's top-left corner. When that
		        		  			// corner lies inside the scene widget, the switch returns to
		        		  			// its saved position and is added to the scene.
		        		  			Home.getCurrentSwitch().setPosition(Home.getCurrentSwitch().getLastPos());
		        		  			MSW.addSwitch(Home.getCurrentSwitch());
		        		  		}
		        		  		else
		        		  		{
		        		  			Home.getCurrentSwitch().setPosition(tmp_pos);
		        		  		} 
		        		  		
		        		  		// After the drop, the scene widget is raised above the switch and
		        		  		// its scene switch widgets are restacked above it.
		        		  		ObjectOrder.remove(MSW);
		        		  		ObjectOrder.add(MSW); 
		        		  		
		        		  		MSW.getCanvas().moveAbove(Home.getCurrentSwitch().getWidget().getCanvas()); 
		        		  		// keep the scene switch widgets stacked above the scene widget
		        		  		Iterator itrssw = MSW.getSceneSwitchWidgets().iterator();
		        		  		while(itrssw.hasNext())
		        		  		{
		        		  			SceneSwitchWidget tmp_ssw = (SceneSwitchWidget)itrssw.next();
		        		  			ObjectOrder.remove(tmp_ssw);
		        		  			Object tmp_obj = ObjectOrder.get(ObjectOrder.size()-1);
		        		  			ObjectOrder.add(tmp_ssw);
		        		  			if(Switch.class.isInstance(tmp_obj))
		        		  			{
		        		  				tmp_ssw.getCanvas().moveAbove(((Switch)tmp_obj).getWidget().getCanvas());
		        		  			}
		        		  			else if(ManageSceneWidget.class.isInstance(tmp_obj))
		        		  			{
		        		  				tmp_ssw.getCanvas().moveAbove(((ManageSceneWidget)tmp_obj).getCanvas());
		        		  			}
		        		  			else if(SceneSwitchWidget.class.isInstance(tmp_obj))
		        		  			{
		        		  				tmp_ssw.getCanvas().moveAbove(((SceneSwitchWidget)tmp_obj).getCanvas());
		        		  			}
		        		  		}
		        		  	}
		        		  	else Home.getCurrentSwitch().setPosition(tmp_pos);
		        		  	// The position is stored before the widget is placed from it.
		        		  	Home.getCurrentSwitch().storePosition();
		        		  	Home.getCurrentSwitch().updatePosition();
		        	  }
		        	  else
		        	  // click outside the scene widget
		        	  if(MSW == null || !MSW.containsXY(event.x, event.y))
		        	  {
		        			// This path handles releases with no pressed switch. A press while
		        			// connected sets none, so polygon links and the context menu still
		        			// work while connected.
		        			boolean overSwitch = false;
			        	// ====== CHECK IF OVER A SWITCH ======== 
			        	  if(Home.getCurrentRoom() != null)
			        	  for (Iterator<Switch> itrs = Home.getCurrentRoom().getSwitches().values().iterator(); itrs.hasNext();) 
			        	  {
			        			Switch tSwitch = itrs.next();
			        			if(tSwitch.getWidget() != null && tSwitch.getWidget().containsXY(event.x, event.y))
			        			{
			        				overSwitch = true;
			        			}
			        	  }
			        	  // check if polygons
			        	  boolean polygonWindowOpened = false;
			        	  // Polygons of the open room are only tested when the release was not over a
			        	  // switch. The click point is converted to polygon space before the test.
			        	  if(!overSwitch && Home.getCurrentRoom() != null)
			        	  {
			        		  // Polygons are tested only when the release was not over any switch;
			        		  // the click point is converted to polygon space first.
			        		  Iterator<Polygon> itrp = Home.getCurrentRoom().getPolygons().iterator();
				        	  while(itrp.hasNext())
				        	  {
				        		  Polygon tPolygon = itrp.next();
				        		  if(InPolygon.check(transformPoligonXYCoordinates2(event.x, event.y), tPolygon.getListOfPoints()))
				        		  {
				        			  // In ALT or drawing mode a polygon hit is ignored, so clicks
				        			  // can still add vertices on top of it.
				        			  if(NexoVision.getALT() || getDrawingPolygon()); 
				        			  else if(event.button == 3)
				        			  { 
				        				  	// A right click opens the polygon editor at the
				        				  	// polygon's center: the composite's display origin
				        				  	// plus the center mapped to pixels.
				        				  	polygonWindowOpened = true;
				        				  	Point p = getComposite().toDisplay(0, 0);
				        				  	p.x += transformPoligonXYCoordinates(tPolygon.getCenter().x, tPolygon.getCenter().y).x;
				        				  	p.y += transformPoligonXYCoordinates(tPolygon.getCenter().x, tPolygon.getCenter().y).y;
				        				  	setRoomImage(null, true);
					        				composite.update();
				        				  	Iterator<Switch> itrss = Home.getCurrentRoom().getSwitches().values().iterator();
				        				  	while(itrss.hasNext()) 
					        			  	{
					        			  		Switch tmp_switch = itrss.next(); 
					        			  		if(tmp_switch != Home.getCurrentSwitch() )
					        			  		{
					        			  			tmp_switch.getWidget().redraw(true); 
					        			  		}
					        			  	}
				        				  	new ManagePolygonWindow(-1, tPolygon, true, p); 
				        			  }
				        			  else
				        			  {
				        				  // Any other button follows the polygon's link by room
				        				  // name through change. An unknown name shows an error
				        				  // box instead.
				        				  if(Home.getRoomByName(tPolygon.getLink()) != null)
				        				  {
				        					  change(Home.getRoomByName(tPolygon.getLink()));
				        				  }
				        				  else
				        				  {
				        					  MessageBox messageBox = new MessageBox(NexoVision.getShell(), SWT.ICON_ERROR | SWT.ABORT);
				        		        	  messageBox.setText(NexoVision.I18N_Dictionary.getString("RoomView-MessageBoxPoligonLinkErr-Title"));
				        		        	  messageBox.setMessage(NexoVision.I18N_Dictionary.getString("RoomView-MessageBoxPoligonLinkErr-Info"));
				        		        	  messageBox.open();
				        				  }
				        			  }
				        		  }
				        	  }
			        	  }
		        	// context menu
        			if(Home.getCurrentSwitch() == null && pointed.size() == 0 && event.button == 3 && polygonWindowOpened == false)
        	    	{
	        	    	// The context menu appears only when nothing was pressed, the button is
	        	    	// the right one, no polygon window opened, and the view is disconnected.
	        	    	if(!Communication.isConnected())
		        	    {
	        	    		LastClickPosition = new Point(event.x, event.y);
	        	    		
	        	    		Point sp = NexoVision.getShell().toDisplay(0,0);
	            	    	Point cp = RoomView.composite.toDisplay(0,0);
	        	    		// The menu location is the composite's display origin, plus the click
	        	    		// point, plus the composite's offset from the shell's display origin.
	        	    		NexoVision.ContextMenu.setLocation(cp.x+event.x+(cp.x-sp.x),cp.y+event.y+(cp.y-sp.y));
		            		NexoVision.ContextMenu.setVisible(true);
		        	    }
        	    	}
		        	}
		        	// Each release resets the current switch and the hit list, so the next press
		        	// starts fresh.
		        	Home.setCurrentSwitch(null);
		        	pointed.clear();
		        	break;
		          case SWT.MouseMove: 
		    		  // Dragging needs an offset, which is only set after a left press that found
		    		  // an object, so pointed is non-empty whenever offset is non-null.
		    		  if(offset[0] != null && pointed.get(0) != null && !Communication.isConnected())
		        	  {
		        		  // Move events outside the composite, or on its edge, are ignored, so the
		        		  // object stays at its last inside position.
		        		  if(event.x > 0 && event.x < getComposite().getBounds().width && event.y > 0 && event.y < getComposite().getBounds().height)
		        		  {
			        		  Point pt = offset[0];
		
			        		  if(Switch.class.isInstance(pointed.get(0)))
			        		  {
			        			  ((Switch)pointed.get(0)).setPosition(new Point(event.x-pt.x, event.y-pt.y));
			        			  ((Switch)pointed.get(0)).updatePosition();
			        		  }
			        		  else
			        		  if(ManageSceneWidget.class.isInstance(pointed.get(0)))
			        		  {
			        			  ((ManageSceneWidget)pointed.get(0)).setLocation(event.x-pt.x, event.y-pt.y);
							  }
			        		  else
			        		  if(SceneSwitchWidget.class.isInstance(pointed.get(0)))
			        		  {
			        			  ((SceneSwitchWidget)pointed.get(0)).setLocation(event.x-pt.x, event.y-pt.y);
							  }
			        		  
		        		  }
		        	  }
		        	  else
		        	  if(polygon_closed && polygon != null)
		        	  {
		        		  // Hover on the edited polygon redraws only when the state changes, not
		        		  // on every move.
		        		  if(InPolygon.check(new Point(event.x, event.y), polygon))
		        		  {
		        			  if(in_polygon == false) 
		        			  { in_polygon = true; composite.redraw(); }
		        		  } 
		        		  else
		        		  { 
		        			  if(in_polygon) 
		        			  { in_polygon = false; composite.redraw(); }
		        		  }
		        	  }
		        	  else
		        	  {
		        		  // When nothing is being dragged and no edited polygon is closed, the
		        		  // scene widget reacts to the pointer and the hover flags of the room's
		        		  // polygons are updated.
		        		  if(MSW != null && !MSW.getCanvas().isDisposed())
			    		  MSW.autoEnable(event.x, event.y);
		    			  
			        		  // polygon hover state
			        		  if(CurrentRoom != null){
			        		  Iterator<Polygon> itrp = CurrentRoom.getPolygons().iterator();
				        	  while(itrp.hasNext())
				        	  {
				        		  Polygon tPolygon = itrp.next();
				        		  if(InPolygon.check(transformPoligonXYCoordinates2(event.x, event.y), tPolygon.getListOfPoints()))
				        		  {
				        			  if(tPolygon.inPolygon() == false)
				        			  { 
				        				  tPolygon.setInPolygon(true);
				        				  // Only the area between the two mapped corners, widened
				        				  // by 10 units, is repainted. The false argument leaves
				        				  // child widgets unpainted.
				        				  Point xy = transformPoligonXYCoordinates(tPolygon.getBounds().x-10, tPolygon.getBounds().y-10);
				        				  Point xy2 = transformPoligonXYCoordinates(tPolygon.getBounds().width+10, tPolygon.getBounds().height+10);
				        				  getComposite().redraw(xy.x, xy.y, xy2.x-xy.x, xy2.y-xy.y, false);
				        			  }
				        		  }
				        		  else
				        		  {
				        			  if(tPolygon.inPolygon() == true)
				        			  { 
				        				  tPolygon.setInPolygon(false);
				        				  Point xy = transformPoligonXYCoordinates(tPolygon.getBounds().x-10, tPolygon.getBounds().y-10);
				        				  Point xy2 = transformPoligonXYCoordinates(tPolygon.getBounds().width+10, tPolygon.getBounds().height+10);
				        			      getComposite().redraw(xy.x, xy.y, xy2.x-xy.x, xy2.y-xy.y, false);
				        			  }
				        		  }
				        	  }} 
		        	  }
		          break;
		        }
	        }
		};
		
		composite.addListener(SWT.MouseDown, listener);
		composite.addListener(SWT.MouseUp, listener);
	    composite.addListener(SWT.MouseMove, listener);
	        
	    composite.addControlListener(new ControlAdapter() 
		{
			// On resize, switch positions are recomputed later on the UI thread and the background
			// is rebuilt at once, because the background image is made at a fixed size.
			public void controlResized(ControlEvent event) {
					if(Home.getCurrentRoom() != null)
					{
						Display.getCurrent().asyncExec(
						  new Runnable() {
							public void run() {
						  		Iterator<Switch> itrs = Home.getCurrentRoom().getSwitches().values().iterator();
					
								while(itrs.hasNext()) 
				        		{
									Switch tSwitch = itrs.next();
				    				tSwitch.updatePosition();
				    			} 
							}
						});
						RoomView.setRoomImage(null, false);
						NexoVision.Toolbar.layout(true, true);
						NexoVision.Toolbar2.layout(true, true);
					}
				
			}
		});
	    
	    // Draw Polygons
		    	composite.addPaintListener(new PaintListener() {
					@Override
					public void paintControl(PaintEvent e) {
						// Each paint draws the edited polygon first and the room's polygons over
						// it, all mapped from 0..1000 space to pixels.
						e.gc.setAntialias(SWT.ON);
				    	e.gc.setInterpolation(SWT.HIGH);
							  
							  // Darkening divides each alpha by 3, for example 64 becomes 21.
							  int bdivider = 1;
							  if(Blackout) bdivider = 3;
						
							  // Draw the polygon being edited
				    		  if(polygon != null)
				    		  {
				    			  if(polygon_closed)
				    			  {
				    				  // A closed polygon is filled as one shape: blue at alpha 100
				    				  // while hovered, red at alpha 64 otherwise.
				    				  int[] point_array = new int[polygon.size()*2];
				    				  int i = 0;
				    				  Iterator<Point> itrp = polygon.iterator();
						        	  while(itrp.hasNext())
						        	  {
						        		  Point p = itrp.next();
						        		  Point t = transformPoligonXYCoordinates(p.x, p.y);
						        		  point_array[i] = t.x; i++;
						        		  point_array[i] = t.y; i++;
						        	  }
						        	  if(in_polygon)
						        	  {
						        		  e.gc.setAlpha(100/bdivider);
						        		  e.gc.setForeground(new Color(Display.getCurrent(), 0, 0, 255));
						        		  e.gc.setBackground(new Color(Display.getCurrent(), 0, 0, 255));
						        	  }
						        	  else
						        	  {
						        		  e.gc.setAlpha(64/bdivider);
						        		  e.gc.setForeground(new Color(Display.getCurrent(), 255, 0, 0));
						        		  e.gc.setBackground(new Color(Display.getCurrent(), 255, 0, 0));
						        	  }
						        	 
						        	  e.gc.fillPolygon(point_array);
				    			  }
				    			  else
				    			  {
				    				  // An open polygon is shown as red dots of radius 5 joined by
				    				  // 4-pixel lines from each vertex to the next.
				    				  Iterator<Point> itrp = polygon.iterator();
				    				  Point lastp = null;
						        	  while(itrp.hasNext())
						        	  {
						        		  Point p = itrp.next();
						        		  Point t = transformPoligonXYCoordinates(p.x, p.y);
						        		  int x = t.x;
						        		  int y = t.y;
						        		  
						        		  e.gc.setForeground(new Color(Display.getCurrent(), 255, 0, 0));
							        	  e.gc.setBackground(new Color(Display.getCurrent(), 255, 0, 0));
							        	  e.gc.fillOval(x-5, y-5, 10, 10);
							        	  e.gc.setLineWidth(4);
						        		  if(lastp != null)
						        		  {
						        			  Point lt = transformPoligonXYCoordinates(lastp.x, lastp.y);
								        	  int lx = lt.x;
								        	  int ly = lt.y;
						        			  e.gc.drawLine(lx, ly, x, y);
						        		  }
						        		  lastp = p;
						        	  }
				    				  
				    			  }
				    		  }
				    		  
				    		  // Draw Current Room Polygons
				    		  if(Home.getCurrentRoom() != null)
						      {
						        // Room polygons are drawn in two passes, normal ones first and
						        // hovered ones second, so a hovered polygon and its name stay on
						        // top.
						        Iterator<Polygon> itrp = Home.getCurrentRoom().getPolygons().iterator();
			    				
					        	  while(itrp.hasNext())
					        	  {
					        		  Polygon tPolygon = itrp.next();
					        		  if(tPolygon.inPolygon() == false)
					        		  {
					        		  	int[] point_array = new int[tPolygon.getListOfPoints().size()*2];
					        		  	int i = 0;
					        		  	Iterator<Point> itrp2 = tPolygon.getListOfPoints().iterator();
					        		  	while(itrp2.hasNext())
					        		  	{
					        		  		Point p = itrp2.next();
							        		Point t = transformPoligonXYCoordinates(p.x, p.y);
		    					        	point_array[i] = t.x; i++;
		    					        	point_array[i] = t.y; i++;
					        		  	}
					        		  	e.gc.setForeground(tPolygon.getBgNormalColor());
						        		e.gc.setBackground(tPolygon.getBgNormalColor());
					        		  	e.gc.setAlpha(tPolygon.getBgNormalAlpha()/bdivider);
					        		  	e.gc.fillPolygon(point_array);
		    					        e.gc.setAlpha(tPolygon.getBorderNormalAlpha()/bdivider);
		    					        e.gc.setLineWidth(4);
		    					        e.gc.drawPolygon(point_array); 
					        		  }
					        	  }
					        	  
					        	itrp = Home.getCurrentRoom().getPolygons().iterator();
					        	 while(itrp.hasNext())
					        	  {
					        		  Polygon tPolygon = itrp.next();
					        		  if(tPolygon.inPolygon() == true)
					        		  {
					        			int[] point_array = new int[tPolygon.getListOfPoints().size()*2];
					        		    int i = 0;
					        			Iterator<Point> itrp2 = tPolygon.getListOfPoints().iterator();
					        		  	while(itrp2.hasNext())
					        		  	{
					        		  		Point p = itrp2.next();
							        		Point t = transformPoligonXYCoordinates(p.x, p.y);
				    					    point_array[i] = t.x; i++;
					        		  		point_array[i] = t.y; i++;
					        		  	}
					        			e.gc.setForeground(tPolygon.getBgHoverColor());
				    					e.gc.setBackground(tPolygon.getBgHoverColor());
				    					e.gc.setAlpha(tPolygon.getBgHoverAlpha()/bdivider);
				    					e.gc.fillPolygon(point_array);
				    					
				    					e.gc.setAlpha(tPolygon.getBorderHoverAlpha()/bdivider);
				    					e.gc.setLineWidth(4);
					        		    e.gc.drawPolygon(point_array); 			
					        		    // DRAW POLYGON NAME
					        		    if( !(tPolygon.getName() == null || tPolygon.getName().isEmpty()) )
					        		    {
					        		    	// A non-empty name is centered on the polygon's center
					        		    	// over a dark rounded box padded by 8 pixels
					        		    	// horizontally and 4 vertically.
					        		    	e.gc.setFont(font);
					        		    	Point textSize = e.gc.textExtent(tPolygon.getName());
					        		    	Point tc = transformPoligonXYCoordinates(tPolygon.getCenter().x, tPolygon.getCenter().y);
					        		    	Point textStart = new Point(tc.x-textSize.x/2, tc.y-textSize.y/2);
					        		    	e.gc.setAlpha(150/bdivider);
					        		    	e.gc.setBackground(new Color(Display.getCurrent(), 10, 10, 10));
					        		    	e.gc.fillRoundRectangle(textStart.x-8,textStart.y-4,textSize.x+16, textSize.y+8, 4, 4);
					        		    	e.gc.setAlpha(255/bdivider);
					        		    	e.gc.setForeground(textColor);
					        		    	e.gc.drawText(tPolygon.getName(),textStart.x,textStart.y,SWT.DRAW_TRANSPARENT | SWT.DRAW_DELIMITER);
					        		    }
					        		    
					        		  }
					        	  }
						      }
					}});
		
		// Lays out the composite's children after all listeners are attached.
		composite.layout();
	}// end of constructor.
	
	/**
	 * Setting false makes the sync thread return the next time it checks the flag.
	 */
	public static void setKeepGoing(boolean keepGoing)
	{
		KeepGoing = keepGoing;
	}
	
	/**
	 * A null image keeps the last image, falling back to the default. The background is rebuilt at
	 * the canvas size with the fit style of the current room. Style 0 applies when there is no
	 * room.
	 */
	public static void setRoomImage(Image image, boolean blackout)
	{
		// The rebuilt image is drawn at the composite's size. The fit style and image size decide
		// the scale and offset that the transform methods use as well.
		int shadow_offset = 4;
		Blackout = blackout;
		// A null argument keeps the previous image. If none exists yet, the default is used.
		if(image != null) img = image;
		if(img == null) img = Room.getDefaultImage2();
			{
				double c_w = composite.getBounds().width;
				double c_h = composite.getBounds().height;
				
				double i_w = img.getBounds().width;
				double i_h = img.getBounds().height;
				// Aspect ratios of the image and the canvas choose the default fit: example canvas
				// 800×400 (2.0) and image 1000×1000 (1.0).
				double m_img = i_w/i_h;
				double m_can = c_w/c_h;
				double mul = 0;
				double diff = 0;
			
				// The old background is disposed before returning on an empty canvas, for example
				// before the first layout.
				if(composite.getBackgroundImage() != null) composite.getBackgroundImage().dispose();
				if( (int)c_w < 1 || (int)c_h < 1 ) return;
				Image tmpimg = new Image(Display.getCurrent(), (int)c_w, (int)c_h);
				GC gc = new GC(tmpimg);
				gc.setAntialias(SWT.ON);
				int fitStyle = 0;
				if(CurrentRoom != null) fitStyle = CurrentRoom.getImageFitStyle();
		        // Style 3 stretches the image, 1 fits the height and centers horizontally, 2 fits
		        // the width and centers vertically. The default covers the canvas: with the
		        // example sizes, mul is 0.8 and diff is −200, so an 800×800 image is drawn at y
		        // −200.
		        switch (fitStyle) {
		        case 3:
		        	if(img != null)
					{
						gc.drawImage(img, 0, 0, (int)i_w, (int)i_h, 0, 0, (int)c_w, (int)c_h);
					}
			        break;
		        case 1:
		        	// Example with canvas 800×400 and image 1000×1000: mul is 0.4 and diff is 200,
		        	// so a 400×400 image is drawn at x 200 with bands on both sides.
		        	mul = c_h / i_h;
					diff = (c_w - (i_w*mul)) / 2;
					// draw image
		        	if(img != null)
					{
						gc.drawImage(img, 0, 0, (int)i_w, (int)i_h, (int)(diff), 0, (int)(i_w*mul), (int)c_h);
					}
			        break;
		        case 2:
		        	mul = c_w / i_w;
					diff = (c_h - (i_h*mul)) / 2;
					// draw image
		        	if(img != null)
					{
						gc.drawImage(img, 0, 0, (int)i_w, (int)i_h, 0, (int)(diff), (int)c_w, (int)(i_h*mul));
					}
			        break;
		        default:
		        	if(m_img <= m_can)
		        	{
		        		mul = c_w / i_w;
						diff = (c_h - (i_h*mul)) / 2;
						// draw image
			        	if(img != null)
						{
							gc.drawImage(img, 0, 0, (int)i_w, (int)i_h, 0, (int)(diff), (int)c_w, (int)(i_h*mul));
						}
		        	}
		        	else
					{
						mul = c_h / i_h;
						diff = (c_w - (i_w*mul)) / 2;
						// draw image
			        	if(img != null)
						{
							gc.drawImage(img, 0, 0, (int)i_w, (int)i_h, (int)(diff), 0, (int)(i_w*mul), (int)c_h);
						}
					}
			        break;
		        }

				gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
				gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
				gc.setLineWidth(1);
				// inner shadow
				for(int i = 0; i < shadow_offset; i++)
				{
					// Four one-pixel frames step inward, with alpha 64, 48, 32 and 16, so the
					// shadow is darkest at the outer edge.
					gc.setAlpha(16 + (shadow_offset-i-1)*16);
					gc.drawRoundRectangle(0+i, 0+i, (int)c_w-(i*2)-1, (int)c_h-(i*2)-1, 0, 0);
				}
			   
				// Blackout lays black at alpha 64 over the whole image, then restores the previous
				// alpha and background.
				if(blackout)
				{
					Color tmp_color = gc.getBackground();
					int tmp_alpha = gc.getAlpha();
					gc.setAlpha(64);
					gc.setBackground(new Color(Display.getCurrent(), 0,0,0));
					gc.fillRoundRectangle(0, 0, (int)c_w, (int)c_h, 0, 0);	
					gc.setAlpha(tmp_alpha);
					gc.setBackground(tmp_color);
				}

				gc.setAlpha(255);
				gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
				gc.setLineWidth(1);
				gc.drawRoundRectangle(0, 0, (int)c_w-1, (int)c_h-1, 0, 0);			
				
				// end of rectangle draw -----
				
				gc.dispose();
				// The composite now uses the new image; the next call to this method disposes it.
				composite.setBackgroundImage(tmpimg);

				composite.layout();
			}
	}
	
	public static Composite getComposite()
	{
	    	return composite;
	}
	
    public static Label getGroupContainer()
    {
    	return RoomViewTitle;
    }
	
	/**
	 * True for anything that is not a StateSwitch, so the sync thread polls only state switches.
	 */
	private static boolean skipSwitch() 
	{
		boolean ret_status = false;
		if (StateSwitch.class.isInstance(tSwitch) == false) { ret_status = true; }
		
		return ret_status;
	}
	
  /**
   * Each call returns a new, unstarted thread. It walks the current room's switches, sleeping 40
   * ms before each one, so a pass over 10 switches takes at least 400 ms. It ends when KeepGoing
   * is false at a check, or when CurrentRoom is null at the start of a pass.
   */
  public static Thread getSynTask()
  {
	  return  new Thread() { public void run()
 	   {
 		   // CurrentRoom is read again for each pass. Callers run closeCON before replacing the
 		   // room so the thread stops first.
 		   while(CurrentRoom != null) {
			    for (Iterator<Switch> itrs = CurrentRoom.getSwitches().values().iterator(); itrs.hasNext();) 
			    {
			    	try { sleep(40); } catch (InterruptedException e1) { e1.printStackTrace(); }
			    	// tSwitch is a static field that only this thread assigns; the mouse handler
			    	// uses its own local.
			    	tSwitch = itrs.next();
			    		
					if (KeepGoing == true) {
						if (skipSwitch() == true) {
							continue;
						} else {
							tSwitch.getWidget().ask4Update(tSwitch);
						}
					} else {
						System.out.println("NV: THREAD END");
						return;
					}
			    }
 		   }
 	   }};
  }
	
	/**
	 * Nothing starts unless Communication is authorized. Each call starts another thread, so the
	 * previous one must be stopped with closeCON first or two will poll.
	 */
	public static void openCON() throws IOException, NoSuchPortException, PortInUseException, UnsupportedCommOperationException 
	{
		if(Communication.isAuthorized == false) return;

		if(Home.getCurrentRoom() != null) {System.out.println("SYN NuLL -> starting...");}
		
		syn = getSynTask();
		KeepGoing = true;
		syn.start();
	}
	
	/**
	 * Returns at once when there is no room, no thread, or the thread has ended. Otherwise it
	 * blocks the caller in 100 ms steps until the thread sees KeepGoing false, which takes at most
	 * about one 40 ms sleep plus one update request.
	 */
	public static void closeCON()
	{
		if(Home.getCurrentRoom() == null || syn == null || syn.isAlive() == false) return;
		KeepGoing = false;
		while(syn.isAlive())
		{
			try { Thread.sleep(100); } catch (InterruptedException e) { e.printStackTrace(); }
		}
	}

  /**
   * The object becomes the new top in both the list and the canvas stack. The first object added
   * is not moved, since there is nothing below it.
   */
  public static void addToOrder(Object obj)
  {
	  Object tmp_obj = null;
	  if(ObjectOrder.size() > 0) tmp_obj = ObjectOrder.get(ObjectOrder.size()-1);
	  ObjectOrder.add(obj); 
	  if(tmp_obj != null)
	  {
		  if(Switch.class.isInstance(obj))
		  {
			  if(Switch.class.isInstance(tmp_obj))
			  {
				  ((Switch)obj).getWidget().getCanvas().moveAbove(((Switch)tmp_obj).getWidget().getCanvas());
			  }
			  else
			  if(ManageSceneWidget.class.isInstance(tmp_obj))
			  {
				  ((Switch)obj).getWidget().getCanvas().moveAbove(((ManageSceneWidget)tmp_obj).getCanvas());
			  }
			  else
			  if(SceneSwitchWidget.class.isInstance(tmp_obj))
			  {
				  ((Switch)obj).getWidget().getCanvas().moveAbove(((SceneSwitchWidget)tmp_obj).getCanvas());
			  }
		  }
		  else
		  if(ManageSceneWidget.class.isInstance(obj))
		  {
			  if(Switch.class.isInstance(tmp_obj))
			  {
				  ((ManageSceneWidget)obj).getCanvas().moveAbove(((Switch)tmp_obj).getWidget().getCanvas());
			  }
			  else
			  if(ManageSceneWidget.class.isInstance(tmp_obj))
			  {
				  ((ManageSceneWidget)obj).getCanvas().moveAbove(((ManageSceneWidget)tmp_obj).getCanvas());
			  }
			  else
			  if(SceneSwitchWidget.class.isInstance(tmp_obj))
			  {
				  ((ManageSceneWidget)obj).getCanvas().moveAbove(((SceneSwitchWidget)tmp_obj).getCanvas());
			  }
		  }
		  else
		  if(SceneSwitchWidget.class.isInstance(obj))
		  {
			  if(Switch.class.isInstance(tmp_obj))
			  {
				  ((SceneSwitchWidget)obj).getCanvas().moveAbove(((Switch)tmp_obj).getWidget().getCanvas());
			  }
			  else
			  if(ManageSceneWidget.class.isInstance(tmp_obj))
			  {
				  ((SceneSwitchWidget)obj).getCanvas().moveAbove(((ManageSceneWidget)tmp_obj).getCanvas());
			  }
			  else
			  if(SceneSwitchWidget.class.isInstance(tmp_obj))
			  {
				  ((SceneSwitchWidget)obj).getCanvas().moveAbove(((SceneSwitchWidget)tmp_obj).getCanvas());
			  }
		  }
		  
		  
	  }
  }
  
  /**
   * Only the list changes; the canvas stacking stays as it was.
   */
  public static void removeFromOrder(Object obj)
  {
	  ObjectOrder.remove(obj);
  }
  
  /**
   * Returns the live list, so callers' changes affect hit ordering and restacking.
   */
  public static ArrayList<Object> getOrder()
  {
	  return ObjectOrder;
  }
  
  /**
	 * Restacks the current room's switches in iteration order.
	 * @return canvas of the topmost switch, or null if there is none
	 */
  public Canvas getTopSwitch()
	{
		// Home's current room must be non-null; each switch canvas is moved above the previous
		// one, so the last one iterated ends on top.
		Switch tmp_sw = null;
		Switch tmp_sw2;
		for (Iterator<Switch> itrs = Home.getCurrentRoom().getSwitches().values().iterator(); itrs.hasNext();) 
    	  {
			tmp_sw2 = itrs.next();
			if (tmp_sw != null)
			{
				tmp_sw2.getWidget().getCanvas().moveAbove(tmp_sw.getWidget().getCanvas());
			}
			else
			{
				tmp_sw2.getWidget().getCanvas().moveAbove(composite);
			}
			tmp_sw = tmp_sw2;
		} 
		if(tmp_sw != null)
			return tmp_sw.getWidget().getCanvas();
		else 
			return null;
	}
	
	public static void open(Room r)
	{
		// r must be non-null, since its name is read before the check below.
		System.out.println("RoomView.open("+r.getName()+")");
		CurrentRoom = r;
		if(CurrentRoom != null)
		{
			if(CurrentRoom.getSwitches().size() >0){
			// The order is rebuilt only when the room has switches; otherwise the previous entries
			// remain.
			ObjectOrder.clear();
			NexoVision.display.asyncExec(
					  new Runnable() {
						public void run() {
							// Composite children are walked in their current stacking order. Each
							// child that is a switch canvas is added to ObjectOrder, given the
							// next id, and stacked above the child before it. Example: children
							// [A's canvas, another canvas, B's canvas] give A id 0 and B id 1.
							Control[] children = composite.getChildren();
							int id = 0;
							for(int i=0; i < children.length; i++)
							{
								Object child = children[i];
									// INIT ALL Switches
									for (Iterator<Switch> itrs = CurrentRoom.getSwitches().values().iterator(); itrs.hasNext();) 
									{
										Switch tSwitch = itrs.next();
										
										if(tSwitch.getWidget().getCanvas().equals(child))
										{
											ObjectOrder.add(tSwitch);
											tSwitch.setID(id);
											tSwitch.update(null, true);
											tSwitch.updatePosition();
											tSwitch.getWidget().show();
											if(i>0) { 
												 
												{ tSwitch.getWidget().getCanvas().moveAbove(children[i-1]); }
											} else {
												{ tSwitch.getWidget().getCanvas().moveAbove(composite); }
											} // if
											id++;
										}
									}
							}
					
						}});
			
		    try {
				// Polling starts without waiting for the deferred setup above to run.
				openCON();
			} catch (IOException e) 
				{
				e.printStackTrace();
			} catch (NoSuchPortException e) {
				e.printStackTrace();
			} catch (PortInUseException e) {
				e.printStackTrace();
			} catch (UnsupportedCommOperationException e) {
				e.printStackTrace();
			}
			}
			// The image and title are set even when the room has no switches.
			setRoomImage(CurrentRoom.getImage2(), false);
			getGroupContainer().setText((" ")+CurrentRoom.getName()+" ");
			getGroupContainer().getParent().layout(true, true);
		}
	}
	
	/**
	 * Runs on the UI thread. closeCON blocks it until the sync thread ends. The room shown now is
	 * the one closed, even when open has made another room current before the runnable runs.
	 */
	public static void close()
	{
		// The room is captured now so the deferred runnable closes this room, whatever CurrentRoom
		// is by then.
		final Room closed = CurrentRoom;
		NexoVision.display.asyncExec(
				  new Runnable() {
					public void run() {
						
						closeCON();
						if(closed != null)
						{
							for (Iterator<Switch> itrs = closed.getSwitches().values().iterator(); itrs.hasNext();) 
							{
								itrs.next().getWidget().hide();
							}
						}
						// The order is cleared even when no room was open.
						getOrder().clear();
						if(closed != null)
						{
							Iterator<Polygon> itrp = closed.getPolygons().iterator();
				        	  while(itrp.hasNext())
				        	  {
				        		  Polygon tPolygon = itrp.next();
				        		  tPolygon.setInPolygon(false);
				        	  }
						}
					}});
		
	}
	
	public static void change(Room r)
	{
		// Two runnables are queued in order: the first darkens the view and shows the wait dialog,
		// the second switches rooms and then closes it.
		NexoVision.display.asyncExec(
				  new Runnable() {
					public void run() {
						BlackOut(true);
						NexoVision.SwitchingRoomWaitDialog = new WaitDialog(NexoVision.shell);
						NexoVision.SwitchingRoomWaitDialog.open(NexoVision.I18N_Dictionary.getString("RoomView-switchingRoomWaitDialog-Title"), NexoVision.I18N_Dictionary.getString("RoomView-switchingRoomWaitDialog-Info"),null,true); 
					}});
				
		NexoVision.display.asyncExec(
				  new Runnable() {
					public void run() {
						
					// The sync thread is stopped before the old room's switches are hidden, so it
					// never iterates a room that is being swapped out.
					closeCON();
					if(CurrentRoom != null)
					{
						for (Iterator<Switch> itrs = CurrentRoom.getSwitches().values().iterator(); itrs.hasNext();) 
						{
							itrs.next().getWidget().hide();
						}
						getOrder().clear();
						
						Iterator<Polygon> itrp = CurrentRoom.getPolygons().iterator();
			        	  while(itrp.hasNext())
			        	  {
			        		  Polygon tPolygon = itrp.next();
			        		  tPolygon.setInPolygon(false);
			        	  }
					}
					
					// CurrentRoom may be null here; the setup below is skipped in that case, but
					// Home is still updated after it.
					CurrentRoom = r;
					if(CurrentRoom != null){
					if(CurrentRoom.getSwitches().size() >0){
							Control[] children = composite.getChildren();
							int id = 0;
							for(int i=0; i < children.length; i++)
							{
								Object child = children[i];
									// INIT ALL Switches
									for (Iterator<Switch> itrs = CurrentRoom.getSwitches().values().iterator(); itrs.hasNext();) 
									{
										Switch tSwitch = itrs.next();
										if(tSwitch.getWidget().getCanvas().equals(child))
										{
											
												ObjectOrder.add(tSwitch);
												tSwitch.setID(id);
												tSwitch.updatePosition();
												tSwitch.update(null, true);
												tSwitch.getWidget().show();
												if(i>0) { 
													 
													{ tSwitch.getWidget().getCanvas().moveAbove(children[i-1]); }
												} else {
													{ tSwitch.getWidget().getCanvas().moveAbove(composite); }
												} // if
											id++;
											
										}
									}
								
							}
							// The scene widget is added after the switches in ObjectOrder, and its
							// canvas is moved above the first child in the stack.
							if(MSW != null){
					  			MSW.getCanvas().setVisible(false);
								ObjectOrder.add(MSW);
								MSW.getCanvas().setVisible(true);
								children = composite.getChildren();
								if(children.length > 0) 
								{
									MSW.getCanvas().moveAbove(children[0]); 
								} 
								else
								{
									MSW.getCanvas().moveAbove(composite); 
								}
								// keep the scene switch widgets stacked above the scene widget
			        			  Iterator itrssw = MSW.getSceneSwitchWidgets().iterator();
			        			  // Each scene switch widget is moved to the end of ObjectOrder
			        			  // and its canvas placed above the scene widget.
			        			  while(itrssw.hasNext())
			        			  {
			        				  SceneSwitchWidget tmp_ssw = (SceneSwitchWidget)itrssw.next();
			        				  ObjectOrder.remove(tmp_ssw);
			        				  ObjectOrder.add(tmp_ssw);
			        				  tmp_ssw.getCanvas().moveAbove(MSW.getCanvas());
			        			  }
						} // if msw != null
						
					try {
							openCON();
						} catch (IOException e) 
							{
							e.printStackTrace();
						} catch (NoSuchPortException e) {
							e.printStackTrace();
						} catch (PortInUseException e) {
							e.printStackTrace();
						} catch (UnsupportedCommOperationException e) {
							e.printStackTrace();
						}
					}
					else if(MSW != null)
					{
						// For a room with no switches, the scene widget is still registered and
						// raised, but no sync thread is started.
						MSW.getCanvas().setVisible(false);
						ObjectOrder.add(MSW);
						MSW.getCanvas().setVisible(true);
						MSW.getCanvas().moveAbove(composite);
						// keep the scene switch widgets stacked above the scene widget
	        			  Iterator itrssw = MSW.getSceneSwitchWidgets().iterator();
	        			  while(itrssw.hasNext())
	        			  {
	        				  SceneSwitchWidget tmp_ssw = (SceneSwitchWidget)itrssw.next();
	        				  ObjectOrder.remove(tmp_ssw);
	        				  ObjectOrder.add(tmp_ssw);
	        				  tmp_ssw.getCanvas().moveAbove(MSW.getCanvas());
	        			  }
					}
	
					setRoomImage(CurrentRoom.getImage2(), false);
					getGroupContainer().setText((" ")+CurrentRoom.getName()+" ");
					getGroupContainer().getParent().layout(true, true);
				} // if
				
				// Hide Dialog
				if(NexoVision.SwitchingRoomWaitDialog != null)
				{
					// The darkening is lifted only when the wait dialog exists, which pairs it
					// with the BlackOut(true) in the first runnable.
					NexoVision.SwitchingRoomWaitDialog.close();
					BlackOut(false);
				}
				// set current room
				Home.setCurrentRoom(CurrentRoom);
				// The old group's widget is redrawn before the current group changes and the new
				// group's widget after, so both tabs repaint.
				HomeView.getGroupWidgetByName(Home.getCurrentGroup().getName()).getSRV().redraw();
				// set current group
				Home.setCurrentGroup(CurrentRoom.getGroup());
				HomeView.getGroupWidgetByName(CurrentRoom.getGroup().getName()).getSRV().redraw();
				// select Group Tab
				HomeView.widget.selectFirstTabByName(CurrentRoom.getGroup().getName());
				
				}});
		
		
	}
	
	public static void removeWidgetFlickerWorkaround()
	{
		 // The previous transparent canvas is disposed before a new one is added as a child of the
		 // composite; open's child walk matches no switch to it.
		 if(placebo != null) {placebo.dispose();}
		 placebo = new Canvas (composite, SWT.TRANSPARENT);
	}
	
	public static ArrayList<Point> getTempPolygon()
	{
		// Returns the live list, or null before the first vertex has been added.
		return polygon;
	}
	
	public static boolean isTempPolygonClosed()
	{
		return polygon_closed;
	}
	
	public static void clearTempPolygon()
	{
		// The list object is kept but emptied, and the closed flag is reset so drawing can start
		// again.
		if(polygon != null) polygon.clear();
		polygon_closed = false;
	}
	
	public static void setDrawingPolygon(boolean enable)
	{
		drawingPolygon = enable;
	}
	
	public static boolean getDrawingPolygon()
	{
		return drawingPolygon;
	}
	
	public static void setPositionPolygonShape(boolean enable)
	{
		positionPolygonShape = enable;
	}
	
	public static boolean getPositionPolygonShape()
	{
		return positionPolygonShape;
	}
	
	public static void BlackOut(boolean bo)
	{
		// Every switch except the current one is redrawn with the flag, and then the background is
		// rebuilt with or without the dark overlay.
		if(Home.getCurrentRoom() != null)
		{
			for (Iterator<Switch> itrs = Home.getCurrentRoom().getSwitches().values().iterator(); itrs.hasNext();) 
			{
				Switch tmp_switch = itrs.next(); 
				if(tmp_switch != Home.getCurrentSwitch() )
				{
					tmp_switch.getWidget().redraw(bo); 
				}
			}
		}
		setRoomImage(null, bo);
		// Darkening paints at once with update, while lifting it only queues a repaint with
		// redraw.
		if(bo)
			composite.update();
		else
			composite.redraw();
	}
	
	public float getDistanceBwPoints(Point p1, Point p2)
	{
		// Straight-line distance in pixels, for example (0,0) to (3,4) gives 5.
		return (float)Math.sqrt(Math.pow(p2.x-p1.x, 2) + Math.pow(p2.y-p1.y, 2));
	}
	
	/**
	 * Maps a point from the 0..1000 polygon space to composite pixels.
	 */
	public static Point transformPoligonXYCoordinates(int x, int y)
	{
		// Uses the same fit style and image bounds as setRoomImage, so points land on the drawn
		// image. Example: fit style 1, canvas 800×400 and image 1000×1000 give mul 0.4 and diff
		// 200, so (500,500) maps to (400,200), the canvas center.
		Point p = new Point(x, y);
		int fitStyle = 0;
		if(CurrentRoom != null) fitStyle = CurrentRoom.getImageFitStyle();
			
				double c_w = composite.getBounds().width;
				double c_h = composite.getBounds().height;
				
				double i_w = img.getBounds().width;
				double i_h = img.getBounds().height;
				double m_img = i_w/i_h;
				double m_can = c_w/c_h;
				double mul = 0;
				double diff = 0;
				switch (fitStyle) {
	            case 3:
	            		// drawimage full
				        p.x = (int)Math.round(((x*c_w)/1000.));
			        	p.y = (int)Math.round(((y*c_h)/1000.));
				        break;
	            case 1:
	            		// full height + white space width
				        mul = c_h / i_h;
				        diff = (c_w - (i_w*mul)) / 2;
				        p.x = (int)Math.round(((x*i_w*mul)/1000.)+diff);
			        	p.y = (int)Math.round(((y*c_h)/1000.));
				        break;
	            case 2:
	            		// full width +white space height
				        mul = c_w / i_w;
				        diff = (c_h - (i_h*mul)) / 2;
				        p.x = (int)Math.round(((x*c_w)/1000.));
			        	p.y = (int)Math.round(((y*i_h*mul)/1000.)+diff);
				        break;
	            default:
			        	// Default example with the same sizes: the ratios are 1.0 and 2.0, so mul
			        	// is 0.8 and diff is −200, and (500,500) maps to (400, 500·0.8−200) =
			        	// (400,200).
			        	if(m_img <= m_can)
			        	{
			        		mul = c_w / i_w;
			        		diff = (c_h - (i_h*mul)) / 2;
				        	p.x = (int)Math.round(((x*c_w)/1000.));
				        	p.y = (int)Math.round(((y*i_h*mul)/1000.)+diff);
			        	}
			        	else
						{
							mul = c_h / i_h;
							diff = (c_w - (i_w*mul)) / 2;
				        	p.x = (int)Math.round(((x*i_w*mul)/1000.)+diff);
				        	p.y = (int)Math.round(((y*c_h)/1000.));
						}
				        break;
				}
					
		return p;
	}
	
	/**
	 * Maps a point from composite pixels to the 0..1000 polygon space.
	 */
	public static Point transformPoligonXYCoordinates2(int x, int y)
	{
		// Inverse of the method above, rounding to whole units, so a round trip can move a point
		// by one unit. Example: fit style 1 with the sizes above maps pixel (400,200) to
		// ((400−200)·1000/400, 200·1000/400) = (500,500). Pixels outside the drawn image give
		// values below 0 or above 1000.
		Point p = new Point(x, y);
		int fitStyle = 0;
		if(CurrentRoom != null) fitStyle = CurrentRoom.getImageFitStyle();
			
				double c_w = composite.getBounds().width;
				double c_h = composite.getBounds().height;
				
				double i_w = img.getBounds().width;
				double i_h = img.getBounds().height;
				double m_img = i_w/i_h;
				double m_can = c_w/c_h;
				double mul = 0;
				double diff = 0;
				switch (fitStyle) {
	            case 3:
	            		// drawimage full
				        p.x = (int)Math.round(((x*1000.)/c_w));
			        	p.y = (int)Math.round(((y*1000.)/c_h));
				        break;
	            case 1:
	            		// full height + white space width
				        mul = c_h / i_h;
				        diff = (c_w - (i_w*mul)) / 2;
				        p.x = (int)Math.round(((x-diff)*1000.)/(i_w*mul));
			        	p.y = (int)Math.round(((y*1000.)/c_h));
				        break;
	            case 2:
	            		// full width +white space height
				        mul = c_w / i_w;
				        diff = (c_h - (i_h*mul)) / 2;
				        p.x = (int)Math.round(((x*1000.)/c_w));
			        	p.y = (int)Math.round((((y-diff)*1000.)/(i_h*mul)));
				        break;
	            default:
			        	if(m_img <= m_can)
			        	{
			        		mul = c_w / i_w;
			        		diff = (c_h - (i_h*mul)) / 2;
				        	p.x = (int)Math.round(((x*1000.)/c_w));
				        	p.y = (int)Math.round((((y-diff)*1000.)/(i_h*mul)));
			        	}
			        	else
						{
							mul = c_h / i_h;
							diff = (c_w - (i_w*mul)) / 2;
				        	p.x = (int)Math.round(((x-diff)*1000.)/(i_w*mul));
				        	p.y = (int)Math.round(((y*1000.)/c_h));
						}
				        break;
				}
					
		return p;
	}
	
	
}
