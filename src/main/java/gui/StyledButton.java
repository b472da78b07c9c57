/*
 * Draws a flat, owner-painted button on a canvas whose look comes from a small state number: 0
 * idle, 1 hovered, 3 active, with 2 painted like active. Mouse track events switch between hover
 * and idle. Mouse down and up set and clear the active state for non-toggle styles, and Enter or
 * Space fire a Selection event. Setters store text, image, their positions and flags, then redraw,
 * and the paint listener lays everything out from the current bounds. Two static helpers draw text
 * or an image turned by 90 degrees onto any GC.
 */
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

public class StyledButton extends Canvas
{
    /**
     * Visual state read by the paint listener: 0 draws no fill, 1 draws the hover fill (or the
     * active fill when active), and 2 and 3 draw the active fill; it is set by the mouse listeners
     * and setActive.
     */
    private int mouse = 0;
    
    private String text = "";
    /**
     * 0 puts the text at the left, after the image when image_pos is also 0; 1 and 2 both centre
     * it.
     */
    private int text_pos = 0;
    
    private Image image = null;
    /**
     * 0 puts the image at the left at its natural size; 1 centres it horizontally, 2 puts it
     * offset.x from the right edge, and both of these scale it to a square with sides of height
     * minus 2*offset.y.
     */
    private int image_pos = 0;
    
    private boolean is_active = false;
    private boolean is_enabled = true;
    private boolean is_grayed_out = false;
    
    /**
     * Gives the anonymous listeners a reference to the button, since this inside them means the
     * listener.
     */
    private StyledButton THIS = this;
    
    private int RoundCorner = 0;
    /**
     * x is the horizontal margin: text starts at 2*x=32 when there is no left image, and a right
     * image sits x from the edge; y is the top and bottom margin for scaled images.
     */
    private Point offset = new Point(16, 4);
    
    /**
     * The caller's style bits, kept so the mouse handlers can test for SWT.TOGGLE.
     */
    private int Style;
    
    private Color border = new Color(Display.getCurrent(), 120, 120, 120);
    private Color textcolor = new Color(Display.getCurrent(), 30, 30, 30);
    private Color normal = new Color(Display.getCurrent(), 244, 244, 244);
    private Color active = new Color(Display.getCurrent(), NexoVision.COLOR_LOGO_BLUE);
    private Color hover = new Color(Display.getCurrent(), 200, 200, 200);
    
    private boolean is_notbutton = false;
    
//---------------------------------------------------------------------------------------------------------
    
    public StyledButton(Composite parent, int style) 
    {
        // DOUBLE_BUFFERED is added to whatever the caller passes, so repaints are composed
        // offscreen before they are shown.
        super(parent, style | SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED);
        
        Style = style;
        
        addPaintListener(new PaintListener() 
        {
            public void paintControl(PaintEvent e) 
            {
                e.gc.setAntialias(SWT.ON);
                e.gc.setInterpolation(SWT.HIGH);
                
                Point size = null;
                
                e.gc.setFont(THIS.getFont());
                // size stays null when text is null; the text block below tests text first, so
                // size is not read in that case.
                if(text != null) size = e.gc.textExtent(text);
                
                e.gc.setForeground(textcolor);
                // Alpha 200 makes the state fills below slightly see-through.
                e.gc.setAlpha(200);
                
                switch(mouse)
                {
                    // Hover: an active button keeps the active fill with white text, and an
                    // inactive one gets the light gray hover fill; a disabled button gets no fill
                    // in any state.
                    case 1:
                        if(is_enabled)
                        {
                            if(is_active)
                            {
                                e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
                                e.gc.setBackground(active);
                                e.gc.fillRoundRectangle(0, 0, getBounds().width, getBounds().height, RoundCorner, RoundCorner);
                            }
                            else
                            {
                                e.gc.setBackground(hover);
                                e.gc.fillRoundRectangle(0, 0, getBounds().width, getBounds().height, RoundCorner, RoundCorner);
                            }
                        }
                        break;
                    case 2:
                        if(is_enabled)
                        {
                            e.gc.setBackground(active);
                            e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
                            if(is_active)
                            {
                                e.gc.fillRoundRectangle(0, 0, getBounds().width, getBounds().height, RoundCorner, RoundCorner);
                            }
                            else
                            {
                                e.gc.fillRoundRectangle(0, 0, getBounds().width, getBounds().height, RoundCorner, RoundCorner);
                            }
                        }
                        break;
                    case 3:
                        if(is_enabled)
                        {
                            e.gc.setBackground(active);
                            e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
                            e.gc.fillRoundRectangle(0, 0, getBounds().width, getBounds().height, RoundCorner, RoundCorner);
                        }
                        break;
                    default: break;
                }
                // Grayed-out buttons draw their text and image at alpha 120 instead of fully
                // opaque.
                if(is_grayed_out) e.gc.setAlpha(120);
                else e.gc.setAlpha(255);
                
                if(text != null && size.x > 0 && size.y > 0)
                {
                    switch(text_pos)
                    {
                        case 0:
                            if(image_pos == 0 && image != null)
                            {
                                // Text starts after the image, its vertical padding counted twice,
                                // and 8 more pixels; a 16-pixel image in a 32-high button puts the
                                // text at 16+16+8=40.
                                e.gc.drawText(text, image.getBounds().width + (getBounds().height-image.getBounds().height)+8, (getBounds().height-size.y)/2, SWT.DRAW_TRANSPARENT);
                            }
                            else
                            {
                                e.gc.drawText(text, offset.x*2, (getBounds().height-size.y)/2, SWT.DRAW_TRANSPARENT);
                            }
                            break;
                        // (width-size.x)/2 centres the text; in a 100-wide button, 40-wide text
                        // starts at x=30.
                        case 1: e.gc.drawText(text, (getBounds().width-size.x)/2, (getBounds().height-size.y)/2, SWT.DRAW_TRANSPARENT); break;
                        case 2: e.gc.drawText(text, (getBounds().width-size.x)/2, (getBounds().height-size.y)/2, SWT.DRAW_TRANSPARENT); break;
                        default: break;
                    }
                }
                if(is_grayed_out) e.gc.setAlpha(120);
                else e.gc.setAlpha(255);
                
                e.gc.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
                // A one-pixel white line runs along the bottom edge in every state.
                e.gc.fillRectangle(0, THIS.getBounds().height-1, THIS.getBounds().width, 1);
                
                if(image != null)
                {
                    switch(image_pos)
                    {
                        case 0:
                            // Drawn at natural size, with equal left and top padding of (height
                            // minus image height)/2, so the icon sits inset at the left.
                            e.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, (getBounds().height-image.getBounds().height)/2, (getBounds().height-image.getBounds().height)/2, image.getBounds().width, image.getBounds().height);
                            break;
                        case 1:
                            // The destination is a square of height-2*offset.y on each side, so
                            // the image is scaled; a 40-high button draws it 32x32 at y=4.
                            e.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, (getBounds().width-image.getBounds().width)/2, offset.y, getBounds().height-2*offset.y, getBounds().height-2*offset.y);
                            break;
                        case 2:
                            e.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, getBounds().width-offset.x-image.getBounds().width, offset.y, getBounds().height-2*offset.y, getBounds().height-2*offset.y);
                            break;
                        default: break;
                    } 
                }
            }
        });
        
        addMouseTrackListener(new MouseTrackAdapter() 
        {
            public void mouseEnter(MouseEvent e) 
            {
                // syncExec runs the update on the UI thread; because mouse events already arrive
                // on that thread, it runs at once.
                NexoVision.display.syncExec(new Runnable()
                {
                    public void run()
                    {
                        mouse = 1;
                        redraw();
                    }
                });
            }
            
            public void mouseExit(MouseEvent e) 
            {
                NexoVision.display.syncExec(new Runnable()
                {
                    public void run()
                    {
                        // Leaving the button restores the active look if the button is still
                        // active, and the idle look otherwise.
                        if(is_active) mouse = 3;
                        else mouse = 0;
                        redraw();
                    }
                });
            }
        });
        
        addMouseListener(new MouseAdapter() 
        {
            public void mouseDown(MouseEvent e) 
            {
                // asyncExec defers the change until the current event is done; toggle-style
                // buttons ignore press and release here and change only through setActive.
                NexoVision.display.asyncExec(new Runnable()
                {
                    public void run()
                    {
                        if((Style & SWT.TOGGLE) == 0) setActive(true); 
                    }
                });
            }
            
            public void mouseUp(MouseEvent e) 
            {
                NexoVision.display.asyncExec(new Runnable()
                {
                    public void run()
                    {
                        if((Style & SWT.TOGGLE) == 0) setActive(false); 
                    }
                });
            }
        });
        
        addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                // Enter or Space sends a Selection event with a bare Event to the registered
                // listeners, once the control has keyboard focus.
                if((e.keyCode == SWT.CR) || (e.character == ' '))
                {
                    notifyListeners(SWT.Selection, new Event());
                }
            }
        });
    }
    
//---------------------------------------------------------------------------------------------------------
    
    public Point computeSize (int wHint, int hHint, boolean changed) 
    {
        // Natural size is the text extent plus 16 in each direction, and 0 by 0 when there is no
        // text; the image is not counted. Positive hints override each axis, and SWT.DEFAULT (-1)
        // fails the > 0 test, so it is ignored.
        int width = 0, height = 0;
        if(text != null)
        {
            // A temporary GC with the control's font measures the text and is disposed right
            // after.
            GC gc = new GC(this);
            gc.setFont(THIS.getFont());
            Point extent = gc.stringExtent(text);
            gc.dispose();
            
            width += extent.x;
            height = Math.max (height, extent.y);
            
            width += 16;
            height += 16;
        }
        if (hHint > 0) height = hHint;
        if (wHint > 0) width = wHint;
        
        return new Point (width, height);
    }
    
//---------------------------------------------------------------------------------------------------------

    public void setText(String text)
    {
        this.text = text;
        redraw();
    }
    
//---------------------------------------------------------------------------------------------------------

    public String getText()
    {
        return text;
    }
    
//---------------------------------------------------------------------------------------------------------

    public void setTextPos(int pos)
    {  
        text_pos = pos;
        redraw();
    }
    
//---------------------------------------------------------------------------------------------------------
    
    public void setText(String text, int pos)
    {
        this.text = text;
        text_pos = pos;
        redraw();
    }
    
//---------------------------------------------------------------------------------------------------------
    
    public void setImagePos(int pos)
    {
        image_pos = pos;
        redraw();
    }
    
//---------------------------------------------------------------------------------------------------------
    
    public void setImage(Image img)
    {
        image = img;
        redraw();
    }
    
//---------------------------------------------------------------------------------------------------------

    public void setImage(Image img, int pos)
    {
        image = img;
        image_pos = pos;
        redraw();
    }
    
//---------------------------------------------------------------------------------------------------------

    public void setActive(boolean active)
    {
        is_active = active;
        // Active maps to state 3 and inactive to state 0, which drops any hover look until the
        // mouse next enters.
        if(!is_active) mouse = 0;
        else mouse = 3;
        redraw();
    }
    
//---------------------------------------------------------------------------------------------------------

    public void setEnabled(boolean enable, boolean grayed_out)
    {
        // is_enabled only suppresses the state fills in paint, and grayed_out only lowers alpha;
        // this overload does not call the inherited setEnabled(boolean).
        is_enabled = enable; is_grayed_out = grayed_out;
        redraw();
    }
    
//---------------------------------------------------------------------------------------------------------

    public boolean isEnabled() { return is_enabled; }
    
//---------------------------------------------------------------------------------------------------------

    public boolean isActive() { return is_active; }
    
//---------------------------------------------------------------------------------------------------------

    public static void drawVerticalText(String string, int x, int y, GC gc, int style)
    {
        Display display = Display.getCurrent();
        // SWT.error throws, so the method stops when it is called off the UI thread.
        if (display == null) SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
        
        // The text is first drawn into an offscreen image of its own extent with the target GC's
        // colours and font, with the background colour filling the image, and then rotated by
        // drawVerticalImage.
        Point pt = gc.textExtent(string);
        Image stringImage = new Image(display, pt.x, pt.y);
        GC stringGc = new GC(stringImage);
        
        stringGc.setAntialias(SWT.ON);
        stringGc.setInterpolation(SWT.HIGH);
        stringGc.setForeground(gc.getForeground());
        stringGc.setBackground(gc.getBackground());
        stringGc.setFont(gc.getFont());
        
        stringGc.drawText(string, 0, 0);
        
        drawVerticalImage(stringImage, x, y, gc, style);
        // Both temporaries are freed only after the rotated copy has been drawn.
        stringGc.dispose();
        stringImage.dispose();
    }
    
//---------------------------------------------------------------------------------------------------------

    public static void drawVerticalImage(Image image, int x, int y, GC gc, int style)
    {
        Display display = Display.getCurrent();
        if (display == null) SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
        
        ImageData sd = image.getImageData();
        // The destination swaps width and height and keeps depth and palette, so pixel values copy
        // across unchanged.
        ImageData dd = new ImageData(sd.height, sd.width, sd.depth, sd.palette);
        
        boolean up = (style & SWT.UP) == SWT.UP;
        
        // Rotate the image by 90 degrees, direction depends on SWT.UP
        for (int sx = 0; sx < sd.width; sx++) 
        {
            for (int sy = 0; sy < sd.height; sy++) 
            {
                // With SWT.UP, pixel (sx, sy) goes to (sy, width-1-sx), which turns the image
                // counter-clockwise; otherwise it goes to (height-1-sy, sx), which turns it
                // clockwise. For a 3x2 source with UP, (0,0) goes to (0,2).
                int dx = up ? sy : sd.height - sy - 1;
                int dy = up ? sd.width - sx - 1 : sx;
                dd.setPixel(dx, dy, sd.getPixel(sx, sy));
            }
        }
        
        Image vertical = new Image(display, dd);
        // x and y place the top-left corner of the rotated image, which is the source's height
        // wide and the source's width high.
        gc.drawImage(vertical, x, y);
        vertical.dispose();
    }
    
//---------------------------------------------------------------------------------------------------------

}
// END OF FILE
