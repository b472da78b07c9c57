/*
 * Draws a custom push or toggle button on a Canvas, repainting a rounded background, centred text,
 * a border and an optional image on every paint event. Mouse and key listeners change two shared
 * fields, mouse and is_active, then call redraw so the paint listener picks the fill colours from
 * them. In push mode a press sets the button active and the release clears it; with SWT.TOGGLE
 * each press flips the active state. The text and image setters store their value and redraw. Two
 * static helpers turn a string or image a quarter turn and draw it on a given GC.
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

public class StyledButton2 extends Canvas {

	// Mouse Status
	private int mouse = 0;

	// Text String
	private String text = "";

	// Text Position
	//  0 = front
	//  1 = middle
	//  2 = end
	private int text_pos = 0;

	// Image
	private Image image = null;

	// Image Position
	//  0 = front
	//  1 = middle
	//  2 = end
	private int image_pos = 0;

	/**
	 * True while a push button is held down, or while a toggle button is on; the paint branch for
	 * state 1 and mouseExit both read it.
	 */
	private boolean is_active = false;

	/**
	 * Lets the anonymous listeners reach the button itself for getFont and getBounds.
	 */
	private StyledButton2 THIS = this;
	/**
	 * Arc width and height passed to both the round-rectangle fill and the border.
	 */
	private int RoundCorner = 4;
	/**
	 * Margin used to place the image; with a 30 px high button and y offset 4 the image is scaled
	 * to 22x22.
	 */
	private Point offset = new Point(4, 4);
	
	// Style
	// SWT.PUSH
	// SWT.TOGGLE
	private int Style;

	/**
	 * Built from Display.getCurrent(), so these colours belong to the constructing thread's
	 * display; the constructor then replaces normal and hover with lighter values.
	 */
	private Color border = new Color(Display.getCurrent(), 120, 120, 110);
	private Color textcolor = new Color(Display.getCurrent(), 30, 30, 30);
	
	private Color normal = new Color(Display.getCurrent(), 120, 120, 110);
	private Color active = new Color(Display.getCurrent(), 60, 80, 160);
	private Color hover = new Color(Display.getCurrent(), 140, 140, 130);

	public StyledButton2(Composite parent, int style) {
		// TRANSPARENT and DOUBLE_BUFFERED are always added for the widget, while Style keeps the
		// caller's bits alone so the mouse handlers can test SWT.TOGGLE.
		super(parent, style | SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED);
		Style = style;

		normal = new Color(Display.getCurrent(), 244, 244, 236);
		hover = new Color(Display.getCurrent(), 200, 200, 190);
		border = new Color(Display.getCurrent(), 120, 120, 110);

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				// The face is painted in a fixed order (background, text, border, image), so the
				// image lands on top of the border.
				e.gc.setAntialias(SWT.ON);
				e.gc.setInterpolation(SWT.HIGH);

				Point size = null;

				e.gc.setFont(THIS.getFont());
				// size stays null when text is null; the text branch tests text first, so size is
				// only read once it is set.
				if (text != null) size = e.gc.textExtent(text);
				e.gc.setForeground(textcolor);

				// State 0 fills with normal; state 1 fills active with white text if is_active,
				// else hover; states 2 and 3 always fill active with white text.
				switch (mouse) {
					case 0:
						e.gc.setBackground(normal);
						e.gc.fillRoundRectangle(0, 0, THIS.getBounds().width, THIS.getBounds().height, RoundCorner, RoundCorner);
						break;
					case 1:
						if (is_active) {
							e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
							e.gc.setBackground(active);
							e.gc.fillRoundRectangle(0, 0, getBounds().width, getBounds().height, RoundCorner, RoundCorner);
						} else {
							e.gc.setBackground(hover);
							e.gc.fillRoundRectangle(0, 0, getBounds().width, getBounds().height, RoundCorner, RoundCorner);
						}
						break;
					case 2:
						e.gc.setBackground(active);
						e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
						if (is_active) {
							e.gc.fillRoundRectangle(0, 0, getBounds().width, getBounds().height, RoundCorner, RoundCorner);
						} else {
							e.gc.fillRoundRectangle(0, 0, getBounds().width, getBounds().height, RoundCorner, RoundCorner);
						}
						break;
					case 3:
						e.gc.setBackground(active);
						e.gc.setForeground(Display.getCurrent().getSystemColor(SWT.COLOR_WHITE));
						e.gc.fillRoundRectangle(0, 0, getBounds().width, getBounds().height, RoundCorner, RoundCorner);
						break;
				}

				// Every text_pos value centres the text, e.g. 60x14 text on a 100x30 button is
				// drawn at (20, 8); any other value draws no text.
				if ((text != null) && (size.x > 0) && (size.y > 0)) {
					switch (text_pos) {
						case 0:
							// front
							e.gc.drawText(text, (getBounds().width - size.x) / 2, (getBounds().height - size.y) / 2);
							break;
						case 1:
							// middle
							e.gc.drawText(text, (getBounds().width - size.x) / 2, (getBounds().height - size.y) / 2);
							break;
						case 2:
							// end
							e.gc.drawText(text, (getBounds().width - size.x) / 2, (getBounds().height - size.y) / 2);
							break;
					}
				}

				e.gc.setForeground(border);

				// Inset by one pixel so the right and bottom strokes stay inside the control.
				e.gc.drawRoundRectangle(0, 0, THIS.getBounds().width - 1, THIS.getBounds().height - 1, RoundCorner, RoundCorner);

				// Each position scales the whole image into a square whose side is the height
				// minus twice offset.y; position 0 puts it at (offset.x, offset.y), 1 centres it
				// by the image's source width, 2 right-aligns it by that width.
				if (image != null) {
					switch (image_pos) {
						case 0:
							e.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, offset.x, offset.y, getBounds().height - (2 * offset.y), getBounds().height - (2 * offset.y));
							break;
						case 1:
							e.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, (getBounds().width - image.getBounds().width) / 2, offset.y, getBounds().height - (2 * offset.y), getBounds().height - (2 * offset.y));
							break;
						case 2:
							e.gc.drawImage(image, 0, 0, image.getBounds().width, image.getBounds().height, getBounds().width - offset.x - image.getBounds().width, offset.y, getBounds().height - (2 * offset.y), getBounds().height - (2 * offset.y));
							break;
					}
				}
			}
		});

		addMouseTrackListener(new MouseTrackAdapter() {

			@Override
			public void mouseEnter(MouseEvent e) {
				// syncExec runs the change on the UI thread and waits until the state is set and
				// the redraw is queued.
				NexoVision.display.syncExec(new Runnable() {

					public void run() {
						mouse = 1;
						redraw();
					}
				});
			}

			@Override
			public void mouseExit(MouseEvent e) {
				NexoVision.display.syncExec(new Runnable() {

					public void run() {
						if (is_active) {
							mouse = 3;
						} else {
							mouse = 0;
						}
						redraw();
					}
				});
			}
		});

		addMouseListener(new MouseAdapter() {

			@Override
			public void mouseDown(MouseEvent e) {
				// asyncExec queues the change to run after this event returns; a toggle flips
				// is_active, a push button becomes active.
				NexoVision.display.asyncExec(new Runnable() {

					public void run() {
						if ((Style & SWT.TOGGLE) != 0) {
							setActive(!is_active);
						} else {
							setActive(true);
						}
					}
				});
			}
			
			@Override
			public void mouseUp(MouseEvent e) {
				NexoVision.display.asyncExec(new Runnable() {

					public void run() {
						// Only push buttons are released here; a toggle keeps its state until the
						// next press.
						if ((Style & SWT.TOGGLE) == 0) {
							setActive(false);
						}
					}
				});
			}
		});

		addKeyListener(new KeyAdapter() {

			@Override
			public void keyPressed(KeyEvent e) {
				// Enter or space notifies Selection listeners with a new empty Event, leaving
				// is_active and the paint state unchanged.
				if ((e.keyCode == SWT.CR) || (e.character == ' ')) {
					notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	@Override
	public Point computeSize(int wHint, int hHint, boolean changed) {
		int width = 0;
		int height = 0;

		if (text != null) {
			// A temporary GC measures with the control's font and is disposed at once; null text
			// yields just the padding, 16x16.
			GC gc = new GC(this);
			gc.setFont(THIS.getFont());
			Point extent = gc.stringExtent(text);
			gc.dispose();
			
			width += extent.x;
			height = Math.max(height, extent.y);
		}
		// The hints are ignored and 16 px of padding is added. Width comes from the extent's x
		// and height from its y, so a 60x14 string gives 76x30.
		return new Point(width + 16, height + 16);
	}

	public void setText(String text) {
		this.text = text;
		redraw();
	}

	public String getText() {
		return text;
	}

	/**
	 * Only 0, 1 and 2 reach a drawing branch.
	 */
	public void setTextPos(int pos) {
		this.text_pos = pos;
		redraw();
	}

	public void setText(String text, int pos) {
		this.text = text;
		this.text_pos = pos;
		redraw();
	}

	public void setImagePos(int pos) {
		this.image_pos = pos;
		redraw();
	}

	/**
	 * The image is held by reference and never disposed here; null hides it.
	 */
	public void setImage(Image img) {
		this.image = img;
		redraw();
	}

	public void setImage(Image img, int pos) {
		this.image = img;
		this.image_pos = pos;
		redraw();
	}

	/**
	 * Active maps to paint state 3 and inactive to 0, which also drops the hover look until the
	 * pointer enters again.
	 */
	public void setActive(boolean active) {
		this.is_active = active;
		if (!is_active) {
			mouse = 0;
		} else {
			mouse = 3;
		}
		redraw();
	}

	public boolean isActive() {
		return this.is_active;
	}

	/**
	 * Renders the string into an offscreen image the size of its extent, with the target GC's
	 * colours and font, hands it to drawVerticalImage and then frees both resources; SWT.error
	 * throws when no display is current on this thread.
	 */
	public static void drawVerticalText(String string, int x, int y, GC gc, int style) {
	    Display display = Display.getCurrent();
	    if (display == null) {
	    	SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
	    }
	    
	    // Draw string in image
        Point pt = gc.textExtent(string);
        Image stringImage = new Image(display, pt.x, pt.y);
	    GC stringGc = new GC(stringImage);
	    stringGc.setAntialias(SWT.ON);
	    stringGc.setInterpolation(SWT.HIGH);
        stringGc.setForeground(gc.getForeground());
        stringGc.setBackground(gc.getBackground());
        stringGc.setFont(gc.getFont());
	    stringGc.drawText(string, 0, 0);

	    // Draw image vertically
	    drawVerticalImage(stringImage, x, y, gc, style);

	    stringGc.dispose();
	    stringImage.dispose();
	}

	/**
	 * Copies pixels into new ImageData with width and height swapped, keeping depth and palette.
	 * With SWT.UP, source (sx, sy) goes to (sy, w-1-sx), a counter-clockwise turn; otherwise to
	 * (h-1-sy, sx), clockwise. In a 3x2 image, pixel (0,0) lands at (0,2) with UP and at (1,0)
	 * without.
	 */
	public static void drawVerticalImage(Image image, int x, int y ,GC gc, int style) {
	    Display display = Display.getCurrent();
	    if (display == null) {
	    	SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
	    }
	    

	    // 0, 0 is at upper left
	    // (up, down)
	    // 0, 0 -----> sx
	    //  |  \\\\\\\\\\
	    //  |  \\\\\\\\\\
	    //  |  \\\\\\\\\\ 
	    //  V  \\\\\\\\\\  
	    //     \\\\\\\\\\
	    //     \\\\\\\\\\
	    //     \\\\\\\\\\
	    //     sy
	    
	    ImageData sd = image.getImageData();
	    ImageData dd = new ImageData(sd.height, sd.width, sd.depth, sd.palette);
	    boolean up = (style & SWT.UP) == SWT.UP;
	    for (int sx = 0; sx < sd.width; sx++) {
	    	for (int sy = 0; sy < sd.height; sy++) {
	    		int dx = (up ? sy : sd.height - sy - 1);
	    		int dy = (up ? sd.width - sx - 1 : sx);
	    		dd.setPixel(dx, dy, sd.getPixel(sx, sy));
	    	}
	    }
	    Image vertical = new Image(display, dd);
	    gc.drawImage(vertical, x, y);
	    // The rotated image lives only for this one draw call.
	    vertical.dispose();
	}
	
}
