package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseTrackAdapter;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;

/**
 * Provides a toolbar handle, drawn as three dots, which toggles
 * its active state when clicked.
 */
public class ToolbarHandler extends Canvas {

	/**
	 * 0 is idle, 1 hover and 3 active; setActive and mouseExit keep it at 3 while active.
	 */
	private int mouse = 0;					/** State of mouse hovering*/
	private String text = "";				/** Text label of the toolbar handler element */
	private boolean is_active = false;
	/**
	 * Lets the anonymous listeners reach this canvas, since inside them "this" is the listener.
	 */
	private ToolbarHandler THIS = this;
	private int RoundCorner = 16;
	private int offset = 0;
	private Color normal = NexoVision.getShell().getBackground();
	private Color active = NexoVision.getShell().getBackground();
	private Color hover = NexoVision.getShell().getBackground();
	private int shadow_offset = 4;

	/**
	 * Constructs a new instance of this class given its parent
	 * and a style.
	 * 
	 * @param parent Parent composite of the toolbar handler item.
	 * @param style SWT style
	 * @param left Placement flag (currently unused)
	 */
	public ToolbarHandler(Composite parent, int style, boolean left) {
		super(parent,  style | SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED );
		
		/**
		 * Paint listener for repaint of toolbar handler
		 */
		this.addPaintListener(new PaintListener () {
			
			// Only the three dots are painted; the text, colors and mouse state are not used here.
			public void paintControl(PaintEvent e) {

			    e.gc.setAntialias(SWT.ON);
			    e.gc.setInterpolation(SWT.HIGH);
				e.gc.setForeground(new Color(Display.getCurrent(), 70, 70, 70) ); 
				e.gc.setBackground(new Color(Display.getCurrent(), 70, 70, 70) );
			    
			    e.gc.setFont(THIS.getFont());

				e.gc.setAlpha(240);
				
			    
				int d = 6;
			    // 3 kleine, runde Punkte für visuelle Anmut außerhalb
				e.gc.fillOval((THIS.getBounds().width-d)/2, (THIS.getBounds().height-d)/2, d, d);					
				e.gc.fillOval((THIS.getBounds().width-d)/2, (THIS.getBounds().height-d)/2-(d + 4)	, d, d);					
				e.gc.fillOval((THIS.getBounds().width-d)/2, (THIS.getBounds().height-d)/2+(d + 4), d, d);					
				
			}
		});

		/**
		 *  Defines what happens if mouse pointer enters the element
		 */
		this.addMouseTrackListener(new MouseTrackAdapter() {
			public void mouseEnter(MouseEvent e) {
				// State changes are posted with asyncExec, so they run after the current event has
				// been handled.
				NexoVision.display.asyncExec(new Runnable() {
					public void run() {
						mouse = 1;
						redraw();
					}
				});
			}
			
			public void mouseExit(MouseEvent e) {
				NexoVision.display.asyncExec(new Runnable() {
					public void run() {
						if (is_active)
							mouse = 3;
						else
							mouse = 0;	
						
						redraw();
					}
				});
			}
		});


		/**
		 *  Defines what happens if mouse button is down or up
		 */
		this.addMouseListener(new MouseAdapter () {
			public void mouseDown(MouseEvent e) {
				NexoVision.display.asyncExec(new Runnable() {
					public void run() {
						setActive(!is_active);
					}
				});
				
				
			}
			public void mouseUp(MouseEvent e) {}
		});
			
		/**
		 *  Defines what happens with a key hit 
		 */
		this.addKeyListener(new KeyAdapter () {
			public void keyPressed(KeyEvent e) {
				// Enter or space fires a Selection event, whereas a mouse click toggles the active
				// state instead.
				if (e.keyCode == SWT.CR || e.character == ' ') {
					Event event = new Event ();
		            notifyListeners (SWT.Selection, event);
		        }
			}
		});
	
	}

	
    @Override
    public Point computeSize (int wHint, int hHint, boolean changed) {
        int width = 0;
        int height = 0;
        if (text!=null) {
        	GC gc = new GC(this);    	
	    	gc.setFont(THIS.getFont());
	    	Point extent = gc.stringExtent(text);
		    gc.dispose();
		    // The text is meant to be drawn vertically, so its width and height are swapped; 8 and
		    // 40 pixels of padding are added. The size hints are ignored.
		    height += extent.x;
		    width = Math.max(width, extent.y);
        }
        return new Point(width + 8, height + 40);
    }

    

    
	/**
	 * Sets text of the toolbar handler element.
	 * 
	 * @param text Label of the toolbar element
	 */
	public void setText(String text) {
		this.text = text;
		redraw();
	}
	
	/**
	 * Gets text of the toolbar handler element.
	 * 
	 * @return text Label of the toolbar element
	 */
	public String getText() {
		return text;
	}

	/**
	 * Sets state of the toolbar handler element.
	 * 
	 * @param active State of this element
	 */
	public void setActive(boolean active) {
		is_active = active;
		if (!is_active)
			mouse = 0;
		else
			mouse = 3;
		redraw();
	}
	
	/**
	 * Draws a vertical text at a given position on a gc.
	 * 
	 * @param string Text
	 * @param x Horizontal coordinate
	 * @param y Vertical coordinate
	 * @param gc Graphics context
	 * @param style Direction style, SWT.UP rotates upwards
	 */
	public static void drawVerticalText(String string, int x, int y, GC gc, int style) {
		Display display = Display.getCurrent();
		// Image and GC creation need the UI thread; off it, Display.getCurrent returns null and
		// this throws.
		if (display == null) SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
		Point pt = gc.textExtent(string);
		Image stringImage = new Image(display, pt.x, pt.y);		
		GC stringGc = new GC(stringImage);
		stringGc.setAntialias(SWT.ON);
		stringGc.setInterpolation(SWT.HIGH);
		// The temporary GC takes the colors, alpha and font of the target so the rotated text
		// looks like text drawn directly.
		stringGc.setAlpha(gc.getAlpha());
		stringGc.setForeground(gc.getForeground());
		stringGc.setBackground(gc.getBackground());
		stringGc.setFont(gc.getFont());
		stringGc.drawText(string, 0, 0);
		// The rotated copy is drawn before the temporary image and GC are disposed.
		drawVerticalImage(stringImage, x, y, gc, style);
		stringGc.dispose();
		stringImage.dispose();
	}
	
	/**
	 * Draws a vertical image at a given position on a gc.
	 * 
	 * @param image Image
	 * @param x Horizontal coordinate
	 * @param y Vertical coordinate
	 * @param gc Graphics context
	 * @param style Direction style, SWT.UP rotates upwards
	 */
	public static void drawVerticalImage(Image image, int x, int y, GC gc, int style) {
		Display display = Display.getCurrent();
		if (display == null) SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
		ImageData sd = image.getImageData();
		// Width and height are swapped for a 90 degree rotation; depth and palette are kept so
		// pixel values copy over unchanged.
		ImageData dd = new ImageData(sd.height, sd.width, sd.depth, sd.palette);
		boolean up = (style & SWT.UP) == SWT.UP;
		for (int sx = 0; sx < sd.width; sx++) {
			for (int sy = 0; sy < sd.height; sy++) {
				// For SWT.UP, pixel (sx, sy) goes to (sy, width-1-sx), i.e. a counter-clockwise
				// turn; otherwise it goes to (height-1-sy, sx), a clockwise turn. In a 10 by 4
				// image going up, (0, 0) lands at (0, 9).
				int dx = up ? sy : sd.height - sy - 1;
				int dy = up ? sd.width - sx - 1 : sx;
				dd.setPixel(dx, dy, sd.getPixel(sx, sy));
			}
		}
		Image vertical = new Image(display, dd);
		gc.drawImage(vertical, x, y);
		vertical.dispose();
	}
	
}
