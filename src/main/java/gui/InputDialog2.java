/*
 * Shows a modal, borderless numeric input popup and blocks until it closes, returning the typed
 * text or null. open builds a label, a text field, a slider and OK/Cancel buttons on a shell whose
 * look is painted once into a cached image: a drop shadow, a gray frame and, when an anchor point
 * is given, an arrow pointing at it. The slider works in integer ticks of size resolution, and its
 * listener writes the matching value back into the text field, whose contents decide whether OK is
 * enabled. Before opening, the shell is placed beside the anchor or centered on the main window,
 * and that placement sets the arrow side and offset the painter reads.
 */
package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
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
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InputDialog2 extends Dialog {
	/**
	 * Result handed back by open: the text field's contents when OK or Return accepts, null after
	 * Cancel.
	 */
	String value;
	// Declare the grid data instances to define
	// The layout cells
	private GridData gd, gd2, gd3, gd4;
	
	Scale scale;
	
	// Main shell layout
	private static GridLayout sh_gl;
	
	/**
	 * Read once when the class loads, so NexoVision.shell must already exist before this dialog is
	 * first used; it fills the inner area of the painted frame.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();

	/**
	 * Side the arrow is drawn on: true puts it on the left edge (shell to the right of the
	 * anchor), false on the right edge after the shell flips left.
	 */
	private boolean right = true;
	/**
	 * Extra downward shift, in pixels, of the arrow when the shell has been pushed up to stay on
	 * screen.
	 */
	private int arrow_offset = 0;
	
	/**
	 * Background built on the first paint and reused for every later paint, so right and
	 * arrow_offset must be settled before the shell is first shown.
	 */
	private Image img = null;
	
	public InputDialog2(Shell parent) {
		super(parent);
	}

	public String open(String title, String prompt, final float min, final float max, final float resolution, float initvalue, int increment, int pageincrement, Point position, boolean force_no_arrow) {
		
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
		// The parent stays disabled while the popup is up; OK, Return, Cancel and shellClosed each
		// re-enable it.
		shell.getParent().setEnabled(false);
		shell.setText(title);
		shell.setBackgroundMode(4);
		
		/// Define the shell layout. Here 2 columns with uneven widths
		sh_gl = new GridLayout(2, false);
		// The 48-pixel side margins leave the 32-pixel arrow strip plus the frame inset free of
		// widgets on both sides.
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		shell.setLayout(sh_gl);
		
		shell.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				if (img == null) {
					// Starts from what the paint GC currently shows so the translucent shadow
					// layers blend over it.
					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					e.gc.copyArea(img, 0, 0);
					GC gc = new GC(img);
					
					int corners_r = 0;
					int shadow_offset_x = 8;
					int shadow_offset_y = 8;
					int rl_frame_width = 8;
					
					gc.setAntialias(SWT.ON);
					
					/// DRAW THE SHADOW
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					
					// Eight layers, each inset one more pixel and drawn with alpha 16, 24, ... up
					// to 72, so the shadow darkens toward the frame.
					for (int i = 0; i < shadow_offset_x; i ++) {
						gc.setAlpha(16 + i * 8);
						if (right) {
							gc.fillRoundRectangle(32 + i, 0 + i,
									shell.getSize().x - (32 * 2 + i * 2), shell.getSize().y - i * 2,
									(int)(corners_r * 1.5f), (int)(corners_r * 1.5f));
						}
						else {
							gc.fillRoundRectangle(32 + i, 0 + i,
									shell.getSize().x - (32 * 2 + i * 2), shell.getSize().y - i * 2,
									(int)(corners_r * 1.5f), (int)(corners_r * 1.5f));
						}
					}
					
					/// DRAW THE SHADOW ARROW
					if (position != null) {
						for (int i = 0; i < shadow_offset_x; i ++) {
							Path pth = new Path(Display.getCurrent());
							if (right) {
								// Shadow triangle for layer i: tip at x = i+2, base at x = 34-i
								// spanning y 20+i to 52-i, shrinking by one pixel per layer like
								// the rectangle shadow.
								pth.moveTo(i + 2, 32 + 4 + arrow_offset);
								pth.lineTo(32 - i + 2, 16 + 4 + i + arrow_offset);
								pth.lineTo(32 - i + 2, 48 + 4 - i + arrow_offset);
							}
							else {
								pth.moveTo(shell.getBounds().width - i - 2, 32 + 4 + arrow_offset);
								pth.lineTo(shell.getBounds().width - (i + 32) - 2, 16 + 4 + i + arrow_offset);
								pth.lineTo(shell.getBounds().width - (i + 32) - 2, 48 + 4 - i + arrow_offset);
							}
							pth.close();
							gc.setAlpha(16 + i * 8);
							gc.fillPath(pth);
						}
					}

					/// DRAW THE MAIN FRAME
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					
					if(right) {
						// Frame sits at x = 36, y = 4, width shell width minus 72, height shell
						// height minus 8, i.e. centered on the shadow.
						gc.fillRoundRectangle(32 + shadow_offset_x/2, 0 + shadow_offset_y/2,
								shell.getSize().x - (32 * 2 + shadow_offset_x),
								shell.getSize().y - (shadow_offset_y), corners_r, corners_r);
						
					}
					else {
						gc.fillRoundRectangle(32 + shadow_offset_x/2, 0 + shadow_offset_y/2,
								shell.getSize().x - (32 * 2 + shadow_offset_x),
								shell.getSize().y - (shadow_offset_y), corners_r, corners_r);
					}
					
					/// FILL WITH DEFAULT COLOR UNDER THE THING
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					
					if (right) {
						// Covers the frame interior except an 8-pixel gray band on each side, so
						// the frame shows as gray side bars around a default-colored middle.
						gc.fillRectangle(32 + shadow_offset_x/2 + rl_frame_width,
								0 + shadow_offset_y/2,
								shell.getSize().x - (32 * 2 + shadow_offset_x) - rl_frame_width * 2,
								shell.getSize().y - (shadow_offset_y));
					}
					else {
						gc.fillRectangle(32 + shadow_offset_x/2 + rl_frame_width,
								0 + shadow_offset_y/2,
								shell.getSize().x - (32 * 2 + shadow_offset_x) - rl_frame_width * 2,
								shell.getSize().y - (shadow_offset_y));
					}
					
					/// DRAW THE BORDER
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					gc.drawRectangle(32 + shadow_offset_x/2, 0 + shadow_offset_y/2,
							shell.getSize().x - (32 * 2 + shadow_offset_x),
							shell.getSize().y - (shadow_offset_y));

					/// DRAW THE ARROW
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					if (position != null) {
						Path pth2 = new Path(Display.getCurrent());
						if (right) {
							// Arrow tip at x = 6 and y = 36 + arrow_offset, with its base on the
							// frame edge at x = 38 from y 20 to 52 (plus the offset).
							pth2.moveTo(32 - 32 + 4 + 2, 32 + 4 + arrow_offset);
							pth2.lineTo(32 + 4 + 2, 16 + 4 + arrow_offset);
							pth2.lineTo(32 + 4 + 2, 48 + 4 + arrow_offset);
						}
						else {
							pth2.moveTo(shell.getBounds().width - 4 - 2, 32 + 4 + arrow_offset);
							pth2.lineTo(shell.getBounds().width - 32 - 4 - 2, 16 + 4 + arrow_offset);
							pth2.lineTo(shell.getBounds().width - 32 - 4 - 2, 48 + 4 + arrow_offset);
						}
						pth2.close();

						/// FILL
						gc.fillPath(pth2);
						/// BRDER
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
						gc.drawPath(pth2);
						
						/// REDRAW THE SEPARATION RECT
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						
						if(right) {
							// Paints a 4-pixel gray strip over the border where the arrow meets
							// the frame so the arrow and frame read as one shape; the left-side
							// variant mirrors it at shell width minus 41.
							gc.fillRectangle(32 + shadow_offset_x / 2 + 1, 0 + shadow_offset_y / 2 + 1,
									4,
									shell.getSize().y - (shadow_offset_y) - 2);							
						}
						else {
							gc.fillRectangle(shell.getSize().x -(32 + shadow_offset_x / 2) - 5, 0 + shadow_offset_y / 2 + 1,
									4,
									shell.getSize().y - (shadow_offset_y) - 2);
						}
					}
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);

					gc.dispose();
				}
				
				// Every paint, including the first, just blits the cached image.
				e.gc.drawImage(img, 0, 0);
			}
		});
		
		// Define the main cell caracteristics
		gd = new GridData();
		// Text field layout: fills the second column beside the label, which has no layout data
		// and so takes the first.
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		
		// Define the main cell caracteristics
		gd2 = new GridData();
		gd2.horizontalAlignment = SWT.LEFT;
		gd2.widthHint = 100;
		gd2.heightHint = 32;
		
		// Define the main cell caracteristics
		gd3 = new GridData();
		gd3.horizontalAlignment = SWT.RIGHT;
		gd3.widthHint = 100;
		gd3.heightHint = 32;

		// Define the main cell caracteristics
		gd4 = new GridData();
		gd4.horizontalAlignment = SWT.FILL;
		gd4.grabExcessHorizontalSpace = true;
		// Spanning both columns gives the slider a full row of its own under the label and text.
		gd4.horizontalSpan = 2;		

		// We create a label instance in the main shell
		// Note the SWT.NONE after the parent parameter
		// There're several styles for a label
		// SWT.BORDER, SWT.FLAT, SWT.LEFT, SWT.RIGHT, SWT.WRAP
		final Label label = new Label(shell, SWT.NONE);
		label.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		label.setText(prompt + ":");
		
		// Create a text instance and an associated grid data
		final Text text = new Text(shell, SWT.BORDER | SWT.SINGLE);
		text.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		// Whole-number display is used only when resolution is at least 1; a resolution of 0.5
		// casts to 0 and keeps the decimal form such as 2.5.
		if ((int)resolution >= 1)
			text.setText(String.format("%d", (int)initvalue));
		else
			text.setText("" + initvalue);
		text.setLayoutData(gd);
		
		scale = new Scale(shell, SWT.HORIZONTAL);
		scale.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		scale.setBounds(0, 0, 40, 200);
		
		// Negative ranges are shifted so tick 0 is min; for example min -10, max 10, resolution
		// 0.5 gives ticks 0 to 40, and an initial value of 2.5 selects tick (2.5 + 10) * 2 = 25.
		if (min < 0) { 
			scale.setMaximum((int) ((max - min) * (1.0f/resolution)));
			scale.setMinimum(0);
		}
		else {
			// Non-negative ranges keep absolute ticks: min 0, max 100, resolution 1 gives ticks 0
			// to 100.
			scale.setMaximum((int) (max * (1.0f/resolution)));
			scale.setMinimum((int) (min * (1.0f/resolution)));
		}
		scale.setIncrement(increment);
		scale.setPageIncrement(pageincrement);

		scale.setLayoutData(gd4);
		if (min < 0)
			scale.setSelection((int) ((initvalue - min) * (1.0f/resolution)));
		else
			scale.setSelection((int) ((initvalue) * (1.0f/resolution)));

		scale.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Inverse of the tick mapping above: tick 25 in the -10 to 10, 0.5 example becomes
				// -10 + 25 / 2 = 2.5.
				int val = scale.getSelection();
				if (min < 0) {
					if ((int)resolution >= 1)
						text.setText(String.format("%d", (int)(min + (val/(1.0f/resolution)))));
					else
						text.setText("" + (min + (val/(1.0f/resolution))));
				}
				else {
					if ((int)resolution >= 1)
						text.setText(String.format("%d", (int)(val/(1.0f/resolution))));
					else
						text.setText("" + (val/(1.0f/resolution)));
				}
			}
		});
		
		scale.addMouseWheelListener(new MouseWheelListener() {
			// Each wheel notch moves exactly one tick, one resolution step, whatever increment was
			// passed; only the sign of count picks the direction.
			public void mouseScrolled(MouseEvent e) {
				// setSelection does not send a Selection event, so one is sent here to update the
				// text field as dragging does.
				if (e.count < 0)
					scale.setSelection(scale.getSelection() - 1);
				else
					scale.setSelection(scale.getSelection() + 1);
				scale.notifyListeners(SWT.Selection, new Event());
			}
		});
			
		
		// Define the botton
		// Notice that the button instance is passed to the listener instance
		// As this instance is used in its definition
		final Button buttonOK = new Button(shell, SWT.PUSH);
		buttonOK.setText(NexoVision.I18N_Dictionary.getString("InputDialog2-ButtonOK"));
		buttonOK.setLayoutData(gd2);
		
		final Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(NexoVision.I18N_Dictionary.getString("InputDialog2-ButtonCancel"));
		buttonCancel.setLayoutData(gd3);
		
		text.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				// OK is enabled only while the text parses as a float, so empty text disables it;
				// the range is not checked here and the raw text is what open returns.
				try {
					Float.parseFloat(text.getText());
					buttonOK.setEnabled(true);
				} catch (Exception e) {
					buttonOK.setEnabled(false);
				}
			}
		});
		
		text.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent key) {
				// Key code 13 is Return and accepts the typed text only when OK would.
				if (key.keyCode == SWT.CR && buttonOK.getEnabled()) {
					value = text.getText();
					shell.getParent().setEnabled(true);
					shell.close();
				}
			}

			public void keyReleased(KeyEvent event) {}
		});
		
		buttonOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				value = text.getText();
				shell.getParent().setEnabled(true);
				shell.close();
			}
		});

		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Cancel clears value even if an earlier accept set it on this instance.
				value = null;
				shell.getParent().setEnabled(true);
				shell.close();
			}
		});
		
		shell.addShellListener(new ShellListener() {
			@Override
			public void shellActivated(ShellEvent arg0) {
			}

			@Override
			public void shellClosed(ShellEvent arg0) {
				// Runs for every close path, including those that already re-enabled the parent.
				if (shell.getParent() != null)
					shell.getParent().setEnabled(true);
				// The blackout reset is only scheduled when this popup belongs to the main
				// application shell; asyncExec defers it until after the close finishes.
				if (shell.getParent() != NexoVision.getShell())
					return;
				
				NexoVision.display.asyncExec(new Runnable() {
					@Override
					public void run() {
						RoomView.BlackOut(false);
					}
				});
			}

			@Override
			public void shellDeactivated(ShellEvent arg0) {
			}

			@Override
			public void shellDeiconified(ShellEvent arg0) {
			}

			@Override
			public void shellIconified(ShellEvent arg0) {
			}
		});
	
		// the next step is to open and run the shell
		shell.pack();
		
		if (position == null) {
			// Centers the popup over the main shell, e.g. a 1280-wide shell at x 0 and a 400-wide
			// popup give x = 440.
			shell.setLocation((NexoVision.getShell().getBounds().width - shell.getBounds().width) / 2 + NexoVision.getShell().getBounds().x,
					(NexoVision.getShell().getBounds().height - shell.getBounds().height) / 2 + NexoVision.getShell().getBounds().y);
		}
		else {
			// A popup that would run past the right screen edge is placed 80 pixels left of the
			// anchor instead, with the arrow moved to its right side.
			if (position.x + shell.getBounds().width > NexoVision.display.getBounds().width) {
				if (position.y + shell.getBounds().height > NexoVision.display.getBounds().height) {
					// When the bottom would run off screen, the shell is raised so its bottom is
					// 20 pixels above the screen edge and the arrow is pushed down by the same
					// amount, keeping it at the anchor's height; e.g. screen height 1080, popup
					// height 200 and anchor y 1000 give offset 140 and shell y 860.
					arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					// If the arrow (offset plus 60) would fall below the frame, the caller's Point
					// is moved up in place so the offset ends at height minus 60; e.g. anchor y
					// 1060 gives offset 200, 260 > 200, so y becomes 1000 and the offset 140.
					if (arrow_offset + 32 + 20 + 8 > shell.getBounds().height) {
						position.y -= (arrow_offset + 32 + 20 + 8) - shell.getBounds().height;
						arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					}
					shell.setLocation(position.x - 80 - shell.getBounds().width, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
				}
				else {
					arrow_offset = 0;
					shell.setLocation(position.x - 80 - shell.getBounds().width, position.y);
				}
				right = false;
				shell.update();
			}
			else {
				if (position.y + shell.getBounds().height > NexoVision.display.getBounds().height) {
					arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					if (arrow_offset + 32 + 20 + 8 > shell.getBounds().height) {
						position.y -= (arrow_offset + 32 + 20 + 8) - shell.getBounds().height;
						arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					}					
					shell.setLocation(position.x, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
				}
				else {
					arrow_offset = 0;
					shell.setLocation(position.x, position.y);
				}
				right = true;
				shell.update();
			}
		}
			
		// Opened only after right and arrow_offset are final, since the first paint freezes them
		// into img.
		shell.open();
		// Focus starts on the slider so arrow keys and the wheel act on it first.
		scale.setFocus();

		Display dsp = Display.getCurrent();
		// Runs the event loop here, blocking the caller until any close path disposes the shell.
		while (!shell.isDisposed())
			if (!dsp.readAndDispatch())
				dsp.sleep();
		return (value);
	}
}
