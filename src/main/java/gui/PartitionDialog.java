/*
 * A borderless modal popup that offers two commands and returns the action string of the one
 * pressed, or null if it closes without a choice. open builds the shell, places it next to the
 * given point or centres it on the main shell, then runs its own event loop until the shell is
 * disposed. The first paint draws a cached image with a shadow, a framed panel and, when a point
 * is given, an arrow aimed at it; the fields right and arrow_offset, set during placement, decide
 * the arrow's side and height. The parent stays disabled while the popup is open.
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

public class PartitionDialog extends Dialog {
	/** Auxiliary stuff */
	String value = null;

	/** Visual stuff */
	private GridData gd, gd2, gd3, gd4, gd5;
	/**
	 * Static, so all instances share these, and each call to open replaces them.
	 */
	private static GridLayout sh_gl, comp_gl;
	/**
	 * Read once, when the class is initialised, so NexoVision.shell must already exist by then.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	/**
	 * True puts the shell to the right of the point, with the arrow on its left edge; false
	 * mirrors both. Placement in open sets it before the first paint.
	 */
	private boolean right = true;
	/**
	 * Pixels added to the arrow's y coordinates so its tip keeps pointing at the point after the
	 * shell moves up to fit the screen.
	 */
	private int arrow_offset = 0;
	private Composite comp = null;
	/**
	 * Built on the first paint, reused by every later paint, and disposed after the event loop.
	 */
	private Image img = null;

	public PartitionDialog(Shell parent) {
		super(parent);
	}

	public String open(final Point position) {
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
		// shellClosed enables the parent again.
		if (shell.getParent() != null) shell.getParent().setEnabled(false);

		shell.setText(NexoVision.I18N_Dictionary.getString("PartitionDialog-Title"));
		shell.setBackgroundMode(4);

		// Create ShellLayout
		sh_gl = new GridLayout(2, false);
		// The painted panel's inner area starts 32 + 8/2 + 8 = 44 pixels from each side, so these
		// margins keep the widgets inside the frame.
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		shell.setLayout(sh_gl);

		/** Add a paint listener to paint the bkg region */
		shell.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				// Drawn only once, at the shell's packed size, which placement does not change.
				if (img == null) {
					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					// Fills the image with what the paint GC holds, so pixels that are not painted
					// over below keep that content.
					e.gc.copyArea(img, 0, 0);
					GC gc = new GC(img);

					/** Some definitions */
					int corners_r = 0;
					int shadow_offset_x = 8, shadow_offset_y = 8;
					int rl_frame_width = 8;

					/** Shadow */
					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					// Eight rectangles, each one pixel further in per side, with alpha 16, 24 …
					// 72, stack into a shadow that darkens toward the middle. For i = 0 it starts
					// at x = 32 with width w - 64; for i = 7 it starts at x = 39 with width w -
					// 78.
					for (int i = 0; i < shadow_offset_x; i++) {
						gc.setAlpha(16 + (i * 8));
						if (right) gc.fillRoundRectangle(32 + i, 0 + i,
								shell.getSize().x - (64 + i * 2),
								shell.getSize().y - (i * 2),
								(int) (corners_r * 1.5F), (int) (corners_r * 1.5F));
						else gc.fillRoundRectangle(32 + i, 0 + i,
								shell.getSize().x - (64 + i * 2),
								shell.getSize().y - (i * 2),
								(int) (corners_r * 1.5F), (int) (corners_r * 1.5F));
					}

					/** Arrows shadow */
					if (position != null) {
						// Each step moves the triangle's tip in by one pixel and shrinks its base.
						// At i = 0 the base spans y 20..52 at x = 34; at i = 7 it spans y 27..45
						// at x = 27.
						for (int i = 0; i < shadow_offset_x; i++) {
							Path pth = new Path(Display.getCurrent());
							if (right) {
								pth.moveTo(i + 2, 36 + arrow_offset);
								pth.lineTo(32 - i + 2, 20 + i + arrow_offset);
								pth.lineTo(32 - i + 2, 52 - i + arrow_offset);
							} else {
								// The same triangles, mirrored against the shell's right edge.
								pth.moveTo(shell.getBounds().width - i - 2, 36 + arrow_offset);
								pth.lineTo(shell.getBounds().width - (i + 32) - 2, 20 + i + arrow_offset);
								pth.lineTo(shell.getBounds().width - (i + 32) - 2, 52 - i + arrow_offset);
							}
							pth.close();
							gc.setAlpha(16 + (i * 8));
							gc.fillPath(pth);
							pth.dispose();
						}
					}

					/** Main background */
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					// The gray panel sits half a shadow offset inside the shadow: x = 36, y = 4,
					// width w - 72, height h - 8.
					if (right) gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2,
							shell.getSize().x - (64 + shadow_offset_x),
							shell.getSize().y - shadow_offset_y, corners_r, corners_r);
					else gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2,
							shell.getSize().x - (64 + shadow_offset_x),
							shell.getSize().y - shadow_offset_y, corners_r, corners_r);

					/** Release main background (and erase some region) */
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// Refills the inside with the default background, so only 8-pixel gray bands
					// remain at the panel's left and right.
					if (right) gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y / 2,
							shell.getSize().x - (64 + shadow_offset_x) - rl_frame_width * 2,
							shell.getSize().y - shadow_offset_y);
					else gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y / 2,
							shell.getSize().x - (64 + shadow_offset_x) - rl_frame_width * 2,
							shell.getSize().y - shadow_offset_y);

					/** Main background bounding box */
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					gc.drawRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2,
							shell.getSize().x - (64 + shadow_offset_x),
							shell.getSize().y - shadow_offset_y);

					/** Reset common values */
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));

					/** Arrow pointers */
					if (position != null) {
						Path pth = new Path(Display.getCurrent());
						if (right) {
							// The tip is at x = 6 and the base at x = 38, just inside the panel's
							// edge at x = 36. The base spans y 20..52, and the tip sits at y 36,
							// each plus arrow_offset.
							pth.moveTo(6, 36 + arrow_offset);
							pth.lineTo(38, 20 + arrow_offset);
							pth.lineTo(38, 52 + arrow_offset);
						} else {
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
						if (right) {
							// A gray strip 4 pixels wide at x = 37 covers the white outline where
							// the arrow meets the panel, so the two look like one shape.
							gc.fillRectangle(32 + shadow_offset_x / 2 + 1, 0 + shadow_offset_y / 2 + 1,
									4, shell.getSize().y - shadow_offset_y - 2);
						} else {
							gc.fillRectangle(shell.getSize().x - (32 + shadow_offset_x / 2) - 5,
									0 + shadow_offset_y / 2 + 1,
									4, shell.getSize().y - shadow_offset_y - 2);
						}
					}

					/** Proceed */
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					gc.dispose();
				}

				// Every paint, the first one included, only copies the cached image to the screen.
				e.gc.drawImage(img, 0, 0);
			}
		});

		// Create GridData 1
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		// Create GridData 2
		gd2 = new GridData();
		gd2.horizontalAlignment = SWT.LEFT;
		gd2.widthHint = 100;
		gd2.heightHint = 32;
		// Create GridData 3
		gd3 = new GridData();
		gd3.horizontalSpan = 2;
		gd3.horizontalAlignment = SWT.CENTER;
		gd3.widthHint = 100;
		gd3.heightHint = 32;
		// Create GridData 4
		gd4 = new GridData();
		gd4.horizontalAlignment = SWT.CENTER;
		gd4.widthHint = 48;
		gd4.heightHint = 48;
		// Create GridData 5
		gd5 = new GridData();
		gd5.horizontalAlignment = SWT.FILL;
		gd5.grabExcessHorizontalSpace = true;
		gd5.horizontalSpan = 2;

		/** Composite to show partition commands */
		comp_gl = new GridLayout(3, false);
		comp_gl.marginLeft = 2;
		comp_gl.marginRight = 2;
		comp_gl.marginTop = 0;
		comp_gl.marginBottom = 0;

		/** A composite to group the partition buttons (i.e. the commands) */
		comp = new Composite(shell, SWT.NONE);
		comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		comp.setLayout(comp_gl);
		comp.setLayoutData(gd5);

		// Create Arm Button
		final Button buttonArm = new Button(comp, SWT.PUSH);
		buttonArm.setLayoutData(gd2);
		buttonArm.setText(NexoVision.I18N_Dictionary.getString("PartitionDialog-ButtonArm"));
		buttonArm.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				// The cast requires the current switch to be a StateSwitch. Closing disposes the
				// shell, which ends the loop in open.
				value = ((StateSwitch) Home.getCurrentSwitch()).getAction(1);
				shell.close();
			}
			public void widgetDefaultSelected(SelectionEvent event) {}
		});

		// Create Disarm Button
		final Button buttonDisarm = new Button(comp, SWT.PUSH);
		buttonDisarm.setLayoutData(gd2);
		buttonDisarm.setText(NexoVision.I18N_Dictionary.getString("PartitionDialog-ButtonDisarm"));
		buttonDisarm.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				// Same as Arm, but stores action 2.
				value = ((StateSwitch) Home.getCurrentSwitch()).getAction(2);
				shell.close();
			}
			public void widgetDefaultSelected(SelectionEvent event) {}
		});

		/** Add function if shell is closed, without a selection, remove blackout (if activated) */
		shell.addShellListener(new ShellListener() {
			public void shellActivated(ShellEvent event) {}
			public void shellClosed(ShellEvent event) {
				// Runs on every close, button or otherwise, so the parent is never left disabled.
				if (shell.getParent() != null) { shell.getParent().setEnabled(true); }

				/** Only continue when the dialog belongs to the main shell */
				if (shell.getParent() != NexoVision.getShell()) return;

				// A null value means no button was pressed. asyncExec runs BlackOut(false) after
				// the close event has finished.
				if (value == null) {
					NexoVision.display.asyncExec(new Runnable() {
						@Override
						public void run() {
							RoomView.BlackOut(false);
						}
					});
				}
			}
			public void shellDeactivated(ShellEvent event) {}
			public void shellDeiconified(ShellEvent event) {}
			public void shellIconified(ShellEvent event) {}
		});

		// Finish layout
		shell.pack();
		// Position it
		if (position == null) {
			// Centred on the main shell: x = main.x + (main.width - width) / 2, and the same for
			// y.
			shell.setLocation(
					((NexoVision.getShell().getBounds().width-shell.getBounds().width)/2)+NexoVision.getShell().getBounds().x,
					((NexoVision.getShell().getBounds().height-shell.getBounds().height)/2)+NexoVision.getShell().getBounds().y);
		} else if (position.x+shell.getBounds().width > NexoVision.display.getBounds().width) {
			if (position.y+shell.getBounds().height > NexoVision.display.getBounds().height) {
				// The shell moves up by overflow + 20, and the arrow moves down by the same
				// amount, so the tip stays at screen y position.y + 36 and the shell's bottom sits
				// 20 pixels above the display's edge.
				arrow_offset = (position.y+shell.getBounds().height-NexoVision.display.getBounds().height)+20;
				// Raises the point when the arrow base plus 8 pixels would fall below the shell.
				// Example: height 100, display 768, y 750 gives offset 102, and 162 > 100, so y
				// becomes 688 and the offset 40. This changes the caller's Point.
				if (32+arrow_offset+20+8 > shell.getBounds().height) {
					position.y -= ((32+arrow_offset+20+8)-shell.getBounds().height);
					arrow_offset = (position.y+shell.getBounds().height-NexoVision.display.getBounds().height)+20;
				}
				shell.setLocation(position.x-80-shell.getBounds().width,
						position.y-(position.y+shell.getBounds().height-NexoVision.display.getBounds().height+20));
			} else {
				arrow_offset = 0;
				shell.setLocation(position.x-80-shell.getBounds().width, position.y);
			}
			right = false;
			// right is set before open, so the first paint, which caches the image, already uses
			// the final side.
			shell.update();
		} else {
			if (position.y+shell.getBounds().height > NexoVision.display.getBounds().height) {
				arrow_offset = (position.y+shell.getBounds().height-NexoVision.display.getBounds().height)+20;
				if (32+arrow_offset+20+8 > shell.getBounds().height) {
					position.y -= ((32+arrow_offset+20+8)-shell.getBounds().height);
					arrow_offset = (position.y+shell.getBounds().height-NexoVision.display.getBounds().height)+20;
				}
				shell.setLocation(position.x,
						position.y-(position.y+shell.getBounds().height-NexoVision.display.getBounds().height+20));
			} else {
				arrow_offset = 0;
				shell.setLocation(position.x, position.y);
			}
			right = true;
			shell.update();
		}

		// Open shell
		shell.open();

		// Dispatch event
		while (!shell.isDisposed()) {
			// open blocks its caller here until the shell is disposed by a button or by any other
			// close.
			if (!Display.getCurrent().readAndDispatch()) Display.getCurrent().sleep();
		}
		// Disposed only after the loop, since paints keep using the image while the shell is
		// alive.
		if (img != null) img.dispose();
		return value;
	}

}
