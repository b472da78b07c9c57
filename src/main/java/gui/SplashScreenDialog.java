/*
 * Shows a borderless, application-modal splash window over a parent shell and blocks the caller in
 * its own event loop until that window is disposed. open builds the shell and disables the parent.
 * It paints a shadowed frame once into a cached image, lays out three centred labels, positions
 * the window and then runs the display loop. close closes the same shell, and the close listener
 * re-enables the parent. The shell and its layout are held in static fields, so close reaches only
 * the most recently opened dialog.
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
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

//---------------------------------------------------------------------------------------------------------

public class SplashScreenDialog extends Dialog
{
	private static Shell shell;
	private static GridLayout sh_gl;
	private GridData gd, gd2, gd3, gd4;
	/**
	 * Read once when the class is initialised, so NexoVision.shell must already exist the first
	 * time this class is used; the colour fills the inner panel of the frame.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	private boolean right = true;
	/**
	 * Cached background picture, built on the first paint and reused on every later paint; null
	 * means it has not been built yet.
	 */
	private Image img;
    
//---------------------------------------------------------------------------------------------------------

	public SplashScreenDialog(Shell parent) { super(parent); img = null; }

//---------------------------------------------------------------------------------------------------------

	public void open(String title, String message, Point position, boolean postoshell)
    {
		Shell parent = getParent();
		// NO_TRIM drops the title bar and border, APPLICATION_MODAL blocks input to the
		// application's other windows, and NO_BACKGROUND leaves the background to the paint
		// listener.
		shell = new Shell(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
		// The parent is disabled here and re-enabled in shellClosed, so these two steps must stay
		// paired.
		if(shell.getParent() != null) shell.getParent().setEnabled(false);
		
        shell.setText(NexoVision.I18N_Dictionary.getString("SplashScreenDialog-Title"));
        
		// The paint code derives all its rectangles from this fixed size; for example, a width of
		// 360 gives a frame starting at x=36 that is 288 wide and 372 high.
		shell.setSize(360, 380);
		shell.setBackgroundMode(4);
		sh_gl = new GridLayout(1, false);
		sh_gl.marginLeft = 48; sh_gl.marginRight = 48; sh_gl.marginTop = 12; sh_gl.marginBottom = 12; 
		shell.setLayout(sh_gl);
   
		shell.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				// The picture is built once only, so a later resize would keep showing it at the
				// old size.
				if(img == null) 
				{
					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					// Copies the shell's current pixels into the image first, so the areas the
					// shapes below leave uncovered keep that content.
					e.gc.copyArea(img, 0, 0);
					GC gc = new GC(img);
				
					int corners_r = 0;
					int shadow_offset_x = 8, shadow_offset_y = 8;
					int rl_frame_width = 8;
				
					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					
					// Eight stacked translucent rectangles form a soft shadow that darkens toward
					// the middle; each is inset one more pixel, and alpha rises by 8 per layer,
					// from 16 at i=0 to 72 at i=7.
					for(int i = 0; i < shadow_offset_x; i++)
					{
						gc.setAlpha(16 + i*8);
						// The width shrinks by 2 per layer from 296 (360-64), so each layer stays
						// centred; with corners_r at 0, every corner is square.
						gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x-(64+i*2), shell.getSize().y-(i*2), (int)(corners_r*1.5f), (int)(corners_r*1.5f));
					}
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					// The panel is offset by half the shadow on each axis, so 4 pixels of shadow
					// show evenly around it.
					gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// The inner area leaves rl_frame_width on the left and right, which shows as
					// 8-pixel gray side bands; for a 360-pixel shell its width is 288-16=272.
					gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x)-rl_frame_width*2, shell.getSize().y-shadow_offset_y);
					
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					// A 2-pixel outline is drawn over the same rectangle as the gray panel.
					gc.drawRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-shadow_offset_y);
					
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					gc.dispose();
				}
				
				// Every paint, the first included, copies the cached image to the origin.
				e.gc.drawImage(img, 0, 0);
			}
		});
		
		// The logo fills the width and sits 16 pixels below the top margin.
		gd = new GridData();
		gd.verticalIndent = 16;
		gd.horizontalAlignment = SWT.FILL; gd.grabExcessHorizontalSpace = true;
		gd.verticalAlignment = SWT.FILL;
		
		gd3 = new GridData();
		gd3.widthHint = 240; gd3.heightHint = 160;

		gd4 = new GridData();
		gd4.widthHint = 240; gd4.heightHint = 40;
		
		gd2 = new GridData();
        gd2.horizontalAlignment = SWT.CENTER;
        gd2.widthHint = 80; gd2.heightHint = 32;
        
		Label L_logo = new Label(shell, SWT.NULL);
		L_logo.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));		
		L_logo.setAlignment(SWT.CENTER);	
		L_logo.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/logo_nexovision_small.png"));
		L_logo.setLayoutData(gd);

		Label L_about = new Label(shell, SWT.NULL);
		L_about.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));		
		L_about.setAlignment(SWT.CENTER);
		// Fills the localised format string with three fixed arguments, which its placeholders
		// take in this order.
		L_about.setText(String.format(NexoVision.I18N_Dictionary.getString("SplashScreenDialog-Info"), "3.9.24", "http://www.company.example", "2010-2012"));
        L_about.setLayoutData(gd3);
		
		Label L_message = new Label(shell, SWT.NULL);
		L_message.setFont(NexoVision.getFont(10, SWT.BOLD));
		L_message.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));		
		L_message.setAlignment(SWT.CENTER);
		L_message.setText(NexoVision.I18N_Dictionary.getString("SplashScreenDialog-Message"));
        L_message.setLayoutData(gd4);
        
        shell.addShellListener(new ShellListener()
        {
            public void shellActivated(ShellEvent e) {}
            
            public void shellClosed(ShellEvent e) 
            {
                // Runs when the shell closes, and re-enables the parent that open disabled.
                if(shell.getParent() != null) shell.getParent().setEnabled(true);
                if((shell.getParent() != NexoVision.getShell())) return;
            }
            
            public void shellDeactivated(ShellEvent e) {}
            
            public void shellDeiconified(ShellEvent e) {}
            
            public void shellIconified(ShellEvent e) {}
        });
        
        // The splash screen cannot be dismissed with Escape
        shell.addListener(SWT.Traverse, new Listener()
        {
			public void handleEvent(Event e)
	    	{
	    		if (e.detail == SWT.TRAVERSE_ESCAPE) e.doit = false;
	    	}
        });

        // Without a position, the dialog is centred on the main shell or on the whole display,
        // depending on postoshell; a 1000-wide main shell at x=100 puts the 360-wide splash at
        // x=(1000-360)/2+100=420.
        if(position == null)
        {
            if(postoshell) shell.setLocation((NexoVision.shell.getBounds().width-shell.getBounds().width)/2+NexoVision.shell.getBounds().x, (NexoVision.shell.getBounds().height-shell.getBounds().height)/2+NexoVision.shell.getBounds().y);
            else shell.setLocation((NexoVision.display.getBounds().width-shell.getBounds().width)/2+NexoVision.display.getBounds().x, (NexoVision.display.getBounds().height-shell.getBounds().height)/2+NexoVision.display.getBounds().y);
        }
        else
        {
            // If the splash would run past the display's right edge, it moves left of the point by
            // its own width plus 80 pixels; right records which side was chosen.
            if((position.x+shell.getBounds().width) > Display.getCurrent().getBounds().width) { shell.setLocation(position.x - 80 - shell.getBounds().width, position.y); right = false; shell.update(); }
            else { shell.setLocation(position.x, position.y); right = true; shell.update(); }
        }
        
		shell.open();
		
		// open returns only after the shell is disposed, so close must be reached through events
		// or runnables dispatched by this loop.
		while (!shell.isDisposed())
		{
			if (!Display.getCurrent().readAndDispatch()) Display.getCurrent().sleep();
		}
	}
    
//---------------------------------------------------------------------------------------------------------

    public void close() 
    {
        // Closing fires shellClosed, which re-enables the parent; the check skips a shell that is
        // already disposed.
        if(!shell.isDisposed()) shell.close();
    }
}
// END OF FILE
