/*
 * Shows a borderless modal popup with a masked text field and an on-screen numeric keypad, and
 * returns the entered string or null. open builds the widgets and paints a custom framed
 * background with a drop shadow. When a position is given, it also draws an arrow pointing at that
 * point and places the popup beside it, flipping to the left or moving up when it would leave the
 * display. The parent is disabled while the popup is up, and open blocks in its own event loop
 * until the shell is disposed. OK and Enter store the text in value and Cancel stores null; the
 * close listener re-enables the parent.
 */
package gui;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InputNumericDialog extends Dialog {

	/**
	 * Result returned by open. OK and Enter set it to the text and Cancel sets it to null. A close
	 * by any other route keeps the previous content, which is null on first use.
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
	 * Static, so it is read from NexoVision.shell when this class is first initialised; that shell
	 * must already exist by then.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	/**
	 * Set during placement in open. True means the popup sits to the right of the point with the
	 * arrow on its left edge; false mirrors both.
	 */
	private boolean right = true;
	/**
	 * Vertical shift applied to the arrow when the popup is moved up to stay on screen, so the
	 * arrow tip stays at position.y + 36 on the display.
	 */
	private int arrow_offset = 0;
	private Composite comp2 = null;
	/**
	 * Loop counter for building the keypad; because it is a field, each listener uses a final copy
	 * instead.
	 */
	private int keyIndex;
	// keypad order, three per row; -1 marks the reset button
	private int[] numpad = new int[] {7,8,9,4,5,6,1,2,3,-1,0};
	/**
	 * Background rendered on the first paint and reused for every later paint.
	 */
	private Image img = null;
	
	public InputNumericDialog(Shell parent) {
		super(parent);
	}
	
	/**
	 * position is the screen point the arrow should indicate; null centres the popup over the main
	 * shell with no arrow. The vertical correction below may lower position.y, which changes the
	 * caller's Point.
	 */
	public String open(String title, String prompt, final Point position) { 

		Shell parent = getParent();
		final Shell shell = new Shell(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
		// Each close path and shellClosed re-enable the parent.
		if(shell.getParent() != null) shell.getParent().setEnabled(false);
		shell.setText(title);
		shell.setBackgroundMode(4);
		sh_gl = new GridLayout(2, false);
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		shell.setLayout(sh_gl);
		shell.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(PaintEvent e) {

				// Built only once, so right and arrow_offset must be final before the first paint,
				// which they are since placement runs before shell.open. copyArea seeds the image
				// with the shell's current pixels, and areas not painted over keep them.
				if(img == null) {

					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					e.gc.copyArea(img, 0, 0);
					GC gc = new GC(img);

					int corners_r = 0; 

					int shadow_offset_x = 8;
					int shadow_offset_y = 8;

					int rl_frame_width = 8;

					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					// Eight passes, each inset one more pixel per side, with alpha 16, 24 up to
					// 72, so the shadow darkens toward the middle.
					for(int i=0; i<shadow_offset_x; i++) {
						gc.setAlpha(32-16+i*8);
						if(right)	gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x-(64+i*2), shell.getSize().y-i*2, (int) (corners_r*1.5F), (int) (corners_r*1.5F));
						else		gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x-(64+i*2), shell.getSize().y-i*2, (int) (corners_r*1.5F), (int) (corners_r*1.5F));
					}

					if(position != null) {
						// Same alpha ramp for the arrow's shadow, each triangle shrinking one
						// pixel per pass.
						for(int i=0; i<shadow_offset_x; i++) {
							Path pth = new Path(Display.getCurrent());
							if(right) {
								pth.moveTo(2+i, 36+arrow_offset);
								pth.lineTo(32 - i +2, 20+i+arrow_offset);
								pth.lineTo(32 - i +2, 52 - i+arrow_offset);
							}
							else {
								pth.moveTo(shell.getBounds().width-i - 2, 36+arrow_offset);
								pth.lineTo(shell.getBounds().width-(i+32) - 2, 20+i+arrow_offset);
								pth.lineTo(shell.getBounds().width-(i+32) - 2, 52 - i+arrow_offset);
							}
							pth.close();
							gc.setAlpha(16+i*8);
							gc.fillPath(pth);
						}
					}

					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					// Gray frame inset by half the shadow offset, 4 px, on each side.
					if(right)	gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);
					else		gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);   

					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// The inner fill is 8 px narrower on each side, leaving gray bars only on the
					// left and right edges.
					if(right)	gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x)-(rl_frame_width*2), shell.getSize().y-shadow_offset_y);
					else 		gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x)-(rl_frame_width*2), shell.getSize().y-shadow_offset_y);

					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					gc.drawRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-shadow_offset_y);

					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));

					if(position != null) {
						Path pth2 = new Path(Display.getCurrent());
						if(right) {
							// Triangle with its tip at x 6 and a 32 px tall base at x 38, centred
							// on y 36 plus the offset.
							pth2.moveTo(32-26, 36+arrow_offset);
							pth2.lineTo(32 - 26 +32, 36-16+arrow_offset);
							pth2.lineTo(32 - 26 +32, 36+16+arrow_offset); 
						}
						else {
							pth2.moveTo(shell.getBounds().width-4 - 2, 36+arrow_offset);
							pth2.lineTo(shell.getBounds().width-32-4 - 2, 36-16+arrow_offset);
							pth2.lineTo(shell.getBounds().width-32-4 - 2, 36+16+arrow_offset);
						}
						pth2.close();
						gc.fillPath(pth2);
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
						gc.drawPath(pth2);
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));	
						// A 4 px gray strip over the outline on the arrow side, so the arrow joins
						// the frame without a line between them.
						if(right)	gc.fillRectangle(32+shadow_offset_x/2+1, 0+shadow_offset_y/2+1, 4, shell.getSize().y-shadow_offset_y-2);
						else		gc.fillRectangle(shell.getSize().x-(32+shadow_offset_x/2)-5, 0+shadow_offset_y/2+1, 4, shell.getSize().y-shadow_offset_y-2); 
					}

					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					gc.dispose();
				}
				// Later repaints only blit the cached image; changes to right or arrow_offset
				// after the first paint would not show.
				e.gc.drawImage(img, 0, 0);

			}});

		gd = new GridData();
		gd.horizontalAlignment=SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd2 = new GridData();
		gd2.horizontalAlignment=SWT.LEFT;
		gd2.widthHint = 100;
		gd2.heightHint = 32;
		gd3 = new GridData();
		gd3.horizontalSpan = 2;
		gd3.horizontalAlignment=SWT.CENTER;
		gd3.widthHint = 100;
		gd3.heightHint = 32;
		gd4 = new GridData();
		gd4.horizontalAlignment=SWT.CENTER;
		gd4.widthHint = 48;
		gd4.heightHint = 48;
		gd5 = new GridData();
		gd5.horizontalAlignment=SWT.FILL;
		gd5.grabExcessHorizontalSpace = true;
		gd5.horizontalSpan = 2;
		
		GridData gd6 = new GridData();
		gd6.horizontalAlignment=SWT.FILL;
		gd6.grabExcessHorizontalSpace = true;
		gd6.verticalAlignment = SWT.TOP;
		gd6.grabExcessVerticalSpace = false;
		gd6.horizontalSpan = 2;
		
		GridLayout comp_gl = new GridLayout();
		comp_gl.numColumns = 2;
		comp_gl.marginBottom = 0;
		comp_gl.marginTop = 0;
		comp_gl.marginLeft = 0;
		comp_gl.marginRight = 0;
		comp_gl.marginHeight = 0;
		comp_gl.marginWidth = 0;
		
		Composite comp = new Composite(shell, SWT.NONE);
		comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		comp.setLayoutData(gd6);
		comp.setLayout(comp_gl);
		
		GridData gd0 = new GridData();
		gd0.horizontalAlignment=SWT.FILL;
		gd0.grabExcessHorizontalSpace = true;
		gd0.horizontalSpan = 2;
		Label L_title = new Label(comp, SWT.NONE);
		L_title.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_title.setFont(NexoVision.getFont(10, SWT.BOLD));
		L_title.setText(title);
		L_title.setLayoutData(gd0);
		
		GridData gd7 = new GridData();
		gd7.horizontalAlignment=SWT.FILL;
		gd7.grabExcessHorizontalSpace = true;
		gd7.verticalAlignment = SWT.TOP;
		gd7.grabExcessVerticalSpace = false;
		gd7.horizontalSpan = 2;
		
		GridLayout grp_gl = new GridLayout();
		grp_gl.numColumns = 2;
		Group grp = new Group(comp, 1);
		grp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		grp.setLayoutData(gd7);
		grp.setLayout(grp_gl);
		Label label = new Label(grp, SWT.NONE);
		label.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		label.setText(prompt+":");
		
		final Text text = new Text(grp, SWT.SINGLE | SWT.BORDER);
		text.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		text.setLayoutData(gd);
		
		// This assigns the local declared above, not the static field; it gives the keypad three
		// columns.
		comp_gl = new GridLayout(3, false);
		comp_gl.marginLeft = 4;
		comp_gl.marginRight = 4;
		comp_gl.marginTop = 4;
		comp_gl.marginBottom = 4;

		comp2 = new Composite(grp, SWT.NONE);
		comp2.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		comp2.setLayout(comp_gl);
		comp2.setLayoutData(gd5);

		ArrayList<Button> button = new ArrayList<Button>();
		keyIndex = 0;
		// Eleven keys fill rows 7 8 9, 4 5 6, 1 2 3 and then reset, 0; the OK button created after
		// the loop takes the twelfth cell.
		while(keyIndex < numpad.length) {

			final Button keyButton = new Button(comp2, SWT.PUSH);

			//PULSANTI COI NUMERI
			if(numpad[keyIndex] != -1) {

				// The index is copied into a final local because the anonymous listener cannot
				// capture the loop variable keyIndex.
				final int index = keyIndex;

				FontData fD[] = keyButton.getFont().getFontData();		
				fD[0].setHeight(20);
				keyButton.setFont(new Font(Display.getCurrent(), fD[0]));
				keyButton.setText(numpad[index]+"");

				keyButton.addSelectionListener(new SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent arg0) {
						// Appends the digit to the end; the field is masked, so the user sees only
						// echo characters.
						text.setText(text.getText()+numpad[index]);
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {}
				});
			}
			//PULSANTE RESET
			else {
				FontData fD[] = keyButton.getFont().getFontData();	
				fD[0].setStyle(SWT.BOLD);
				keyButton.setFont(new Font(Display.getCurrent(), fD[0]));
				keyButton.setText(NexoVision.I18N_Dictionary.getString("InputNumericDialog-ButtonReset"));
				keyButton.addSelectionListener(new SelectionListener() {

					@Override
					public void widgetSelected(SelectionEvent arg0) {
						text.setText("");
					}

					@Override
					public void widgetDefaultSelected(SelectionEvent arg0) {	}
				});
			}
			keyButton.setLayoutData(gd4);
			button.add(keyButton);
			keyIndex ++;
		}
		
		// Added to comp2, so it lands in the keypad grid after 0.
		final Button buttonOK = new Button(comp2, SWT.PUSH);
		FontData fD[] = buttonOK.getFont().getFontData();		
		fD[0].setStyle(SWT.BOLD);
		buttonOK.setFont(new Font(Display.getCurrent(), fD[0]));
		buttonOK.setText(NexoVision.I18N_Dictionary.getString("InputNumericDialog-ButtonOK"));
		buttonOK.setLayoutData(gd4);

		// Cancel sits outside the group in comp, centred across both columns.
		final Button buttonCancel = new Button(comp, SWT.PUSH);
		buttonCancel.setText(NexoVision.I18N_Dictionary.getString("InputNumericDialog-ButtonCancel"));
		buttonCancel.setLayoutData(gd3);
		
		text.setEchoChar('*');

		text.addListener(SWT.Modify, new Listener() {
			@Override
			public void handleEvent(Event ev) {
				try {
					buttonOK.setEnabled(true);
				} catch (Exception e) {
					buttonOK.setEnabled(false);
				}
			}
		});

		text.addKeyListener(new KeyListener() { 
			@Override
			public void keyPressed(KeyEvent arg0) {
				// Enter in the field accepts the same way as OK.
				if(arg0.keyCode == SWT.CR) {
					value = text.getText();
					if(shell.getParent() != null) shell.getParent().setEnabled(true);
					shell.close();
				}
			}
			@Override
			public void keyReleased(KeyEvent arg0) {}
		});

		buttonOK.addListener(SWT.Selection,
				new Listener() {
			@Override
			public void handleEvent(Event e) {
				value = text.getText();
				if(shell.getParent() != null) shell.getParent().setEnabled(true);
				shell.close();

			}
		}
				);

		buttonCancel.addListener(SWT.Selection,
				new Listener() {
			@Override
			public void handleEvent(Event e) {
				value = null;
				if(shell.getParent() != null) shell.getParent().setEnabled(true);
				shell.close();
			}
		}
				); 

		text.setText("");
		
		shell.addShellListener(new ShellListener() {

			@Override
			public void shellActivated(ShellEvent arg0) {}

			@Override
			public void shellClosed(ShellEvent arg0) {

				if(shell.getParent() != null) shell.getParent().setEnabled(true);
				// Only when the parent is the main application shell does it post
				// RoomView.BlackOut(false), run later through asyncExec.
				if (shell.getParent() != NexoVision.getShell()) return;
				NexoVision.display.asyncExec(new Runnable() { 	@Override
																																			public void run() {	RoomView.BlackOut(false); 	}	});						
			}

			@Override
			public void shellDeactivated(ShellEvent arg0) {}

			@Override
			public void shellDeiconified(ShellEvent arg0) {}

			@Override
			public void shellIconified(ShellEvent arg0) {}});

		// Packing first gives the real size, which the placement below depends on.
		shell.pack();

		if(position == null)
			shell.setLocation((NexoVision.getShell().getBounds().width-shell.getBounds().width)/2+NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height-shell.getBounds().height)/2+NexoVision.getShell().getBounds().y);
		else {
			// When the popup would pass the display's right edge, it goes 80 px plus its width to
			// the left of the point and right becomes false.
			if(position.x + shell.getBounds().width > NexoVision.display.getBounds().width) {
				if(position.y + shell.getBounds().height > NexoVision.display.getBounds().height) {
					// Example: display height 1080, shell height 300, position.y 900 gives an
					// offset of 900 + 300 - 1080 + 20 = 140, so the shell top is 760 and its
					// bottom lands 20 px above the display edge.
					arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					// The arrow base ends at offset + 52, plus 8 px margin. If that passes the
					// shell bottom, position.y is lowered by the excess and the offset is
					// recomputed. Example: height 200, position.y 1030, display 1080 gives offset
					// 170; 230 exceeds 200, so y becomes 1000 and the offset becomes 140.
					if(arrow_offset + 32 + 20 + 8 > shell.getBounds().height) {

						position.y -= (arrow_offset + 32 + 20 + 8) - shell.getBounds().height;
						arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					}
					shell.setLocation( position.x - 80 - shell.getBounds().width, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
				}
				else {
					arrow_offset = 0;
					shell.setLocation(position.x - 80 - shell.getBounds().width, position.y);
				}
				right = false;
				shell.update();
			}
			else {
				// Same vertical correction as above, with the popup placed at the point's x.
				if(position.y + shell.getBounds().height > NexoVision.display.getBounds().height) {
					arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					if(arrow_offset + 32 + 20 + 8 > shell.getBounds().height) {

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

		// Makes Enter anywhere in the shell trigger OK.
		shell.setDefaultButton(buttonOK);
		shell.open();
		// Blocks the caller until a close path disposes the shell, then returns whatever value
		// holds.
		while (!shell.isDisposed()) {
			if (!Display.getCurrent().readAndDispatch()) Display.getCurrent().sleep();
		}

		return value;
	}
}
