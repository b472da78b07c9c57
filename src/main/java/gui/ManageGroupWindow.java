/*
 * Builds and runs a frameless modal SWT dialog that adds a new group or renames and reorders the
 * current one in Home's group order. The constructor draws a gray titled panel holding a name
 * field and a read-only order combo, then runs its own event loop until the shell is disposed. The
 * add and save handlers clear HomeView, insert or reinsert the group in Home, rebuild the view and
 * close the shell. Closing re-enables the parent and queues RoomView.BlackOut(false).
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import resources.Group;
import resources.Home;

public class ManageGroupWindow {
	/**
	 * Static, so each new window replaces the layout held from the previous one.
	 */
	private static GridLayout sh_gl;
	private GridData gd;
	private GridData gd2;
	private Group CurrentGroup;
	private Combo Corder = null;
	/**
	 * Read once when the class loads, so NexoVision.shell must already exist before this class is
	 * first used.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	/**
	 * Background with frame and shadow, built on the first paint and reused; disposed only after
	 * the event loop ends.
	 */
	private Image img = null;
	private Button Baddedit;

	public ManageGroupWindow(Shell parent, Group gr) {
		this.CurrentGroup = gr;
		final Shell shell = new Shell(parent,SWT.NO_TRIM | SWT.NO_BACKGROUND); 
		// Blocks input to the parent while the dialog is up; shellClosed and both add/save
		// handlers turn it back on.
		shell.getParent().setEnabled(false);
		shell.setBackgroundMode(4);
		
		sh_gl = new GridLayout(2, false);
		// The inner fill starts at 32 + 8/2 + 8 = 44 px, so a 48 px margin keeps the controls 4 px
		// inside the drawn frame.
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		shell.setLayout(sh_gl);
		
		// pack() replaces this size before open(), so the cached image is sized from the packed
		// bounds.
		shell.setSize(340, 300);
		
		final Color gray = new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY);
		final Color white = new Color(Display.getCurrent(), NexoVision.COLOR_WHITE);
		shell.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				// The framed background with its drop shadow is rendered once and cached
				if (img == null) {
					// Sized from the shell at first paint; a later resize does not rebuild it.
					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					// Seeds the image with the pixels already under the paint GC, so the
					// translucent shadow layers are blended over them.
					e.gc.copyArea(img,0, 0);
					GC gc = new GC(img);
					// A radius of zero makes every fillRoundRectangle draw square corners.
					int corners_r=0;
						int shadow_offset_x = 8;
						int shadow_offset_y = 8;
						int rl_frame_width = 8;
					
					gc.setAntialias(SWT.ON);
					Color shade = new Color(Display.getCurrent(), 30,30,30);
					gc.setForeground(shade);
					gc.setBackground(shade);				
						
					// Eight layers, each 1 px further in on every side, with alpha rising 16, 24 …
					// 72; where they overlap the shade deepens toward the middle. For a 340 px
					// shell, layer 0 spans x 32 to 308.
					for (int i=0; i<shadow_offset_x; i++) {
						gc.setAlpha(16+(i*8));
						gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x-(64+i*2), shell.getSize().y-i*2,(int)(corners_r*1.5f),(int)(corners_r*1.5f));
					} 
					
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
						
					gc.setForeground(gray);
					gc.setBackground(gray);
					// The gray frame is shifted by half the shadow offset, so for 340 px it spans
					// x 36 to 304.
					gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-shadow_offset_y,corners_r,corners_r);
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// Refills all but 8 px on the left and right with the normal background,
					// leaving gray only as side strips; for 340 px the fill spans x 44 to 296.
					gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x)-(rl_frame_width*2), shell.getSize().y-shadow_offset_y);
					Color lines = new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES);
					gc.setForeground(lines);
					gc.setLineWidth(2);
					gc.drawRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-shadow_offset_y);
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// Only the temporary GC and colors go here; gray and white stay alive because
					// the controls use them until the loop ends.
					gc.dispose();
					shade.dispose();
					lines.dispose();
				}
			// Every repaint just copies the cached image.
			e.gc.drawImage(img,0, 0);
			}
		});			
		
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;

		gd2 = new GridData();
		gd2.horizontalAlignment = SWT.END;
		gd2.widthHint = 80;
		gd2.heightHint = 32;

		GridData gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL;
		gd3.grabExcessHorizontalSpace = true;
		gd3.verticalAlignment = SWT.TOP;
		gd3.grabExcessVerticalSpace = false;
		gd3.horizontalSpan = 2;

		GridLayout comp_gl = new GridLayout();
		comp_gl.numColumns = 2;
		comp_gl.marginBottom = 0;
		comp_gl.marginTop = 0;
		comp_gl.marginLeft = 0;
		comp_gl.marginRight = 0;	
		comp_gl.marginHeight=0;
		comp_gl.marginWidth=0;

		Composite comp = new Composite(shell,SWT.NONE);
		comp.setBackground(gray);
		comp.setLayoutData(gd3);
		comp.setLayout(comp_gl);
		
		GridData gd0 = new GridData();
		gd0.horizontalAlignment = SWT.FILL;
		gd0.grabExcessHorizontalSpace = true;
		gd0.horizontalSpan=2;
		
		Label L_title = new Label(comp, SWT.NONE);
		L_title.setBackground(gray);
		L_title.setFont(NexoVision.getFont(10,SWT.BOLD));

		if (CurrentGroup != null) {
			L_title.setText(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-TitleEdit"));	
		}else {
			L_title.setText(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-TitleAdd"));				
		}
		L_title.setLayoutData(gd0);
		

		Label L_subtitle = new Label(comp, SWT.WRAP);
		L_subtitle.setBackground(gray);
		L_subtitle.setFont(NexoVision.getFont(10,SWT.NORMAL));
		if (CurrentGroup != null) {
			L_subtitle.setText(CurrentGroup.getName());	
		} else {
			L_subtitle.setText("<"+NexoVision.I18N_Dictionary.getString("ManageGroupWindow-SubTitle-New")+">");					
		}
		L_subtitle.setLayoutData(gd0);

		GridData gd4 = new GridData();
		gd4.horizontalAlignment = SWT.FILL;
		gd4.grabExcessHorizontalSpace = true;
		gd4.verticalAlignment = SWT.TOP;
		gd4.grabExcessVerticalSpace = false;
		gd4.horizontalSpan = 2;

		GridLayout grp_gl = new GridLayout();
		grp_gl.numColumns = 2;

		// Fully qualified because the imported resources.Group has the same simple name.
		org.eclipse.swt.widgets.Group grp = new org.eclipse.swt.widgets.Group(comp, 1);
		grp.setBackground(gray);
		grp.setLayoutData(gd4);
		grp.setLayout(grp_gl);

		Label L_name = new Label(grp, SWT.NONE);
		L_name.setBackground(gray);
		L_name.setText(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-LabelName")+":");
		
		final Text T_name = new Text(grp, SWT.BORDER);
		T_name.setBackground(white);
		T_name.setLayoutData(gd);

		Label L_order = new Label(grp, SWT.NONE);
		L_order.setBackground(gray);
		L_order.setText(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-LabelOrder")+":");
		L_order.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-LabelOrder-ToolTip"));
		
		Corder = new Combo(grp, SWT.READ_ONLY);
		Corder.setBackground(white);
		Corder.setToolTipText(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-LabelOrder-ToolTip"));
		Corder.setLayoutData(gd4);
		// Entry 0 always means append at the end; each later entry is the prefix followed by a
		// group name, in Home's order.
		Corder.add(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-LabelOrder-OptionLast"));
		Iterator<Group> itrg = Home.getGroupsInOrder().iterator();
		Group tmp_group;
		while(itrg.hasNext()) {
			tmp_group = itrg.next();
			// Reference comparison drops the group being edited, so it cannot be placed before
			// itself.
			if( tmp_group != CurrentGroup ) {
				Corder.add(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-LabelOrder-OptionBefore")+tmp_group.getName());
			}
		}
		// Preselects the edited group's current successor. For order [A, B, C], editing B gives
		// g_id 2 and selects the entry for C; editing C gives g_id 3, equal to size, so "last" is
		// chosen.
		if( CurrentGroup == null || Home.getCurrentGroup() == null ) {
			Corder.select(0);
		}else {
			int g_id = Home.getGroupsInOrder().indexOf(CurrentGroup)+1;
			if(g_id < Home.getGroupsInOrder().size()) {
				Corder.select(Corder.indexOf(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-LabelOrder-OptionBefore")+Home.getGroupsInOrder().get(g_id).getName()));
			}else {
				Corder.select(0);
			}
		}
		
		Baddedit = new Button(comp, SWT.PUSH);
		Baddedit.setLayoutData(gd2);
		
		if ( CurrentGroup != null) {
			T_name.setText(CurrentGroup.getName());
			Baddedit.setText(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-ButtonSave"));	
			Baddedit.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				public void widgetSelected(SelectionEvent e) {
					// The handler edits Home's current group, not the gr argument that filled in
					// the name and combo.
					Group tGroup = Home.getCurrentGroup();
					HomeView.clear();
					// The group is removed before reinsertion so that the position found for
					// nextGroup is counted without it. Both look it up by its old name, so the
					// rename comes after.
					Home.remGroup(tGroup);
					if(T_name.getText() != null) tGroup.setName(T_name.getText());
					// Index 0 appends at the end; any other choice inserts before the named group.
					if( Corder.getSelectionIndex() == 0 ) {
						Home.addGroup(tGroup);						
					}else {
						// Strips the prefix by its length to get the target group's name;
						// inserting at that group's index puts tGroup directly ahead of it.
						Group nextGroup = Home.getGroupByName(Corder.getText().substring(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-LabelOrder-OptionBefore").length()));
						if( nextGroup != null ) Home.addGroupInPos(tGroup, Home.getGroupsInOrder().indexOf(nextGroup));
					}
					// The view is rebuilt and the main shell laid out again so the new order and
					// name appear.
					HomeView.create();
					NexoVision.shell.layout();
					shell.getParent().setEnabled(true);
					shell.close();
				}
			});						
		}else {
			Baddedit.setText(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-ButtonAdd"));	
			Baddedit.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent e) {
				}
				public void widgetSelected(SelectionEvent e) {
					// The group is named before insertion, so the name lookup for the chosen
					// position cannot hit it.
					Group tGroup = new Group();
					if(T_name.getText() != null) tGroup.setName(T_name.getText());
					HomeView.clear();
					if( Corder.getSelectionIndex() == 0 ) {
						Home.addGroup(tGroup);						
					}else {
						Group nextGroup = Home.getGroupByName(Corder.getText().substring(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-LabelOrder-OptionBefore").length()));
						if( nextGroup != null ) Home.addGroupInPos(tGroup, Home.getGroupsInOrder().indexOf(nextGroup));
					}
					// Making the new group current lets the rebuilt view show it.
					Home.setCurrentGroup(tGroup);
					HomeView.create();
					shell.getParent().setEnabled(true);
					shell.close();
				}
			});							
		}
			
		Button Bcancel = new Button(comp, SWT.PUSH);
		Bcancel.setLayoutData(gd2);
		Bcancel.setText(NexoVision.I18N_Dictionary.getString("ManageGroupWindow-ButtonCancel"));
		Bcancel.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent e) {
				// Only closes; shellClosed re-enables the parent.
				shell.close();
			}
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});					
		shell.addShellListener(new ShellListener() {
			
			@Override
			public void shellIconified(ShellEvent e) {
			}
			
			@Override
			public void shellDeiconified(ShellEvent e) {
			}
			
			@Override
			public void shellDeactivated(ShellEvent e) {
			}
			
			@Override
			public void shellClosed(ShellEvent e) {
				shell.getParent().setEnabled(true);
				// Deferred with asyncExec so it runs after the close event has been handled.
				NexoVision.display.asyncExec(new Runnable() {
					
					@Override
					public void run() {
						RoomView.BlackOut(false);
					}
				});
			}
			
			@Override
			public void shellActivated(ShellEvent e) {
			}
		});

		shell.pack();
		// Centers on the main shell: for a parent 800 px wide at x 100 and a 340 px dialog, x =
		// (800 - 340)/2 + 100 = 330.
		shell.setLocation( (NexoVision.getShell().getBounds().width - shell.getBounds().width)/2+NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height - shell.getBounds().height)/2+NexoVision.getShell().getBounds().y );
		// Pressing Enter triggers add or save.
		shell.setDefaultButton(Baddedit);
		shell.open();
		// This local loop keeps the constructor from returning until the dialog is gone.
		while (!shell.isDisposed())  {                               
			if (!Display.getCurrent().readAndDispatch()) Display.getCurrent().sleep();
		}
		// Freed only now, since painting and the controls use these until the shell is disposed.
		if (img != null) img.dispose();
		gray.dispose();
		white.dispose();
	}
}
