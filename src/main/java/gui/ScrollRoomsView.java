/*
 * Lists the rooms of one group as a vertical column of clickable thumbnail tiles inside a scrolled
 * composite. update rebuilds the column from the group's ordered rooms, recording each tile in
 * roomTiles by room name and its highlight state in tileColors by canvas. The constructor leaves
 * the column empty, so update must run before any tile appears. Each tile paints off-screen: the
 * thumbnail cropped to fill, a name strip, and a border whose look follows the tile's state color.
 * Mouse handlers change that state and ask RoomView to switch rooms, also clearing the tile of the
 * previously current room, which may sit in another group's view reached through HomeView.
 */
package gui;

import java.util.HashMap;
import java.util.Iterator;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.ScrolledComposite;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

import resources.Group;
import resources.Home;
import resources.Room;

public class ScrollRoomsView {

    private ScrolledComposite scomp = null;
    private Composite comp = null;
    /**
     * State colors are compared by reference, not by RGB: focus and none hold the same white but
     * are separate objects, so a hovered tile still paints differently from an idle one.
     */
    private Color focus = new Color(Display.getCurrent(), 255, 255, 255);
    private Color active = new Color(Display.getCurrent(), NexoVision.COLOR_LOGO_BLUE);
    private Color none = new Color(Display.getCurrent(), 255, 255, 255);  
    private Color dark = new Color(Display.getCurrent(), 30, 30, 30);
    private Font font;
    private Group iGroup;
    /**
     * Keyed by room name, so two rooms with one name share an entry and the later tile wins;
     * update replaces entries but never clears the map.
     */
    public TreeMap<String, Canvas> roomTiles = null;
    /**
     * Holds active, focus or none for each tile; the paint and mouse code read it by canvas
     * identity.
     */
    public HashMap<Canvas, Color> tileColors = null;

    private GridLayout gl;
    private GridLayout gl2;
    private GridData canv_gd = null;
    private GridData gd = null;
  
    public ScrollRoomsView(Composite parent_comp, Group group) {
    
        roomTiles = new TreeMap<String, Canvas>();
        tileColors = new HashMap<Canvas, Color>();

        iGroup = group;

        font = NexoVision.getFont(8, SWT.BOLD);

        gl = new GridLayout();
        gl.numColumns = 1;
        gl.marginLeft = 4;
        gl.marginRight = 4;
        gl.marginTop = 4;
        gl.marginBottom = 4;
    	gl.verticalSpacing = 8;

    	gl2 = new GridLayout();
    	gl2.numColumns = 1;
        gl2.marginRight = 4;
    	
        // One GridData is shared by every tile: full width and 100 px tall, the height the paint
        // code divides into the image, strip and text positions.
        canv_gd = new GridData();
        canv_gd.horizontalAlignment = SWT.FILL;
        canv_gd.grabExcessHorizontalSpace = true;
        canv_gd.heightHint = 100;

        gd = new GridData();
        gd.verticalAlignment = SWT.FILL;
        gd.grabExcessVerticalSpace = true;
        // A fixed 172 px wide column that stretches to the parent's full height.
        gd.widthHint = 172;
        
        scomp = new ScrolledComposite(parent_comp, SWT.V_SCROLL|SWT.DOUBLE_BUFFERED);
        scomp.setLayout(gl2);
        scomp.setLayoutData(gd);
        scomp.setBackground(new Color(Display.getCurrent(), 160, 160, 160));
        scomp.addListener(SWT.MouseVerticalWheel, new Listener() {
            @Override
            public void handleEvent(Event event) {
                Point origin = scomp.getOrigin();
                origin.x -= (event.count * 8);
                scomp.setOrigin(origin);
            }
        });
        // Giving the scrolled composite focus on activation or hover lets it receive the wheel
        // events handled above; tiles and the inner composite do the same below.
        scomp.addListener(SWT.Activate, new Listener() {
            public void handleEvent(final Event arg0) {
                scomp.setFocus();            
            }
        });
        scomp.addListener(SWT.MouseEnter, new Listener() {
            public void handleEvent(final Event arg0) {
                scomp.setFocus();            
            }
        });
        comp = new Composite(scomp, SWT.NONE);
        comp.setLayout(gl);
        comp.setLayoutData(gd);

        comp.setBackground(new Color(Display.getCurrent(), 120, 120, 120));
    }

    /**
     * Disposing the old composite also disposes its tile canvases together with their listeners,
     * before the new tiles are built.
     */
    public void update() {
        comp.dispose();
        
        comp = new Composite(scomp, SWT.NONE);
        comp.setLayout(gl);
        comp.setLayoutData(gd);
        comp.setBackground(new Color(Display.getCurrent(), 120, 120, 120));
        
        Iterator<Room> itrr = iGroup.getRoomsInOrder().iterator();
      
        while (itrr.hasNext()) {
        
            final Room tmp_room = itrr.next();

            System.out.println("SRV: Room: " + tmp_room.getName());
            
            final Image img = tmp_room.getThumbnail();
            final Canvas c;
            c = new Canvas(comp, SWT.NO_BACKGROUND|SWT.DOUBLE_BUFFERED);
            roomTiles.put(tmp_room.getName(), c);

            // A tile starts active only for the room Home reports as current, otherwise none.
            if (tmp_room != Home.getCurrentRoom())
                tileColors.put(c, none);
            else
                tileColors.put(c, active);
                        
            c.setLayoutData(canv_gd);

            // Always 0, so painting always takes the default crop-to-fill branch.
            final int fitStyle = 0;
             
            c.addPaintListener(new PaintListener() {
                @Override
                public void paintControl(PaintEvent e) {
                    // A room without a thumbnail gets nothing painted, so its tile shows no strip,
                    // name or border either.
                    if (img != null) {
                        double c_w = c.getBounds().width;
                        double c_h = c.getBounds().height;
                         
                        double i_w = img.getBounds().width;
                        double i_h = img.getBounds().height;
                         
                        double m_img = i_w/i_h;
                        double m_can = c_w/c_h;
                         
                        double mul = 0, diff = 0;
                        
                        // The tile is composed on a new image on each paint and copied to the
                        // screen in one drawImage; that image and its GC are disposed before the
                        // listener returns.
                        Image buffer = new Image(Display.getCurrent(), (int)c_w, (int)c_h);

                        GC tmp_gc = new GC(buffer);
                        tmp_gc.setAntialias(SWT.ON);
                        tmp_gc.setInterpolation(SWT.HIGH);
                        
                        switch(fitStyle){
                        // Fits the image to the tile's height and centers it horizontally.
                        case 1:
                            mul = c_h/i_h;
                            diff = (c_w-i_w*mul)/2;
                             
                            if (img != null) tmp_gc.drawImage(img, 0, 0, (int)i_w, (int)i_h, (int)diff, 0, (int)(i_w*mul), (int)c_h);
                            break;
                        // Fits the image to the tile's width and centers it vertically.
                        case 2:
                            mul = c_w/i_w;
                            diff = (c_h-i_h*mul)/2;
                             
                            if (img != null) tmp_gc.drawImage(img, 0, 0, (int)i_w, (int)i_h, 0, (int)diff, (int)c_w, (int)(i_h*mul));
                            break;
                        // Stretches the image to the tile without keeping its aspect ratio.
                        case 3:
                             
                            if (img != null) tmp_gc.drawImage(img, 0, 0, (int)i_w, (int)i_h, 0, 0, (int)c_w, (int)c_h);
                            break;
                        case 0: default:
                            // Scales to cover the tile and crops the overflow evenly: a 400x300
                            // image (ratio 1.33) on a 160x100 tile (ratio 1.6) gets mul 0.4, is
                            // drawn 160x120 at diff -10, losing 10 px at top and bottom.
                            if (m_img <= m_can){
                                 
                                mul = c_w/i_w;
                                diff = (c_h-i_h*mul)/2;
                                 
                                if (img != null) tmp_gc.drawImage(img, 0, 0, (int)i_w, (int)i_h, 0, (int)diff, (int)c_w, (int)(i_h*mul));
                            }
                            else{
                                 
                                mul = c_h/i_h;
                                diff = (c_w-i_w*mul)/2;
                                 
                                if (img != null) tmp_gc.drawImage(img, 0, 0, (int)i_w, (int)i_h, (int)diff, 0, (int)(i_w*mul), (int)c_h);
                            }
                            break;
                        }

                        // Idle tiles get a white strip at alpha 200; hovered and active tiles get
                        // an opaque strip in their own color, white for focus and logo blue for
                        // active.
                        if (tileColors.get(c) != active && tileColors.get(c) != focus) {
                        	tmp_gc.setAlpha(200);
                        	tmp_gc.setBackground(none);
                        }
                        else {
                        	tmp_gc.setAlpha(255);
                        	tmp_gc.setBackground(tileColors.get(c));
                        }
                        // The strip covers the bottom fifth, inset by 4 px; on a 100 px tall tile
                        // it starts at y 80 and is 16 px high.
                        tmp_gc.fillRectangle(4, (int)(c_h/5*4), (int) c_w-8, (int)(c_h/5-4));
                         
                        String text = tmp_room.getName();
                        tmp_gc.setFont(font);
                        Point textSize = tmp_gc.textExtent(text);
                        
                        // The name is white on the blue active strip and dark grey otherwise.
                        if (tileColors.get(c) == active)
                        	tmp_gc.setForeground(none);
                        else
                        	tmp_gc.setForeground(dark);

                        	// The name is centered horizontally, with its middle placed c_h/9
                        	// above the bottom, about 89 px down on a 100 px tile and so inside
                        	// the strip.
                        	tmp_gc.drawText(text, (int) ((c_w-textSize.x)/2), (int) (c_h - c_h/9 - textSize.y/2.0f), SWT.DRAW_TRANSPARENT|SWT.DRAW_DELIMITER);


                        // An 8 px border is drawn first in white, then in the state color; for
                        // none and focus both passes are white, for active the blue pass covers
                        // the white.
                        tmp_gc.setAlpha(255);
                        tmp_gc.setLineWidth(8);
                        tmp_gc.setForeground(none);
                        tmp_gc.drawRectangle(0, 0, (int)c_w, (int)c_h);
                        tmp_gc.setLineWidth(8);
                        tmp_gc.setForeground(tileColors.get(c));
                        tmp_gc.drawRectangle(0, 0, (int)c_w, (int)c_h);

                        tmp_gc.dispose();

                        e.gc.setAntialias(SWT.ON);
                        e.gc.setInterpolation(SWT.HIGH);
                        
                        e.gc.drawImage(buffer, 0, 0, (int)c_w, (int)c_h, 0, 0, (int)c_w, (int)c_h);  
                        buffer.dispose();
                    }
                }
            });

            c.addMouseListener(new MouseListener() {
                @Override
                public void mouseUp(MouseEvent arg0) {
                	// Runs after the current event. If another room is current, its tile is reset
                	// to none in whichever group's view holds it, found by group name through
                	// HomeView, before RoomView.change makes this room current; without that reset
                	// two tiles would stay blue.
                	NexoVision.display.asyncExec(new Runnable() {
                        public void run() {
                        	if (Home.getCurrentRoom() != null && Home.getCurrentRoom() != tmp_room) {
				                Canvas cc = HomeView.getGroupWidgetByName(Home.getCurrentRoom().getGroup().getName()).getSRV().roomTiles.get(Home.getCurrentRoom().getName());
				                if (cc != null) {
				                	HomeView.getGroupWidgetByName(Home.getCurrentRoom().getGroup().getName()).getSRV().tileColors.put(cc, none);
				                	cc.redraw();
				                }
                        	}
                        	RoomView.change(tmp_room);
                        	c.redraw(); 
                        }
                	});
                }
                @Override
                public void mouseDoubleClick(MouseEvent arg0) {
                }
                @Override
                public void mouseDown(MouseEvent arg0) {
                	// Mouse-down marks the tile active at once, so it turns blue before mouse-up
                	// switches the room.
                	NexoVision.display.asyncExec(new Runnable() {
                        public void run() {
                        	tileColors.put(c, active);
                        	c.redraw(); 
                        }
                	});
                }
            });
            c.addListener(SWT.Activate, new Listener() {
                public void handleEvent(final Event arg0) {
                    scomp.setFocus();          	
                }
            });
            c.addListener(SWT.MouseEnter, new Listener() {
                public void handleEvent(final Event arg0) {
                	NexoVision.display.asyncExec(new Runnable() {
                        public void run() {
                        	scomp.setFocus();
                            // An active tile keeps its blue on hover and is not switched to focus.
                            if (tileColors.get(c) == active) return;
                            tileColors.put(c, focus);
                            c.redraw();
                        }
                	});
                }
            });
            c.addListener(SWT.MouseExit, new Listener() {
                public void handleEvent(final Event arg0) {
                	NexoVision.display.asyncExec(new Runnable() {
                        public void run() {
				            // An active tile is left as it is; any other tile returns to active or
				            // none depending on whether its room is the current one.
				            if (tileColors.get(c) == active) return;
                        	if (tmp_room != Home.getCurrentRoom()) tileColors.put(c, none);
                        	else tileColors.put(c, active);
				            c.redraw();
                	    }
                	});
                }
            });
        }
        
        
        comp.addListener(SWT.Activate, new Listener() {
            public void handleEvent(final Event arg0) {
                scomp.setFocus();          	
            }
        });
        comp.addListener(SWT.MouseEnter, new Listener() {
            public void handleEvent(final Event arg0) {
                scomp.setFocus();
            }
        });

        scomp.setContent(comp);
        scomp.setExpandHorizontal(true);
        scomp.setExpandVertical(true);
        scomp.setAlwaysShowScrollBars(true);
        // With both expand flags set the content stretches to the viewport, and this minimum, the
        // tiles' preferred size, makes the scroll bar usable once the tiles are taller than the
        // view.
        scomp.setMinSize(comp.computeSize(SWT.DEFAULT, SWT.DEFAULT));

        comp.layout();
        scomp.layout();
    }

    /**
     * Walks the group's room map rather than the ordered list and resets every state from the
     * current room; a room with no tile gives a null canvas, which is skipped for redraw.
     */
    public void redraw() {
        Iterator<Room> itrr = iGroup.getRooms().values().iterator();
        while (itrr.hasNext()) {
            Room tmp_room = itrr.next();
            Canvas tmp_canv = roomTiles.get(tmp_room.getName());
            if (tmp_room != Home.getCurrentRoom()) tileColors.put(tmp_canv, none);
            else tileColors.put(tmp_canv, active);
            if (tmp_canv != null) tmp_canv.redraw();
        }    
     
    }

    /**
     * Disposes both composites and the four state colors; the font from NexoVision.getFont is not
     * disposed here.
     */
    public void dispose(){
        comp.dispose();
        scomp.dispose();
        focus.dispose(); active.dispose(); none.dispose(); dark.dispose();
    }

    public ScrolledComposite getContainer() {
        return scomp;
    }

}
