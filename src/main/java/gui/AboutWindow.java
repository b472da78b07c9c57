/*
 * Shows a borderless about box over the main shell and blocks in its own event loop until the box
 * is closed. The constructor disables the parent and builds a logo, an info label and a close
 * button in a one-column grid. It then centres the shell on the main shell and runs the display
 * loop. Closing re-enables the parent and queues RoomView.BlackOut(false) on the display thread.
 * The untrimmed shell paints its own shadowed frame into an image cached on first paint.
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
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AboutWindow  {

	/**
	 * Static, so each new window replaces the layout held by the class; the 48 px side margins
	 * keep the widgets inside the painted frame, whose fill begins 36 px in from each side.
	 */
	private static GridLayout sh_gl;
	private GridData gd;
	private GridData gd2;
	private GridData gd3;
	/**
	 * Read once when the class loads, so the main shell must already exist the first time this
	 * class is used; it fills the inner area of the painted frame.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	/**
	 * Built on the first paint and reused for every later paint, at the shell size it had at that
	 * moment.
	 */
	private Image img = null;
	
	public AboutWindow(Shell parent) {
		
		final Shell shell = new Shell(parent, SWT.NO_TRIM|SWT.NO_BACKGROUND);
		// The shell style carries no modal flag, so the parent is disabled here to block its input
		// until shellClosed re-enables it.
		shell.getParent().setEnabled(false);
		shell.setText(NexoVision.I18N_Dictionary.getString("AboutWindow-Title"));
		shell.setBackgroundMode(4);
		sh_gl = new GridLayout(1, false);
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		sh_gl.verticalSpacing = 20;
		shell.setLayout(sh_gl);
		shell.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				// the frame with its shadow is drawn once and cached in img
				if (img == null) {
					// copyArea first fills the image with what the paint GC currently holds, and
					// the frame is then drawn over that.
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

					// Eight stacked rectangles, each inset one more pixel and drawn with alpha
					// 16+i*8 (16 at i=0 up to 72 at i=7), make a shadow that darkens towards the
					// middle.
					for (int i = 0; i < shadow_offset_x; i++) {
						gc.setAlpha(16+i * 8);
						gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x - (64+i*2), shell.getSize().y-i*2, (int)(corners_r*1.5f), (int)(corners_r*1.5f));
					}

					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));

					// The gray frame sits half the shadow offset inside the shadow: for a 400x200
					// shell it spans x=36..364 and y=4..196, with square corners because corners_r
					// is 0.
					gc.fillRoundRectangle(32+shadow_offset_x/2, 0 + shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);
					
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// Filling the inside with the default background 8 px in from each side leaves
					// a gray bar of rl_frame_width along the left and right edges.
					gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0 + shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x) - rl_frame_width*2, shell.getSize().y-shadow_offset_y);

					
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					// Drawn after both fills so the outline lies on top of their edges.
					gc.drawRectangle(32+shadow_offset_x/2, 0 + shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x), shell.getSize().y-shadow_offset_y);

					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
								
					gc.dispose();
				}
				// Every paint, whether it built the cache or not, ends by drawing the whole image
				// at the origin.
				e.gc.drawImage(img,0,0);
			}
		});

		gd = new GridData();
		gd.verticalIndent = 16;
		gd.horizontalAlignment = SWT.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.verticalAlignment = SWT.FILL;
		
		gd3 = new GridData();
		gd3.grabExcessVerticalSpace = true;
		gd3.verticalAlignment = SWT.FILL;
		gd3.widthHint = 240;
		gd3.heightHint = 180;

		gd2 = new GridData();
		gd2.horizontalAlignment = SWT.CENTER;
		gd2.widthHint = 80;
		gd2.heightHint = 32;

		Label L_logo = new Label(shell, SWT.NONE);
		L_logo.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_logo.setAlignment(SWT.CENTER);
		L_logo.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/logo_nexovision_small.png"));
		L_logo.setLayoutData(gd);

		Label L_about = new Label(shell, SWT.NONE);
		L_about.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_about.setAlignment(SWT.CENTER);
		// The dictionary string is a format pattern that takes three string arguments.
		L_about.setText(String.format(NexoVision.I18N_Dictionary.getString("AboutWindow-Info"),"5.8.20","http://www.vendor.example","2010-2015"));
		L_about.setLayoutData(gd3);

		Button Bcancel = new Button(shell, SWT.PUSH);
		Bcancel.setLayoutData(gd2);
		Bcancel.setText(NexoVision.I18N_Dictionary.getString("AboutWindow-ButtonClose"));
		Bcancel.addSelectionListener(new SelectionListener() {
			public void widgetSelected(SelectionEvent event) {
				shell.close();
			}
			public void widgetDefaultSelected(SelectionEvent event) {
			}
		});
		shell.addShellListener(new ShellListener() {
			public void shellActivated(ShellEvent event) {
			}
			public void shellClosed(ShellEvent event) {
				shell.getParent().setEnabled(true);
				// Queued with asyncExec so the RoomView call runs only after the close event has
				// been handled.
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
		shell.pack();
		// Centres on the main shell: with the main shell at x=100 and 800 wide, and this box 400
		// wide, x = (800-400)/2+100 = 300; y is found the same way from the heights.
		shell.setLocation((NexoVision.getShell().getBounds().width-shell.getBounds().width)/2+NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height-shell.getBounds().height)/2+NexoVision.getShell().getBounds().y);
		// Makes Enter press the close button.
		shell.setDefaultButton(Bcancel);		
		shell.open();
		
			// The constructor does not return until the shell is disposed, so the caller waits
			// here while the display keeps dispatching events.
			while (!shell.isDisposed())
			  if (!Display.getCurrent().readAndDispatch())
				  Display.getCurrent().sleep();
	}
}
