/*
 * Builds a borderless popup for changing, in one step, every selected switch in the current room:
 * icon size, whether a label shows under the icon, and which view holds it. The constructor
 * disables the main shell, fills three combos whose index 0 means "no change", adds the buttons,
 * then either centres the popup or places it beside a given point. It also sets right and
 * arrow_offset there, before shell.open. The paint listener builds the frame, shadow and optional
 * pointer arrow into one cached image on its first run, from those two values. In edit mode,
 * Remove deletes the selected switches and Save applies the chosen values. Every way of closing
 * re-enables the parent shell.
 */
package gui;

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
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import resources.Group;
import resources.Home;
import resources.Room;
import resources.Switch;

public class ManageMultiSwitchWindow {
	
	// Widgets
	private Shell shell;
	/**
	 * viewCombo picks the target view, iconSizeCombo the icon size, labelCombo the label-under-icon
	 * flag; index 0 in each means leave that property unchanged.
	 */
	private Combo viewCombo, iconSizeCombo, labelCombo;
	/**
	 * Holds the row of buttons in its own three-column grid, which spans both shell columns.
	 */
	private Composite comp2;
	/**
	 * Set by Save to the current room; moved switches are taken out of this room.
	 */
	private Room iRoom;
	
	// GridLayouts
	private GridLayout sh_gl;
	
	// Graphics Context
	private boolean right = true;
	/**
	 * Vertical shift in pixels of the pointer arrow, together with right, which is true when the
	 * popup sits to the right of the point and the arrow is on the left edge. Both are set during
	 * positioning.
	 */
	private int arrow_offset = 0;
	/**
	 * Static, so it is read once when the class is first used; NexoVision.shell must already exist
	 * by then.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	/**
	 * Null until the first paint. After that every paint reuses it, so later changes to right or
	 * arrow_offset would not show.
	 */
	private Image img = null;
	
	/**
	 * Kept as a field so it can be made the default button at the end; it is created only in edit
	 * mode.
	 */
	private Button Bedit;
	
	/**
	 * With Edit false, only Cancel is offered and no arrow is drawn; a null position centres the
	 * popup over the main shell.
	 */
	public ManageMultiSwitchWindow(final Switch sw, final boolean Edit, Point position) {		
		
		// Disables the main NexoVision shell while this window is open
		NexoVision.shell.setEnabled(false);
		
		// NO_BACKGROUND leaves all painting of the popup area to the paint listener below.
		shell = new Shell(NexoVision.shell, SWT.NO_TRIM | SWT.NO_BACKGROUND);
		shell.getParent().setEnabled(false);
		shell.setText(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-Title"));
		shell.setBackgroundMode(4);
			
		// Shell Gridlayout
		sh_gl = new GridLayout();
		sh_gl.numColumns = 2;
		// The 48-pixel side margins keep the widgets inside the framed panel, which starts 36
		// pixels in; the outer 32-pixel band holds the arrow.
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		shell.setLayout(sh_gl);
		// Provisional only: pack later recomputes the size from the layout before positioning.
		shell.setSize(200,320);
		
		shell.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if(img == null)
				{
					// The image matches the shell size and starts as a copy of what the paint GC
					// holds, so the translucent layers blend over it.
					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					e.gc.copyArea(img, 0, 0);
					
					GC gc = new GC(img);
					int corners_r = 0;
					int shadow_offset_x = 8;
					int shadow_offset_y = 8;
					int rl_frame_width = 8;
					
					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(),30,30,30));
					gc.setBackground(new Color(Display.getCurrent(),30,30,30));
					// Eight stacked layers, each inset by i and 2i narrower, with alpha rising
					// from 16 to 72. For example, i=0 covers x=32 at width w-64, and i=7 covers
					// x=39 at width w-78, giving a shadow that darkens inward.
					for(int i = 0; i < shadow_offset_x; i++)
					{
						gc.setAlpha(16+i*8);
						if(right) gc.fillRoundRectangle(32+i , 0+i, shell.getSize().x - (64+i*2), shell.getSize().y-i*2, (int)(corners_r*1.5f), (int)(corners_r*1.5f));
						else gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x - (64+i*2), shell.getSize().y-i*2, (int)(corners_r*1.5f), (int)(corners_r*1.5f));
					}
					if(Edit)
					{
						// Arrow shadow, narrowed pass by pass: on the left, the tip is at x=i+2
						// and the base at x=34-i spans y=20+i to 52-i, all shifted by
						// arrow_offset.
						for(int i = 0; i < shadow_offset_x; i++)
						{
							Path pth;	
							pth = new Path(Display.getCurrent());
							if(right)
							{
								pth.moveTo(i+2, 36+arrow_offset);
								pth.lineTo(32-i+2, 20+i+arrow_offset);
								pth.lineTo(32-i+2, 52-i+arrow_offset);
							}
							else
							{
								pth.moveTo(shell.getBounds().width-i-2, 36+arrow_offset);
								pth.lineTo(shell.getBounds().width-(i+32)-2, 20+i+arrow_offset);
								pth.lineTo(shell.getBounds().width-(i+32)-2, 52-i+arrow_offset);
							}
							pth.close();
							gc.setAlpha(16+i*8);
							gc.fillPath(pth);
						}
					}
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					// The panel body sits at (36,4), size w-72 by h-8, inside the shadow.
					if(right) gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);
					else gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// Filling the inside with the default background, 8 pixels in from each side,
					// leaves two 8-pixel gray bands as a side frame.
					if(right) gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x)-(rl_frame_width*2), shell.getSize().y-shadow_offset_y);
					else gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x)-(rl_frame_width*2), shell.getSize().y-shadow_offset_y);
					gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					gc.drawRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x), shell.getSize().y-shadow_offset_y);
					gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					if(Edit)
					{
						Path pth;
						pth = new Path(Display.getCurrent());
						if(right)
						{
							pth.moveTo(6, 36+arrow_offset);
							pth.lineTo(36+2, 20+arrow_offset);
							pth.lineTo(36+2, 52+arrow_offset);
						}
						else
						{
							pth.moveTo(shell.getBounds().width-4-2, 36+arrow_offset);
							pth.lineTo(shell.getBounds().width-32-4-2, 20+arrow_offset);
							pth.lineTo(shell.getBounds().width-32-4-2, 52+arrow_offset);
						}
						pth.close();
						
						gc.fillPath(pth);
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
						gc.drawPath(pth);
						gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
						gc.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
						if(right) gc.fillRectangle(32+shadow_offset_x/2+1, 0+shadow_offset_y/2+1, 4, shell.getSize().y-shadow_offset_y-2);
						else gc.fillRectangle(shell.getSize().x-(32+shadow_offset_x/2)-5, 0+shadow_offset_y/2+1, 4, shell.getSize().y-shadow_offset_y-2);
					}
					
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					gc.dispose();
				}
				// Each paint just blits the cached image.
				e.gc.drawImage(img, 0, 0);
				return;
			}
		});
		
		// LayoutData definition
		GridData gd0 = new GridData();
		gd0.horizontalSpan = 3;
		final Label L_type = new Label(shell, SWT.NONE);
		L_type.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_type.setText(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-Title"));
		L_type.setLayoutData(gd0);
		
		GridData gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.widthHint = 72;
		gd.heightHint = 32;
		
		GridData gd1 = new GridData();
		gd1.horizontalAlignment = SWT.FILL;
		gd1.grabExcessHorizontalSpace = true;
		gd1.widthHint = 100;
		
		GridData gd2 = new GridData();
		gd2.horizontalAlignment = GridData.CENTER;
		gd2.widthHint = 4;
		
		GridData gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL;
		gd3.grabExcessHorizontalSpace = true;
		gd3.minimumHeight = 24;
		
		GridData gd4 = new GridData();
		gd4.horizontalAlignment = SWT.FILL;
		gd4.grabExcessHorizontalSpace = true;
		gd4.verticalAlignment = SWT.TOP;
		gd4.grabExcessVerticalSpace = false;
		gd4.horizontalSpan = 2;
		
		GridData gd5 = new GridData();
		gd5.horizontalAlignment = SWT.BOTTOM;
		gd5.grabExcessHorizontalSpace = false;
		gd5.horizontalSpan = 2;
		gd5.heightHint = 40;
		
		// Labels and combos
		Label L_iconsize = new Label(shell, SWT.NONE);
		L_iconsize.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_iconsize.setText(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-LabelIconSize") + ":");
		
		iconSizeCombo = new Combo(shell, SWT.READ_ONLY);
		iconSizeCombo.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		iconSizeCombo.setLayoutData(gd3);
		iconSizeCombo.setEnabled(true);
		// Order matters: Save stores index-1, so Mini gives 0, Small 1, Mid 2 and Big 3.
		iconSizeCombo.add("<" + NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ComboIconSize-ItemNoChange") + ">", 0);
		iconSizeCombo.add(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ComboIconSize-ItemMini"), 1);
		iconSizeCombo.add(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ComboIconSize-ItemSmall"), 2);
		iconSizeCombo.add(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ComboIconSize-ItemMid"), 3);
		iconSizeCombo.add(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ComboIconSize-ItemBig"), 4);
		iconSizeCombo.select(0);
		
		Label L_iconname = new Label(shell, SWT.NONE);
		L_iconname.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_iconname.setText(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-LabelLabelUnderIcon") + ":");
		
		labelCombo = new Combo(shell, SWT.READ_ONLY);
		labelCombo.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		labelCombo.setLayoutData(gd3);
		labelCombo.setEnabled(true);
		// Save maps index 1 to true and 2 to false.
		labelCombo.add("<" + NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ComboLabelUnderIcon-ItemNoChange") + ">", 0);
		labelCombo.add(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ComboLabelUnderIcon-ItemYes"), 1);
		labelCombo.add(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ComboLabelUnderIcon-ItemNo"), 2);
		labelCombo.select(0);
		
		Label L_room = new Label(shell, SWT.NONE);
		L_room.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_room.setText(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-LabelView") + ":");
		
		viewCombo = new Combo(shell, SWT.READ_ONLY);
		viewCombo.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		viewCombo.setLayoutData(gd3);
		viewCombo.add("<" + NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ComboView-ItemNoChange") + ">");
		// Room names are listed in the iteration order of the groups' and rooms' maps. Save looks
		// the target up again by this displayed text through Home.getRoomByName.
		Iterator<Group> itrg = Home.getGroups().values().iterator();
		while(itrg.hasNext()) {
			Iterator<Room> itrr = itrg.next().getRooms().values().iterator();
			while(itrr.hasNext()) {
				viewCombo.add(itrr.next().getName());
			}
		}
		viewCombo.select(0);
		
		GridLayout comp2_gl = new GridLayout();
		comp2_gl.numColumns = 3;
		comp2 = new Composite(shell, SWT.NONE);
		comp2.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		comp2.setLayoutData(gd5);
		comp2.setLayout(comp2_gl);
		
		if(Edit)
		{
			Bedit = new Button(comp2, SWT.PUSH);
			
			Button Brem = new Button(comp2, SWT.PUSH);
			Brem.setText(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ButtonRemove"));
			Brem.setLayoutData(gd);
			Brem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent arg0) { }
				public void widgetSelected(SelectionEvent arg0) {
					// Deferred with asyncExec, so the removal runs after this event handler
					// returns.
					NexoVision.display.asyncExec(new Runnable() {
			            public void run() {
			            	// The values are copied to an array first, so remSwitch inside the
			            	// loop does not change the collection being walked.
			            	final Object[] array = Home.getCurrentRoom().getSwitches().values().toArray();
			    			for(int i = 0; i < array.length; i++)
			    			{
			    				final Switch tmp_switch;
			    				tmp_switch = (Switch) array[i];
			    				if(tmp_switch.getWidget().getSelection())
				    			{
			    					// The widget is hidden and disposed and the view redrawn, then
			    					// the switch is dropped from both the room and the view's
			    					// ordering.
			    					tmp_switch.getWidget().hide();
			    					tmp_switch.getWidget().dispose();
			    					RoomView.getComposite().redraw();
				    				Home.getCurrentRoom().remSwitch(tmp_switch);
				    				RoomView.removeFromOrder(tmp_switch);
				    			}
			    			}
			    			shell.getParent().setEnabled(true);
							shell.close();
			            }
			        });
				}
			});
			
			Bedit.setText(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ButtonSave"));
			Bedit.setLayoutData(gd);
			Bedit.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent arg0) { }
				public void widgetSelected(SelectionEvent arg0) {
					iRoom = Home.getCurrentRoom();
					// When the view combo is at index 0, this looks up the "no change" text; tRoom
					// is used only when the index is above 0.
					Room tRoom = Home.getRoomByName(viewCombo.getText().toString());
					
					// The count is taken before the loop and the loop walks a snapshot array, so
					// removing switches from iRoom does not disturb iteration.
					int size = Home.getCurrentRoom().getSwitches().size();
	    			Object[] swtch_array = Home.getCurrentRoom().getSwitches().values().toArray();
	    			for(int i = 0; i < size; i++)
	    			{
	    				final Switch tmp_switch;
	    				tmp_switch = (Switch) swtch_array[i];
	    				if(tmp_switch.getWidget().getSelection())
	    				{
			    			if(viewCombo.getSelectionIndex() > 0) iRoom.remSwitch(tmp_switch);
							if(iconSizeCombo.getSelectionIndex() > 0) tmp_switch.setIconSize(iconSizeCombo.getSelectionIndex() - 1);
							if(labelCombo.getSelectionIndex() > 0) {if(labelCombo.getSelectionIndex() == 1) tmp_switch.setIconNameUEn(true); else tmp_switch.setIconNameUEn(false);}
				            // Queued with asyncExec, so the redraw of each switch runs only after
				            // this handler returns, that is after RoomView.change and shell.close.
				            NexoVision.display.asyncExec(new Runnable() {
				            	public void run() {
				            		tmp_switch.update(null, true);
				            	}
				            });
					    	if(viewCombo.getSelectionIndex() > 0) tRoom.addSwitch(tmp_switch);
	    				}
	    			}
					// Only a view change switches the display to the target room.
					if(viewCombo.getSelectionIndex() > 0)
					{
						RoomView.change(tRoom);
					}
					
					shell.getParent().setEnabled(true);
					shell.close();
				}
			});
		}
		
		// Cancel exists in both modes and applies nothing.
		Button Bcancel = new Button(comp2, SWT.PUSH);
		Bcancel.setText(NexoVision.I18N_Dictionary.getString("ManageMultiSwitchWindow-ButtonCancel"));
		Bcancel.setLayoutData(gd);
		Bcancel.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) { }
			public void widgetSelected(SelectionEvent arg0) {
				shell.getParent().setEnabled(true);
				shell.close();
			}
		});
		
		shell.addShellListener(new ShellListener() {
			public void shellActivated(ShellEvent arg0) { }
			// Runs however the popup closes, including through Save and Remove, and queues
			// RoomView.BlackOut(false).
			public void shellClosed(ShellEvent arg0) { 
				shell.getParent().setEnabled(true);
				NexoVision.display.asyncExec(new Runnable() {
		            public void run() {
		            	RoomView.BlackOut(false);
		            }
		        });
			}
			public void shellDeactivated(ShellEvent arg0) { }
			public void shellDeiconified(ShellEvent arg0) { }
			public void shellIconified(ShellEvent arg0) { }
		});
		
		// Packing first gives the real width and height that the placement maths below relies on.
		shell.pack();
		if(position == null)
		{
			// Centred over the main shell: for a parent at x=100 with width 800 and a popup 200
			// wide, x = 100 + (800-200)/2 = 400.
			shell.setLocation((((NexoVision.getShell().getBounds().width - shell.getBounds().width) / 2 + NexoVision.getShell().getBounds().x )),
					(((NexoVision.getShell().getBounds().height - shell.getBounds().height) / 2 + NexoVision.getShell().getBounds().y)));
		}
		else
		{
			// If the popup would pass the right edge of the display, it goes 80 pixels plus its
			// own width to the left of the point, and the arrow moves to its right edge.
			if((position.x + shell.getBounds().width) > NexoVision.display.getBounds().width)
			{
				if((position.y + shell.getBounds().height) > NexoVision.display.getBounds().height)
				{
					// On bottom overflow, the popup is raised by the overflow plus 20 and the
					// arrow is shifted down by the same amount, so the arrow still points near
					// position.y. For example, display height 1000, y=900 and height 320 give an
					// overflow of 220 and an offset of 240, so the top is at 660.
					arrow_offset = (position.y + shell.getBounds().height) - NexoVision.display.getBounds().height +20;
					// If the arrow's lower end plus 8 would leave the popup, the point is raised
					// and the offset recomputed. With y=960, the offset of 300 gives 360 > 320, so
					// y becomes 920 and the offset 260.
					if((arrow_offset+32+20+8) > shell.getBounds().height) {position.y -= (arrow_offset+32+20+8)-shell.getBounds().height; arrow_offset = (position.y + shell.getBounds().height) - NexoVision.display.getBounds().height + 20;}
					shell.setLocation(position.x-80-shell.getBounds().width, position.y-((position.y + shell.getBounds().height) - NexoVision.display.getBounds().height +20));
				}
				else
				{
					arrow_offset = 0;
					shell.setLocation(position.x-80-shell.getBounds().width, position.y);
				}
				right = false;
				shell.update();
			}
			else
			{
				if((position.y + shell.getBounds().height) > NexoVision.display.getBounds().height)
				{
					arrow_offset = (position.y + shell.getBounds().height) - NexoVision.display.getBounds().height +20;
					if((arrow_offset+32+20+8) > shell.getBounds().height) {position.y -= (arrow_offset+32+20+8)-shell.getBounds().height; arrow_offset = (position.y + shell.getBounds().height) - NexoVision.display.getBounds().height + 20;}
					shell.setLocation(position.x, position.y-((position.y + shell.getBounds().height) - NexoVision.display.getBounds().height +20));
				}
				else
				{
					arrow_offset = 0;
					shell.setLocation(position.x,position.y);
				}
				right = true;
				shell.update();
			}
		}
		// In edit mode, pressing Enter triggers Save.
		if(Edit) shell.setDefaultButton(Bedit);
		shell.open();
	}
}
