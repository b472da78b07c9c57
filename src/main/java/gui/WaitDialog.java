/*
 * Shows a borderless, application-modal message box with a title and a message over a
 * custom-painted framed panel, and blocks the caller in its own event loop until the shell is
 * disposed. open builds the shell, disables the parent, and places the dialog centred on the main
 * shell or the display, or beside a given point. It then keeps dispatching events; closing the
 * shell ends that loop, and the shell listener re-enables the parent. The shell is held in a
 * static field, so close acts on whichever dialog was opened last.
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
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class WaitDialog extends Dialog{
	
	private static Shell shell;
	private static GridLayout sh_gl;
	/**
	 * Read once when the class loads, so NexoVision.shell must exist before WaitDialog is first
	 * used.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	private boolean right = true; 
	/**
	 * Cached background, built on the first paint at the shell's size at that moment and reused
	 * for every later paint.
	 */
	private Image img = null;
	
	public WaitDialog(Shell parent){
	    super(parent);
	}

	/**
	 * When position is given, it is the top-left corner to use; when it is null, postoshell
	 * chooses centring on the main shell (true) or on the display (false).
	 */
	public void open(String title, String message, Point position, boolean postoshell){
		Shell parent = getParent();
	    shell = new Shell(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
	    // Disabled here and re-enabled in shellClosed, so the parent stays locked for the dialog's
	    // whole life.
	    if (shell.getParent() != null) shell.getParent().setEnabled(false);
	    shell.setText(title);
	    shell.setBackgroundMode(4);
	    
	    sh_gl = new GridLayout(1, false);
	    // The 48-pixel side margins keep the labels inside the inner fill, which starts 44 pixels
	    // in from each side.
	    sh_gl.marginLeft = 48;
	    sh_gl.marginRight = 48;
	    sh_gl.marginTop = 12;
	    sh_gl.marginBottom = 12;
	    
	    shell.setLayout(sh_gl);
	    
	    // background with shadow and frame is rendered once into a cached image
	    shell.addPaintListener(new PaintListener() {
	        @Override
	        public void paintControl(PaintEvent e) {
	        	if (img == null){
		        	img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
		        	// What the shell currently shows is copied into the image first, so the areas
		        	// the drawing below leaves untouched keep it.
		        	e.gc.copyArea(img, 0, 0);
			        GC gc = new GC(img);
			    	int corners_r = 0;
			    	int shadow_offset_x = 8;
			    	int shadow_offset_y = 8;
			    	int rl_frame_width = 8;
			    	gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
			        // Eight shadow layers, each one pixel further in on every side and more
			        // opaque, from alpha 16 for the outermost to 72 for the innermost; on a
			        // 300-pixel-wide shell, the outermost layer spans x 32 to 268.
			        for (int i=0; i < shadow_offset_x; i++){
						gc.setAlpha(16 + i*8);
				        gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x - (64 + i*2), shell.getSize().y - i*2, (int) (corners_r * 1.5F), (int) (corners_r * 1.5F));
			        }
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			        // The gray panel is inset by half the shadow offset; on a 300-wide shell it is
			        // 228 wide at x 36, so the outer shadow layers stay visible around it.
			        gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y, corners_r, corners_r);
			        gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// Fills the interior with the main shell's background, leaving an 8-pixel gray
					// band at left and right; on a 300-wide shell this fill is 212 wide at x 44.
					gc.fillRectangle(32 + shadow_offset_x/2 + rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x - (64 + shadow_offset_x) - (rl_frame_width * 2), shell.getSize().y - shadow_offset_y);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
			        gc.drawRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y);
				    gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
			        gc.dispose();
		        }
		        e.gc.drawImage(img, 0, 0);
	        }
	    });
	    
	    Label labelTitle = new Label(shell, SWT.NONE);
	    labelTitle.setFont(NexoVision.getFont(10, SWT.BOLD));
	    labelTitle.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
	    labelTitle.setText(title);
	    
	    Label label = new Label(shell, SWT.NONE);
	    label.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
	    label.setText(message);
	    
	    shell.addShellListener(new ShellListener() {
			@Override
			public void shellDeiconified(ShellEvent e) {
			}
			
			@Override
			public void shellDeactivated(ShellEvent e) {
			}
			
			@Override
			public void shellClosed(ShellEvent e) {
		        if (shell.getParent() != null) shell.getParent().setEnabled(true);
		        if (shell.getParent() != NexoVision.getShell()) return;
			}
			
			@Override
			public void shellActivated(ShellEvent e) {
			}

			@Override
			public void shellIconified(ShellEvent e) {
			}
		});

	    // the dialog cannot be dismissed with Escape
	    shell.addListener(SWT.Traverse, new Listener() {
	        public void handleEvent(Event e) {
	          if (e.detail == SWT.TRAVERSE_ESCAPE) e.doit = false;
	        }
	      });
	    
	    // Packing sizes the shell to the labels plus margins before its bounds are used for
	    // placement.
	    shell.pack();
	    
		// For example, a main shell 1000 wide at x 100 and a dialog 300 wide give x = (1000 - 300)
		// / 2 + 100 = 450.
		if (position == null){
			if (postoshell == true){
				shell.setLocation(((NexoVision.shell.getBounds().width - shell.getBounds().width) / 2) + NexoVision.shell.getBounds().x, ((NexoVision.shell.getBounds().height - shell.getBounds().height) / 2) + NexoVision.shell.getBounds().y);				
			}else{
				shell.setLocation(((NexoVision.display.getBounds().width - shell.getBounds().width) / 2) + NexoVision.display.getBounds().x,  ((NexoVision.display.getBounds().height - shell.getBounds().height) / 2) + NexoVision.display.getBounds().y);
			}
		}else{
			// If the dialog would run past the display's right edge, it moves to the left of the
			// point; for example, x 1800, width 300 and a 1920-wide display give x = 1800 - 80 -
			// 300 = 1420.
			if (position.x+shell.getBounds().width > Display.getCurrent().getBounds().width){
				shell.setLocation(position.x-80-shell.getBounds().width, position.y);
				right = false;
				shell.update();
			}else{
				shell.setLocation(position.x, position.y);
				right = true;
				shell.update();
			}
		}
	    
	    shell.open();
	    
	    // Nested event loop: other events keep being dispatched, and open does not return until
	    // the shell is disposed.
	    while (!shell.isDisposed()) {
	      if (!Display.getCurrent().readAndDispatch()) {
	        Display.getCurrent().sleep();
	      }
	    }
	}
	
	public void close(){
		// Does nothing if the shell is already disposed; before any open, shell is still null, so
		// this throws NullPointerException.
		if (! shell.isDisposed()) shell.close();
	}
}
