/*
 * Shows a borderless dialog that either edits an existing room (when a room is passed) or creates
 * a new one in the given group, and applies the result to the Home model. The constructor builds
 * every widget, fills the group and order combos from Home, and disables the parent shell until
 * the dialog closes. The fields img, fileName and fitStyle are shared: the browse button and fit
 * combo write them, the preview canvas draws from them, and the Save or Add handler copies them
 * into the room. When both the room and the group are null, the Add/Save button gets no text and
 * no listener.
 */
package gui;

import java.io.File;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import resources.Group;
import resources.Home;
import resources.Room;

public class ManageRoomWindow {
	/**
	 * Static, so every new dialog replaces the layout object held by the previous one.
	 */
	private static GridLayout sh_gl; // new Shell content layout
	/**
	 * gd is used by the name field, gd2 by the browse button, gd3 by both Add/Save and Cancel, and
	 * gd4 by all three combos, so changing one of these affects every control that shares it.
	 */
	private GridData gd, gd2, gd3, gd4; // sh_gl GridData Layout
	private Group CurrentGroup; // Current/Selected Room Group
	private Room CurrentRoom; // Current/Selected Room
	/**
	 * Set either from the edited room's stored image or by the browse button. The canvas paints
	 * nothing while it is null.
	 */
	private Image img = null; // background selected photo
	private Combo Cgroup = null; // selected group
	private Combo Corder = null; // room order combo
	private Combo Cfitstyle = null; // Image fit style combo
	/**
	 * A path relative to the working directory. It stays null until the user browses, and Add
	 * refuses to create a room while it is null.
	 */
	private String fileName; // Room picture File Path
	private Shell shell; // New Shell Object
	private ManageRoomWindow thisMRW; // self reference for listeners
	/**
	 * Index 0 to 3, matching both the order of the Cfitstyle items and the cases in the canvas
	 * paint switch.
	 */
	private int fitStyle = 0; // Image background fitting algorithm
    /**
     * Read once when the class is first loaded, so NexoVision.shell must already exist before this
     * class is used.
     */
    private static Color default_bkg = NexoVision.shell.getBackground(); // background gray (default)
	private Canvas canvas_img; // Canvas for the background image
	/**
	 * Built on the first paint at the shell's size at that moment, and reused on every later
	 * paint.
	 */
	private Image img2 = null; // cached shell background image
	private Button Baddedit; // Add/Save button reference

	public ManageRoomWindow(Shell parent, Room cr, Group gr) {
		thisMRW = this;
		CurrentGroup = gr;
		CurrentRoom = cr;
		// NO_TRIM removes the title bar. NO_BACKGROUND leaves all painting to the paint listener
		// below.
		shell = new Shell(parent, SWT.NO_TRIM | SWT.NO_BACKGROUND);
		// Re-enabled by the Save and Add handlers and again in shellClosed, so every way of
		// closing restores the parent.
		shell.getParent().setEnabled(false);
		shell.setBackgroundMode(4);
		sh_gl = new GridLayout(2, false);
		// The 48-pixel side margins keep widgets inside the painted frame. For example, the frame
		// starts at 32 + 8/2 = 36 and its gray band ends 8 pixels later at 44, leaving 4 pixels
		// before content.
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		shell.setLayout(sh_gl);

		shell.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				if (img2 == null) {
					img2 = new Image(Display.getCurrent(), shell.getSize().x,
							shell.getSize().y);
					// Copies the pixels currently under the shell into the cache first, so the
					// 32-pixel strips at each side that are never painted keep what was behind the
					// dialog.
					e.gc.copyArea(img2, 0, 0);
					GC gc = new GC(img2);
					int corners_r = 0;
					int shadow_offset_x = 8;
					int shadow_offset_y = 8;
		        	int rl_frame_width = 8;
					
					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(), 30,
							30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30,
							30, 30));
					// Eight stacked rectangles, each inset by one more pixel per side, with alpha
					// rising from 16 to 72 in steps of 8. The overlap darkens toward the center to
					// form a soft shadow. corners_r is 0, so the corners are square.
					for (int i = 0; i < shadow_offset_x; i++) {
						gc.setAlpha(16 + (i * 8));
						gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x
								- (32 + 32 + i * 2), shell.getSize().y - i * 2,
								(int) (corners_r * 1.5f),
								(int) (corners_r * 1.5f));
					}

					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(),
							NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(),
							NexoVision.COLOR_BKG_GRAY));
		        	// Frame rectangle inset by half the shadow offset. For a 500-pixel-wide shell
		        	// it starts at x=36 and is 500 - 72 = 428 wide.
		        	gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2, shell
		        	        .getSize().x - (32 + 32 + shadow_offset_x),
		        	        shell.getSize().y - shadow_offset_y, corners_r, corners_r);
		        	gc.setForeground(default_bkg);
		        	gc.setBackground(default_bkg);
		        	// Fills the inside with the default background but leaves 8-pixel gray bands
		        	// at left and right only. In the 500-pixel example the fill starts at x=44 and
		        	// is 412 wide. The fill spans the full height, so no gray band shows at top or
		        	// bottom.
		        	gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y / 2, shell.getSize().x - (32 + 32 + shadow_offset_x) - rl_frame_width * 2,
		        	        shell.getSize().y - shadow_offset_y);
		        	gc.setForeground(new Color(Display.getCurrent(),
							NexoVision.COLOR_BKG_LINES));
		        	gc.setLineWidth(2);
		        	// A 2-pixel outline over the same rectangle as the gray frame.
		        	gc.drawRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2, shell.getSize().x - (32 + 32 + shadow_offset_x),
		        	        shell.getSize().y - shadow_offset_y);
		        	gc.setForeground(default_bkg);
		        	gc.setBackground(default_bkg);
					gc.dispose();
				}
				// Every paint, including the first, only blits the cached image.
				e.gc.drawImage(img2, 0, 0);
			}
		});
		// gd = GridData For Text
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		// gd2 = GridData For Browse Button
		gd2 = new GridData();
		gd2.horizontalSpan = 2;
		gd2.horizontalAlignment = GridData.FILL;
		gd2.heightHint = 32;
		// gd3 = GridData For buttons
		gd3 = new GridData();
		gd3.horizontalAlignment = SWT.RIGHT;
		gd3.widthHint = 80;
		gd3.heightHint = 32;
		gd4 = new GridData();
		gd4.horizontalAlignment = GridData.FILL;
		gd4.grabExcessHorizontalSpace = true;
		GridData gd5 = new GridData();
		gd5.horizontalAlignment = GridData.FILL;
		gd5.grabExcessHorizontalSpace = true;
		gd5.verticalAlignment = SWT.TOP;
		gd5.grabExcessVerticalSpace = false;
		gd5.horizontalSpan = 2;

		GridLayout comp_gl = new GridLayout();
		comp_gl.numColumns = 2;
		comp_gl.marginBottom=0;
		comp_gl.marginTop=0;
		comp_gl.marginLeft=0;
		comp_gl.marginRight=0;
		comp_gl.marginHeight=0;
		comp_gl.marginWidth=0;
		Composite comp = new Composite(shell, SWT.NONE);
		comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		comp.setLayoutData(gd5);
		comp.setLayout(comp_gl);
		
		GridData gd0 = new GridData();
		gd0.horizontalAlignment = GridData.FILL;
		gd0.grabExcessHorizontalSpace = true;
		gd0.horizontalSpan=2;//To align do 2 columns for 1 GridLayout
		Label L_title = new Label(comp, SWT.NONE);
		L_title.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_title.setFont(NexoVision.getFont(10, SWT.BOLD));
		if(CurrentRoom!=null){
			L_title.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-TitleEdit"));
		}else{
			L_title.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-TitleAdd"));
		}
		L_title.setLayoutData(gd0);
		
		Label L_subtitle = new Label(comp, SWT.WRAP);
		L_subtitle.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_subtitle.setFont(NexoVision.getFont(10, SWT.NONE));
		if(CurrentRoom!=null){
			L_subtitle.setText(CurrentRoom.getName());
		}else{
			
			L_subtitle.setText("<"+NexoVision.I18N_Dictionary.getString("ManageRoomWindow-SubTitle-New")+">");
		}
		L_subtitle.setLayoutData(gd0);
		
		GridData gd6 = new GridData();
		gd6.horizontalAlignment = GridData.FILL;
		gd6.grabExcessHorizontalSpace = true;
		gd6.verticalAlignment = SWT.TOP;
		gd6.grabExcessVerticalSpace = false;
		gd6.horizontalSpan = 2;
		GridLayout grp_gl = new GridLayout();
		grp_gl.numColumns = 2;
		org.eclipse.swt.widgets.Group grp = new org.eclipse.swt.widgets.Group(comp, 1);
		grp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		grp.setLayoutData(gd6);
		grp.setLayout(grp_gl);
		//place Group combo
		Label L_group = new Label(grp, SWT.NONE);
		L_group.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_group.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelGroup") + ":");
		L_group.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelGroup-ToolTip"));
		Cgroup = new Combo(grp, SWT.READ_ONLY);
		Cgroup.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		Cgroup.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelGroup-ToolTip"));
		Cgroup.setLayoutData(gd4);
		// Group names are added in the iteration order of the map returned by getGroups().
		Iterator<Group> itrg = Home.getGroups().values().iterator();
		while (itrg.hasNext()) {
			Group tg = itrg.next();
			Cgroup.add(tg.getName());
		}
		// In edit mode the room's own group is preselected, otherwise Home's current group.
		// indexOf matches by name, so the first group with that name wins.
		Group iGroup = Home.getCurrentGroup(); //current Group
		if(cr!=null){
			iGroup = cr.getGroup();
		}
		if (iGroup != null)
			Cgroup.select(Cgroup.indexOf(iGroup.getName()));
		//place Order combo
		Label L_order = new Label(grp, SWT.NONE);
		L_order.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_order.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelOrder") + ":");
		L_order.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelOrder-ToolTip"));
		Corder = new Combo(grp, SWT.READ_ONLY);
		Corder.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		Corder.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelOrder-ToolTip"));
		Corder.setLayoutData(gd4);
		// Entry 0 means append last. Every other entry is the "before" prefix plus the name of a
		// room from any group, with the edited room excluded. The chosen room can therefore lie in
		// a different group than the one chosen.
		Corder.add(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelOrder-OptionLast")); //last option
		itrg = Home.getGroupsInOrder().iterator();
		while (itrg.hasNext()) {
			Iterator<Room> itrr = itrg.next().getRoomsInOrder().iterator();
			while (itrr.hasNext()) {
				Room tmp_room = itrr.next();
				if(tmp_room!=CurrentRoom)
					Corder.add(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelOrder-OptionBefore") + tmp_room.getName());
			}
		}
		//Set order selection
		if(CurrentRoom!=null && Home.getCurrentGroup()!=null){
			int r_id = Home.getCurrentGroup().getRoomsInOrder().indexOf(CurrentRoom);
			r_id++; //next room
			if(r_id<Home.getCurrentGroup().getRoomsInOrder().size()){
				Corder.select(Corder.indexOf( 
						NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelOrder-OptionBefore")+ //string
						Home.getCurrentGroup().getRoomsInOrder().get(r_id).getName())); //next room
			}else{
				Corder.select(0);
			}
		}else{
			Corder.select(0);
		}
		//Place Room Name
		Label L_name = new Label(grp, SWT.NONE);
		L_name.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_name.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelName") + ":");
		L_name.setAlignment(SWT.RIGHT);
		// Final so the Save and Add listeners can read the typed name.
		final Text T_name = new Text(grp, SWT.BORDER);
		T_name.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		T_name.setLayoutData(gd);

		canvas_img = new Canvas(grp, SWT.BORDER);
		canvas_img.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		GridData c_gd = new GridData();
		c_gd.horizontalSpan = 2;
		c_gd.horizontalAlignment = GridData.FILL;
		c_gd.grabExcessHorizontalSpace = true;
		c_gd.widthHint = 320;
		c_gd.heightHint = 200;
		canvas_img.setLayoutData(c_gd);
		// Paints the preview scaled according to fitStyle. Cases 1 and 2 fill the height or width,
		// and case 3 stretches to both. The default branch picks whichever side makes the image
		// cover the canvas, cropping the overflow evenly.
		canvas_img.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {
				if (img != null) {
					double c_w = canvas_img.getBounds().width;
					double c_h = canvas_img.getBounds().height;
					double i_w = img.getBounds().width;
					double i_h = img.getBounds().height;
					// Width-to-height ratios of the image and the canvas decide the default
					// branch.
					double m_img = i_w / i_h;
					double m_can = c_w / c_h;

					double mul = 0;
					double diff = 0;
					e.gc.setAntialias(SWT.ON);
					e.gc.setInterpolation(SWT.HIGH); // high quality interpolation
					switch (fitStyle) {
					case 1:
						// FIT IMAGE TO CANVAS -> HEIGHT
						mul = c_h / i_h;
						diff = (c_w - (i_w * mul)) / 2;
						if (img != null)
							e.gc.drawImage(img, 0, 0, (int) i_w, (int) i_h, (int) diff,
									0, (int) (i_w * mul), (int) c_h);
						break;
					case 2:
						// FIT IMAGE TO CANVAS -> WIDTH
						mul = c_w / i_w;
						diff = (c_h - (i_h * mul)) / 2;
						if (img != null)
							e.gc.drawImage(img, 0, 0, (int) i_w, (int) i_h, 0, (int) diff,
									(int) c_w, (int) (i_h * mul));
						break;
					case 3:
						// STRETCH IMAGE TO CANVAS
						if (img != null)
							e.gc.drawImage(img, 0, 0, (int) i_w, (int) i_h, 0, 0, (int) c_w,
									(int) c_h);
						break;
					default:
						// Example: canvas 320x200 (ratio 1.6) and image 800x400 (ratio 2.0). The
						// ratio test fails, so height is fitted with mul = 200/400 = 0.5. The
						// drawn width is 400 and diff = (320 - 400)/2 = -40, so 40 pixels are
						// cropped per side.
						if (m_img <= m_can) {
							// FIT IMAGE TO CANVAS -> WIDTH
							mul = c_w / i_w;
							diff = (c_h - (i_h * mul)) / 2;
							if (img != null)
								e.gc.drawImage(img, 0, 0, (int) i_w, (int) i_h, 0, (int) diff,
										(int) c_w, (int) (i_h * mul));
						} else {
							// FIT IMAGE TO CANVAS -> HEIGHT
							mul = c_h / i_h;
							diff = (c_w - (i_w * mul)) / 2;
							if (img != null)
								e.gc.drawImage(img, 0, 0, (int) i_w, (int) i_h, (int) diff,
										0, (int) (i_w * mul), (int) c_h);
						}
						break;
					}
				}
			}
		});
		// place browse room img. button
		Button B_img = new Button(grp, SWT.PUSH);
		B_img.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-ButtonBrowseImage"));
		B_img.setLayoutData(gd2);
		B_img.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			@Override
			public void widgetSelected(SelectionEvent arg0) {
				FileDialog dlg = new FileDialog(shell, SWT.OPEN);
				// A relative path, resolved against the working directory.
				dlg.setFilterPath("images/Rooms/");
				String[] filterExt = { "*.jpg;*.png;*.gif;*.bmp", "*.*" };
				dlg.setFilterExtensions(filterExt);
				String chosen = dlg.open();
				if (chosen != null && chosen != "") {
					// The chosen path must contain the working directory. fileName then keeps what
					// follows it and the separator. For example, with working directory /app,
					// choosing /app/images/Rooms/k.png stores images/Rooms/k.png.
					if (!chosen.contains(System.getProperty("user.dir"))) { // Error
																			  // message
																			  // ->
																			  // dir
																			  // problem
						MessageBox messageBox = new MessageBox(thisMRW.shell,
								SWT.ICON_ERROR);
						messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-MessageBoxImageErr2-Title"));
						messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-MessageBoxImageErr2-Info"));
						messageBox.open();
						return;
					} else {
						fileName = chosen.substring(System.getProperty("user.dir")
								.length() + 1);
					}
				}
				// fileName already holds the new path here, before the image is loaded, so it is
				// set even when the load below throws. Cancelling the dialog returns null and
				// skips this block.
				if (chosen != null) {
				try {
					img = new Image(Display.getCurrent(), fileName);
					canvas_img.redraw();
				} catch (Exception e) {
					MessageBox messageBox = new MessageBox(thisMRW.shell,
							SWT.ICON_ERROR);
					messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-MessageBoxImageErr-Title"));
					messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-MessageBoxImageErr-Info"));
					messageBox.open();
					e.printStackTrace();
				}
				}
			}
		});

		Label L_fitstyle = new Label(grp, SWT.NONE);
		L_fitstyle.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_fitstyle.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelFitStyle") + ":");
		L_fitstyle.setAlignment(SWT.RIGHT);
		Cfitstyle = new Combo(grp, SWT.DROP_DOWN | SWT.READ_ONLY);
		Cfitstyle.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		// The item order must stay aligned with the fitStyle values handled in the canvas paint
		// switch: auto crop, height, width, stretch.
		Cfitstyle.setItems(new String[] { NexoVision.I18N_Dictionary.getString("ManageRoomWindow-ComboFitStyle-ItemAutoFitCrop"),
				NexoVision.I18N_Dictionary.getString("ManageRoomWindow-ComboFitStyle-ItemFitHCrop"),
				NexoVision.I18N_Dictionary.getString("ManageRoomWindow-ComboFitStyle-ItemFitWCrop"),
				NexoVision.I18N_Dictionary.getString("ManageRoomWindow-ComboFitStyle-ItemFitHW")});
		// fitStyle is still 0 here. In edit mode it is reselected below from the room's stored
		// value.
		Cfitstyle.select(fitStyle);
		Cfitstyle.setLayoutData(gd4);
		Cfitstyle.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				fitStyle = Cfitstyle.getSelectionIndex();
				canvas_img.redraw();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});
		
		Baddedit = new Button(comp, SWT.PUSH);
		Baddedit.setLayoutData(gd3);
		// Edit mode restores the room's fit style and preview image. When the stored image file
		// does not exist, the room's default image is used for the preview only.
		if (CurrentRoom != null) {
			fitStyle = CurrentRoom.getImageFitStyle();
			Cfitstyle.select(fitStyle);
			// fall back to the default image if the room image file is missing
			if (new File(CurrentRoom.getImage()).exists()) {
				img = new Image(Display.getCurrent(), CurrentRoom.getImage());
			} else {
				img = new Image(Display.getCurrent(), Room.getDefaultImage());
			}
			// set current room name
			T_name.setText(CurrentRoom.getName()); 
			Baddedit.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-ButtonSave"));
			Baddedit.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}
	
				@Override
				public void widgetSelected(SelectionEvent arg0) {
					// Steps run in order: close the room view, optionally clear polygons, clear
					// the home view, take the room out of its group, apply the new settings,
					// insert it into the chosen group, then rebuild the views.
					Room tRoom = CurrentRoom;
					RoomView.close();
					// Asks only when the room has polygons. Any answer other than Yes keeps them.
					if (CurrentRoom.getPolygons().size() > 0) { //ask whether to clear polygons
						MessageBox messageBox = new MessageBox(
								shell, SWT.ICON_WARNING
										| SWT.YES | SWT.NO);
						messageBox
								.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-MessageBoxRemoveQue-Title"));
						messageBox
								.setMessage(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-MessageBoxRemoveQue-Question"));
						switch (messageBox.open()) {
						case SWT.YES:
							tRoom.clearPolygons();
							break;
						default:
							break;
						}
					}
					HomeView.clear();
					// remove from old group, under the old name
					Group iGroup = tRoom.getGroup();
					// The room is removed before reinsertion, so the index of the following room
					// below is computed on a list that no longer contains it.
					iGroup.remRoom(tRoom);
					if (T_name.getText() != null)
						tRoom.setName(T_name.getText());
					// The image changes only when the user browsed during this dialog; otherwise
					// the stored path is kept.
					if (fileName != null) // if img.
											  // selected
											  // change it
						tRoom.setImage(fileName);
					tRoom.setImageFitStyle(fitStyle);
					RoomView.setRoomImage(tRoom.getImage2(), false);
					// add to new group at the selected position
					Group tGroup = Home.getGroupByName(Cgroup.getText()
							.toString());
					// Entry 0 appends last. Otherwise the room is inserted at the current index of
					// the chosen following room, or appended last when that room is not in this group.
					if (Corder.getSelectionIndex() == 0) {
						tGroup.addRoom(tRoom); //Last
					} else {
						// Cuts the "before" prefix off the entry to recover the room name. For
						// example, a 7-character prefix followed by Kitchen leaves Kitchen.
						Room nextRoom = Home
								.getRoomByName(Corder
										.getText()
										.substring(
												NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelOrder-OptionBefore")
														.length()));
						// When the chosen room lies in another group, the room is appended
						// instead.
						if (tGroup.getRoomsInOrder().contains(nextRoom)) {
							tGroup.addRoomInPos(tRoom, tGroup
									.getRoomsInOrder().indexOf(nextRoom));
						} else {
							tGroup.addRoom(tRoom); //Last
						}
					}
					// The group reference is updated after the room is already in the new group's
					// list.
					tRoom.setGroup(tGroup);
					HomeView.create();
					NexoVision.shell.layout();
					// The dialog re-enables the parent itself before closing. shellClosed does the
					// same again.
					RoomView.open(CurrentRoom);
					shell.getParent().setEnabled(true);
					shell.close();
				}
			});
		} else if (CurrentGroup != null) {// new room create
			Baddedit.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-ButtonAdd"));
			Baddedit.addSelectionListener(new SelectionListener() {
				@Override
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}

				@Override
				public void widgetSelected(SelectionEvent arg0) {
					// A new room needs an image chosen through the browse button. Without one,
					// only the error box below is shown and the dialog stays open.
					if (fileName != null) {
						Group tGroup = Home.getGroupByName(Cgroup.getText()
								.toString());
						// The room is built with its group, but it appears in the group's order
						// only through the explicit add calls below.
						Room tRoom = new Room(tGroup);
						if (T_name.getText() != null)
							tRoom.setName(T_name.getText());
						if (fileName != null)
							tRoom.setImage(fileName);
						tRoom.setImageFitStyle(fitStyle);
						HomeView.clear();
						// Placement follows the same rules as in Save: entry 0 appends, another
						// entry inserts before that room if it is in this group, otherwise
						// appends.
						if (Corder.getSelectionIndex() == 0) {
							tGroup.addRoom(tRoom); //Last
						} else {
							Room nextRoom = Home
									.getRoomByName(Corder
											.getText()
											.substring(
													NexoVision.I18N_Dictionary.getString("ManageRoomWindow-LabelOrder-OptionBefore")
															.length()));
							if (tGroup.getRoomsInOrder().contains(nextRoom)) {
								tGroup.addRoomInPos(tRoom, tGroup
										.getRoomsInOrder()
										.indexOf(nextRoom));
							} else {
								tGroup.addRoom(tRoom); //Last
							}
						}
						// The new room becomes Home's current room and is shown at once.
						Home.setCurrentRoom(tRoom);
						HomeView.create();
						RoomView.change(Home.getCurrentRoom());
						shell.getParent().setEnabled(true);
						shell.close();
					} else {// add failure cause no image is in place
						MessageBox messageBox = new MessageBox(shell,
								SWT.ICON_ERROR | SWT.RETRY);
						messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-MessageBoxAddErr-Title"));
						messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-MessageBoxAddErr-Info"));
						messageBox.open();
					}
				}
			});
		}

		Button Bcancel = new Button(comp, SWT.PUSH);
		Bcancel.setLayoutData(gd3);
		Bcancel.setText(NexoVision.I18N_Dictionary.getString("ManageRoomWindow-ButtonCancel"));
		// Cancel changes nothing in the model. Re-enabling the parent is left to shellClosed.
		Bcancel.addSelectionListener(new SelectionListener() {
			@Override
			public void widgetSelected(SelectionEvent arg0) {
				shell.close();
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}
		});

		shell.addShellListener(new ShellListener() {
			@Override
			public void shellIconified(ShellEvent arg0) {
			}

			@Override
			public void shellDeiconified(ShellEvent arg0) {
			}

			@Override
			public void shellDeactivated(ShellEvent arg0) {
			}

			@Override
			public void shellClosed(ShellEvent arg0) {
				shell.getParent().setEnabled(true);
				// Deferred with asyncExec so the blackout is lifted only after the close event has
				// been processed.
				NexoVision.display.asyncExec(new Runnable() {
					public void run() {
						RoomView.BlackOut(false);
					}
				});
			}

			@Override
			public void shellActivated(ShellEvent arg0) {
			}
		});

		comp.layout();
		// pack sizes the shell to its content before centering it. For a main shell at x=100 that
		// is 1000 wide and a dialog 400 wide, x = (1000 - 400)/2 + 100 = 400.
		shell.pack();
		shell.setLocation((NexoVision.getShell().getBounds().width - shell.getBounds().width)/2 + NexoVision.getShell().getBounds().x, 
						(NexoVision.getShell().getBounds().height - shell.getBounds().height)/2 + NexoVision.getShell().getBounds().y);
		// Pressing Enter activates Add or Save.
		shell.setDefaultButton(Baddedit);
		shell.open();
	}
}
