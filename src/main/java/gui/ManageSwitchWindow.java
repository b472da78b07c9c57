/*
 * Builds and shows a borderless popup for adding or editing one switch in a room, painted with its
 * own shadowed frame and, when editing, an arrow pointing at the clicked spot. The constructor
 * does all the work: it lays out up to three image slots, the icon size, the room and the name,
 * plus fields that exist only for StateSwitch, Blind, Thermostat, Logic and Scene switches. It
 * then wires the button handlers and places the shell relative to the given point. Paths the user
 * picks stay in the Images list until Save or Add hands them to a switch. The main shell is
 * disabled while the popup is open, and the closing paths re-enable it.
 */
package gui;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;

import resources.AnalogSensor;
import resources.Blind;
import resources.Home;
import resources.Logic;
import resources.Room;
import resources.Scene;
import resources.Sensor;
import resources.StateSwitch;
import resources.Switch;
import resources.Termometer;
import resources.Thermostat;

/**
 * One instance per opened popup; nothing outside the constructor touches its fields, so the
 * widgets and listeners built there carry all of its behaviour.
 */
public class ManageSwitchWindow {
	private Shell	      shell;
	
	/**
	 * The switch being edited or, in add mode, the fresh switch that the Add button fills in and
	 * places in a room.
	 */
	private Switch	      iSwitch;
	/**
	 * Image path per slot, in the same order as iCanvas; only slots whose switch has an image get
	 * an entry, so a two-image switch holds indexes 0 and 1.
	 */
	private ArrayList<String> Images	  = null;
	/**
	 * Fixed at three slots; a switch with more images than that shows only the first three.
	 */
	private Label[]	      iIMGLabel;
	private Canvas[]	      iCanvas;
	private Button	      B_IconNameUen;
	private Button	      Bedit;
	private Button	      Badd;
	private Button	      invlogic;
	private Combo	      roomCombo;
	private Combo	      iconSizeCombo;
	private Composite	Comp;
	private Composite	comp2;
	private Text	      iconname;
	/**
	 * source, min, max, event, reaction, action and invlogic are created only when the switch is
	 * of the matching subclass and stay null otherwise, so every use is guarded by the same
	 * isInstance check.
	 */
	private Text	      source;
	private Text	      event;
	private Text	      reaction;
	private Text	      action;
	private Text	      min;
	private Text	      max;
	/**
	 * Scene action fields, read in list order when the scene is saved or added.
	 */
	private ArrayList<Text> actions;
	/**
	 * Room that was current when the popup opened; Save removes the switch from here before adding
	 * it to the room chosen in the combo.
	 */
	private Room	      iRoom;
	
	private GridLayout    sh_gl;
	
	/**
	 * True when the popup sits to the right of the anchor point, so the arrow is drawn on its left
	 * edge. Set by the placement code before open and read by the first paint.
	 */
	private boolean	      right	  = true;
	/**
	 * Vertical shift of the arrow in pixels, so it still points at the anchor after the popup is
	 * moved up to fit on the display.
	 */
	private int	       arrow_offset = 0;
	
	/**
	 * Read once when the class loads, so NexoVision.shell must exist before the first popup is
	 * built.
	 */
	private static Color  default_bkg  = NexoVision.shell.getBackground();
	
	/**
	 * Background picture built on the first paint and reused by every later paint, so right and
	 * arrow_offset must be final before the shell opens.
	 */
	private Image	      img = null;
	
	private ToolTip	      tip = null;
	
	/**
	 * Shared by all popups: the browse button stores the last chosen folder here and the next
	 * dialog opens there when no usable image is set.
	 */
	private static String lastIconFolder = "images/Ikonki";
	
	/**
	 * sw is the switch to show, Edit selects edit mode (Save, Remove, Add as new) over add mode,
	 * and position is the anchor point for the arrow, or null to centre the popup on the main
	 * shell.
	 */
	public ManageSwitchWindow(Switch sw, boolean Edit, Point position) {
		
		iSwitch = sw;
		Images = new ArrayList<String>(3);
		iIMGLabel = new Label[3];
		iCanvas = new Canvas[3];
		
		// Blocks input to the main window while the popup is open; Save, Add, Remove, Cancel and
		// the shellClosed listener each turn it back on.
		NexoVision.shell.setEnabled(false);
		// NO_TRIM drops the title bar and NO_BACKGROUND leaves clearing to the paint listener,
		// which draws the whole surface itself.
		shell = new Shell(NexoVision.shell, SWT.NO_TRIM | SWT.NO_BACKGROUND);
		shell.getParent().setEnabled(false);
		shell.setBackgroundMode(4);
		
		sh_gl = new GridLayout();
		sh_gl.numColumns = 2;
		// The 48 px side margins keep the widgets inside the inner panel, which starts 32 + 4 + 8
		// = 44 px from each side edge.
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		
		shell.setLayout(sh_gl);
		
		shell.addPaintListener(new PaintListener(){
			
			public void paintControl (PaintEvent e) {
				// Built only once, at the shell's size at that moment.
				if (img == null) {
					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					// Starts from what the paint GC currently holds, so the 32 px gutters outside
					// the frame show those pixels rather than a fill colour.
					e.gc.copyArea(img, 0, 0);
					
					GC gc = new GC(img);
					
					// corners_r of 0 gives square corners; the shadow and panel drawing below
					// depend on the 8 px offsets and the 8 px frame width.
					int corners_r = 0;
					int shadow_offset_x = 8;
					int shadow_offset_y = 8;
					int rl_frame_width = 8;
					
					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					
					// Eight passes, each 1 px smaller on every side, with alpha rising from 16 to
					// 72, so the shadow darkens toward the panel. Both branches draw the same
					// rectangle; only the arrow and the strip below depend on the side.
					for (int i = 0; i < shadow_offset_x; i++) {
						gc.setAlpha(16 + i * 8);
						if (right)
							gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x - (64 + i * 2), shell.getSize().y - i * 2, (int) (corners_r * 1.5f), (int) (corners_r * 1.5f));
						else
							gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x - (64 + i * 2), shell.getSize().y - i * 2, (int) (corners_r * 1.5f), (int) (corners_r * 1.5f));
					}
					
					// The arrow and its shadow are drawn only in edit mode; in add mode the popup
					// has no anchor arrow.
					if (Edit) {
						for (int i = 0; i < shadow_offset_x; i++) {
							Path pth = new Path(Display.getCurrent());
							// Arrow on the left edge with its tip near x = 2, base at x = 34 and
							// spanning y 20 to 52; with arrow_offset 140 that span becomes 160 to
							// 192.
							if (right) {
								pth.moveTo(i + 2, 36 + arrow_offset);
								pth.lineTo(32 - i + 2, 20 + i + arrow_offset);
								pth.lineTo(32 - i + 2, 52 - i + arrow_offset);
							}
							else {
								pth.moveTo(shell.getBounds().width - i - 2, 36 + arrow_offset);
								pth.lineTo(shell.getBounds().width - (i + 32) - 2, 20 + i + arrow_offset);
								pth.lineTo(shell.getBounds().width - (i + 32) - 2, 52 - i + arrow_offset);
							}
							pth.close();
							gc.setAlpha(16 + i * 8);
							gc.fillPath(pth);
						}
					}
					
					// Gray panel inset by half the shadow offset, that is 4 px from the top and 36
					// px from each side.
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					if (right)
						gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y, corners_r, corners_r);
					else
						gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y, corners_r, corners_r);
					
					// Leaves only an 8 px gray frame on the left and right, filling the middle
					// with the main window's background.
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					if (right)
						gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x) - rl_frame_width * 2, shell.getSize().y - shadow_offset_y);
					else
						gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x) - rl_frame_width * 2, shell.getSize().y - shadow_offset_y);
					
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					// A 2 px border around the gray panel.
					gc.drawRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y);
					
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					// Arrow body filled gray with a white outline, drawn over the shadow passes
					// above.
					if (Edit) {
						Path pth2 = new Path(Display.getCurrent());
						if (right) {
							pth2.moveTo(6, 36 + arrow_offset);
							pth2.lineTo(38, 20 + arrow_offset);
							pth2.lineTo(38, 52 + arrow_offset);
						}
						else {
							pth2.moveTo(shell.getBounds().width - 4 - 2, 36 + arrow_offset);
							pth2.lineTo(shell.getBounds().width - 32 - 4 - 2, 20 + arrow_offset);
							pth2.lineTo(shell.getBounds().width - 32 - 4 - 2, 52 + arrow_offset);
						}
						pth2.close();
						gc.fillPath(pth2);
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
						gc.drawPath(pth2);
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						
						// A 4 px gray strip just inside the panel edge on the arrow side, over the
						// whole inner height, painted over the border line drawn above.
						if (right)
							gc.fillRectangle(32 + shadow_offset_x / 2 + 1, 0 + shadow_offset_y / 2 + 1, 4, shell.getSize().y - shadow_offset_y - 2);
						else
							gc.fillRectangle(shell.getSize().x - (32 + shadow_offset_x / 2) - 5, 0 + shadow_offset_y / 2 + 1, 4, shell.getSize().y - shadow_offset_y - 2);
						
					}
					
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					gc.dispose();
					
				}
				
				// Every paint, the first included, only copies the cached picture onto the shell.
				e.gc.drawImage(img, 0, 0);
			}
		});
		
		GridData gd0 = new GridData();
		gd0.horizontalAlignment = GridData.FILL;
		gd0.grabExcessHorizontalSpace = true;
		// Used by both title lines.
		gd0.horizontalSpan = 3;
		
		Label L_title = new Label(shell, SWT.NORMAL);
		L_title.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_title.setFont(NexoVision.getFont(10, SWT.BOLD));
		if (Edit)
			L_title.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-TitleEdit"));
		else
			L_title.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-TitleAdd"));
		L_title.setLayoutData(gd0);
		
		Label L_subtitle = new Label(shell, SWT.WRAP);
		L_subtitle.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_subtitle.setFont(NexoVision.getFont(10, SWT.NORMAL));
		
		if (Edit)
			L_subtitle.setText(iSwitch.getSourceType() + ": " + iSwitch.getName());
		else
			L_subtitle.setText(iSwitch.getSourceType() + ": <" + NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-SubTitle-New") + ">");
		L_subtitle.setLayoutData(gd0);
		
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.heightHint = 32;
		
		GridData _gd = new GridData();
		_gd.horizontalAlignment = GridData.FILL;
		_gd.grabExcessHorizontalSpace = true;
		_gd.heightHint = 32;
		_gd.minimumWidth = 100;
		
		GridData gd1 = new GridData();
		gd1.horizontalAlignment = GridData.FILL;
		gd1.grabExcessHorizontalSpace = true;
		gd1.widthHint = 100;
		
		GridData gd2 = new GridData();
		gd2.horizontalAlignment = GridData.CENTER;
		gd2.widthHint = 4;
		
		GridData gd3 = new GridData();
		gd3.horizontalAlignment = GridData.FILL;
		gd3.grabExcessHorizontalSpace = true;
		gd3.minimumHeight = 24;
		
		GridData gd4 = new GridData();
		gd4.horizontalAlignment = SWT.FILL;
		gd4.grabExcessHorizontalSpace = true;
		gd4.verticalAlignment = SWT.TOP;
		gd4.grabExcessVerticalSpace = false;
		gd4.horizontalSpan = 2;
		
		GridData gd5 = new GridData();
		gd5.horizontalAlignment = SWT.FILL;
		gd5.grabExcessHorizontalSpace = true;
		gd5.horizontalSpan = 2;
		gd5.heightHint = 40;
		
		GridData gd6 = new GridData();
		gd6.horizontalAlignment = SWT.FILL;
		gd6.grabExcessHorizontalSpace = true;
		gd6.horizontalSpan = 2;
		
		GridData gd7 = new GridData();
		gd7.horizontalAlignment = SWT.LEFT;
		gd7.grabExcessHorizontalSpace = false;
		gd7.horizontalSpan = 2;
		gd7.heightHint = 24;
		
		GridData gd8 = new GridData();
		gd8.horizontalAlignment = SWT.CENTER;
		gd8.grabExcessHorizontalSpace = false;
		gd8.horizontalSpan = 3;
		gd8.heightHint = 32;
		
		GridData canv_gd = new GridData();
		// Each image slot is a 78 x 78 canvas.
		canv_gd.widthHint = 78;
		canv_gd.heightHint = 78;
		canv_gd.horizontalAlignment = GridData.CENTER;
		
		Group grp = new Group(shell, 1);
		grp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		grp.setLayoutData(gd6);
		grp.setLayout(new GridLayout(2, false));
		
		GridLayout comp_gl = new GridLayout();
		comp_gl.numColumns = 3;
		
		Comp = new Composite(grp, SWT.NONE);
		Comp.setLayoutData(gd4);
		Comp.setLayout(comp_gl);
		
		// First pass: one caption per slot, enabled only when the switch has an image for that
		// slot.
		Iterator<String> itri = iSwitch.getImages().iterator();
		
		for (int i = 0; i < 3; i++) {
			iIMGLabel[i] = new Label(Comp, SWT.NORMAL);
			iIMGLabel[i].setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			iIMGLabel[i].setAlignment(SWT.CENTER);
			iIMGLabel[i].setLayoutData(gd1);
			// State names are fetched with 1-based indexes, so slot 0 shows state 1.
			if (StateSwitch.class.isInstance(iSwitch))
				iIMGLabel[i].setText(((StateSwitch) iSwitch).getStateName(i + 1));
			else
				iIMGLabel[i].setText("---");
			
			// The iterator only counts images here; the paths are read in the second pass.
			if (itri.hasNext()) {
				iIMGLabel[i].setEnabled(true);
				itri.next();
			}
			else {
				iIMGLabel[i].setEnabled(false);
				iIMGLabel[i].setVisible(false);
			}
		}
		// A switch with fewer than two images shows no caption at all.
		if (iSwitch.getImages().size() < 2)
			iIMGLabel[0].setVisible(false);
		
		// Second pass builds the canvases. Canvas 0 is always visible, and canvas i is hidden when
		// the switch has i images or fewer.
		itri = iSwitch.getImages().iterator();
		for (int i = 0; i < 3; i++) {
			if (i == 0)
				iCanvas[i] = new Canvas(Comp, SWT.NONE);
			else {
				iCanvas[i] = new Canvas(Comp, SWT.NONE);
				if (i > iSwitch.getImages().size() - 1)
					iCanvas[i].setVisible(false);
			}
			
			iCanvas[i].setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			iCanvas[i].setLayoutData(canv_gd);
			
			final int ii = i;
			
			// Only slots with an image get an Images entry and the paint and click listeners, so a
			// listener's ii always indexes an existing entry.
			if (itri.hasNext()) {
				String ifile = itri.next();
				
				// A path that no longer exists on disk is swapped for the switch default image.
				if (new File(ifile).exists())
					Images.add(i, ifile);
				else
					Images.add(i, Switch.getDefaultImage());
				
				iCanvas[i].addPaintListener(new PaintListener() {
					public void paintControl (PaintEvent e) {
						
						// The file is reloaded on every paint and disposed after drawing, so a
						// path changed by either dialog appears on the next redraw.
						Image img = new Image(Display.getCurrent(), Images.get(ii));
						
						if (img != null) {
							double i_w = img.getBounds().width;
							double i_h = img.getBounds().height;
							double c_w = iCanvas[ii].getBounds().width;
							double c_h = iCanvas[ii].getBounds().height;
							// Draws a square scaled to the shorter canvas side, less 4 px on each
							// side. For a 90 x 78 canvas min is 78, so the image lands at (10, 4)
							// with size 70 x 70.
							double min = Math.min(c_w, c_h);
							
							e.gc.setAntialias(SWT.ON);
							e.gc.setInterpolation(SWT.HIGH);
							e.gc.drawImage(img, 0, 0, (int) i_w, (int) i_h, (int) ((c_w - min) / 2) + 4, (int) ((c_h - min) / 2) + 4, (int) min - 8, (int) min - 8);
							img.dispose();
						}
					}
				});
				// Each visible image slot acts as a button that opens the file dialog for that one
				// slot.
				iCanvas[i].setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ToolTipIcon-Info"));
				iCanvas[i].addMouseListener(new MouseListener() {
					public void mouseDown (MouseEvent mouseEvent) {}
					
					// Clicking a slot replaces only that slot's image. The dialog opens in the
					// folder of the current file, found by cutting at the last slash or backslash. A folder
					// outside the working directory falls back to images/Ikonki, and a default or
					// missing image falls back to lastIconFolder.
					public void mouseUp (MouseEvent mouseEvent) {
						if (iSwitch != null) {
							String filterExt[] = { "*.jpg;*.png;*.gif;*.bmp", "*.*" };
							String filterNames[] = { "*.jpg;*.png;*.gif;*.bmp", "*.*" };
							
							NexoVision.FileLoadDialog.setFilterExtensions(filterExt);
							NexoVision.FileLoadDialog.setFilterNames(filterNames);
						}
						
						if (Images.get(ii) != null && !Images.get(ii).contains(Switch.getDefaultImage()) && new File(Images.get(ii)).exists()) {
							String tmp_path = Images.get(ii).substring(0, Math.max(Images.get(ii).lastIndexOf('\\'), Images.get(ii).lastIndexOf('/')));
							if (!tmp_path.contains(System.getProperty("user.dir")))
								tmp_path = "images/Ikonki";
							NexoVision.FileLoadDialog.setFilterPath(tmp_path);
							NexoVision.FileLoadDialog.setFileName(Images.get(ii));
						}
						else {
							NexoVision.FileLoadDialog.setFilterPath(lastIconFolder);
							NexoVision.FileLoadDialog.setFileName("");
						}
						
						String fileName = NexoVision.FileLoadDialog.open();
						
						if (fileName != null) {
							try {
								Images.set(ii, fileName);
								iCanvas[ii].redraw();
							}
							catch (Exception e) {
								
								MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
								messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxImageErr-Title"));
								messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxImageErr-Info"));
								messageBox.open();
								
								e.printStackTrace();
							}
						}
						
						shell.update();
						shell.redraw();
					}
					
					public void mouseDoubleClick (MouseEvent mouseEvent) {}
					
				});
			}
		}
		
		// Picks one file and, when the switch defines file name suffixes, fills every slot from
		// files that differ only in that suffix.
		final Button browseIMGsButton = new Button(Comp, SWT.PUSH);
		browseIMGsButton.setLayoutData(gd8);
		browseIMGsButton.setText(" " + NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ButtonBrowseImages") + " ");
		browseIMGsButton.addSelectionListener(new SelectionListener() {
			
			public void widgetDefaultSelected (SelectionEvent selectionEvent) {}
			
			public void widgetSelected (SelectionEvent selectionEvent) {
				if (iSwitch != null) {
					// Unlike a single-slot click, this uses the switch's own filter lists.
					NexoVision.FileLoadDialog.setFilterExtensions(iSwitch.getFDFilterExtensions());
					NexoVision.FileLoadDialog.setFilterNames(iSwitch.getFDFilterNames());
				}
				
				// Same start folder rule as a slot click, but based on slot 0.
				if (Images.get(0) != null && !Images.get(0).contains(Switch.getDefaultImage()) && new File(Images.get(0)).exists()) {
					String tmp_path = Images.get(0).substring(0, Math.max(Images.get(0).lastIndexOf('\\'), Images.get(0).lastIndexOf('/')));
					if (!tmp_path.contains(System.getProperty("user.dir")))
						tmp_path = "images/Ikonki";
					NexoVision.FileLoadDialog.setFilterPath(tmp_path);
					NexoVision.FileLoadDialog.setFileName(Images.get(0));
				}
				else {
					NexoVision.FileLoadDialog.setFilterPath(lastIconFolder);
					NexoVision.FileLoadDialog.setFileName("");
				}
				
				String fileName = NexoVision.FileLoadDialog.open();
				
				if (fileName != null) {
					// Folder of the chosen file, cut at its last slash or backslash; anything
					// outside the working directory is stored as images/Ikonki.
					lastIconFolder = fileName.substring(0, Math.max(fileName.lastIndexOf('\\'), fileName.lastIndexOf('/')));
					if (!lastIconFolder.contains(System.getProperty("user.dir")))
						lastIconFolder = "images/Ikonki";
					
					try {
						// The slot count comes from the switch, not from Images, so it matches the
						// number of canvases that got an entry.
						int imgs = iSwitch.getImages().size();
						HashMap<String, String[]> suf = iSwitch.getFileNameSufixes();
						
						// Without a suffix map only slot 0 changes.
						if (suf.isEmpty()) {
							Images.set(0, fileName);
							iCanvas[0].redraw();
						}
						else {
							
							// Text between the last underscore and the first dot in the whole
							// path, so for lamp_on.png the suffix is on. A suffix that is not a
							// map key changes nothing.
							String suffix = fileName.substring(fileName.lastIndexOf('_') + 1, fileName.indexOf('.'));
							System.out.println("SUFFIX = " + suffix);
							if (suf.containsKey(suffix)) {
								String[] sufs = suf.get(suffix);
								// Rebuilds the path with the suffix for each slot: if on maps to
								// {off, on}, slots 0 and 1 get lamp_off.png and lamp_on.png, and a
								// file that does not exist gives that slot the default image.
								for (int im = 0; im < imgs; im++) {
									String file = fileName.substring(0, fileName.lastIndexOf('_') + 1) + sufs[im] + fileName.substring(fileName.indexOf('.'));
									System.out.println("FILE: " + file);
									
									if (file != null && new File(file).exists())
										Images.set(im, file);
									else
										Images.set(im, Switch.getDefaultImage());
									iCanvas[im].redraw();
								}
								
							}
						}
					}
					catch (Exception e) {
						
						MessageBox messageBox = new MessageBox(shell, SWT.ICON_ERROR);
						messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxImageErr-Title"));
						messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxImageErr-Info"));
						messageBox.open();
						
						e.printStackTrace();
					}
				}
				
				shell.update();
				shell.redraw();
			}
			
		});
		
		Label L_iconsize = new Label(grp, SWT.NORMAL);
		L_iconsize.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_iconsize.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelIconSize"));
		
		// Read-only combo with four sizes at indexes 0 to 3; the index itself is what the switch
		// stores.
		iconSizeCombo = new Combo(grp, SWT.NORMAL | SWT.READ_ONLY);
		iconSizeCombo.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		iconSizeCombo.setLayoutData(gd3);
		iconSizeCombo.setEnabled(true);
		
		iconSizeCombo.add(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ComboIconSize-ItemMini"), 0);
		iconSizeCombo.add(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ComboIconSize-ItemSmall"), 1);
		iconSizeCombo.add(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ComboIconSize-ItemMid"), 2);
		iconSizeCombo.add(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ComboIconSize-ItemBig"), 3);
		// The switch's stored size index picks the entry directly, so it must be between 0 and 3
		// to show a selection.
		iconSizeCombo.select(iSwitch.getIconSize());
		
		Label L_room = new Label(grp, SWT.NORMAL);
		L_room.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_room.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelView") + ":");
		L_room.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelView-ToolTip"));
		
		roomCombo = new Combo(grp, SWT.NORMAL | SWT.READ_ONLY);
		roomCombo.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		roomCombo.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelView-ToolTip"));
		roomCombo.setLayoutData(gd3);
		// Lists every room of every group by name; Save and Add later look the room up again by
		// the selected text.
		Iterator<resources.Group> itrg = Home.getGroups().values().iterator();
		while (itrg.hasNext()) {
			Iterator<Room> itrr = itrg.next().getRooms().values().iterator();
			while (itrr.hasNext())
				roomCombo.add(itrr.next().getName());
		}
		// Preselects the current room; with no current room nothing is selected.
		iRoom = Home.getCurrentRoom();
		if (iRoom != null)
			roomCombo.select(roomCombo.indexOf(iRoom.getName()));
		
		Label L_iconname = new Label(grp, SWT.NORMAL);
		L_iconname.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_iconname.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelName") + ":");
		L_iconname.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelName-ToolTip"));
		
		iconname = new Text(grp, SWT.BORDER);
		iconname.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		iconname.setLayoutData(gd3);
		iconname.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelName-ToolTip"));
		
		// Mirrors the switch's flag for showing its name under the icon.
		B_IconNameUen = new Button(grp, SWT.CHECK);
		B_IconNameUen.setText(" " + NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-CheckButtonLabelUnderIcon"));
		B_IconNameUen.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-CheckButtonLabelUnderIcon-ToolTip"));
		B_IconNameUen.setLayoutData(gd7);
		B_IconNameUen.setSelection(iSwitch.getIconNameUEn());
		
		// The extra fields below are added in this order and only for their subclass, so a switch
		// can get several blocks if it is of more than one of these types.
		if (StateSwitch.class.isInstance(iSwitch)) {
			Label L_srcname = new Label(grp, SWT.NORMAL);
			L_srcname.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			L_srcname.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelSource") + ":");
			L_srcname.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelSource-ToolTip"));
			source = new Text(grp, SWT.BORDER);
			source.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
			source.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelSource-ToolTip"));
			source.setLayoutData(gd3);
		}
		
		if (Blind.class.isInstance(iSwitch)) {
			invlogic = new Button(grp, SWT.CHECK);
			invlogic.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelInvLogic-ToolTip"));
			invlogic.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelInvLogic"));
			invlogic.setLayoutData(gd7);
		}
		
		if (Thermostat.class.isInstance(iSwitch)) {
			Label L_minname = new Label(grp, SWT.NORMAL);
			L_minname.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			L_minname.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelTempMin") + ":");
			L_minname.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelTempMin-ToolTip"));
			min = new Text(grp, SWT.BORDER);
			min.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
			min.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelTempMin-ToolTip"));
			min.setLayoutData(gd3);
			
			Label L_maxname = new Label(grp, SWT.NORMAL);
			L_maxname.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			L_maxname.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelTempMax") + ":");
			L_maxname.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelTempMax-ToolTip"));
			max = new Text(grp, SWT.BORDER);
			max.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
			max.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelTempMax-ToolTip"));
			max.setLayoutData(gd3);
		}
		
		if (Logic.class.isInstance(iSwitch)) {
			Label L_event = new Label(grp, SWT.NORMAL);
			L_event.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			L_event.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelEvent") + ":");
			L_event.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelEvent-ToolTip"));
			event = new Text(grp, SWT.BORDER);
			event.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
			event.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelEvent-ToolTip"));
			event.setLayoutData(gd3);
			
			Label L_reaction = new Label(grp, SWT.NORMAL);
			L_reaction.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			L_reaction.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelReaction") + ":");
			L_reaction.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelReaction-ToolTip"));
			reaction = new Text(grp, SWT.BORDER);
			reaction.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
			reaction.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelReaction-ToolTip"));
			reaction.setLayoutData(gd3);
			
			Label L_action = new Label(grp, SWT.NORMAL);
			L_action.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			L_action.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelAction") + ":");
			L_action.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelAction-ToolTip"));
			action = new Text(grp, SWT.BORDER);
			action.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
			action.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelAction-ToolTip"));
			action.setLayoutData(gd3);
		}
		
		// Scene action rows, one label and text field per command.
		if (Scene.class.isInstance(iSwitch)) {
			// When a MSW object exists its command list fills the rows, numbered from 1.
			if (RoomView.MSW != null) {
				int i = 1;
				actions = new ArrayList<Text>();
				Iterator<String> itrs = RoomView.MSW.getCommands().iterator();
				while (itrs.hasNext()) {
					String tmp_cmd = itrs.next();
					Label L_action = new Label(grp, SWT.NORMAL);
					L_action.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					L_action.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelSceneAction") + " " + i + ":");
					Text tmp_text = new Text(grp, SWT.BORDER);
					tmp_text.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
					tmp_text.setLayoutData(gd3);
					tmp_text.setText(tmp_cmd);
					actions.add(tmp_text);
					i++;
				}
			}
			else {
				int i = 1;
				actions = new ArrayList<Text>();
				// Otherwise each selected switch in the current room gives a row with its
				// reconstruction command, skipping scenes, thermometers and both sensor kinds.
				Iterator<Switch> itrs = Home.getCurrentRoom().getSwitches().values().iterator();
				while (itrs.hasNext()) {
					Switch tmp_switch = itrs.next();
					if (tmp_switch.getWidget().getSelection() && !Scene.class.isInstance(tmp_switch) && !Termometer.class.isInstance(tmp_switch) && !Sensor.class.isInstance(tmp_switch) && !AnalogSensor.class.isInstance(tmp_switch)) {
						Label L_action = new Label(grp, SWT.NORMAL);
						L_action.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						L_action.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelSceneAction") + " " + i + "(" + tmp_switch.getName() + "):");
						Text tmp_text = new Text(grp, SWT.BORDER);
						tmp_text.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
						tmp_text.setLayoutData(gd3);
						tmp_text.setText(tmp_switch.getReconstructionCommand());
						actions.add(tmp_text);
						i++;
					}
				}
				
			}
		}
		
		// Edit mode copies the switch's current values into the fields; null values leave a field
		// empty.
		if (Edit) {
			
			if (StateSwitch.class.isInstance(iSwitch)) {
				if (iSwitch.getId() != null) source.setText(iSwitch.getId());
			}
			if (iSwitch.getName() != null) iconname.setText(iSwitch.getName());
			
			if (Blind.class.isInstance(iSwitch)) invlogic.setSelection(((Blind) iSwitch).isLogicInverted());
			
			if (Thermostat.class.isInstance(iSwitch)) {
				// Min and max are shown as plain number text, which the Save check then has to
				// accept.
				min.setText(((Thermostat) iSwitch).getMin() + "");
				max.setText(((Thermostat) iSwitch).getMax() + "");
			}
			
			if (Logic.class.isInstance(iSwitch)) {
				if (((Logic) iSwitch).getEvent() != null) event.setText(((Logic) iSwitch).getEvent());
			}
			if (Logic.class.isInstance(iSwitch)) {
				if (((Logic) iSwitch).getReaction() != null) reaction.setText(((Logic) iSwitch).getReaction());
			}
			if (Logic.class.isInstance(iSwitch)) {
				if (((Logic) iSwitch).getAction() != null) action.setText(((Logic) iSwitch).getAction());
			}
			
			// In edit mode the scene's stored actions get their own rows, and actions is
			// reassigned so only these rows are read when saving.
			if (Scene.class.isInstance(iSwitch)) {
				int i = 0;
				actions = new ArrayList<Text>();
				Iterator<String> itra = ((Scene) iSwitch).getActions().iterator();
				while (itra.hasNext()) {
					Label L_action = new Label(grp, SWT.NORMAL);
					L_action.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-LabelSceneAction") + " " + i + ":");
					Text tmp_text = new Text(grp, SWT.BORDER);
					tmp_text.setLayoutData(gd3);
					tmp_text.setText(itra.next());
					actions.add(tmp_text);
					i++;
				}
			}
			
			GridLayout comp2_gl = new GridLayout();
			// Four columns for Save, Remove, Add as new and Cancel, laid out in the order the
			// buttons are created.
			comp2_gl.numColumns = 4;
			
			comp2 = new Composite(shell, SWT.NONE);
			comp2.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			comp2.setLayoutData(gd5);
			comp2.setLayout(comp2_gl);
			
			// Bedit is created before Brem, so Save sits to the left of Remove.
			Bedit = new Button(comp2, SWT.PUSH);
			Button Brem = new Button(comp2, SWT.PUSH);
			Brem.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ButtonRemove"));
			Brem.setLayoutData(gd);
			Brem.addSelectionListener(new SelectionListener() {
				
				public void widgetDefaultSelected (SelectionEvent selectionEvent) {}
				
				public void widgetSelected (SelectionEvent selectionEvent) {
					// Nothing is removed unless the user answers Yes.
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.YES | SWT.NO);
					messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxRemoveQue-Title"));
					messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxRemoveQue-Question"));
					switch (messageBox.open()) {
					case SWT.YES:
						// Removal runs later on the UI thread, after the message box and this
						// handler have returned.
						NexoVision.display.asyncExec(new Runnable() {
							
							public void run () {
								// The widget is hidden and disposed before the switch leaves the
								// current room and the view order, and only then is the popup
								// closed.
								Switch tSwitch = iSwitch;
								tSwitch.getWidget().hide();
								tSwitch.getWidget().dispose();
								RoomView.getComposite().redraw();
								Home.getCurrentRoom().remSwitch(tSwitch);
								RoomView.removeFromOrder(tSwitch);
								shell.getParent().setEnabled(true);
								shell.close();
							}
						});
						break;
					case SWT.NO:
						break;
					}
				}
			});
			
			Bedit.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ButtonSave"));
			Bedit.setLayoutData(gd);
			Bedit.addSelectionListener(new SelectionListener() {
				
				public void widgetDefaultSelected (SelectionEvent selectionEvent) {}
				
				// Checks the input first and returns with an error box, keeping the popup open,
				// before anything on the switch changes.
				public void widgetSelected (SelectionEvent selectionEvent) {
					boolean incorrect = false; // missing or invalid input
					
					// Room named by the combo; the switch ends up in this room even if it came
					// from another one.
					Room tRoom = Home.getRoomByName(roomCombo.getText().toString());
					
					// A state switch needs a non-empty source.
					if (StateSwitch.class.isInstance(iSwitch)) {
						if (source.getText() == null || source.getText().equals("")) incorrect = true;
					}
					
					if (Thermostat.class.isInstance(iSwitch)) {
						// Min and max must be non-empty and match an optional sign, digits and an
						// optional fraction, with at least one digit.
						if (min.getText() == null || min.getText().equals("") || !min.getText().matches("[\\-\\+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
							incorrect = true;
						}
						if (max.getText() == null || max.getText().equals("") || !max.getText().matches("[\\-\\+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) {
							incorrect = true;
						}
					}
					
					// Reads as (name taken by another switch in the target room) or incorrect;
					// keeping the switch's own name in the same room passes.
					if (tRoom.getSwitches().containsKey(iconname.getText()) && tRoom.getSwitches().get(iconname.getText()) != iSwitch || incorrect) {
						if (incorrect) {
							MessageBox messageBox = new MessageBox(shell, SWT.ABORT | SWT.ICON_ERROR);
							messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxSaveErr2-Title"));
							messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxSaveErr2-Info"));
							messageBox.open();
							return;
						}
						MessageBox messageBox = new MessageBox(shell, SWT.ABORT | SWT.ICON_ERROR);
						messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxSaveErr-Title"));
						messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxSaveErr-Info"));
						messageBox.open();
						return;
					}
					
					// The slot paths chosen in the popup replace the switch's images.
					iSwitch.clearImages();
					iSwitch.loadImages(Images);
					
					// The switch leaves its room under its old name and event, before they change,
					// so saving into the same room re-adds it without keeping an extra entry.
					iRoom.remSwitch(iSwitch);
					
					// An empty name leaves the old name in place.
					if (iconname.getText() != null && !iconname.getText().equals("")) iSwitch.setName(iconname.getText());
					else incorrect = true;
					
					if (StateSwitch.class.isInstance(iSwitch)) {
						if (source.getText() != null && !source.getText().equals("")) ((StateSwitch) iSwitch).setSource(source.getText());
					}
					
					if (Blind.class.isInstance(iSwitch)) ((Blind) iSwitch).setInvertedLogic(invlogic.getSelection());
					
					if (Thermostat.class.isInstance(iSwitch)) {
						if (min.getText() != null && !min.getText().equals("") && min.getText().matches("[\\-\\+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) ((Thermostat) iSwitch).setMin(Float.parseFloat(min.getText()));
						if (max.getText() != null && !max.getText().equals("") && max.getText().matches("[\\-\\+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) ((Thermostat) iSwitch).setMax(Float.parseFloat(max.getText()));
					}
					
					if (Logic.class.isInstance(iSwitch)) {
						if (event.getText() != null && !event.getText().equals("")) ((Logic) iSwitch).setEvent(event.getText());
					}
					if (Logic.class.isInstance(iSwitch)) {
						if (reaction.getText() != null && !reaction.getText().equals("")) ((Logic) iSwitch).setReaction(reaction.getText());
					}
					if (Logic.class.isInstance(iSwitch)) {
						if (action.getText() != null && !action.getText().equals("")) ((Logic) iSwitch).setAction(action.getText());
					}
					
					// Actions are rebuilt from the text fields in row order.
					if (Scene.class.isInstance(iSwitch)) {
						((Scene) iSwitch).clearActions();
						Iterator<Text> itrt = actions.iterator();
						while (itrt.hasNext())
							((Scene) iSwitch).addAction(itrt.next().getText());
					}
					
					// Combo index 0 to 3 stored as the icon size.
					iSwitch.setIconSize(iconSizeCombo.getSelectionIndex());
					iSwitch.setIconNameUEn(B_IconNameUen.getSelection());
					
					// Queued now but run after this handler returns, so the switch is already in
					// tRoom and the view has switched when it updates and repositions.
					NexoVision.display.asyncExec(new Runnable() {
						public void run () {
							iSwitch.update(null, true);
							iSwitch.updatePosition();
						}
					});
					
					// Adding to the target room, making it current and showing it happen before
					// the popup closes.
					tRoom.addSwitch(iSwitch);
					Home.setCurrentRoom(tRoom);
					Home.setCurrentGroup(tRoom.getGroup());
					RoomView.change(tRoom);
					
					// Redraws the widget of the group that now holds the switch, looked up by
					// group name.
					HomeView.getGroupWidgetByName(Home.getCurrentRoom().getGroup().getName()).getSRV().redraw();
					shell.getParent().setEnabled(true);
					shell.close();
				}
			});
		}
		else {
			
			// Add mode has only Add and Cancel.
			GridLayout comp2_gl = new GridLayout();
			comp2_gl.numColumns = 2;
			
			comp2 = new Composite(shell, SWT.NONE);
			comp2.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			comp2.setLayoutData(gd5);
			comp2.setLayout(comp2_gl);
		}
		
		// In edit mode this button saves a new copy and leaves the edited switch as it was.
		Badd = new Button(comp2, SWT.PUSH);
		if (Edit)
			Badd.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ButtonAddAsNew"));
		else
			Badd.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ButtonAdd"));
		if (Edit) Badd.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ButtonAddAsNew-ToolTip"));
		if (Edit)
			Badd.setLayoutData(_gd);
		else
			Badd.setLayoutData(gd);
		Badd.addSelectionListener(new SelectionListener() {
			
			public void widgetDefaultSelected (SelectionEvent selectionEvent) {}
			
			// Values from the fields go into a switch first and the room check comes last; an
			// error box returns and keeps the popup open.
			public void widgetSelected (SelectionEvent selectionEvent) {
				boolean incorrect = false;
				
				if (Edit) {
					
					Switch tSwitch = null;
					try {
						// Copies need a no-argument constructor in the switch's class; a failure
						// here only prints the trace, leaving tSwitch null.
						tSwitch = iSwitch.getClass().newInstance();
					}
					catch (InstantiationException e) {
						e.printStackTrace();
					}
					catch (IllegalAccessException e) {
						e.printStackTrace();
					}
					catch (IllegalArgumentException e) {
						e.printStackTrace();
					}
					catch (SecurityException e) {
						e.printStackTrace();
					}
					
					tSwitch.clearImages();
					// A clone, so the new switch does not share the popup's list with later edits.
					tSwitch.loadImages((ArrayList<String>) Images.clone());
					// A copy is placed at relative point (50, 50) instead of at the original's
					// spot.
					tSwitch.setPositionRelatively(new Point(50, 50));
					
					if (StateSwitch.class.isInstance(tSwitch)) {
						if (source.getText() != null && !source.getText().equals("")) ((StateSwitch) tSwitch).setSource(source.getText());
						else incorrect = true;
					}
					if (iconname.getText() != null && !iconname.getText().equals("")) tSwitch.setName(iconname.getText());
					else incorrect = true;
					
					if (Blind.class.isInstance(tSwitch)) ((Blind) tSwitch).setInvertedLogic(invlogic.getSelection());
					
					if (Thermostat.class.isInstance(tSwitch)) {
						// Min and max must pass the same number pattern used by Save: -12.5, 5.
						// and .5 pass, while an empty field or abc sets incorrect.
						if (min.getText() != null && !min.getText().equals("") && min.getText().matches("[\\-\\+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) ((Thermostat) tSwitch).setMin(Float.parseFloat(min.getText()));
						else incorrect = true;
						if (max.getText() != null && !max.getText().equals("") && max.getText().matches("[\\-\\+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) ((Thermostat) tSwitch).setMax(Float.parseFloat(max.getText()));
						else incorrect = true;
					}
					
					if (Logic.class.isInstance(tSwitch)) {
						if (event.getText() != null && !event.getText().equals("")) ((Logic) tSwitch).setEvent(event.getText());
					}
					if (Logic.class.isInstance(tSwitch)) {
						if (reaction.getText() != null && !reaction.getText().equals("")) ((Logic) tSwitch).setReaction(reaction.getText());
					}
					if (Logic.class.isInstance(tSwitch)) {
						if (action.getText() != null && !action.getText().equals("")) ((Logic) tSwitch).setAction(action.getText());
					}
					
					if (Scene.class.isInstance(tSwitch)) {
						((Scene) tSwitch).clearActions();
						Iterator<Text> itrt = actions.iterator();
						while (itrt.hasNext())
							((Scene) tSwitch).addAction(itrt.next().getText());
					}
					
					tSwitch.setIconSize(iconSizeCombo.getSelectionIndex());
					tSwitch.setIconNameUEn(B_IconNameUen.getSelection());
					
					Room tRoom = Home.getRoomByName(roomCombo.getText().toString());
					
					// Any switch with this name in the target room blocks the copy, the original
					// included, so Add as new needs a new name or another room.
					if (tRoom.getSwitches().containsKey(tSwitch.getName()) || incorrect) {
						if (incorrect) {
							MessageBox messageBox = new MessageBox(shell, SWT.ABORT | SWT.ICON_ERROR);
							messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxAddErr2-Title"));
							messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxAddErr2-Info"));
							messageBox.open();
							return;
						}
						MessageBox messageBox = new MessageBox(shell, SWT.ABORT | SWT.ICON_ERROR);
						messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxAddErr-Title"));
						messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxAddErr-Info"));
						messageBox.open();
						return;
					}
					
					// The copy joins the chosen room and that room is shown; the original stays
					// where it was.
					tRoom.addSwitch(tSwitch);
					
					RoomView.change(tRoom);
				}
				else {
					// Add mode fills the switch given to the constructor instead of a copy.
					iSwitch.clearImages();
					iSwitch.loadImages((ArrayList<String>) Images.clone());
					// The new switch goes where the room view was last clicked, or at relative
					// point (50, 50) when no click is stored.
					if (RoomView.LastClickPosition == null)
						iSwitch.setPositionRelatively(new Point(50, 50));
					else
						iSwitch.setPosition(RoomView.LastClickPosition);
					
					if (StateSwitch.class.isInstance(iSwitch)) {
						if (source.getText() != null && !source.getText().equals("")) ((StateSwitch) iSwitch).setSource(source.getText());
						else incorrect = true;
					}
					if (iconname.getText() != null && !iconname.getText().equals("")) iSwitch.setName(iconname.getText());
					else incorrect = true;
					
					if (Blind.class.isInstance(iSwitch)) ((Blind) iSwitch).setInvertedLogic(invlogic.getSelection());
					
					if (Thermostat.class.isInstance(iSwitch)) {
						if (min.getText() != null && !min.getText().equals("") && min.getText().matches("[\\-\\+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) ((Thermostat) iSwitch).setMin(Float.parseFloat(min.getText()));
						else incorrect = true;
						if (max.getText() != null && !max.getText().equals("") && max.getText().matches("[\\-\\+]?([0-9]+\\.?[0-9]*|\\.[0-9]+)")) ((Thermostat) iSwitch).setMax(Float.parseFloat(max.getText()));
						else incorrect = true;
					}
					if (Logic.class.isInstance(iSwitch)) {
						if (event.getText() != null && !event.getText().equals("")) ((Logic) iSwitch).setEvent(event.getText());
					}
					if (Logic.class.isInstance(iSwitch)) {
						if (reaction.getText() != null && !reaction.getText().equals("")) ((Logic) iSwitch).setReaction(reaction.getText());
					}
					if (Logic.class.isInstance(iSwitch)) {
						if (action.getText() != null && !action.getText().equals("")) ((Logic) iSwitch).setAction(action.getText());
					}
					
					if (Scene.class.isInstance(iSwitch)) {
						((Scene) iSwitch).clearActions();
						Iterator<Text> itrt = actions.iterator();
						while (itrt.hasNext())
							((Scene) iSwitch).addAction(itrt.next().getText());
						// After the scene takes its actions, MSW is cleared and disposed.
						if (RoomView.MSW != null) {
							RoomView.MSW.clearSwitches();
							RoomView.MSW.dispose();
						}
					}
					
					iSwitch.setIconSize(iconSizeCombo.getSelectionIndex());
					iSwitch.setIconNameUEn(B_IconNameUen.getSelection());
					
					Room tRoom = Home.getRoomByName(roomCombo.getText().toString());
					
					// The values are already written to the switch here, so a rejected attempt
					// leaves them on it while the popup stays open for correction.
					if (tRoom.getSwitches().containsKey(iSwitch.getName()) || incorrect) {
						if (incorrect) {
							MessageBox messageBox = new MessageBox(shell, SWT.ABORT | SWT.ICON_ERROR);
							messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxAddErr2-Title"));
							messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxAddErr2-Info"));
							messageBox.open();
							return;
						}
						MessageBox messageBox = new MessageBox(shell, SWT.ABORT | SWT.ICON_ERROR);
						messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxAddErr-Title"));
						messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-MessageBoxAddErr-Info"));
						messageBox.open();
						return;
					}
					
					tRoom.addSwitch(iSwitch);
					
					RoomView.change(tRoom);
				}
				
				// Reached only after a successful add; every error path returned earlier.
				shell.getParent().setEnabled(true);
				shell.close();
			}
		});
		
		Button Bcancel = new Button(comp2, SWT.PUSH);
		Bcancel.setText(NexoVision.I18N_Dictionary.getString("ManageSwitchWindow-ButtonCancel"));
		Bcancel.setLayoutData(gd);
		Bcancel.addSelectionListener(new SelectionListener() {
			
			public void widgetDefaultSelected (SelectionEvent selectionEvent) {}
			
			// Closes without reading any field, leaving the switch unchanged.
			public void widgetSelected (SelectionEvent selectionEvent) {
				shell.getParent().setEnabled(true);
				shell.close();
			}
		});
		
		shell.addShellListener(new ShellListener() {
			
			public void shellActivated (ShellEvent shellEvent) {
				
			}
			
			// Runs for every close, so the main shell is enabled even when the popup closes
			// another way; the room view's blackout is cleared later on the UI thread.
			public void shellClosed (ShellEvent shellEvent) {
				if (shell.getParent() != null) shell.getParent().setEnabled(true);
				
				NexoVision.display.asyncExec(new Runnable() {
					public void run () {
						RoomView.BlackOut(false);
					}
				});
			}
			
			public void shellDeactivated (ShellEvent shellEvent) {}
			
			public void shellDeiconified (ShellEvent shellEvent) {}
			
			public void shellIconified (ShellEvent shellEvent) {}
			
		});
		
		// Widgets are laid out and the shell packed before placement, so the size used below is
		// final.
		Comp.layout(true, true);
		comp2.layout();
		
		shell.pack();
		
		// Without an anchor the popup is centred on the main shell: a 1200 px wide shell at x =
		// 100 and a 400 px popup give x = (1200 - 400) / 2 + 100 = 500.
		if (position == null) {
			shell.setLocation((NexoVision.getShell().getBounds().width - shell.getBounds().width) / 2 + NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height - shell.getBounds().height) / 2 + NexoVision.getShell().getBounds().y);
		}
		else {
			// If the popup would pass the display's right edge it goes to the left of the anchor,
			// its right edge 80 px short of it: anchor x 1800 and width 400 give x = 1320.
			if (position.x + shell.getBounds().width > NexoVision.display.getBounds().width) {
				if (position.y + shell.getBounds().height > NexoVision.display.getBounds().height) {
					// arrow_offset is the bottom overflow plus 20 px. Anchor y 900, height 300 and
					// display height 1080 give 120 + 20 = 140, and the shell moves up by 140 to y
					// = 760, so its bottom sits 20 px above the display edge and the arrow still
					// points at y 936.
					arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					// The arrow needs 32 + 20 + 8 = 60 px below its offset inside the shell.
					// Height 200 and anchor y 1050 give offset 190, and 250 > 200, so the anchor
					// moves up by 50 to 1000 and the offset becomes 140.
					if (arrow_offset + 32 + 20 + 8 > shell.getBounds().height) {
						// The caller's Point is changed in place.
						position.y -= arrow_offset + 32 + 20 + 8 - shell.getBounds().height;
						arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					}
					// Shell y is the anchor y minus the same overflow that set arrow_offset.
					shell.setLocation(position.x - 80 - shell.getBounds().width, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
				}
				else {
					arrow_offset = 0;
					shell.setLocation(position.x - 80 - shell.getBounds().width, position.y);
				}
				// The arrow is now drawn on the right edge, pointing back at the anchor.
				right = false;
				shell.update();
			}
			else {
				// Same vertical fit as above, with the popup to the right of the anchor.
				if (position.y + shell.getBounds().height > NexoVision.display.getBounds().height) {
					arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					if (arrow_offset + 32 + 20 + 8 > shell.getBounds().height) {
						position.y -= arrow_offset + 32 + 20 + 8 - shell.getBounds().height;
						arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					}
					shell.setLocation(position.x, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
				}
				else {
					arrow_offset = 0;
					
					shell.setLocation(position.x, position.y);
				}
				// Left-edge arrow; the paint listener reads this on its first run.
				right = true;
				shell.update();
			}
		}
		
		// Enter triggers Save in edit mode and Add in add mode.
		if (Edit)
			shell.setDefaultButton(Bedit);
		else
			shell.setDefaultButton(Badd);
		
		// Opening triggers the first paint, which builds the cached background from the final
		// right and arrow_offset.
		shell.open();
	}
}
