/*
 * Pops up a modal panel for the current switch with up, stop and down buttons, and returns the
 * action string of the pressed button, or null. open() builds an untrimmed shell and paints a
 * shadowed frame. When a screen position is given, it also paints a triangular arrow aimed at that
 * position and places the panel beside it, moving the panel left or up to stay on the display and
 * shifting the arrow so it keeps pointing there. It runs its own event loop until the shell is
 * disposed. On close it re-enables the parent and, when the parent is the main shell, queues
 * RoomView.BlackOut(false).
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
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import resources.Home;
import resources.StateSwitch;

public class BlindDialog extends Dialog {

	/**
	 * Result of open(); it stays null unless one of the three buttons stores an action before
	 * closing.
	 */
	String value = null;
	private GridData gd;
	private GridData gd2;
	private GridData gd3;
	private GridData gd4;
	private GridData gd5;
	private static GridLayout sh_gl;
	private static GridLayout comp_gl;
	/**
	 * Read once when the class loads, so the main shell must already exist the first time this
	 * class is used.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	
	/**
	 * true puts the panel to the right of the position with the arrow on its left edge; false puts
	 * it to the left with the arrow on its right edge. The first paint reads this once when it
	 * builds img.
	 */
	private boolean right = true;
	/**
	 * Downward shift in pixels of the arrow from its default tip at y=36, used when the panel has
	 * been moved up to fit on the display.
	 */
	private int arrow_offset = 0;
	
	private Composite comp = null;
	
	/**
	 * Drawn once at the first paint and disposed after the event loop ends.
	 */
	private Image img = null;
	
	public BlindDialog(Shell parent) {
		super(parent);
	}

	/**
	 * Blocks until the panel closes and returns the chosen action. A null position centres the
	 * panel on the main shell with no arrow. Otherwise the arrow tip stays 36 px below position.y,
	 * and position.y itself may be changed in place.
	 */
	public String open(Point position) {
		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.NO_TRIM|SWT.NO_BACKGROUND|SWT.APPLICATION_MODAL);
		if (shell.getParent() != null)
			shell.getParent().setEnabled(false);
			shell.setBackgroundMode(4);
			sh_gl = new GridLayout(2, false);
			sh_gl.marginLeft = 48;
			sh_gl.marginRight = 48;
			sh_gl.marginTop = 12;
			sh_gl.marginBottom = 12;
			shell.setLayout(sh_gl);
			shell.addPaintListener(new PaintListener() {
				public void paintControl(PaintEvent e) {
					// the frame, its shadow and the pointing arrow are drawn once and cached in img
					if (img == null) {
						img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
						// copyArea first fills the image with what the paint GC currently holds,
						// and the frame and arrow are then drawn over that.
						e.gc.copyArea(img, 0, 0);
						GC gc = new GC(img);
						int corners_r = 0;
						int shadow_offset_x = 8;
						int shadow_offset_y = 8;
						int rl_frame_width = 8;
	
						gc.setAntialias(SWT.ON);
						gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
						gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
	
						for (int i = 0; i < shadow_offset_x; i++) {
							gc.setAlpha(16+i * 8);
							if (right)
								gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x - (64+i*2), shell.getSize().y-i*2, (int)(corners_r*1.5f), (int)(corners_r*1.5f));
							else
								gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x - (64+i*2), shell.getSize().y-i*2, (int)(corners_r*1.5f), (int)(corners_r*1.5f));
						}
						
						if (position != null) {
							// Arrow shadow made of eight triangles that shrink by one pixel per
							// step, each with alpha 16+i*8. For right=true, step 0 has its tip at
							// x=2 and its base at x=34 from y=20 to 52; step 7 has its tip at x=9
							// and its base at x=27 from y=27 to 45, all plus arrow_offset.
							for (int i = 0; i < shadow_offset_x; i++) {
								Path pth = new Path(Display.getCurrent());
								if (right) {
									pth.moveTo(i+2, 36+arrow_offset);
									pth.lineTo(32-i+2, 20+i+arrow_offset);
									pth.lineTo(32-i+2, 52-i+arrow_offset);
								} else {
									// Same triangles mirrored against the shell's right edge for
									// an arrow on the right side.
									pth.moveTo(shell.getBounds().width-i-2, 36+arrow_offset);
									pth.lineTo(shell.getBounds().width-(i+32)-2, 20+i+arrow_offset);
									pth.lineTo(shell.getBounds().width-(i+32)-2, 52-i+arrow_offset);
								}
								pth.close();
								gc.setAlpha(16+i * 8);
								gc.fillPath(pth);
								pth.dispose();
							}
						}
						
						gc.setAntialias(SWT.ON);
						gc.setAlpha(255);
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
	
						if (right)
							gc.fillRoundRectangle(32+shadow_offset_x/2, 0 + shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);
						else
							gc.fillRoundRectangle(32+shadow_offset_x/2, 0 + shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);
						
						gc.setForeground(default_bkg);
						gc.setBackground(default_bkg);
						if (right)
							gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0 + shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x) - rl_frame_width*2, shell.getSize().y-shadow_offset_y);
						else
							gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0 + shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x) - rl_frame_width*2, shell.getSize().y-shadow_offset_y);
						
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
						gc.setLineWidth(2);
						gc.drawRectangle(32+shadow_offset_x/2, 0 + shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x), shell.getSize().y-shadow_offset_y);
	
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));

						//draw arrow
						if (position != null) {
							// The arrow itself: tip at x=6, base at x=38 spanning y=20..52 plus
							// arrow_offset, filled gray and outlined in white.
							Path pth = new Path(Display.getCurrent());
							if (right) {
								pth.moveTo(4+2, 36+arrow_offset);
								pth.lineTo(32+4+2, 20+arrow_offset);
								pth.lineTo(32+4+2, 52+arrow_offset);
							} else {
								pth.moveTo(shell.getBounds().width-4-2, 36+arrow_offset);
								pth.lineTo(shell.getBounds().width-32-4-2, 20+arrow_offset);
								pth.lineTo(shell.getBounds().width-32-4-2, 52+arrow_offset);
							}
							pth.close();
							gc.fillPath(pth);
							gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
							gc.drawPath(pth);
							pth.dispose();
							gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
							gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
							// A 4 px gray strip just inside the frame outline on the arrow side
							// covers that stretch of the outline, so the arrow and the frame join
							// into one shape.
							if (right)
								gc.fillRectangle(32+shadow_offset_x/2+1, 0 + shadow_offset_y/2+1, 4, shell.getSize().y - shadow_offset_y - 2);
							else
								gc.fillRectangle(shell.getSize().x-(32+shadow_offset_x/2)-5, 0 + shadow_offset_y/2+1, 4, shell.getSize().y - shadow_offset_y - 2);
						}
	
						gc.setForeground(default_bkg);
						gc.setBackground(default_bkg);
									
						gc.dispose();
					}	
					e.gc.drawImage(img,0,0);
				}
			});
	
			// Spans both grid columns so the title and the subtitle each get a full row.
			GridData gd0 = new GridData();
			gd0.horizontalAlignment = SWT.FILL;
			gd0.grabExcessHorizontalSpace = true;
			gd0.horizontalSpan = 2;
	
			Label L_title = new Label(shell, SWT.WRAP);
			L_title.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			L_title.setFont(NexoVision.getFont(10, SWT.BOLD));
			L_title.setText(NexoVision.I18N_Dictionary.getString("BlindDialog-Title"));
			L_title.setLayoutData(gd0);
			
			Label L_subtitle = new Label(shell, SWT.WRAP);
			L_subtitle.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			L_subtitle.setFont(NexoVision.getFont(10, SWT.NORMAL));
			// Home.getCurrentSwitch() must return a switch here; the buttons then cast it to
			// StateSwitch, which throws ClassCastException for any other type.
			L_subtitle.setText(Home.getCurrentSwitch().getName());
			L_subtitle.setLayoutData(gd0);
	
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
			
			// Three columns hold the three buttons in one row; gd5 makes the composite span both
			// shell columns.
			comp_gl = new GridLayout(3, false);
			comp_gl.marginLeft = 2;
			comp_gl.marginRight = 2;
			comp_gl.marginTop = 0;
			comp_gl.marginBottom = 0;
			
			comp = new Composite(shell, SWT.NONE);
			comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			comp.setLayout(comp_gl);
			comp.setLayoutData(gd5);
	
			Button buttonUP = new Button(comp, SWT.PUSH);
			buttonUP.setLayoutData(gd2);
			buttonUP.setText(NexoVision.I18N_Dictionary.getString("BlindDialog-ButtonUp"));
			buttonUP.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent event) {
					// Action index 1 is used for up, 3 for stop and 2 for down; the string is
					// stored in value before closing, and open() returns it once the loop ends.
					value = ((StateSwitch) Home.getCurrentSwitch()).getAction(1);
					shell.close();
				}
				public void widgetDefaultSelected(SelectionEvent event) {
				}
			});
			
			Button buttonSTOP = new Button(comp, SWT.PUSH);
			buttonSTOP.setLayoutData(gd2);
			buttonSTOP.setText(NexoVision.I18N_Dictionary.getString("BlindDialog-ButtonStop"));
			buttonSTOP.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent event) {
					value = ((StateSwitch) Home.getCurrentSwitch()).getAction(3);
					shell.close();
				}
				public void widgetDefaultSelected(SelectionEvent event) {
				}
			});
	
			Button buttonDOWN = new Button(comp, SWT.PUSH);
			buttonDOWN.setLayoutData(gd2);
			buttonDOWN.setText(NexoVision.I18N_Dictionary.getString("BlindDialog-ButtonDown"));
			buttonDOWN.addSelectionListener(new SelectionListener() {
				public void widgetSelected(SelectionEvent event) {
					value = ((StateSwitch) Home.getCurrentSwitch()).getAction(2);
					shell.close();
				}
				public void widgetDefaultSelected(SelectionEvent event) {
				}
			});
					
			shell.addShellListener(new ShellListener() {
				public void shellActivated(ShellEvent event) {
				}
				public void shellClosed(ShellEvent event) {
					if (shell.getParent() != null) shell.getParent().setEnabled(true);
					// BlackOut is undone only when the parent is the main shell; any other parent
					// is just re-enabled.
					if (shell.getParent() != NexoVision.getShell()) return;
					NexoVision.display.asyncExec(new Runnable() {
						public void run() {
							RoomView.BlackOut(false);
						}
					});
				}
				public void shellDeactivated(ShellEvent event) {
				}
				public void shellDeiconified(ShellEvent event) {
				}
				public void shellIconified(ShellEvent event) {
				}
			});
	
			// pack fixes the shell size before placement; the position math below and the cached
			// image both rely on that size.
			shell.pack();
			
			if (position == null) {
				shell.setLocation((NexoVision.getShell().getBounds().width-shell.getBounds().width)/2+NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height-shell.getBounds().height)/2+NexoVision.getShell().getBounds().y);
			} else {
				//keep the dialog on screen, moving it to the left of the position and shifting the arrow if needed
				if ((position.x + shell.getBounds().width > NexoVision.display.getBounds().width)) {
					if (position.y + shell.getBounds().height > NexoVision.display.getBounds().height) {
						// Bottom overflow plus 20 px. Example: display height 768, position.y 700
						// and panel height 200 give arrow_offset = 700+200-768+20 = 152. The panel
						// then goes to y=548, so the tip lands at 548+36+152 = 736, which is
						// position.y+36.
						arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
						// The arrow bottom (52+offset) plus 8 px must fit inside the panel. If
						// not, position.y is lowered by the excess and the offset recomputed:
						// height 150 and y 740 give offset 142, and 202>150, so y becomes 688 and
						// offset 90. This edits the caller's Point.
						if (arrow_offset+32+20+8 > shell.getBounds().height) {
							position.y -= (arrow_offset+32+20+8 - shell.getBounds().height);
							arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
						} 
						// The panel moves up by the same overflow plus 20 px, which leaves its
						// bottom 20 px above the display's bottom.
						shell.setLocation(position.x - 80 - shell.getBounds().width, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
					} else {
						arrow_offset = 0;
						shell.setLocation(position.x - 80 - shell.getBounds().width, position.y);
					}	
					right = false;
					shell.update();
				} else {
					// Same vertical handling for the panel placed to the right of the position.
					if (position.y + shell.getBounds().height > NexoVision.display.getBounds().height) {
						arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
						if (arrow_offset+32+20+8 > shell.getBounds().height) {
							position.y -= (arrow_offset+32+20+8 - shell.getBounds().height);
							arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
						} 
						shell.setLocation(position.x, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
					} else {
						arrow_offset = 0;
						shell.setLocation(position.x, position.y);
					}	
					right = true;
					shell.update();
				} 
			}
			
			// right and arrow_offset are settled by now, before the first paint builds img from
			// them.
			shell.open();
			// Blocks here until a button closes the shell.
			while (!shell.isDisposed())
				if (!Display.getCurrent().readAndDispatch())
					Display.getCurrent().sleep();
			// The image is freed once the loop exits; value then holds the pressed button's
			// action, or null.
			if (img != null) img.dispose();
			return value;
	}
}
