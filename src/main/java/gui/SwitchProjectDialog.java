/*
 * Shows a borderless modal prompt offering save, discard or cancel, and blocks until the user
 * picks one. open builds the shell, a three-column grid, two labels and three buttons, disables
 * the parent, positions the shell, then runs its own event loop until the shell is disposed. Each
 * button stores a result code in value and closes the shell; the shell listener re-enables the
 * parent, and open returns SWT.SAVE, SWT.YES or SWT.CANCEL. The background, a soft shadow behind a
 * framed panel, is painted once into an image on the first paint and reused afterwards.
 */
package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class SwitchProjectDialog extends Dialog {

	// =========================================================================
	// MEMBERS
	// =========================================================================

	private int value = SWT.CANCEL;

	/**
	 * Layout data for the full-width title, the two left-aligned 140-pixel buttons and the
	 * right-aligned 100-pixel cancel button.
	 */
	private GridData gd, gd1, gd2, gd3;
	/**
	 * Static, so each open call replaces the one layout object shared by the class.
	 */
	private static GridLayout sh_gl; // shell grid layout

	/**
	 * Read from the main shell when the class first loads, so that shell must exist before this
	 * dialog class is used.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();

	/**
	 * Distance from the shell's top edge down to the requested y when the shell is moved up to fit
	 * the screen, capped at the shell height minus 60; 0 when it is not moved up.
	 */
	private int arrow_offset = 0;
	/**
	 * Cached background; null until the first paint.
	 */
	private Image img = null;

	// =========================================================================
	// CONSTRUCTOR
	// =========================================================================

	public SwitchProjectDialog(final Shell parent) {
		super(parent);
	}

	// =========================================================================
	// PUBLIC METHODS
	// =========================================================================

	public int open(Point position) {
		Shell parent = getParent();
		// No trim means no system title bar, so the painted frame is the dialog's only border.
		final Shell shell = new Shell(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
		// The parent stays disabled until shellClosed re-enables it.
		if (shell.getParent() != null)
			shell.getParent().setEnabled(false);
		shell.setText(NexoVision.I18N_Dictionary.getString("SwitchProjectDialog-Title"));
		shell.setBackgroundMode(4);

	//SHELL
		// layout
		sh_gl = new GridLayout(3, false);
		// The 48-pixel side margins keep the controls inside the inner panel painted below, whose
		// left edge sits at 32 + 4 + 8 = 44.
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		sh_gl.verticalSpacing = 10;
		shell.setLayout(sh_gl);
		shell.addPaintListener(new PaintListener() {//	PAINT
			public void paintControl(PaintEvent e) {
				// background is rendered once into an image and reused
				if(img == null){
					// The cache takes the shell size at the first paint and is never rebuilt, so
					// later paints reuse it as is.
					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					// copyArea seeds the image with the pixels already under the shell, which the
					// semi-transparent shadow is blended over.
					e.gc.copyArea(img, 0, 0);
					GC gc = new GC(img);

					int corners_r = 0;
					int shadow_offset_x = 8;
					int shadow_offset_y = 8;
					int rl_frame_width = 8;
					gc.setAntialias(SWT.ON);

					// SHADOW
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					// Eight passes, each inset one more pixel and drawn with alpha from 16 up to
					// 72, so overlapping layers darken toward the panel; for a 400 by 200 shell
					// the first pass covers (32,0,336,200) and the last (39,7,322,186).
					for (int i=0; i<shadow_offset_x; i++) {
						gc.setAlpha(16+i*8);
						gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x-(64+i*2), shell.getSize().y-i*2, (int)(corners_r*1.5F), (int)(corners_r*1.5F));
					}
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);

					// INTERIOR OF THE MAIN RECTANGLE
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					// Gray panel inset 32 pixels plus half the shadow offset; for 400 by 200 it is
					// (36,4,328,192).
					gc.fillRoundRectangle(
							32+shadow_offset_x/2,
							0+shadow_offset_y/2,
							shell.getSize().x-(32+32+shadow_offset_x),
							shell.getSize().y-shadow_offset_y,
							corners_r, corners_r);
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// Filling all but 8 pixels on each side with the default background leaves two
					// gray vertical bands as the frame sides; for 400 by 200 this is
					// (44,4,312,192).
					gc.fillRectangle(
							32+shadow_offset_x/2+rl_frame_width,
							0+shadow_offset_y/2,
							shell.getSize().x-(32+32+shadow_offset_x)-rl_frame_width*2,
							shell.getSize().y-shadow_offset_y);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					// A 2-pixel line traces the gray panel's outline.
					gc.drawRectangle(
							32+shadow_offset_x/2,
							0+shadow_offset_y/2,
							shell.getSize().x-(32+32+shadow_offset_x),
							shell.getSize().y-shadow_offset_y);
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);

					gc.dispose();
				}
				// Every paint, the first included, draws from the cached image.
				e.gc.drawImage(img, 0, 0);
			}
		});// /PAINT

		// grid data
		gd = new GridData(); gd.horizontalAlignment = GridData.FILL; gd.grabExcessHorizontalSpace = true; gd.horizontalSpan = 3;
		// The three buttons take one column each in the row under the full-width labels; only
		// cancel is aligned to the right edge.
		gd1 = new GridData(); gd1.horizontalAlignment = SWT.LEFT; gd1.widthHint = 140; gd1.heightHint = 32;
		gd2 = new GridData(); gd2.horizontalAlignment = SWT.LEFT; gd2.widthHint = 140; gd2.heightHint = 32;
		gd3 = new GridData(); gd3.horizontalAlignment = SWT.RIGHT; gd3.widthHint = 100; gd3.heightHint = 32;

		// controlls
		final Label labelTitle = new Label(shell, SWT.NONE);
		labelTitle.setFont(NexoVision.getFont(10, SWT.BOLD));
		labelTitle.setLayoutData(gd);
		// The label background is set explicitly to the panel gray.
		labelTitle.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		labelTitle.setText(NexoVision.I18N_Dictionary.getString("SwitchProjectDialog-Title"));
		final Label labelQuestion = new Label(shell, SWT.NONE);
		labelQuestion.setLayoutData(new GridData(GridData.FILL, GridData.CENTER, true, false, 3, 1));
		labelQuestion.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		labelQuestion.setText(NexoVision.I18N_Dictionary.getString("SwitchProjectDialog-Question"));

		final Button buttonExitSave = new Button(shell, SWT.PUSH);
		buttonExitSave.setText(NexoVision.I18N_Dictionary.getString("SwitchProjectDialog-ButtonExitSave"));
		buttonExitSave.setLayoutData(gd1);

		final Button buttonExitDiscard = new Button(shell, SWT.PUSH);
		buttonExitDiscard.setText(NexoVision.I18N_Dictionary.getString("SwitchProjectDialog-ButtonExitDiscard"));
		buttonExitDiscard.setLayoutData(gd2);


		final Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(NexoVision.I18N_Dictionary.getString("SwitchProjectDialog-ButtonCancel"));
		buttonCancel.setLayoutData(gd3);

		//ADD LISTENERS
		buttonExitSave.addListener(SWT.Selection, new Listener() {//	BUTTON
			public void handleEvent(Event event) {  
				// Each button records its own code before closing: SAVE here, YES for discard,
				// CANCEL for cancel; closing any other way leaves the last stored value.
				value = SWT.SAVE;
				// close sends the shell's Close event, so shellClosed runs and re-enables the
				// parent before the shell is disposed.
				shell.close();
			}
		});//BUTTON

		buttonExitDiscard.addListener(SWT.Selection, new Listener() {//BUTTON
			public void handleEvent(Event event) {
				value = SWT.YES;
				shell.close();
			}
		});//BUTTON

		buttonCancel.addListener(SWT.Selection, new Listener() {//BUTTON
			public void handleEvent(Event event) {
				value = SWT.CANCEL;
				shell.close();
			}
		});//BUTTON

		shell.addShellListener(new ShellListener() {//	SHELL
			public void shellActivated(ShellEvent event) {
			}
			public void shellClosed(ShellEvent event) {
				// Pairs with the disable at the start of open and runs on each close, whichever
				// button triggered it.
				if (shell.getParent() != null)
					shell.getParent().setEnabled(true);
				if (shell.getParent() != NexoVision.getShell())
					return;
			}
			public void shellDeactivated(ShellEvent event) {
			}
			public void shellDeiconified(ShellEvent event) {
			}
			public void shellIconified(ShellEvent event) {
			}
		});// END SHELL

		// pack comes first so the bounds used for placement below are the shell's real size.
		shell.pack();

		if (position == null) {
			// Centered on the main shell: a 400-wide dialog over a 1200-wide shell at x = 100 goes
			// to x = 500.
			shell.setLocation((NexoVision.getShell().getBounds().width-shell.getBounds().width)/2+NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height-shell.getBounds().height)/2+NexoVision.getShell().getBounds().y);
		} else {
			// If the shell would run past the screen's right edge, it is placed to the left of the
			// point, 80 pixels short of it, instead of to its right.
			if (position.x+shell.getBounds().width > NexoVision.display.getBounds().width) {
				if (position.y+shell.getBounds().height > NexoVision.display.getBounds().height) {
					// Bottom overflow moves the shell up to end 20 pixels above the screen bottom;
					// with a 1080 screen, a 200-high shell and y = 1050, the overflow is 170 and
					// arrow_offset 190.
					this.arrow_offset = position.y+shell.getBounds().height-NexoVision.display.getBounds().height+20;
					// arrow_offset is capped at the height minus 60 by lowering position.y, which
					// changes the caller's Point: 190 + 60 > 200, so y drops by 50 to 1000 and
					// arrow_offset becomes 140.
					if (this.arrow_offset+32+20+8 > shell.getBounds().height) {
						position.y = position.y - (this.arrow_offset+32+20+8-shell.getBounds().height);
						this.arrow_offset = position.y+shell.getBounds().height-NexoVision.display.getBounds().height+20;
					}
					// This y works out to screen height minus shell height minus 20 whatever
					// position.y is, 860 in the example.
					shell.setLocation(position.x-80-shell.getBounds().width, position.y-(position.y+shell.getBounds().height-NexoVision.display.getBounds().height+20));
				} else {
					this.arrow_offset =  0;
					shell.setLocation(position.x-80-shell.getBounds().width, position.y);
				}
				shell.update();
			} else {
				// Same bottom handling as above, with the shell kept at the requested x.
				if (position.y+shell.getBounds().height > NexoVision.display.getBounds().height) {
					this.arrow_offset =  position.y+shell.getBounds().height-NexoVision.display.getBounds().height+20;
					if (this.arrow_offset+32+20+8 > shell.getBounds().height) {
						position.y = position.y - (this.arrow_offset+32+20+8-shell.getBounds().height);
						this.arrow_offset = position.y+shell.getBounds().height-NexoVision.display.getBounds().height+20;
					}
					shell.setLocation(position.x, position.y-(position.y+shell.getBounds().height-NexoVision.display.getBounds().height+20));
				} else {
					this.arrow_offset = 0;
					shell.setLocation(position.x, position.y);
				}
				shell.update();
			}
		}

		shell.open();

		// The local event loop makes open block until the shell is disposed; sleep idles while no
		// events are pending.
		while (!shell.isDisposed()) {
			if (!Display.getCurrent().readAndDispatch())
				Display.getCurrent().sleep();
		}
		// The code stored by the last button pressed on this instance, or SWT.CANCEL if none was.
		return value;
	}

}
