/*
 * Builds and runs the program's single main window with SWT: it reads the XML configuration, picks
 * the language bundle, creates a maximized shell with a menu bar, a popup menu and three toolbars
 * that float over the room view, then opens the shell and loads the last project after the window
 * appears. All state is held in static fields that other gui classes read and change directly,
 * such as the menu items, the toolbar buttons, the shell and the dictionary. main must run first,
 * because EnableEditMode, placeToolbars, getFont and CloseConnection use widgets that only main
 * creates. Every path that closes the window goes through the shell's close listener, which saves
 * the project, closes the connection, flushes the logs and writes the configuration.
 */
package gui;

import communication.CommPortCommunication;
import communication.Communication;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.ResourceBundle;

import misc.Logger;
import misc.XMLConfig;
import misc.XMLProject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.ControlListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.xml.sax.SAXException;

import resources.AnalogOutput;
import resources.AnalogSensor;
import resources.Blind;
import resources.Dimmer;
import resources.Group;
import resources.Home;
import resources.Logic;
import resources.Output;
import resources.Partition;
import resources.RGBW;
import resources.Room;
import resources.Sensor;
import resources.Switch;
import resources.Termometer;
import resources.Thermostat;

/**
 * Holds only static members and is never instantiated here; main is the entry point and the other
 * methods are helpers that other classes call.
 */
public class NexoVision {
	
	/**
	 * The one top-level window: the parent of the dialogs and menus, and the window that getShell
	 * returns.
	 */
	public static Shell shell;
	public static Display display;
	public static Composite composite;
	
	/**
	 * Configuration object: read at startup, written at shutdown, and the source of the directory
	 * of the last project.
	 */
	private static XMLConfig xmlc;
	/**
	 * Instance used for the write calls; loading goes through the static XMLProject.load.
	 */
	static XMLProject xmlp;
	
	/**
	 * Kept as static fields so EnableEditMode can enable or disable the whole editing set in one
	 * call.
	 */
	public static MenuItem newxmlItem;
	public static MenuItem loadxmlItem;
	public static MenuItem savexmlItem;
	public static MenuItem saveasxmlItem;
	public static MenuItem exportproItem;
	public static MenuItem addswitchItem;
	public static MenuItem addroomItem;
	public static MenuItem 	editroomItem;
	public static MenuItem remroomItem;
	public static MenuItem 		addgroupItem;
	public static MenuItem 		editgroupItem;
	public static MenuItem 		remgroupItem;
	public static MenuItem addsceneItem;
	public static MenuItem placeswitchesItem;
	/**
	 * One drop-down shared by the Home menu's add-switch item and the popup's add-switch item, so
	 * the same eleven type entries serve both.
	 */
	public static Menu SubMenuSwitchTypes;
	/**
	 * The entries of SubMenuSwitchTypes in creation order, index 0 Output through index 10 Dimmer;
	 * main reaches each entry by index right after adding it.
	 */
	public static ArrayList<MenuItem> switchTypeItem;
	static Menu menuBar;
	/**
	 * Popup menu parented to the shell, holding the add-switch cascade, room edit and remove, and
	 * the scene entry.
	 */
	public static Menu ContextMenu;
	private static MenuItem addswitchItemC;
	private static MenuItem editroomItemC;
	private static MenuItem remroomItemC;
	public static MenuItem addsceneItemC;
	
	// Toolbars
	public static Composite Toolbar;
	/**
	 * Toolbar2 sits on the room view's left edge; Toolbar and Toolbar3 sit on its right edge,
	 * Toolbar3 at the bottom.
	 */
	public static Composite Toolbar2;
	public static Composite Toolbar3;
	
	/**
	 * Read by placeToolbars: true places a toolbar 240 px wide fully inside the room view, false
	 * leaves only its 27-px handle strip showing. Each flag also sets the starting state of its
	 * toolbar's handle.
	 */
	static boolean visibleToolbar = true;
	static boolean visibleToolbar2 = false;
	static boolean visibleToolbar3 = true;
	
	/**
	 * Connect toggle on the first toolbar; CloseConnection resets its image, text and active
	 * state, and opening the scene widget disables it.
	 */
	public static StyledButton B_connect;
	public static StyledButton B_connect_demo;
	
	private static TableItem item;
	
	static StyledButton t2_SB_addView;
	static StyledButton t2_SB_editView;
	static StyledButton t2_SB_addSwitch;
	static StyledButton t2_SB_swOutput;
	static StyledButton t2_SB_swAnalogOutput;
	static StyledButton t2_SB_swBlind;
	static StyledButton t2_SB_swPartition;
	static StyledButton t2_SB_swSensor;
	static StyledButton t2_SB_swAnalogSensor;
	static StyledButton t2_SB_swTermometer;
	static StyledButton t2_SB_swThermostat;
	static StyledButton t2_SB_swLogic;
	static StyledButton t2_SB_swRGBW;
	static StyledButton t2_SB_swDimmer;
	static StyledButton t2_SB_addScene;
	static StyledButton t2_SB_IPCam;
	public static StyledButton t2_SB_addPolygon;
	static StyledButton t_SB_ecoCharts;
	static StyledButton t_SB_Views;
	
	// Dialogs
	public static FileDialog FileLoadDialog;
	public static FileDialog FileSaveDialog;
	public static DirectoryDialog DirectoryExportDialog;
	private static String LastExportPath = null;
	public static String lastPassword = null;
	
	// Keyboard control
	private static boolean ctrl = false;
	private static boolean alt = false;
	
	// Dialogs
	public static WaitDialog disconnectWaitDialog;
	static WaitDialog loadingDialog = null;
	static WaitDialog savingDialog;
	public static WaitDialog SwitchingRoomWaitDialog = null;
	public static SplashScreenDialog splashScreenDialog = null;
	
	// I18N
	public static String I18N_Language;
	/**
	 * main falls back to pl/PL when either value is null or empty once the configuration has been
	 * read.
	 */
	public static String I18N_Country;
	public static Locale currentLocale;
	/**
	 * Every visible label comes from this bundle through getString, which throws
	 * MissingResourceException for an unknown key; during setup that ends in main's catch block.
	 */
	public static ResourceBundle I18N_Dictionary;
	
	// Colors
	public static RGB COLOR_BKG_GRAY = new RGB(220, 220, 220);
	/**
	 * Colours are kept as RGB values; the paint code allocates a Color from them each time it
	 * draws.
	 */
	public static RGB COLOR_BKG_GRAY2 = new RGB(200, 200, 200);
	public static RGB COLOR_BKG_LINES = new RGB(255, 255, 255);
	public static RGB COLOR_LOGO_BLUE = new RGB(60, 70, 130);
	public static RGB COLOR_WHITE = new RGB(255, 255, 255);
	public static RGB COLOR_RED = new RGB(255, 50, 50);
	
	private static Color default_bkg;
	
	/**
	 * Startup runs in a fixed order: configuration and locale, Display, key filters, shell, menus,
	 * room view, toolbars, open, two queued startup tasks, then the event loop until the shell is
	 * disposed. The whole sequence, the event loop included, is wrapped in one try, so an
	 * exception that leaves a listener during readAndDispatch also reaches the error handler at
	 * the end.
	 */
	public static void main(String[] argv) {
		
		// CATCH EXCEPTION ------------------------------------------------------
		try {
			// LOAD CONFIG FILE
			xmlc = new XMLConfig();
			// Both XML objects are created and the configuration is read before the locale is
			// chosen, so that values read from it can be taken into account.
			xmlp = new XMLProject();
			xmlc.read();
			
			// LOAD TRANSLATION FILE
			if(I18N_Language == null || I18N_Language.equals("") || I18N_Country == null || I18N_Country.equals("")) {
				I18N_Language="pl";
				I18N_Country="PL";
			}
			currentLocale=new Locale(I18N_Language,I18N_Country);
			// Loads the properties family whose base name is i18nBundle for the chosen locale,
			// using ResourceBundle's normal fallback from language plus country to language to the
			// base bundle.
			I18N_Dictionary = ResourceBundle.getBundle("i18nBundle", currentLocale);
			
			// CREATE DISPLAY
			display = new Display();
			
			// CTRL Listener
			display.addFilter(SWT.KeyDown, new Listener() {
			      public void handleEvent(Event e) {
			        if (e.keyCode==SWT.CTRL) {
			        	System.out.println("---------- CTRL DOWN");
			        	ctrl = true;
			        }
			        else if (e.keyCode==SWT.ESC) {
			        	t2_SB_addPolygon.setActive(false);
			        	RoomView.setDrawingPolygon(false);
			        	RoomView.setPositionPolygonShape(false);
						if(!RoomView.isTempPolygonClosed()) {
							RoomView.clearTempPolygon();
				        	RoomView.getComposite().redraw();
						}
			        }
			      }
			    }
			);
			
			// CTRL Listener
			display.addFilter(SWT.KeyUp, new Listener() {
			      public void handleEvent(Event e) {
			        if(e.keyCode==SWT.CTRL){
			        	System.out.println("---------- CTRL UP");
			        	ctrl = false;
			        }
			      }
			    }
			);
			
			// SHELL 
			shell = new Shell(display, SWT.SHELL_TRIM);
			// The 800x600 size is the size set before the shell is maximized; SHELL_TRIM gives the
			// usual title bar, resize border and buttons.
			shell.setSize(800, 600);
			shell.setMaximized(true);
			shell.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/favikon.png"));
			shell.setBackground(new Color(Display.getCurrent(), COLOR_BKG_GRAY));
			// With a FillLayout and 4-px margins, the main composite fills the shell with a 4-px
			// gray border around it.
			FillLayout sh_fl = new FillLayout();
			sh_fl.marginHeight = 4;
			sh_fl.marginWidth = 4;
			shell.setLayout(sh_fl);
			
			// zmniejsza zjawisko zanikania grafiki podczas Resize (na starcie systemu)
			System.setProperty("sun.swt.noerasebackground","true");
			
			default_bkg = shell.getBackground();
			
			// Given to RoomView.grp after the room view exists, so the room view takes all of the
			// composite's space in both directions.
			GridData comp_gd = new GridData();
			comp_gd.horizontalAlignment = GridData.FILL;
			comp_gd.verticalAlignment = GridData.FILL;
			comp_gd.grabExcessHorizontalSpace = true;
			comp_gd.grabExcessVerticalSpace = true;
			// Parent of the room view and of the three toolbars; DOUBLE_BUFFERED reduces flicker
			// while the toolbars are painted over the room view.
			composite = new Composite(shell, SWT.DOUBLE_BUFFERED | SWT.TRANSPARENT);

			// Runs on every shell resize. It rebuilds the room image, lays out the shell, places
			// the toolbars against the new room bounds, moves the switches and recentres the scene
			// widget, in that order, because each step uses the sizes that the step before it
			// produced.
			shell.addControlListener(new ControlListener() {
				public void controlMoved(ControlEvent event) {
					
				}
				
				public void controlResized(ControlEvent event) {					
					// Guards against a resize that arrives before Toolbar3 has been created.
					if(Toolbar3 != null) {
						Toolbar3.redraw();
						Toolbar3.update();
					}					
					// The room background is rebuilt for the new size before shell.layout() so the layout
					// and the moves below work on the new size.
					RoomView.setRoomImage(null, RoomView.Blackout);
					shell.layout();
					// Must follow shell.layout(), because placeToolbars reads the room view's new
					// position and size.
					placeToolbars();
					
					// Every switch of the open room is moved back to absolute pixels from its stored
					// position. This keeps the widgets tied to the room image after the window size
					// changes.
					if(Home.getCurrentRoom() != null) {
						// Each switch recomputes its pixel position from its stored position; no
						// switch is touched when no room is open.
						for(Switch tSwitch : Home.getCurrentRoom().getSwitches().values()) {
							tSwitch.updatePosition();
						}
					}
					composite.redraw();
					// MSW is non-null only while a scene widget is open, so recentring happens
					// only then.
					if(RoomView.MSW != null) {
						RoomView.MSW.setCentered();
					}
					// polygon names are painted by the room view's paint listener
					RoomView.getComposite().redraw();
				}
			});
			
			shell.addShellListener(new ShellListener() {
				
				public void shellIconified(ShellEvent event) {
					
				}
				
				public void shellDeiconified(ShellEvent event) {
					
				}
				
				public void shellDeactivated(ShellEvent event) {
					
				}
				
				// Closing is routed through the exit dialog with the room view blacked out. SAVE
				// writes the project first, then falls through to the shared shutdown; a write that
				// fails keeps the shell open as CANCEL does. CLOSE goes
				// straight to shutdown. CANCEL undoes the blackout and sets doit to false so the
				// shell stays open. Any other result returns before the shutdown steps, and doit
				// keeps its incoming value.
				public void shellClosed(ShellEvent event) {
					RoomView.BlackOut(true);
					ExitDialog exitDialog = new ExitDialog(getShell());

					//Open the dialog and check result.
					int choiceID = exitDialog.open(null);
					
			    	switch (choiceID){
				    	case SWT.CLOSE:
				    		break;
	
				    	// With a project file already set, write is called with null; without one,
				    	// a save dialog picks the file first.
				    	case SWT.SAVE:
				    		if(XMLProject.getFile()!=null && XMLProject.getFile()!="") {
				    			try {
									xmlp.write(null);
								} catch (IOException e) {
									e.printStackTrace();
									RoomView.BlackOut(false);
									event.doit=false;
									return;
								} catch (SAXException e) {
									e.printStackTrace();
									RoomView.BlackOut(false);
									event.doit=false;
									return;
								}
				    		}
				    		else {
				    	    	// A chosen path inside the working directory is stored relative to
				    	    	// it: with user.dir /work, the path /work/p.xml becomes p.xml,
				    	    	// since the cut at length+1 also drops the separator.
				    	    	FileSaveDialog.setFilterPath(System.getProperty("user.dir"));
				                String[] filterExt = { "*.xml", "*.*" };
				                FileSaveDialog.setFilterExtensions(filterExt);
				                XMLProject.setFile(FileSaveDialog.open());
				                if(XMLProject.getFile()!=null && XMLProject.getFile().startsWith(System.getProperty("user.dir")+File.separator))
				                	XMLProject.setFile(XMLProject.getFile().substring(System.getProperty("user.dir").length()+1));
				                // A cancelled dialog leaves the file null, so nothing is written,
				                // but the break still leads into the shutdown steps.
				                if(XMLProject.getFile() != null) {
				                	try {
										xmlp.write(XMLProject.getFile());
									} catch (IOException e) {
										e.printStackTrace();
										RoomView.BlackOut(false);
										event.doit=false;
										return;
									} catch (SAXException e) {
										e.printStackTrace();
										RoomView.BlackOut(false);
										event.doit=false;
										return;
									}
				                }
				    		}
				    		break;
				    	case SWT.CANCEL:
				    		RoomView.BlackOut(false);
				    		event.doit=false;
				    		return;
			    		default:
			    			return;
			    	}
			    	
			    	// The room view's connection-related teardown runs only when a room is open.
			    	if(Home.getCurrentRoom() != null)
			    		RoomView.closeCON();
			    	
			    	// Only a connected link is closed: type 0 goes through CommPortCommunication,
			    	// any other type through Communication. Port errors are printed and shutdown
			    	// continues.
			    	if(Communication.isConnected()) {
				    	if(Communication.getType() == 0) {
							try {
								CommPortCommunication.ClosePort();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NoSuchPortException e) {
								e.printStackTrace();
							} catch (PortInUseException e) {
								e.printStackTrace();
							} catch (UnsupportedCommOperationException e) {
								e.printStackTrace();
							}
			    		}
			    		else {
							try {
								Communication.ClosePort();
							} catch (IOException e) {
								e.printStackTrace();
							} catch (NoSuchPortException e) {
								e.printStackTrace();
							} catch (PortInUseException e) {
								e.printStackTrace();
							} catch (UnsupportedCommOperationException e) {
								e.printStackTrace();
							}
			    		}
			    	}
					Logger.addLOG("NexoVision EXIT");
					Logger.addExtLOG("NexoVision EXIT");
					// The buffered log lines reach their files at exit.
					if(Logger.isLogEnabled()) Logger.saveLOG();
					// Both START and EXIT are always added to the log buffers; the buffers are
					// written to file only for the logs that are enabled.
					if(Logger.isExtLogEnabled()) Logger.saveExtLOG();
					
					// Configuration is written last, whatever the dialog choice led to, and a
					// failed write is printed without stopping the close.
					try {
						xmlc.write();
	    	    	} catch (IOException e) {
	    	    		e.printStackTrace();
	    	    	} catch (SAXException e) {
	    	    		e.printStackTrace();
					}
					// Letting the close go ahead disposes the shell, which ends the event loop in
					// main.
					event.doit=true;
				}
				
				// SWT reports activation each time the window regains focus, so START is logged on
				// every activation, not only the first.
				public void shellActivated(ShellEvent event) {
					Logger.addLOG("NexoVision START");
					Logger.addExtLOG("NexoVision START");
				}
			});
			
		    // Dialogs are created once and reused; each caller sets the filter path and extensions
		    // again before opening one.
		    FileLoadDialog  = new FileDialog(shell, SWT.OPEN); 
		    FileSaveDialog  = new FileDialog(shell, SWT.SAVE); 
		    DirectoryExportDialog = new DirectoryDialog(shell);
			// UBLAW PASKA MENU
			menuBar = new Menu(shell, SWT.BAR);
			// The menu bar stays detached from the shell until all items exist and is set just
			// before the shell opens.
			Menu projectMenu = new Menu(menuBar);
			Menu homeMenu = new Menu(menuBar);
			// Each time the Home menu opens, the stored room-view click position is reset, so
			// anything that reads it after a menu-bar choice sees no click position.
			homeMenu.addListener(SWT.Show, new Listener() {			
				public void handleEvent(Event event) {
					RoomView.LastClickPosition = null;
				}
			});
			Menu fileMenu = new Menu(menuBar);
			
			MenuItem projectItem = new MenuItem(menuBar, SWT.CASCADE);
			projectItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemProject"));
			projectItem.setMenu(projectMenu);
			
			MenuItem homeItem = new MenuItem(menuBar, SWT.CASCADE);
			homeItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemHome"));
			homeItem.setMenu(homeMenu);
			
			MenuItem fileItem = new MenuItem(menuBar, SWT.CASCADE);
			fileItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemOptions"));
			fileItem.setMenu(fileMenu);
			
			// A PUSH item placed directly on the bar acts at once instead of opening a submenu;
			// the room view is blacked out before the About window opens.
			MenuItem helpItem = new MenuItem(menuBar, SWT.PUSH);
			helpItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemAbout"));
			helpItem.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent event) {
					RoomView.BlackOut(true);
					new AboutWindow(shell);
				}
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
			});
			
			// FILE -----------------------------------------------------------
			
			MenuItem connectionItem = new MenuItem(fileMenu, SWT.NONE);
			connectionItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/rozlacz.png"));
			connectionItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemConnection"));
			// The window depends on the connection type: 0 opens ManageCommWindow and 1 opens
			// ManageEthWindow; for any other type nothing happens and the room view is not blacked
			// out.
			connectionItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					if(Communication.getType() == 0) {
						RoomView.BlackOut(true);
						new ManageCommWindow(shell);
					}
					else if (Communication.getType() == 1) {
						RoomView.BlackOut(true);
						new ManageEthWindow(shell,false);
					}
				}
			});
			
			MenuItem settingsItem = new MenuItem(fileMenu, SWT.NONE);
			settingsItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/ustawienia.png"));
			settingsItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSettings"));
			settingsItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					RoomView.BlackOut(true);
					new ManageSettingsWindow(shell);					
				}
			});
			
			// HOME -----------------------------------------------------------
			
			addswitchItem = new MenuItem(homeMenu, SWT.CASCADE);
			// The submenu is parented to the shell with DROP_DOWN, so both the menu bar cascade
			// and the popup cascade can use it.
			SubMenuSwitchTypes = new Menu(shell, SWT.DROP_DOWN);
			addswitchItem.setMenu(SubMenuSwitchTypes);
			addswitchItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemAddSwitch"));
			addswitchItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/add.png"));
			// Each of the eleven entries below follows one pattern: add, then set the image, text
			// and handler through get with the same index. The handler opens ManageSwitchWindow
			// for a new resource of that type only when a room is open; with no room the click
			// does nothing.
			switchTypeItem = new ArrayList<MenuItem> () ;
			
			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(0).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/wyjscie.png"));
			switchTypeItem.get(0).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwOutput"));
			switchTypeItem.get(0).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
						if(Home.getCurrentRoom() != null) {
							RoomView.BlackOut(true);
							new ManageSwitchWindow(new Output(), false, null);
						}
				}
			});

			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(1).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/wyjscie_analogowe.png"));
			switchTypeItem.get(1).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwAnalogOutput"));
			switchTypeItem.get(1).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new AnalogOutput(), false, null);
					}
				}
			});
			
			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(2).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/roleta.png"));
			switchTypeItem.get(2).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwBlind"));
			switchTypeItem.get(2).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Blind(), false, null);
					}
				}
			});
			
			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(3).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/partycja.png"));
			switchTypeItem.get(3).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwPartition"));
			switchTypeItem.get(3).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {	
				}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Partition(), false, null);
					}
				}
			});
			
			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(4).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/czujka.png"));
			switchTypeItem.get(4).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwSensor"));
			switchTypeItem.get(4).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {	
				}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Sensor(), false, null);
					}
				}
			});
			
			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(5).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/czujka_analogowa.png"));
			switchTypeItem.get(5).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwAnalogSensor"));
			switchTypeItem.get(5).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {	
				}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new AnalogSensor(), false, null);
					}
				}
			});
			
			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(6).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/termometr.png"));
			switchTypeItem.get(6).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwTermometer"));
			switchTypeItem.get(6).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {	
				}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Termometer(), false, null);
					}
				}
			});
			
			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(7).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/termostat.png"));
			switchTypeItem.get(7).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwThermostat"));
			switchTypeItem.get(7).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {	
				}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Thermostat(), false, null);
					}
				}
			});
			
			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(8).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/logika.png"));
			switchTypeItem.get(8).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwLogic"));
			switchTypeItem.get(8).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {	
				}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Logic(), false, null);
					}
				}
			});
			
			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(9).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/rgb.png"));
			switchTypeItem.get(9).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwRGBW"));
			switchTypeItem.get(9).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {	
				}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new RGBW(), false, null);
					}
				}
			});
			switchTypeItem.add(new MenuItem(SubMenuSwitchTypes, SWT.NONE));
			switchTypeItem.get(10).setImage(new Image(Display.getCurrent(), "images/Ikonki_api/sciemniacz.png"));
			switchTypeItem.get(10).setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwDimmer"));
			switchTypeItem.get(10).addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {	
				}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Dimmer(), false, null);
					}
				}
			});
			
			new MenuItem(homeMenu, SWT.SEPARATOR);
			
			// Adding a room needs a current group. Without one the user is asked; YES opens the
			// group window and then the room window for whatever group is current after the group
			// window, blacking out the view before each. NO does nothing.
			addroomItem = new MenuItem (homeMenu, SWT.NONE);
			addroomItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemAddView"));
			addroomItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/new.png"));
			addroomItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentGroup() == null) {
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
						messageBox.setText(I18N_Dictionary.getString("NexoVision-MessageBoxAddRoomQue-Title"));
						messageBox.setMessage(I18N_Dictionary.getString("NexoVision-MessageBoxAddRoomQue-Question"));
						int choiceID = messageBox.open();
						
						switch (choiceID) {
							case SWT.YES:		
								RoomView.BlackOut(true);
								new ManageGroupWindow(shell, null);
								RoomView.BlackOut(true);
								new ManageRoomWindow(shell, null, Home.getCurrentGroup());
								break;
						}
					}
					else {
						RoomView.BlackOut(true);
						new ManageRoomWindow(shell, null, Home.getCurrentGroup());
					}
				}
			});
			editroomItem = new MenuItem(homeMenu, SWT.NONE);
			editroomItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemEditView"));
			editroomItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/edit.png"));
			editroomItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				// Opens the room window on the current room without checking it for null.
				public void widgetSelected(SelectionEvent event) {
					RoomView.BlackOut(true);
					new ManageRoomWindow(shell, Home.getCurrentRoom(), null);
				}
			});
			
			remroomItem = new MenuItem(homeMenu, SWT.NONE);
			remroomItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemRemoveView"));
			remroomItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/remove.png"));
			remroomItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				// Removal order matters. The group is captured first, then the room view is closed
				// and the home view cleared. The room is removed only when both group and room
				// exist. The default room becomes current, the home view is rebuilt, and the room
				// view opens that room or shows the default image when there is none. The popup's
				// remove entry repeats these steps.
				public void widgetSelected(SelectionEvent event) {
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
					messageBox.setText(I18N_Dictionary.getString("NexoVision-MessageBoxRemRoomQue-Title"));
					messageBox.setMessage(I18N_Dictionary.getString("NexoVision-MessageBoxRemRoomQue-Question"));
					int choiceID = messageBox.open();
					
					switch (choiceID) {
						case SWT.YES:		
							Group tGroup = Home.getCurrentGroup();
							RoomView.close();
							// -- 2 czysc HomeView
							HomeView.clear();
							if(tGroup != null && Home.getCurrentRoom() != null)
								tGroup.remRoom(Home.getCurrentRoom());
							// -- 3 ustaw Room na default
							Home.setCurrentRoom(Home.getDefaultRoom());
							HomeView.create();
							if(Home.getCurrentRoom() != null) {
								RoomView.setRoomImage(Home.getCurrentRoom().getImage2(), false);
								RoomView.open(Home.getCurrentRoom());
							}
							else {
								RoomView.setRoomImage(Room.getDefaultImage2(), false);
							}
							Toolbar2.layout();
							break;
					}
				}
			});
			
			new MenuItem(homeMenu, SWT.SEPARATOR);
			
			// The group windows open without blacking out the room view, unlike the room and
			// switch windows.
			addgroupItem = new MenuItem(homeMenu, SWT.NONE);
			addgroupItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemAddGroup"));
			addgroupItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/new2.png"));
			addgroupItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					new ManageGroupWindow(shell, null);
				}
			});
			editgroupItem = new MenuItem(homeMenu, SWT.NONE);
			editgroupItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemEditGroup"));
			editgroupItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/edit2.png"));
			editgroupItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					new ManageGroupWindow(shell, Home.getCurrentGroup());
				}
			});
			
			remgroupItem = new MenuItem(homeMenu, SWT.NONE);
			remgroupItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemRemoveGroup"));
			remgroupItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/remove2.png"));
			remgroupItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
					messageBox.setText(I18N_Dictionary.getString("NexoVision-MessageBoxRemGroupQue-Title"));
					messageBox.setMessage(I18N_Dictionary.getString("NexoVision-MessageBoxRemGroupQue-Question"));
					int choiceID = messageBox.open();
					
					switch (choiceID) {
						// Removes the current group, clears both current group and current room,
						// and rebuilds the home view. The room view then opens whatever room is
						// current after HomeView.create, or shows the default image.
						case SWT.YES:		
							Group tGroup = Home.getCurrentGroup();
							RoomView.close();
							// -- 2 czysc HomeView
							HomeView.clear();
							if(tGroup != null)
								Home.remGroup(tGroup);
							// -- 3 ustaw Group na default
							Home.setCurrentGroup(null);
							Home.setCurrentRoom(null);
							HomeView.create();
							if(Home.getCurrentRoom() != null) {
								RoomView.setRoomImage(Home.getCurrentRoom().getImage2(), false);
								RoomView.open(Home.getCurrentRoom());
							}
							else {
								RoomView.setRoomImage(Room.getDefaultImage2(), false);
							}
							Toolbar2.layout();
							break;
					}
				}
			});
			
			new MenuItem(homeMenu, SWT.SEPARATOR);
			
			addsceneItem = new MenuItem(homeMenu, SWT.NONE);
			addsceneItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/scena.png"));
			addsceneItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemScene"));
			addsceneItem.setEnabled(true);
			addsceneItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					// Opens at most one scene widget and only while a room is open. While it is
					// open, both scene menu entries are disabled and the connect button is set not
					// enabled. The popup entry and the toolbar button repeat this exactly.
					if(Home.getCurrentRoom() != null && RoomView.MSW == null) {
						RoomView.MSW = new ManageSceneWidget();
						RoomView.MSW.show();
						RoomView.MSW.setCentered();
						RoomView.addToOrder(RoomView.MSW);
						addsceneItem.setEnabled(false);
						addsceneItemC.setEnabled(false);
						B_connect.setEnabled(false,true);
					}
				}
			});
			
			// PROJECT --------------------------------------------------------
			
			newxmlItem = new MenuItem (projectMenu, SWT.NONE);
			newxmlItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemNewProject"));
			newxmlItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/new_project.png"));
			newxmlItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
					messageBox.setText(I18N_Dictionary.getString("NexoVision-MessageBoxNewProjectQue-Title"));
					messageBox.setMessage(I18N_Dictionary.getString("NexoVision-MessageBoxNewProjectQue-Question"));
					int choiceID = messageBox.open();
					
					// With a project file, the current project is written to it first and the file
					// reference is dropped. The room view is then closed, the groups are cleared and
					// the room area shows the default image: an empty project in edit mode.
					switch (choiceID) {
						case SWT.YES:
							XMLProject.setOpened(false);
							if(XMLProject.getFile()!=null) {
								try {
									xmlp.write(XMLProject.getFile());
					    		} catch (IOException e) {
									e.printStackTrace();
								} catch (SAXException e) {
									e.printStackTrace();
								}
								// Dropping the file reference means the next Save asks for a new
								// file instead of overwriting the old one.
								XMLProject.setFile(null);
							}
							XMLProject.clearShown();
				            RoomView.setRoomImage(Room.getDefaultImage2(), false);
				            RoomView.getGroupContainer().setText("");
		    	    		EnableEditMode(true);
						break;
					}
				}
			});

			loadxmlItem = new MenuItem (projectMenu, SWT.NONE);
			loadxmlItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemOpenProject"));
			loadxmlItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/open_project.png"));
			loadxmlItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
						
				}
				public void widgetSelected(SelectionEvent event) 
			    {
			    	FileLoadDialog.setFilterPath(System.getProperty("user.dir"));
			        String[] filterExt = { "*.xml", "*.*" };
			        FileLoadDialog.setFilterExtensions(filterExt);
			        String chosen = FileLoadDialog.open();
			        // A cancelled dialog keeps the project's file. Otherwise the project directory
			        // is taken from the chosen path before loading.
			        if(chosen!=null)
						try {
							// The project directory comes from the chosen path. A path starting
							// with / keeps everything before its last /, so /data/p/x.xml gives
							// /data/p. A path starting with lowercase c:\ keeps everything before
							// its last backslash. startsWith is case-sensitive, so C:\ and any
							// other path take the configured last directory.
							XMLProject.setFile(chosen);
							// określenie katalogu skad bedzie sie ladowac lub zapiswywac projekt
							if (XMLProject.getFile().startsWith("/")) {
								XMLConfig.setProjectDirectory(XMLProject.getFile().substring(0, XMLProject.getFile().lastIndexOf("/")));
							}
							else if(XMLProject.getFile().startsWith("c:\\")) {
								XMLConfig.setProjectDirectory(XMLProject.getFile().substring(0, XMLProject.getFile().lastIndexOf("\\")));
							}
							else 
								XMLConfig.setProjectDirectory(xmlc.getPLMLastDir());
							
							// Any exception from loading is printed, and the chosen file stays set
							// as the project file; on success the first two toolbars are refreshed
							// and laid out.
							XMLProject.load(XMLProject.getFile());
							XMLProject.setOpened(false);
							Toolbar.update();
							Toolbar2.update();
							Toolbar.layout();
							Toolbar2.layout();
						} catch (Exception e) {
							e.printStackTrace();
						}
	    	    }
			});
			
			savexmlItem = new MenuItem (projectMenu, SWT.NONE);
			savexmlItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSaveProject"));
			savexmlItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/save.png"));
			savexmlItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
						
				}
				public void widgetSelected(SelectionEvent event) 
			    {
			    	// With a file set the project is written straight to it; otherwise the save
			    	// dialog works as in the exit path, including the relative-path cut, and a
			    	// cancel writes nothing.
			    	if(XMLProject.getFile()!=null)
			    		try {
			    			XMLProject.setOpened(false);
			    			xmlp.write(XMLProject.getFile());
			    		} catch (IOException e) {
			    			e.printStackTrace();
			    		} catch (SAXException e) {
			    			e.printStackTrace();
			    		}
			    	else 
			    	{
				    	FileSaveDialog.setFilterPath(System.getProperty("user.dir"));
				        String[] filterExt = { "*.xml", "*.*" };
				        FileSaveDialog.setFilterExtensions(filterExt);
				        XMLProject.setFile(FileSaveDialog.open());
				        if(XMLProject.getFile()!=null && XMLProject.getFile().startsWith(System.getProperty("user.dir")+File.separator))
				        	XMLProject.setFile(XMLProject.getFile().substring(System.getProperty("user.dir").length()+1));
				        if(XMLProject.getFile() != null) {
				        	try {
				        		XMLProject.setOpened(false);
								xmlp.write(XMLProject.getFile());
							} catch (IOException e) {
								e.printStackTrace();
							} catch (SAXException e) {
								e.printStackTrace();
							}
				        }
			    	}
			    }
			});
			
			saveasxmlItem = new MenuItem (projectMenu, SWT.NONE);
			saveasxmlItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSaveProjectAs"));
			saveasxmlItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/save_as.png"));
			saveasxmlItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
						
				}
				public void widgetSelected(SelectionEvent event) 
			    {
			    	FileSaveDialog.setFilterPath(System.getProperty("user.dir"));
			        String[] filterExt = { "*.xml", "*.*" };
			        FileSaveDialog.setFilterExtensions(filterExt);
			        // Same relative-path rule as Save: with user.dir /work, /work/sub/p.xml is
			        // stored as sub/p.xml.
			        String chosen = FileSaveDialog.open();
			        if(chosen!=null && chosen.startsWith(System.getProperty("user.dir")+File.separator))
			        	chosen = chosen.substring(System.getProperty("user.dir").length()+1);
			        // A cancelled dialog keeps the project's file. Save As turns edit mode on before
			        // writing, so the toolbars reflect an editable project after the new file is set.
			        if(chosen != null) {
			        	try {
			        		XMLProject.setFile(chosen);
			        		XMLProject.setOpened(false);
			        		EnableEditMode(true);
							xmlp.write(XMLProject.getFile());
							Toolbar2.update();
							Toolbar2.layout();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (SAXException e) {
							e.printStackTrace();
						}
			        }
			    }
			});
			
			// -----------------------------------------------------------------
			new MenuItem(projectMenu, SWT.SEPARATOR);
			
			MenuItem exitItem = new MenuItem(projectMenu, SWT.NONE);
			exitItem.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemExit"));		
			exitItem.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/exit.png"));
			exitItem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
			    	System.out.println("Saving & Exiting...");
			    	// Shell.close sends the same Close event as the window's close button, so this
			    	// also goes through the exit dialog and the shutdown steps.
			    	shell.close();
				}
			});
			
			///////////////
			ContextMenu = new Menu(getShell(), SWT.POP_UP);
			
			// Reuses the shared switch-type submenu, so enabling or disabling its entries affects
			// the menu bar and the popup at the same time.
			addswitchItemC = new MenuItem(ContextMenu, SWT.CASCADE);
			addswitchItemC.setMenu(SubMenuSwitchTypes);
			addswitchItemC.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemAddSwitch"));
			addswitchItemC.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/add.png"));
			
			new MenuItem(ContextMenu, SWT.SEPARATOR);
			
			// Same action as the Home menu's edit-room entry.
			editroomItemC = new MenuItem(ContextMenu, SWT.NONE);
			editroomItemC.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemEditView"));
			editroomItemC.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/edit.png"));
			editroomItemC.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					RoomView.BlackOut(true);
					new ManageRoomWindow(shell, Home.getCurrentRoom(), null);
				}
			});
			
			// Same removal steps as the Home menu's remove-room entry.
			remroomItemC = new MenuItem(ContextMenu, SWT.NONE);
			remroomItemC.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemRemoveView"));
			remroomItemC.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/remove.png"));
			remroomItemC.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
					messageBox.setText(I18N_Dictionary.getString("NexoVision-MessageBoxRemRoomQue-Title"));
					messageBox.setMessage(I18N_Dictionary.getString("NexoVision-MessageBoxRemRoomQue-Question"));
					int choiceID = messageBox.open();
					
					switch (choiceID) {
						case SWT.YES:		
							Group tGroup = Home.getCurrentGroup();
							RoomView.close();
							// -- 2 czysc HomeView
							HomeView.clear();
							if(tGroup != null && Home.getCurrentRoom() != null)
								tGroup.remRoom(Home.getCurrentRoom());
							// -- 3 ustaw Room na default
							Home.setCurrentRoom(Home.getDefaultRoom());
							HomeView.create();
							if(Home.getCurrentRoom() != null) {
								RoomView.setRoomImage(Home.getCurrentRoom().getImage2(), false);
								RoomView.open(Home.getCurrentRoom());
							}
							else {
								RoomView.setRoomImage(Room.getDefaultImage2(), false);
							}
							Toolbar2.layout();
							break;
					}
				}
			});
			
			new MenuItem(ContextMenu, SWT.SEPARATOR);
			
			//-----
			addsceneItemC = new MenuItem(ContextMenu, SWT.NONE);
			addsceneItemC.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/scena.png"));
			addsceneItemC.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemScene"));
			addsceneItemC.setEnabled(true);
			addsceneItemC.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent event) {
					
				}
				public void widgetSelected(SelectionEvent event) {
					if(Home.getCurrentRoom() != null && RoomView.MSW == null) {
						RoomView.MSW = new ManageSceneWidget();
						RoomView.MSW.show();
						RoomView.MSW.setCentered();
						RoomView.addToOrder(RoomView.MSW);
						addsceneItem.setEnabled(false);
						addsceneItemC.setEnabled(false);
						B_connect.setEnabled(false,true);
					}
				}
			});
			

			// The RoomView constructor must run before RoomView.grp is used on the following
			// lines.
			new RoomView();
			// The room view fills the main composite; the toolbars float over its edges, placed by
			// placeToolbars and the toolbar toggles.
			GridLayout comp_gl = new GridLayout();
			comp_gl.marginWidth = 0;
			comp_gl.marginHeight = 0;
			composite.setLayout(comp_gl);
			RoomView.grp.setLayoutData(comp_gd);
			
			// TOOLBAR
			Toolbar = new Composite(composite, SWT.DOUBLE_BUFFERED | SWT.TRANSPARENT);
			// exclude keeps the toolbar out of the GridLayout's calculations; its position comes
			// only from setBounds in placeToolbars.
			GridData tb_ex = new GridData();
			tb_ex.exclude = true;
			Toolbar.setLayoutData(tb_ex);
			// The pattern image is drawn as a 30 by 10 grid of tiles, tile (x, y) at (width*x,
			// height*y), into a 270x90 image; tiles past those edges are clipped.
			Image patern = new Image(Display.getCurrent(), "images/Ikonki_api/patern.png");
			Image Toolbar_patern = new Image(Display.getCurrent(), 270, 90);
			GC gc = new GC(Toolbar_patern);
			for(int x = 0; x < 30; x++) {
				for(int y = 0; y < 10; y++) {
					gc.drawImage(patern, 0, 0, patern.getBounds().width, patern.getBounds().height,
						patern.getBounds().width * x, patern.getBounds().height * y,
						patern.getBounds().width, patern.getBounds().height);
				}
			}
			gc.dispose();
			// Repaints the right-hand toolbar: a soft shadow on its left edge, a near-opaque gray
			// panel, and two white lines that frame the 21-px handle column.
			Toolbar.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					e.gc.setAntialias(SWT.ON);
					e.gc.setInterpolation(SWT.HIGH);
					int shadow_offset = 4;
					e.gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					e.gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					// The shadow is four stacked rectangles. Pass i has alpha 16+4i, starts at x=i
					// and y=i-4, is 2*(4-i) wide and height+8-2i tall: 8 px wide at alpha 16 for
					// i=0, down to 2 px at alpha 28 for i=3. The overlaps darken toward the panel.
					for(int i = 0; i < shadow_offset; i++) {
						e.gc.setAlpha(16 + i * 4);
						e.gc.fillRectangle(0 + i, 0 - shadow_offset + i,
							2 * (shadow_offset - i), Toolbar.getSize().y - (i - shadow_offset) * 2);						
					}
					// The panel starts 4 px in so the shadow stays visible, and alpha 240 lets a
					// little of the room view show through.
					e.gc.setAlpha(240);
					e.gc.setBackground(new Color(Display.getCurrent(), COLOR_BKG_GRAY));
					e.gc.fillRectangle(0 + shadow_offset, 0, Toolbar.getBounds().width, Toolbar.getBounds().height);
					e.gc.setBackground(new Color(Display.getCurrent(), 255, 255, 255));
					e.gc.setAlpha(120);
					e.gc.fillRectangle(0 + shadow_offset, 0, 2, Toolbar.getBounds().height);
					e.gc.fillRectangle(21 + shadow_offset, 0, 2, Toolbar.getBounds().height);
				}
			});
			
			GridLayout tb_gl = new GridLayout();
			// Column one holds the handle and column two the content composite.
			tb_gl.numColumns = 2;
			tb_gl.marginRight = 0;
			tb_gl.marginWidth = 0;
			tb_gl.marginLeft = 5;
			tb_gl.marginTop = 0;
			tb_gl.marginBottom = 0;
			tb_gl.marginHeight = 0;
			tb_gl.horizontalSpacing = 0;
			Toolbar.setLayout(tb_gl);
			
			// The handle spans two rows and is vertically centred on the left side of the toolbar.
			GridData th_gd = new GridData();
			th_gd.verticalSpan = 2;
			th_gd.verticalAlignment = GridData.CENTER;
			th_gd.horizontalAlignment = SWT.LEFT;
			ToolbarHandler th = new ToolbarHandler(Toolbar, 2, false);
			th.setFont(getFont(8, SWT.BOLD));
			th.setLayoutData(th_gd);
			th.setActive(visibleToolbar);
			th.addMouseListener(new ToolbarOneToggle());
			
			// Shared layout data for the first toolbar's buttons: full width and 32 px high.
			GridData tb2_gd = new GridData();
			tb2_gd.grabExcessHorizontalSpace = true;
			tb2_gd.horizontalAlignment = GridData.FILL;
			tb2_gd.heightHint = 32;
			tb2_gd.verticalAlignment = SWT.TOP;
			tb2_gd.grabExcessVerticalSpace = false;
			
			GridData t1_gd = new GridData();
			t1_gd.verticalAlignment = SWT.TOP;
			t1_gd.grabExcessVerticalSpace = false;
			// The content area is three button heights tall, 3 x 32 = 96 px, matching connect,
			// charts and views.
			t1_gd.heightHint = tb2_gd.heightHint * 3;
			t1_gd.horizontalAlignment = GridData.FILL;
			t1_gd.grabExcessHorizontalSpace = true;
			GridLayout t1_gl = new GridLayout(1, false);
			t1_gl.verticalSpacing = 0;
			t1_gl.marginRight = 2;
			t1_gl.marginLeft = 0;
			t1_gl.marginWidth = 0;
			t1_gl.marginHeight = 0;
			t1_gl.marginTop = 0;
			t1_gl.marginBottom = 0;
			Composite t_comp = new Composite(Toolbar, SWT.DOUBLE_BUFFERED | SWT.TRANSPARENT);
			t_comp.setLayoutData(t1_gd);
			t_comp.setLayout(t1_gl);
			
			// BUTTONS
			B_connect = new StyledButton(t_comp, SWT.TOGGLE);
			// ConnectControls is passed the connect button and the shared 32-px layout data.
			new ConnectControls(B_connect, tb2_gd);
			
			t_SB_ecoCharts = new StyledButton(t_comp, SWT.PUSH);
			t_SB_ecoCharts.setText(I18N_Dictionary.getString("NexoVision-Toolbar-ItemEcoCharts"));
			t_SB_ecoCharts.setLayoutData(tb2_gd);
			t_SB_ecoCharts.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/wykresy.png"), 0);
			t_SB_ecoCharts.setFont(getFont(10, SWT.NORMAL));
			t_SB_ecoCharts.addMouseListener(new MouseListener() {
				public void mouseUp(MouseEvent event) {
					// Each toolbar handler checks isEnabled first and does nothing while its
					// button is disabled.
					if(!t_SB_ecoCharts.isEnabled()) return;
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					messageBox.setText(I18N_Dictionary.getString("NexoVision-MessageBoxEcoChartsInfo-Title"));
					messageBox.setMessage(I18N_Dictionary.getString("NexoVision-MessageBoxEcoChartsInfo-Info"));
					messageBox.open();					
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
				
			t_SB_Views = new StyledButton(t_comp, SWT.PUSH);
			t_SB_Views.setText(I18N_Dictionary.getString("NexoVision-Toolbar-ItemViews"));
			t_SB_Views.setLayoutData(tb2_gd);
			t_SB_Views.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/widoki.png"), 0);
			t_SB_Views.setFont(getFont(10, SWT.NORMAL));
			// Starts disabled; EnableEditMode passes false for this button even when editing is
			// enabled.
			t_SB_Views.setEnabled(false, false);		
			
			// the group tabs with their room thumbnails, under the three buttons
			new HomeView();
			
			// TOOLBAR 2 -------------------------------------------------------
			Toolbar2 = new Composite(composite, SWT.DOUBLE_BUFFERED | SWT.TRANSPARENT);
			GridData tb2_ex = new GridData();
			tb2_ex.exclude = true;
			Toolbar2.setLayoutData(tb2_ex);
			Image Toolbar2_patern = new Image(Display.getCurrent(), 270, 90);
			gc = new GC(Toolbar2_patern);
			for(int x = 0; x < 30; x++) {
				for(int y = 0; y < 10; y++) {
					gc.drawImage(patern, 0, 0, patern.getBounds().width, patern.getBounds().height,
						patern.getBounds().width * x, patern.getBounds().height * y,
						patern.getBounds().width, patern.getBounds().height);
				}
			}
			gc.dispose();
			// Mirror image of the first toolbar's paint: the shadow is on the right edge, where
			// each pass starts at width-8+i with the same alphas and sizes.
			Toolbar2.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					e.gc.setAntialias(SWT.ON);
					e.gc.setInterpolation(SWT.HIGH);
					int shadow_offset = 4;
					e.gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					e.gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					for(int i = 0; i < shadow_offset; i++) {
						e.gc.setAlpha(16 + i * 4);
						e.gc.fillRectangle(Toolbar2.getBounds().width - 2 * shadow_offset + i,
							0 - shadow_offset + i,
							2 * (shadow_offset - i), Toolbar2.getSize().y - (i - shadow_offset) * 2);						
					}
					e.gc.setAlpha(240);
					e.gc.setBackground(new Color(Display.getCurrent(), COLOR_BKG_GRAY));
					// The panel rectangle uses the first toolbar's bounds; placeToolbars gives
					// both toolbars the same 240 x (h-2) size, so it covers this toolbar from
					// x=-4.
					e.gc.fillRectangle(0 - shadow_offset, 0, Toolbar.getBounds().width, Toolbar.getBounds().height);
					e.gc.setBackground(new Color(Display.getCurrent(), 255, 255, 255));
					e.gc.setAlpha(160);
					// White lines at width-6 and width-27 frame the handle column on the right
					// side.
					e.gc.fillRectangle(Toolbar2.getBounds().width - 2 - shadow_offset, 0, 2,
						Toolbar2.getBounds().height);
					e.gc.fillRectangle(Toolbar2.getBounds().width - 21 - 2 - shadow_offset, 0, 2,
						Toolbar2.getBounds().height);
				}
			});
			
			GridLayout tb_gl2 = new GridLayout();
			tb_gl2.numColumns = 2;
			tb_gl2.marginLeft = 0;
			tb_gl2.marginWidth = 0;
			tb_gl2.marginRight = 4;
			tb_gl2.marginHeight = 0;
			tb_gl2.marginTop = 0;
			tb_gl2.marginBottom = 0;
			tb_gl2.horizontalSpacing = 0;
			Toolbar2.setLayout(tb_gl2);
			
			GridData th2_gd = new GridData();
			th2_gd.verticalSpan = 2;
			th2_gd.verticalAlignment = GridData.CENTER;
			th2_gd.horizontalAlignment = SWT.RIGHT;
			
			// The content column fills all the remaining width and height of the second toolbar.
			GridData t2_gd = new GridData();
			t2_gd.verticalAlignment = SWT.FILL;
			t2_gd.grabExcessVerticalSpace = true;
			t2_gd.horizontalAlignment = GridData.FILL;
			t2_gd.grabExcessHorizontalSpace = true;
			GridLayout t2_gl = new GridLayout(1, false);
			t2_gl.verticalSpacing = 0;
			t2_gl.marginRight = 2;
			t2_gl.marginLeft = 0;
			t2_gl.marginWidth = 0;
			t2_gl.marginHeight = 0;
			t2_gl.marginTop = 0;
			t2_gl.marginBottom = 0;
			Composite t2_comp = new Composite(Toolbar2, SWT.DOUBLE_BUFFERED | SWT.TRANSPARENT);
			t2_comp.setLayoutData(t2_gd);
			t2_comp.setLayout(t2_gl);
			
			// Switch-type buttons are 180 px wide and right-aligned within the column; the other
			// buttons use t2b2_gd and fill the width.
			GridData t2b_gd = new GridData();
			t2b_gd.grabExcessHorizontalSpace = true;
			t2b_gd.horizontalAlignment = SWT.RIGHT;
			t2b_gd.heightHint = 32;
			t2b_gd.widthHint = 180;
			
			GridData t2b2_gd = new GridData();
			t2b2_gd.grabExcessHorizontalSpace = true;
			t2b2_gd.horizontalAlignment = GridData.FILL;
			t2b2_gd.heightHint = 32;
			t2b2_gd.verticalAlignment = SWT.TOP;
			t2b2_gd.grabExcessVerticalSpace = false;

			// Same group check and window sequence as the Home menu's add-room entry.
			t2_SB_addView = new StyledButton(t2_comp, SWT.PUSH);
			t2_SB_addView.setText(I18N_Dictionary.getString("NexoVision-Toolbar2-ItemAddView"), 0);
			t2_SB_addView.setLayoutData(t2b2_gd);
			t2_SB_addView.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/new.png"), 0);
			t2_SB_addView.setFont(getFont(10, SWT.NORMAL));
			t2_SB_addView.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_addView.isEnabled()) return;
					if(Home.getCurrentGroup() == null) {
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
						messageBox.setText(I18N_Dictionary.getString("NexoVision-MessageBoxAddRoomQue-Title"));
						messageBox.setMessage(I18N_Dictionary.getString("NexoVision-MessageBoxAddRoomQue-Question"));
						int choiceID = messageBox.open();
						
						switch (choiceID) {
							case SWT.YES:		
								RoomView.BlackOut(true);
								new ManageGroupWindow(shell, null);
								RoomView.BlackOut(true);
								new ManageRoomWindow(shell, null, Home.getCurrentGroup());
								break;
						}
					}
					else {
						RoomView.BlackOut(true);
						new ManageRoomWindow(shell, null, Home.getCurrentGroup());
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_editView = new StyledButton(t2_comp, SWT.PUSH);
			t2_SB_editView.setText(I18N_Dictionary.getString("NexoVision-Toolbar2-ItemEditView"), 0);
			t2_SB_editView.setLayoutData(t2b2_gd);
			t2_SB_editView.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/edit.png"), 0);
			t2_SB_editView.setFont(getFont(10, SWT.NORMAL));
			t2_SB_editView.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_editView.isEnabled()) return;
					RoomView.BlackOut(true);
					new ManageRoomWindow(shell, Home.getCurrentRoom(), null);
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});

			// Created without a mouse listener and disabled; EnableEditMode passes false for it in
			// both modes.
			t2_SB_addSwitch = new StyledButton(t2_comp, SWT.PUSH);
			t2_SB_addSwitch.setFont(getFont(10, SWT.NORMAL));
			t2_SB_addSwitch.setText(I18N_Dictionary.getString("NexoVision-Toolbar2-ItemAddSwitch"));
			t2_SB_addSwitch.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/add.png"), 0);
			t2_SB_addSwitch.setLayoutData(t2b2_gd);
			t2_SB_addSwitch.setEnabled(false, false);
			
			// Each switch-type button below opens ManageSwitchWindow for a new resource of its
			// type, only while enabled and only when a room is open, as the menu entries do.
			t2_SB_swOutput = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swOutput.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swOutput.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwOutput"), 0);
			t2_SB_swOutput.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/wyjscie.png"), 0);
			t2_SB_swOutput.setLayoutData(t2b_gd);
			t2_SB_swOutput.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swOutput.isEnabled()) return;
						if(Home.getCurrentRoom() != null) {
							RoomView.BlackOut(true);
							new ManageSwitchWindow(new Output(), false, null);
						}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_swAnalogOutput = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swAnalogOutput.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swAnalogOutput.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/wyjscie_analogowe.png"), 0);
			t2_SB_swAnalogOutput.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwAnalogOutput"));
			t2_SB_swAnalogOutput.setLayoutData(t2b_gd);
			t2_SB_swAnalogOutput.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swAnalogOutput.isEnabled()) return;
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new AnalogOutput(), false, null);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_swBlind = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swBlind.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swBlind.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwBlind"));
			t2_SB_swBlind.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/roleta.png"), 0);
			t2_SB_swBlind.setLayoutData(t2b_gd);
			t2_SB_swBlind.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swBlind.isEnabled()) return;
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Blind(), false, null);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_swPartition = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swPartition.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swPartition.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwPartition"));
			t2_SB_swPartition.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/partycja.png"), 0);
			t2_SB_swPartition.setLayoutData(t2b_gd);
			t2_SB_swPartition.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swPartition.isEnabled()) return;
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Partition(), false, null);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_swSensor = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swSensor.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swSensor.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwSensor"));
			t2_SB_swSensor.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/czujka.png"), 0);
			t2_SB_swSensor.setLayoutData(t2b_gd);
			t2_SB_swSensor.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swSensor.isEnabled()) return;
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Sensor(), false, null);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_swAnalogSensor = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swAnalogSensor.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swAnalogSensor.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwAnalogSensor"));
			t2_SB_swAnalogSensor.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/czujka_analogowa.png"), 0);
			t2_SB_swAnalogSensor.setLayoutData(t2b_gd);
			t2_SB_swAnalogSensor.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swAnalogSensor.isEnabled()) return;
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new AnalogSensor(), false, null);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_swTermometer = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swTermometer.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swTermometer.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwTermometer"));
			t2_SB_swTermometer.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/termometr.png"), 0);
			t2_SB_swTermometer.setLayoutData(t2b_gd);
			t2_SB_swTermometer.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swTermometer.isEnabled()) return;
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Termometer(), false, null);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_swThermostat = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swThermostat.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swThermostat.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwThermostat"));
			t2_SB_swThermostat.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/termostat.png"), 0);
			t2_SB_swThermostat.setLayoutData(t2b_gd);
			t2_SB_swThermostat.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swThermostat.isEnabled()) return;
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Thermostat(), false, null);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_swLogic = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swLogic.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swLogic.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwLogic"));
			t2_SB_swLogic.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/logika.png"), 0);
			t2_SB_swLogic.setLayoutData(t2b_gd);
			t2_SB_swLogic.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swLogic.isEnabled()) return;
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Logic(), false, null);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_swRGBW = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swRGBW.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swRGBW.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwRGBW"));
			t2_SB_swRGBW.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/rgb.png"), 0);
			t2_SB_swRGBW.setLayoutData(t2b_gd);
			t2_SB_swRGBW.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swRGBW.isEnabled()) return;
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new RGBW(), false, null);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			t2_SB_swDimmer = new StyledButton(t2_comp, SWT.NONE);
			t2_SB_swDimmer.setFont(getFont(10, SWT.NORMAL));
			t2_SB_swDimmer.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/sciemniacz.png"), 0);
			t2_SB_swDimmer.setText(I18N_Dictionary.getString("NexoVision-MenuBar-ItemSwDimmer"));
			t2_SB_swDimmer.setLayoutData(t2b_gd);
			t2_SB_swDimmer.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_swDimmer.isEnabled()) return;
					if(Home.getCurrentRoom() != null) {
						RoomView.BlackOut(true);
						new ManageSwitchWindow(new Dimmer(), false, null);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			// Same scene-widget rules as the two scene menu entries.
			t2_SB_addScene = new StyledButton(t2_comp, SWT.PUSH);
			t2_SB_addScene.setText(I18N_Dictionary.getString("NexoVision-Toolbar2-ItemAddScene"));
			t2_SB_addScene.setLayoutData(t2b2_gd);
			t2_SB_addScene.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/scena.png"), 0);
			t2_SB_addScene.setFont(getFont(10, SWT.NORMAL));
			t2_SB_addScene.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_addScene.isEnabled()) return;
					if(Home.getCurrentRoom() != null && RoomView.MSW == null) {
						RoomView.MSW = new ManageSceneWidget();
						RoomView.MSW.show();
						RoomView.MSW.setCentered();
						RoomView.addToOrder(RoomView.MSW);
						addsceneItem.setEnabled(false);
						addsceneItemC.setEnabled(false);
						B_connect.setEnabled(false,true);
					}
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			// Toggle button that starts and stops polygon drawing on the room view; it reacts on
			// mouseDown, not on mouseUp like the other buttons.
			t2_SB_addPolygon = new StyledButton(t2_comp, SWT.TOGGLE);
			t2_SB_addPolygon.setText(I18N_Dictionary.getString("NexoVision-Toolbar2-ItemAddPolygon"));
			t2_SB_addPolygon.setLayoutData(t2b2_gd);
			t2_SB_addPolygon.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/obszar.png"), 0);
			t2_SB_addPolygon.setFont(getFont(10, SWT.NORMAL));
			t2_SB_addPolygon.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
				}
				
				public void mouseDown(MouseEvent event) {
					if(!t2_SB_addPolygon.isEnabled()) return;
					// When inactive, either the polygon tutorial window opens, if
					// XMLConfig.ShowTutorial4Polygon is set, or drawing starts at once. When
					// active, drawing and shape positioning stop and an unclosed temporary polygon
					// is cleared, as the ESC key does.
					if(!t2_SB_addPolygon.isActive()) {
						if(XMLConfig.ShowTutorial4Polygon) {
							RoomView.BlackOut(true);
							new PolygonTutorialWindow(shell);
						}
						else {
							RoomView.setDrawingPolygon(true);
						}
					}
					else {
						RoomView.setDrawingPolygon(false);
						RoomView.setPositionPolygonShape(false);
						if(!RoomView.isTempPolygonClosed()) {
							RoomView.clearTempPolygon();
				        	RoomView.getComposite().redraw();
						}
					}
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			// Like the eco-charts button, it only shows an information message box.
			t2_SB_IPCam = new StyledButton(t2_comp, SWT.PUSH);
			t2_SB_IPCam.setText(I18N_Dictionary.getString("NexoVision-Toolbar2-ItemIPCams"));
			t2_SB_IPCam.setLayoutData(t2b2_gd);
			t2_SB_IPCam.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/kamery.png"), 0);
			t2_SB_IPCam.setFont(getFont(10, SWT.NORMAL));
			t2_SB_IPCam.addMouseListener(new MouseListener() {
				
				public void mouseUp(MouseEvent event) {
					if(!t2_SB_IPCam.isEnabled()) return;
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_INFORMATION | SWT.OK);
					messageBox.setText(I18N_Dictionary.getString("NexoVision-MessageBoxIPCamsInfo-Title"));
					messageBox.setMessage(I18N_Dictionary.getString("NexoVision-MessageBoxIPCamsInfo-Info"));
					messageBox.open();					
				}
				
				public void mouseDown(MouseEvent event) {
					
				}
				
				public void mouseDoubleClick(MouseEvent event) {}
			});
			
			// The second toolbar's handle is created after its content, and its layout data aligns
			// it to the right, so it sits on the toolbar's outer edge.
			ToolbarHandler th2 = new ToolbarHandler(Toolbar2, 2, true);
			th2.setFont(getFont(8, SWT.BOLD));
			th2.setLayoutData(th2_gd);
			th2.setActive(visibleToolbar2);
			th2.addMouseListener(new ToolbarTwoToggle());
			
			// TOOLBAR 3 -------------------------------------------------------
			Toolbar3 = new Composite(composite, SWT.DOUBLE_BUFFERED | SWT.TRANSPARENT);
			GridData tb3_ex = new GridData();
			tb3_ex.exclude = true;
			Toolbar3.setLayoutData(tb3_ex);
			Toolbar3.setVisible(false);
			// The panel is painted without a shadow: a gray fill from x=4, then white lines on the
			// left edge, the handle divider at x=25, the top edge and at y equal to the height.
			Toolbar3.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					e.gc.setAntialias(SWT.ON);
					e.gc.setInterpolation(SWT.HIGH);
					int shadow_offset = 4;
					e.gc.setAlpha(240);
					e.gc.setBackground(new Color(Display.getCurrent(), COLOR_BKG_GRAY));
					e.gc.fillRectangle(0 + shadow_offset, 0, Toolbar3.getBounds().width, Toolbar3.getBounds().height);
					e.gc.setBackground(new Color(Display.getCurrent(), 255, 255, 255));
					e.gc.setAlpha(160);
					e.gc.fillRectangle(0 + shadow_offset, 0, 2, Toolbar3.getBounds().height);
					e.gc.fillRectangle(21 + shadow_offset, 0, 2, Toolbar3.getBounds().height);
					e.gc.fillRectangle(0 + shadow_offset, 0, Toolbar3.getBounds().width, 2);
					e.gc.fillRectangle(0 + shadow_offset, Toolbar3.getBounds().height, Toolbar3.getBounds().width, 2);
				}
			});
			
			// Two columns as in the first toolbar, with a 6-px left margin and no row spacing.
			GridLayout tb3_gl = new GridLayout();
			tb3_gl.numColumns = 2;
			tb3_gl.marginRight = 0;
			tb3_gl.marginWidth = 0;
			tb3_gl.marginLeft = 6;
			tb3_gl.marginTop = 0;
			tb3_gl.marginBottom = 0;
			tb3_gl.marginHeight = 0;
			tb3_gl.horizontalSpacing = 0;
			tb3_gl.verticalSpacing = 0;
			Toolbar3.setLayout(tb3_gl);
			
			GridData th3_gd = new GridData();
			th3_gd.verticalSpan = 2;
			th3_gd.verticalAlignment = GridData.CENTER;
			th3_gd.horizontalAlignment = SWT.LEFT;
			// Only a handle is added to this toolbar here; its toggle uses the third visibility
			// flag.
			ToolbarHandler th3 = new ToolbarHandler(Toolbar3, 2, false);
			th3.setFont(getFont(8, SWT.BOLD));
			th3.setLayoutData(th3_gd);
			th3.setActive(visibleToolbar3);
			th3.addMouseListener(new ToolbarThreeToggle());
			
			// The menu bar is set and the shell opened only after every widget exists, so the
			// first layout and resize see the complete window.
			shell.setMenuBar(menuBar);
			shell.open();
			
			// asyncExec tasks run on the UI thread in the order they were queued, after the shell
			// is open, so the splash screen is opened before the project load starts.
			display.asyncExec(new Runnable () {
				public void run () {
					splashScreenDialog = new SplashScreenDialog(shell);
					splashScreenDialog.open(I18N_Dictionary.getString("NexoVision-loadingDialog-Title"),
						I18N_Dictionary.getString("NexoVision-loadingDialog-Info"), null, false);
				}
			});
			
			// load the last project once the splash screen is shown
			display.asyncExec(new Runnable () {
				public void run () {
    				try {
    					// The directory comes from the configuration's stored last directory, with
    					// setup used when none is stored.
    					XMLConfig.setProjectDirectory(xmlc.getPLMLastDir());
    					if(XMLConfig.getProjectDirectory()==null) {
    						XMLConfig.setProjectDirectory("setup");
    					}
    					// The project file keeps its name inside that directory, joined with "/";
    					// without a stored one it is "schemat.xml". For example, a stored
    					// directory "setup" loads "setup/schemat.xml".
    					String lastFile = get_file_name_only(XMLProject.getFile());
    					// get_file_name_only drops any directory part of the stored file, so only
    					// the bare name is joined to the project directory.
    					if(lastFile == null || lastFile.equals("")) {
    						lastFile = "schemat.xml";
    					}
    					XMLProject.load(XMLConfig.getProjectDirectory()+"/"+lastFile);
    					try {
	    					// A failure while recalculating image positions is caught on its own,
	    					// so the loaded project is still marked with setOpened(false).
	    					// The room view's resize listener places the images for its size.
	    					RoomView.getComposite().notifyListeners(SWT.Resize, new Event());
	    				} catch (Exception e) {
	    					e.printStackTrace();
	    				}
    					XMLProject.setOpened(false);
    				} catch (Exception e) {
    					e.printStackTrace();
    				}
    				// Reached after both success and failure, because the outer catch only prints,
    				// so the splash screen always closes.
    				splashScreenDialog.close();
				}
			});
			
			// Standard SWT loop: dispatch pending events, and sleep when there are none, until the
			// close listener lets the shell be disposed.
			while (!shell.isDisposed()) {
				if(!display.readAndDispatch()) {
					display.sleep();
				}
			}
			// Disposing the Display frees the remaining operating-system resources it owns before
			// the JVM exits.
			display.dispose();
			
			// Ends the JVM with status 0 even if other threads are still running.
			System.exit(0);
			// ----------------------------------------------------------------
		} catch (Exception e) {
			// Any failure during setup or in the event loop arrives here: the trace is printed,
			// appended to errlog.txt and shown in an exception dialog.
			e.printStackTrace();
			
		 	// The full stack trace is captured as a string for both the log file and the dialog.
		 	Writer writer = new StringWriter();
		 	PrintWriter printWriter = new PrintWriter(writer);
		 	e.printStackTrace(printWriter);
		 	
		 	// Created with the current shell field, which is still null if the failure happened
		 	// before the shell was built.
		 	ExceptionDialog exceptionDialog = new ExceptionDialog(shell);
		 	
		 	// zapisz do errlog
		 	try
		 	{
		 	  // Open an output stream
		 	  File file = new File("errlog.txt");
		 	  // Opened in append mode, so each failure adds one entry to errlog.txt. An entry is
		 	  // the message, then " | ", then the trace; a null message is written as the text
		 	  // null.
		 	  FileWriter filew = new FileWriter(file, true);
		 	  BufferedWriter out = new BufferedWriter(filew);
		 	  // Print a line of text
		 	  out.write("" + e.getMessage() + " | " + writer.toString());
		 	  
		 	  // Close the output stream
		 	  out.close();
		 	}
		 	catch (IOException ex)
		 	{
		 	  ex.printStackTrace();
		 	}
			
		 	// The dialog is opened after the file write, so errlog.txt already holds the trace
		 	// while the dialog is shown.
		 	exceptionDialog.open(e.getMessage(), writer.toString());
		}
	}
	
	/**
	 * Returns null until main has created the shell.
	 */
	public static Shell getShell() {
		return shell;
	}
	
	/**
	 * Places the toolbars over the room view where the toolbar toggles leave them: an open one
	 * 240 px wide inside the room view's edge, a collapsed one showing only its 27-px handle strip.
	 */
	static void placeToolbars() {
		// Both origins are converted to display coordinates and subtracted, which gives the room
		// view's position inside the main composite, where the toolbars live.
		Point room = RoomView.getComposite().toDisplay(0, 0);
		Point main = composite.toDisplay(0, 0);
		// Example: room view at display (100, 50), composite at (96, 46), room 1000x700 gives
		// right 1004, left 4, y 4 and h 700.
		int right = room.x + RoomView.getComposite().getBounds().width - main.x;
		int left = room.x - main.x;
		int y = room.y - main.y;
		int h = RoomView.getComposite().getBounds().height;
		// With those numbers: Toolbar open sits at x=764, collapsed at x=977, leaving its 27-px
		// strip; Toolbar2 open sits at x=4, collapsed at x=-209; both are at y=5 and 698 tall.
		// Toolbar3 is 56 tall and sits 60 px above the composite's bottom.
		Toolbar.setBounds(visibleToolbar ? right - 240 : right - 27, y + 1, 240, h - 2);
		Toolbar2.setBounds(visibleToolbar2 ? left : left - 240 + 27, y + 1, 240, h - 2);
		Toolbar3.setBounds(visibleToolbar3 ? right - 240 : right - 27, composite.getBounds().height - 4 - 56, 240, 56);
		// Z-order: the two side toolbars are raised above the room view, and Toolbar3 above
		// Toolbar because they share the bottom-right corner.
		Toolbar.moveAbove(RoomView.grp);
		Toolbar2.moveAbove(RoomView.grp);
		Toolbar3.moveAbove(Toolbar);
	}
	
	/**
	 * Uses the face name of the shell's first FontData with the given size and style. Each call
	 * creates a new Font, which the caller owns.
	 */
	public static Font getFont(int size, int style) {
		FontData fd = shell.getFont().getFontData()[0];
		return new Font(Display.getCurrent(), fd.getName(), size, style);
	}
	
	/**
	 * True while CTRL is held, as tracked by the display-wide key filters in main.
	 */
	public static boolean getCTRL() {
		return ctrl;
	}
	
	public static boolean getALT() {
		return alt;
	}
	
	/**
	 * Returns the part after the last separator, or null for null. The last backslash is checked
	 * before the last slash: dir/p.xml gives p.xml, a\b/c.xml gives b/c.xml, and p.xml is returned
	 * whole.
	 */
	static String get_file_name_only(String f) {
		if (f != null) {
			int i;
			if (f.lastIndexOf("\\") > -1) {
				i = f.lastIndexOf("\\") + 1;
			}
			else if (f.lastIndexOf("/") > -1) {
				i = f.lastIndexOf("/") + 1;
			}
			else {
				i = 0;
			}

			return f.substring(i);
		}
		else {
			return null;
		}
	}

	/**
	 * true enables every editing menu and popup entry, the switch-type entries and the editing
	 * toolbar buttons; false disables them. Each StyledButton also gets the opposite value as its
	 * second argument.
	 */
	public static void EnableEditMode(boolean enable) {
		newxmlItem.setEnabled(enable);
		loadxmlItem.setEnabled(enable);
		savexmlItem.setEnabled(enable);
		saveasxmlItem.setEnabled(enable);
		addswitchItem.setEnabled(enable);
		addroomItem.setEnabled(enable);
		editroomItem.setEnabled(enable);
		remroomItem.setEnabled(enable);			
		addgroupItem.setEnabled(enable);
		editgroupItem.setEnabled(enable);			
		remgroupItem.setEnabled(enable);
		addsceneItem.setEnabled(enable);
		
		addswitchItemC.setEnabled(enable);
		editroomItemC.setEnabled(enable);
		remroomItemC.setEnabled(enable);
		addsceneItemC.setEnabled(enable);
		
		Iterator<MenuItem> itrsi = switchTypeItem.iterator();
		while(itrsi.hasNext()) {
			itrsi.next().setEnabled(enable);
		}
		
		// Every toolbar button in this block gets (enable, !enable), so both arguments always
		// change together.
		t2_SB_addView.setEnabled(enable,!enable);
		t2_SB_editView.setEnabled(enable,!enable);
			t2_SB_swOutput.setEnabled(enable,!enable);
				t2_SB_swAnalogOutput.setEnabled(enable,!enable);
				t2_SB_swBlind.setEnabled(enable,!enable);
				t2_SB_swPartition.setEnabled(enable,!enable);
				t2_SB_swSensor.setEnabled(enable,!enable);
				t2_SB_swAnalogSensor.setEnabled(enable,!enable);
				t2_SB_swTermometer.setEnabled(enable,!enable);
				t2_SB_swThermostat.setEnabled(enable,!enable);
				t2_SB_swLogic.setEnabled(enable,!enable);
				t2_SB_swRGBW.setEnabled(enable,!enable);
				t2_SB_swDimmer.setEnabled(enable,!enable);
			t2_SB_addScene.setEnabled(enable,!enable);
			t2_SB_IPCam.setEnabled(enable,!enable);
			t2_SB_addPolygon.setEnabled(enable,!enable);
		t_SB_ecoCharts.setEnabled(enable,!enable);
		
	    // These two buttons always get false as the first argument, so editing mode never enables
	    // them.
	    t2_SB_addSwitch.setEnabled(false,!enable);
	    t_SB_Views.setEnabled(false,!enable);
	}

	/**
	 * Closes the communication link, resets the connect button to its disconnected look and label,
	 * and turns editing mode back on.
	 */
	public static void CloseConnection() {
		// ukryj domyslny widok
    	if(Home.getCurrentRoom() != null)
    		RoomView.closeCON();
		
		// Communication.ClosePort is called whatever the connection type and without checking
		// isConnected; port errors and a NullPointerException from it are printed, and the reset
		// below still runs.
		try {
				Communication.ClosePort();
    	} catch (IOException e1) {
			e1.printStackTrace();
		} catch (NoSuchPortException e2) {
			e2.printStackTrace();
		} catch (PortInUseException e3) {
			e3.printStackTrace();
		} catch (UnsupportedCommOperationException e4) {
			e4.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		// The button reset and EnableEditMode(true) run whether or not closing the port succeeded.
		B_connect.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/rozlacz.png"));
		B_connect.setText(NexoVision.I18N_Dictionary.getString("NexoVision-ButtonConnect"));
		B_connect.setActive(false);
    	EnableEditMode(true);
	}
}
