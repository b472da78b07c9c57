/*
 * Shows a borderless modal dialog with a prompt, a text field, a scale and On, Off and Set
 * buttons, then runs its own event loop until the shell is disposed and returns the string held in
 * value. The scale and the text field stay in step: a scale selection writes the formatted value
 * into the text, and Enter in the text fires the Set handler. Each button handler stores its
 * result in value and closes the shell, and the close listener re-enables the parent. Before the
 * shell opens, the placement code sets right and arrow_offset, which the paint listener reads on
 * its first paint to build a cached image of the shadow, frame and pointer.
 */
package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseWheelListener;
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
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import resources.Home;
import resources.StateSwitch;

/**
 * Thermostat Dialog is a derivate of the class {@code Dialog}.
 * A dialog with a slider for the read access to and the control of a
 * numeric perspective.
 */
public class ThermostatDialog extends Dialog {	
	int op = 0xFF;							/** Parameter values */
	int val = 0;
	/**
	 * Result of open; it stays null unless a button handler assigns it before the shell closes.
	 */
	String value = null;
	private GridData gd;
	private GridData gd2;
	private GridData gd3;
	private GridData gd4;
	private GridData gd5;
	private GridData gd6;
	private GridData gd7;
	private static GridLayout sh_gl;
	private static GridLayout comp_gl;
	/**
	 * Read once, when the class is initialized, so NexoVision.shell must already exist at that
	 * point or initialization fails.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();  /** Default background color of shells */
	/**
	 * True when the dialog sits to the right of the target point, so the pointer is painted on its
	 * left edge; false mirrors the pointer to the right edge.
	 */
	private boolean right = true;
	/**
	 * Vertical shift in pixels of the pointer triangle, set during placement so the tip still
	 * meets the target point after the shell is pushed up to stay on screen.
	 */
	private int arrow_offset = 0;
	private Composite comp = null;
	/**
	 * Built on the first paint and reused afterwards, so right and arrow_offset must be final
	 * before the shell opens.
	 */
	private Image img = null;
	private Scale scale;
	private Label label;
	private Text text;
	private Button buttonRESETTEMP;
	private Button buttonSET;
	
	/**
	 * Constructor of the class {@code ThermostatDialog}.
	 * 
	 * @param parent Parent is the {@code Shell}, where the dialog is called.
	 */
	public ThermostatDialog(Shell parent) {
	    super(parent);        
	}

	/**
	 * Opens a dialog containing a scale/slider, its value in an editable text field and buttons for on, off and set.
	 * 
	 * @param min Minimal value of the scale
	 * @param max Maximal value of the scale
	 * @param resolution Resolution of the scale
	 * @param initvalue Initial value of the scale
	 * @param increment Value of an increment step
	 * @param pageincrement Value of an increment step per page
	 * @param position Screen position of the dialog, or null to center it on the main shell.
	 * @return value Action of the pressed button, the set command, the current value of the text field or null if nothing was chosen.
	 */
	public String open(final float min, final float max, final float resolution, float initvalue, final int increment, final int pageincrement, final Point position) {
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND );
		
		// The shell is opened without trim, so the parent is disabled here by hand and re-enabled
		// in shellClosed.
		if (shell.getParent() != null)
			shell.getParent().setEnabled(false);
					
		shell.setText(NexoVision.I18N_Dictionary.getString("ThermostatDialog-Title"));
		shell.setBackgroundMode(4);

		// The 48 px side margins keep the controls clear of the 32 px outer strips where the
		// pointer and shadow are painted.
		sh_gl = new GridLayout(3, false);
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48; 
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12; 		
		shell.setLayout (sh_gl);
		
		shell.addPaintListener(
				new PaintListener() {
					public void paintControl(PaintEvent e) {
						if (img == null) {
							// copyArea takes what is already on screen under the shell as the
							// image background, because the shell paints no background of its own.
							img = new Image (Display.getCurrent(), shell.getSize().x, shell.getSize().y);
							e.gc.copyArea(img, 0, 0);
							GC gc = new GC(img);
							int corners_r = 0;
							int shadow_offset_x = 8;
							int shadow_offset_y = 8;
							int rl_frame_width = 8;
				        	gc.setAntialias(SWT.ON);
				        	// Paint the Shadow
			        		gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30) );
				        	gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30) );
							// Eight passes, each inset 1 px per side with alpha 0x10 + i*8 (16 up
							// to 72), so the overlapping layers darken toward the centre and give
							// a soft edge.
							for (int i=0; i < shadow_offset_x; i++) {
					        	gc.setAlpha(0x10 + i*8);
						        if (right) {
						        	// The body spans x from 32+i to width-32-i; corners_r is 0, so
						        	// the corners are square.
						        	gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x-(64+i*2), shell.getSize().y-(i*2), (int) (corners_r*1.5f), (int) (corners_r*1.5f));
						        }
						        else {
						        	gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x-(64+i*2), shell.getSize().y-(i*2), (int) (corners_r*1.5f), (int) (corners_r*1.5f));
						        }
							}
							// Paint Pointer shadow
							if (position != null) {
								// Pointer shadow: the tip is at x of about 2 and y
								// 36+arrow_offset, and the base at x 34 runs from y 20 to 52,
								// narrowing by i at each end on each pass.
								for (int i = 0; i < shadow_offset_x; i++) {
									Path pth = new Path (Display.getCurrent());
						        	if (right) {
										pth.moveTo(i+2, 36 + arrow_offset);
										pth.lineTo(32-i+2, 20+i + arrow_offset);
										pth.lineTo(32-i+2, 52-i + arrow_offset);
						        	}
						        	else {
										// Same triangle mirrored against the right edge of the
										// shell.
										pth.moveTo(shell.getBounds().width -i-2, 36 + arrow_offset);
										pth.lineTo(shell.getBounds().width - (i+32)-2, 20+i + arrow_offset);
										pth.lineTo(shell.getBounds().width - (i+32)-2, 52-i + arrow_offset);
						        	}
									pth.close();
									gc.setAlpha(0x10 + i*8);
						        	gc.fillPath(pth);
								}
							}
					        gc.setAntialias(SWT.ON);
					        gc.setAlpha(0xFF);
			        		gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY) );
				        	gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY) );
				        	if (right) {
					        	// Gray body inset by half the shadow offset: x 36, y 4, width
					        	// minus 72, height minus 8.
					        	gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-(shadow_offset_y), corners_r, corners_r);
				        	}
				        	else {
					        	gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-(shadow_offset_y), corners_r, corners_r);
				        	}
				        	gc.setForeground(default_bkg );
				        	gc.setBackground(default_bkg );
				        	// Paint the Frame of the Dialog
				        	if (right) {
				        		// Covers the body interior with the default background and leaves
				        		// 8 px gray bands at its left and right, so with width 300 the
				        		// interior runs from x 44 over 212 px.
				        		gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x) - rl_frame_width*2, shell.getSize().y-(shadow_offset_y) );				        		
				        	}
				        	else {
				        		gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x) - rl_frame_width*2, shell.getSize().y-(shadow_offset_y) );				        		
				        	}
			        		gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES) );
			        		gc.setLineWidth(2);
			        		gc.drawRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-(shadow_offset_y));
							// Paint Pointer
			        		gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY) );
				        	gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY) );
							// Paint Stroke above gray area
							if (position != null) {
								Path pth = new Path (Display.getCurrent());
					        	if (right) {
									// The base at x 38 sits just inside the body edge at 36, so
									// the triangle joins the frame.
									pth.moveTo(6.0f, 36 + arrow_offset);
									pth.lineTo(38.0f, 20+arrow_offset);
									pth.lineTo(38.0f, 52+arrow_offset);
					        	}
					        	else {
									pth.moveTo(shell.getBounds().width - 4-2, 36 + arrow_offset);
									pth.lineTo(shell.getBounds().width - 32-4-2, 20+arrow_offset);
									pth.lineTo(shell.getBounds().width - 32-4-2, 52+arrow_offset);
					        	}
								pth.close();
					        	gc.fillPath(pth);
					        	gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE) );
					        	gc.drawPath(pth);
					        	gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY) );
					        	gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY) );
					        	if (right) {
					        		// A 4 px gray strip from x 37 covers the white base line of
					        		// the pointer outline, so the pointer reads as part of the
					        		// frame.
					        		gc.fillRectangle(32+shadow_offset_x/2+1, 0+shadow_offset_y/2+1, 4, shell.getSize().y-(shadow_offset_y+2));				        		
					        	}
					        	else {
					        		// Mirrored strip: x is width minus 36 minus 5, which covers
					        		// the base at width minus 38.
					        		gc.fillRectangle(shell.getSize().x-(32+shadow_offset_x/2) - 5, 0+shadow_offset_y/2+1, 4, shell.getSize().y-(shadow_offset_y+2));				        		
					        	}
							}
				        	gc.setForeground(default_bkg);
				        	gc.setBackground(default_bkg);
							gc.dispose();
						}
						// Every paint, including the first, just blits the cached image.
						e.gc.drawImage(img, 0, 0);
				        
					}

				}	
		);
		
		gd = new GridData();
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan = 2;
		// gd2 gives On and Off a fixed 100x32 size, and gd6 right-aligns Set in the third column.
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
		// gd5 spans all three columns and is given to both comp and the scale.
		gd5 = new GridData();
		gd5.horizontalAlignment = SWT.FILL;
		gd5.grabExcessHorizontalSpace = true;
		gd5.horizontalSpan = 3;
		gd6 = new GridData();
		gd6.horizontalAlignment = SWT.RIGHT;
		gd6.widthHint = 100;
		gd6.heightHint = 32;
		gd7 = new GridData();		
		gd7.horizontalAlignment = SWT.FILL;
		gd7.grabExcessHorizontalSpace = true;

		comp_gl = new GridLayout(3, false);
		comp_gl.marginLeft = 2;
		comp_gl.marginRight = 2; 
		comp_gl.marginTop = 0;
		comp_gl.marginBottom = 0; 
		// comp holds the prompt, the text and the scale in its own three-column grid across the
		// whole shell width; the three buttons then fill the shell's next row.
		comp = new Composite(shell, SWT.NONE);
		comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY) );
		comp.setLayout(comp_gl);
		comp.setLayoutData(gd5);
		
		Button buttonON = new Button (shell, SWT.PUSH );
		buttonON.setLayoutData(gd2);
		buttonON.setText (NexoVision.I18N_Dictionary.getString("ThermostatDialog-ButtonOn"));
		buttonON.addSelectionListener(new SelectionListener() {
				
				public void widgetSelected(SelectionEvent e) {
					// The cast requires the current switch to be a StateSwitch; any other type
					// throws ClassCastException.
					value = (((StateSwitch)Home.getCurrentSwitch()).getAction(1));
					shell.close();

				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			}
		);
		
		Button buttonOFF = new Button (shell, SWT.PUSH );
		buttonOFF.setLayoutData(gd2);
		buttonOFF.setText (NexoVision.I18N_Dictionary.getString("ThermostatDialog-ButtonOff"));
		buttonOFF.addSelectionListener(new SelectionListener() {
				
				public void widgetSelected(SelectionEvent e) {
					value = (((StateSwitch)Home.getCurrentSwitch()).getAction(2));
					shell.close();

				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			}
		);

		buttonSET = new Button (shell, SWT.PUSH );
		buttonSET.setLayoutData(gd6);
		buttonSET.setText (NexoVision.I18N_Dictionary.getString("ThermostatDialog-ButtonSet"));
		buttonSET.addSelectionListener(new SelectionListener() {
				
				public void widgetSelected(SelectionEvent e) {
					// If the text field is disabled, Set closes the dialog without touching value.
					if (text.isEnabled()) {
						// Temperature in tenths of a degree in the high byte, 0xFF in the low byte
						float temp;
						try {
							temp = Float.parseFloat(text.getText());
						} catch (NumberFormatException ex) {
							return;
						}
						// Example: 21.5 becomes 215, shifted to 215 * 256 = 55040, plus 255 gives
						// 55295. A text that does not parse as a float leaves the dialog open.
						short t = (short) (temp * 10);
						int cmd = (t << 8) + 255;
						value = Integer.toString(cmd);
					}
					shell.close();

				}
				public void widgetDefaultSelected(SelectionEvent e) {}
			}
		);
		
		// Prompt
		label = new Label (comp, SWT.NONE );
		label.setText (NexoVision.I18N_Dictionary.getString("ThermostatDialog-Prompt")+":");
		text = new Text (comp,  SWT.BORDER |  SWT.SINGLE);
		// Float concatenation prints, for example, 21.0 as "21.0", while scale updates use the
		// "%.1f" format.
		text.setText (initvalue+"");
		text.setLayoutData(gd7);
		
		//Scale
		scale = new Scale(comp, SWT.HORIZONTAL );
		scale.setBounds(0, 0, 40, 200);
		// With a negative min the scale counts steps from min, so position 0 stands for min; for
		// example min -10, max 30 and resolution 0.5 give a maximum of 80.
		if ( min < 0.) {
			scale.setMaximum((int) ((max-min) * (1.f / resolution) ));
			scale.setMinimum(0);
		}
		else {
			// With a non-negative min the positions are absolute: min 5, max 30 and resolution 0.5
			// give the range 10 to 60.
			scale.setMaximum((int) (max * (1.f / resolution) ));
			scale.setMinimum((int) (min * (1.f / resolution) ));
		}
		// Increments are counted in scale steps, not in degrees; with resolution 0.5 an increment
		// of 1 moves the value by 0.5.
		scale.setIncrement(increment);
		scale.setPageIncrement(pageincrement);
		scale.setLayoutData(gd5);
		if ( min < 0.) {
			// Example: initvalue 21.5 with min -10 and resolution 0.5 selects (21.5 + 10) * 2 =
			// 63.
			scale.setSelection((int) ((initvalue - min) * (1.f / resolution) ));
		}
		else {
			scale.setSelection((int) (initvalue * (1.f / resolution) ));
		}
		scale.addListener (SWT.Selection, new Listener () {
			public void handleEvent (Event event) {
				String val_str = "";
				int perspectiveValue = scale.getSelection ();
				if ( min < 0.) {
					// Reverses the mapping: 63 / 2 + (-10) = 21.5, shown as "21.5".
					val_str = String.format("%.1f", (perspectiveValue / (1.f / resolution)) + min);
					// String.format uses the default locale and may write a comma, which
					// Float.parseFloat in the Set handler would reject, so it is replaced with a
					// dot.
					val_str = val_str.replace(',', '.');
					text.setText(val_str);
				}
				else {
					val_str = String.format("%.1f", (perspectiveValue / (1.f / resolution)));
					val_str = val_str.replace(',', '.');
					text.setText(val_str );
				}				
			}
		});
	
		scale.addMouseWheelListener(new MouseWheelListener() {
			
			@Override
			public void mouseScrolled(MouseEvent e) {
			
				// Each wheel event moves exactly one step in the direction of e.count, however
				// large the count is.
				if(e.count < 0) {
					// setSelection does not fire a Selection event, so one is sent below to update
					// the text field as dragging does.
					scale.setSelection(scale.getSelection() - 1);
				}
				else {
					scale.setSelection(scale.getSelection() + 1);
				}	
				scale.notifyListeners(SWT.Selection, new Event());
			}
		});
		
		text.addKeyListener (
				new KeyListener () {
					public void keyPressed (KeyEvent key) {

						if (key.keyCode == SWT.CR) {
							// Enter does what Set does, which encodes the text as a command.
							buttonSET.notifyListeners(SWT.Selection, new Event());
						}
						
						
					}
					public void keyReleased (KeyEvent e) {}
				}
		);
		
		shell.addShellListener(
		    new ShellListener() {
				@Override
				public void shellActivated(ShellEvent e) {}
				@Override
				public void shellClosed(ShellEvent e) {
					// Undoes the disable done when the dialog opened.
					if (shell.getParent() != null)
						shell.getParent().setEnabled(true);
			    	// Only a dialog whose parent is the main shell lifts the room view blackout;
			    	// asyncExec runs it after the close event has been handled.
			    	if(shell.getParent() != NexoVision.getShell()) 
			    		return;
			    	NexoVision.display.asyncExec( new Runnable() {
						public void run() { 		    		
							RoomView.BlackOut(false);
						  }
					});
				}
				@Override
				public void shellDeactivated(ShellEvent e) {}
				@Override
				public void shellDeiconified(ShellEvent e) {}
				@Override
				public void shellIconified(ShellEvent e) {}
		    } 			
		);	

		// Packing first gives the shell its final size, which the centring and edge checks below
		// depend on.
		shell.pack ();
		if (position == null)
			shell.setLocation((NexoVision.getShell().getBounds().width-shell.getBounds().width)/2 + NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height-shell.getBounds().height)/2  + NexoVision.getShell().getBounds().y);
		else {
			//Check if need to move visible range of dialog to the left 
			if ((position.x + shell.getBounds().width) > NexoVision.display.getBounds().width) {
					if ((position.y + shell.getBounds().height) > NexoVision.display.getBounds().height) {
						// Bottom overflow plus 20 lifts the shell and moves the arrow down by the
						// same amount; with display height 768, position.y 700 and shell height
						// 200 the offset is 152, the top is 548 and the tip is at 548+36+152 =
						// 736, the same y as without the shift.
						arrow_offset = (position.y + shell.getBounds().height) - NexoVision.display.getBounds().height + 20;
						// If the pointer, whose tip is 36 px down and base 52 px down, would pass
						// the shell bottom, position.y is raised by the excess; in the example 212
						// > 200, so y becomes 688 and the offset 140. This changes the caller's
						// Point.
						if ( (arrow_offset + 32 + 20 + 8) > shell.getBounds().height) {
							position.y -= ((arrow_offset + 32 + 20 + 8) - shell.getBounds().height);
							arrow_offset = (position.y + shell.getBounds().height) - NexoVision.display.getBounds().height + 20; 
						}
						 // The y here is the same overflow-based lift used for arrow_offset, so
						 // the shell top and the arrow stay consistent.
						 shell.setLocation(position.x-80-shell.getBounds().width, position.y - ((position.y + shell.getBounds().height) - NexoVision.display.getBounds().height + 20) );
					}
					else {
						arrow_offset = 0;
						shell.setLocation(position.x-80-shell.getBounds().width, position.y);
					}
					right = false;
					shell.update();
			}
			else {
					if ((position.y + shell.getBounds().height) > NexoVision.display.getBounds().height) {
						// Same bottom adjustment as above for a dialog placed to the right of the
						// point.
						arrow_offset = (position.y + shell.getBounds().height) - NexoVision.display.getBounds().height + 20;
						if ( (arrow_offset + 32 + 20 + 8) > shell.getBounds().height) {
							position.y -= ((arrow_offset + 32 + 20 + 8) - shell.getBounds().height);
							arrow_offset = (position.y + shell.getBounds().height) - NexoVision.display.getBounds().height + 20; 
						}
						 shell.setLocation(position.x, position.y - ((position.y + shell.getBounds().height) - NexoVision.display.getBounds().height + 20) );						
					}
					else {
						arrow_offset = 0;
						shell.setLocation(position.x, position.y);
					}
					right = true;
					shell.update();
			}
		}
		
		// The nested loop blocks the caller and keeps the display responsive until a handler or a
		// close disposes the shell.
		shell.open ();
		Display display = Display.getCurrent();
		while (!shell.isDisposed()) {
		    if (!display.readAndDispatch())
		    	display.sleep();		    	
		}
		
		// Null when the dialog closes before any button sets a value.
		return value;

    }
	
}
