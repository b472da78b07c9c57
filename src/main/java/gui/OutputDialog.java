/*
 * A borderless modal popup with two push buttons that returns one of two actions from the current
 * switch. It is drawn with a custom frame, a drop shadow and an optional pointer arrow. open
 * builds the shell, places it beside the given point (or centers it over the main window when the
 * point is null), then runs its own event loop until the shell is disposed. Placement sets right
 * and arrow_offset before the shell opens, and the paint listener reads them when it draws the
 * frame. value holds the action a button stored and is returned once the loop ends.
 */
package gui;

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
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import resources.Home;
import resources.StateSwitch;

public class OutputDialog extends Dialog{

	/**
	 * Stays null when the shell closes without either button being pressed, so callers get null
	 * back.
	 */
	String value = null;
	private GridData gd, gd2, gd3, gd4, gd5;
	/**
	 * Static, so all instances share these; each call to open replaces them.
	 */
	private static GridLayout sh_gl, comp_gl;
	/**
	 * Read once when the class loads, so NexoVision.shell must already exist before this class is
	 * first used.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	/**
	 * True places the shell to the right of the point with the arrow on its left edge; false
	 * places it to the left with the arrow on its right edge.
	 */
	private boolean right = true;
	/**
	 * Vertical shift in pixels applied to the arrow and its shadow, both normally centered at y=36
	 * inside the shell.
	 */
	private int arrow_offset = 0;
	private Composite comp = null;
	/**
	 * Cached rendering of the frame, built on the first paint and disposed after the event loop
	 * ends.
	 */
	private Image img = null;

	public OutputDialog(Shell parent) {
		super(parent);
	}

	/**
	 * Blocks until the shell is disposed. A non-null position is a screen point; its y may be
	 * changed in place during placement.
	 */
	public String open(final Point position){

		// Create the dialog window
		Shell parent = this.getParent();
		// NO_TRIM removes the window decorations, so the frame seen on screen is the one drawn by
		// the paint listener.
		final Shell shell = new Shell(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
		if(shell.getParent() != null){
			// The parent stays disabled while the popup is up; shellClosed enables it again.
			shell.getParent().setEnabled(false);
		}
		shell.setText(NexoVision.I18N_Dictionary.getString("OutputDialog-Title")); //$NON-NLS-1$
		shell.setBackgroundMode(4);
		sh_gl = new GridLayout(2, false);
		// The wide side margins keep the buttons inside the painted frame, which starts at x=36
		// and leaves room for the arrow outside it.
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		shell.setLayout(sh_gl);
		shell.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {

				// The frame is drawn only once; later paints just copy img, so a later size change
				// would not redraw it.
				if(img == null){

					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					// Seeds the image with what the shell's GC currently shows, so pixels outside
					// the frame and arrow keep that content.
					e.gc.copyArea(img, 0, 0);

					GC gc = new GC(img);

					final int corners_r = 0;
					final int shadow_offset_x = 8;
					final int shadow_offset_y = 8;
					final int rl_frame_width = 8;

					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					// Eight nested rectangles, each inset 1 px further, at alpha 16 to 72;
					// overlapping layers make the shadow darker toward the middle.
					for(int i = 0; i < shadow_offset_x; i++){
						gc.setAlpha(16+i*8);
						if(right)
							gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x - (64 + i * 2), shell.getSize().y - i * 2, (int)(corners_r*1.5f), (int)(corners_r*1.5f));
						else
							gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x - (64 + i * 2), shell.getSize().y - i * 2, (int)(corners_r*1.5f), (int)(corners_r*1.5f));
					}
					// Arrow drop shadow
					if(position != null){
						// Shadow triangles shrink as i grows: at i=0 the tip is x=2 and the base
						// spans y 20..52 at x=34; at i=7 the tip is x=9 and the base spans y
						// 27..45 at x=27.
						for(int i = 0; i < shadow_offset_x; i++){
							Path pth;
							pth = new Path(Display.getCurrent());
							if(right){
								pth.moveTo(i + 2, 36 + arrow_offset);
								pth.lineTo(32 - i + 2, 20 + i + arrow_offset);
								pth.lineTo(32 - i + 2, 52 - i + arrow_offset);
							}
							else{
								pth.moveTo(shell.getBounds().width - i - 2, 36 + arrow_offset);
								pth.lineTo(shell.getBounds().width - (i + 32) - 2, 20 + i + arrow_offset);
								pth.lineTo(shell.getBounds().width - (i + 32) - 2, 52 - i + arrow_offset);
							}
							pth.close();
							gc.setAlpha(16+i*8);
							gc.fillPath(pth);
							pth.dispose();
						}
					}

					// Set default colors and anti-aliasing
					gc.setAntialias(SWT.ON);
					// Back to opaque, since the shadow loops left alpha at 72.
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					// Draw frame fill
					if(right)
						gc.fillRoundRectangle(32 + shadow_offset_x/2, 0 + shadow_offset_y/2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y, corners_r, corners_r);
					else
						gc.fillRoundRectangle(32 + shadow_offset_x/2, 0 + shadow_offset_y/2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y, corners_r, corners_r);
					// Fill the inner area with the default background
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// Inset by rl_frame_width on the left and right only, leaving 8 px gray bands
					// down the sides. For a 400 px wide shell the frame spans x 36..364 and the
					// inner area spans x 44..356.
					if(right)
						gc.fillRectangle(32 + shadow_offset_x/2 + rl_frame_width, 0 + shadow_offset_y/2, shell.getSize().x - (64 + shadow_offset_x) - rl_frame_width*2, shell.getSize().y - shadow_offset_y);
					else
						gc.fillRectangle(32 + shadow_offset_x/2 + rl_frame_width, 0 + shadow_offset_y/2, shell.getSize().x - (64 + shadow_offset_x) - rl_frame_width*2, shell.getSize().y - shadow_offset_y);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					gc.drawRectangle(32 + shadow_offset_x/2, 0 + shadow_offset_y/2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));

					// Arrow
					if(position != null){
						Path pth;
						pth = new Path(Display.getCurrent());
						if(right){
							// The tip sits 6 px from the edge, and the base at x=38 lies just
							// inside the frame's left edge at 36.
							pth.moveTo(6f, 36 + arrow_offset);
							pth.lineTo(38f, 20 + arrow_offset);
							pth.lineTo(38f, 52 + arrow_offset);
						}
						else{
							pth.moveTo(shell.getBounds().width - 4 - 2, 36 + arrow_offset);
							pth.lineTo(shell.getBounds().width - 32 - 4 - 2, 20 + arrow_offset);
							pth.lineTo(shell.getBounds().width - 32 - 4 - 2, 52 + arrow_offset);
						}
						pth.close();
						gc.fillPath(pth);
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
						gc.drawPath(pth);
						pth.dispose();

						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						// A 4 px gray strip painted over the outline on the arrow side, so the
						// arrow joins the frame without a dividing line.
						if(right)
							gc.fillRectangle(32 + shadow_offset_x/2 + 1, 0 + shadow_offset_y/2 + 1, 4, shell.getSize().y - shadow_offset_y - 2);
						else
							gc.fillRectangle(shell.getSize().x - (32 + shadow_offset_x/2) - 5, 0 + shadow_offset_y/2 + 1, 4, shell.getSize().y - shadow_offset_y - 2);
					}

					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					gc.dispose();
				}

				// Each paint copies the cached image onto the shell.
				e.gc.drawImage(img, 0, 0);
			}

		});

		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd2 = new GridData();
		gd2.horizontalAlignment = SWT.LEFT;
		gd2.widthHint = 100;
		gd2.heightHint = 32;
		gd3 = new GridData();
		gd3.horizontalSpan = 2;
		gd3.horizontalAlignment = SWT.CENTER;
		gd3.widthHint = 100;
		gd3.heightHint = 32;
		gd4 = new GridData();
		gd4.horizontalAlignment = SWT.CENTER;
		gd4.widthHint = 48;
		gd4.heightHint = 48;
		gd5 = new GridData();
		gd5.horizontalAlignment = SWT.FILL;
		gd5.grabExcessHorizontalSpace = true;
		gd5.horizontalSpan = 2;

		comp_gl = new GridLayout(3, false);
		comp_gl.marginLeft = 2;
		comp_gl.marginRight = 2;
		comp_gl.marginTop = 0;
		comp_gl.marginBottom = 0;

		comp = new Composite(shell, SWT.NONE);
		comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		comp.setLayout(comp_gl);
		comp.setLayoutData(gd5);

		// Create the buttons
		Button buttonON = new Button(comp, SWT.PUSH);
		// Both buttons share gd2, giving each a 100x32 size hint.
		buttonON.setLayoutData(gd2);
		buttonON.setText(NexoVision.I18N_Dictionary.getString("OutputDialog-ButtonOn")); //$NON-NLS-1$
		buttonON.addSelectionListener(new SelectionListener(){
			
			public void widgetSelected(SelectionEvent event) {
				// The cast throws ClassCastException if the current switch is not a StateSwitch.
				value = ((StateSwitch)Home.getCurrentSwitch()).getAction(1);
				// Closing disposes the shell, which ends the loop in open and returns value.
				shell.close();
			}

			public void widgetDefaultSelected(SelectionEvent event) {}}
			);
		
		Button buttonOFF = new Button(comp, SWT.PUSH);
		buttonOFF.setLayoutData(gd2);
		buttonOFF.setText(NexoVision.I18N_Dictionary.getString("OutputDialog-ButtonOff")); //$NON-NLS-1$
		buttonOFF.addSelectionListener(new SelectionListener(){

			public void widgetSelected(SelectionEvent event) {
				value = ((StateSwitch)Home.getCurrentSwitch()).getAction(2);
				shell.close();
			}

			public void widgetDefaultSelected(SelectionEvent event) {}}
			);
		
		shell.addShellListener(new ShellListener(){

			public void shellActivated(ShellEvent event){}
			public void shellClosed(ShellEvent event){
				if(shell.getParent() != null)
					shell.getParent().setEnabled(true);
				// Only when the parent is the main shell is RoomView.BlackOut(false) queued to run
				// later on the UI thread.
				if(shell.getParent() != NexoVision.getShell())
					return;
				NexoVision.display.asyncExec(new Runnable(){
					public void run(){
						RoomView.BlackOut(false);
					}
				});
			}
			public void shellDeactivated(ShellEvent event){}
			public void shellDeiconified(ShellEvent event){}
			public void shellIconified(ShellEvent event){}
			});

		// Packing first makes getBounds return the real size that the placement math below uses.
		shell.pack();
		if(position == null){
			shell.setLocation((NexoVision.getShell().getBounds().width - shell.getBounds().width)/2 + NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height - shell.getBounds().height)/2 + NexoVision.getShell().getBounds().y);
		}
		else if(position.x + shell.getBounds().width > NexoVision.display.getBounds().width){
			if(position.y + shell.getBounds().height > NexoVision.display.getBounds().height){
				// The shell moves up by the overflow plus 20, and the arrow moves down by the same
				// amount, so the tip stays at position.y+36. Example: display height 768, shell
				// height 200, y=700 gives overflow 132 and offset 152, so the shell top is 548 and
				// the tip is at 736.
				arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
				// If the arrow's base plus 8 px would pass the shell's bottom, y is raised by the
				// excess and the offset recomputed. With height 200 and offset 152, 212 > 200, so
				// y drops by 12 and the offset becomes 140.
				if(arrow_offset + 32 + 20 + 8 > shell.getBounds().height){
					position.y -= (arrow_offset + 32 + 20 + 8 - shell.getBounds().height);
					arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
				}
				shell.setLocation(position.x - 80 - shell.getBounds().width, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
			}
			else{
				arrow_offset = 0;
				shell.setLocation(position.x - 80 - shell.getBounds().width, position.y);
			}
			// Read by the paint listener when it first draws, so the arrow is drawn on the right
			// edge.
			right = false;
			shell.update();
		}
		else{
			if(position.y + shell.getBounds().height > NexoVision.display.getBounds().height){
				arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
				if(arrow_offset + 32 + 20 + 8 > shell.getBounds().height){
					position.y -= (arrow_offset + 32 + 20 + 8 - shell.getBounds().height);
					arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
				}
				shell.setLocation(position.x, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
			}
			else{
				arrow_offset = 0;
				shell.setLocation(position.x, position.y);
			}
			right = true;
			shell.update();
		}
		shell.open();

		// Event loop
		while(!shell.isDisposed()){
			if(!Display.getCurrent().readAndDispatch()){
				Display.getCurrent().sleep();
			}
		}
		// Disposed here because img is created on paint and lives past the shell.
		if(img != null) img.dispose();

		// Return the selected action
		return value;
	}
}
