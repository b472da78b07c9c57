/*
 * Draws a tab as a custom canvas whose label reads bottom to top, picking its fill color and
 * horizontal position from a mouse state and an active flag. The paint listener chooses one of
 * four branches from mouse, and inactive branches shift both fill and text right by offset so the
 * active tab stands out. setActive changes that state, mapping true to state 3 and false to state
 * 0 before a redraw. A mouse release queues setActive(true), while Enter or space fires a
 * Selection event instead. The static helpers render text into an off-screen image and rotate it
 * pixel by pixel.
 */
package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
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

public class StyledTab extends Canvas {

	/**
	 * Selects the paint branch: setActive only writes 0 and 3, while branches 1 and 2 vary color
	 * and offset by is_active.
	 */
	private int mouse = 0;
	private String text = "";
	private boolean is_active = false;

	/**
	 * Lets the anonymous listeners reach the widget's font.
	 */
	private StyledTab THIS = this;

	/**
	 * Corner radius for every fill; at 0 the tabs have square corners, and the fill width grows by
	 * this amount so any right-hand rounding falls outside the control.
	 */
	private int RoundCorner = 0;
	/**
	 * Inactive tabs are drawn 8 pixels to the right, leaving a strip on the left unfilled; the
	 * active tab draws from x = 0.
	 */
	private int offset = 0 + 8;

	/**
	 * Allocated on the current display at construction, so a StyledTab must be created on the UI
	 * thread.
	 */
	private Color active = new Color(Display.getCurrent(), 120, 120, 120);
	private Color normal = new Color(Display.getCurrent(), 180, 180, 180);
	private Color hover = new Color(Display.getCurrent(), 140, 140, 140);

	/**
	 * Constructor of StyledTab
	 */
	public StyledTab(Composite parent, int style) {
		// The caller's style bits are kept, and transparency and double buffering are added to
		// them.
		super(parent, style | SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED);

		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.setAntialias(SWT.ON);
				e.gc.setInterpolation(SWT.HIGH);

				Point size = null;
				e.gc.setFont(THIS.getFont());
				// size stays null when text is null; every branch tests text first so size is
				// never read then, and an empty string gives a zero extent so no text is drawn.
				if (text != null) size = e.gc.textExtent(text);

				// drawVerticalText copies this foreground and the background set in the branch
				// below into its text image, so each branch must set the fill color before drawing
				// the text.
				e.gc.setForeground(e.display.getSystemColor(SWT.COLOR_WHITE));

				// Branches: 0 uses the normal color, offset; 1 uses the active color at x 0 when
				// active, else the hover color offset; 2 uses the active color, offset only when
				// inactive; 3 uses the active color at x 0.
				switch (mouse) {
					case 0:
						e.gc.setBackground(normal);
						e.gc.fillRoundRectangle(0 + offset, 0, getBounds().width + RoundCorner, getBounds().height, RoundCorner, RoundCorner);
						if (text != null && size.x > 0 && size.y > 0) {
							// Text starts 4 pixels in and 8 down, matching the 16-pixel padding
							// added in computeSize.
							drawVerticalText(text, 4 + offset, 8, e.gc, SWT.UP);
						}
						break;
					case 1:
						if (is_active) {
							e.gc.setBackground(active);
							e.gc.fillRoundRectangle(0, 0, getBounds().width + RoundCorner, getBounds().height, RoundCorner, RoundCorner);
							if (text != null && size.x > 0 && size.y > 0) {
								drawVerticalText(text, 4, 8, e.gc, SWT.UP);
							}
						} else {
							e.gc.setBackground(hover);
							e.gc.fillRoundRectangle(0 + offset, 0, getBounds().width + RoundCorner, getBounds().height, RoundCorner, RoundCorner);
							if (text != null && size.x > 0 && size.y > 0) {
								drawVerticalText(text, 4 + offset, 8, e.gc, SWT.UP);
							}
						}
						break;
					case 2:
						e.gc.setBackground(active);
						if (is_active) {
							e.gc.fillRoundRectangle(0, 0, getBounds().width + RoundCorner, getBounds().height, RoundCorner, RoundCorner);
							if (text != null && size.x > 0 && size.y > 0) {
								drawVerticalText(text, 4, 8, e.gc, SWT.UP);
							}
						} else {
							e.gc.fillRoundRectangle(0 + offset, 0, getBounds().width + RoundCorner, getBounds().height, RoundCorner, RoundCorner);
							if (text != null && size.x > 0 && size.y > 0) {
								drawVerticalText(text, 4 + offset, 8, e.gc, SWT.UP);
							}
						}
						break;
					case 3:
						e.gc.setBackground(active);
						e.gc.fillRoundRectangle(0, 0, getBounds().width + RoundCorner, getBounds().height, RoundCorner, RoundCorner);
						if (text != null && size.x > 0 && size.y > 0) {
							drawVerticalText(text, 4, 8, e.gc, SWT.UP);
						}
						break;
				}
			}
		});

		addMouseListener(new MouseAdapter() {
			@Override
			public void mouseDown(MouseEvent e) {
			}

			@Override
			public void mouseUp(MouseEvent e) {
				// Activation is queued on the display rather than run inside the mouse callback;
				// the check in run skips the redraw when the tab is already active.
				NexoVision.display.asyncExec(new Runnable() {
					public void run() {
						if (is_active) {
							return;
						}
						setActive(true);
					}
				});
			}
		});

		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				// Keyboard activation only notifies Selection listeners and does not call
				// setActive, unlike a mouse release.
				if (e.keyCode == SWT.CR || e.character == ' ') {
					StyledTab.this.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
	}

	/**
	 * Compute size
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		// Hints are ignored; the text's width becomes the height and its height the width because
		// the text is drawn rotated, so an extent of 60 by 14 gives 30 by 76.
		int width = 0;
		int height = 0;
		if (text != null) {
			// A temporary GC measures with the widget font and is disposed right after.
			GC gc = new GC(this);
			gc.setFont(THIS.getFont());
			Point extent = gc.stringExtent(text);
			gc.dispose();
			height += extent.x;
			width = Math.max(width, extent.y);
		}
		return new Point(width + 16, height + 16);
	}

	public void setText(String text) {
		this.text = text;
		// Only repaints; a longer or shorter text changes the size once the parent lays out again.
		redraw();
	}

	public String getText() {
		return text;
	}

	public void setActive(boolean active) {
		// True maps to state 3 and false to state 0, dropping any hover or pressed state.
		is_active = active;
		if (is_active == false) {
			mouse = 0;
		} else {
			mouse = 3;
		}
		redraw();
	}

	/**
	 * Draw vertical text to a GC.
	 * 
	 * @param string
	 *            the text to draw
	 * @param x
	 *            the x coordinate of the top left corner of the drawn text
	 * @param y
	 *            the y coordinate of the top left corner of the drawn text
	 * @param gc
	 *            the GC that is used to draw the text
	 * @param style
	 *            SWT.UP, SWT.DOWN
	 */
	public static void drawVerticalText(String string, int x, int y, GC gc, int style) {
		// Must run on the UI thread; otherwise SWT.error throws an invalid thread access error.
		Display display = Display.getCurrent();
		if (display == null)
			SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);
		Point pt = gc.textExtent(string);
		// The image is exactly the text extent and is filled with the GC's background, so the
		// rotated text carries that color behind it.
		Image stringImage = new Image(display, pt.x, pt.y);

		GC stringGc = new GC(stringImage);
		stringGc.setAntialias(SWT.ON);
		stringGc.setInterpolation(SWT.HIGH);
		stringGc.setForeground(gc.getForeground());
		stringGc.setBackground(gc.getBackground());
		stringGc.setFont(gc.getFont());

		stringGc.drawText(string, 0, 0);

		// drawVerticalImage draws its own rotated copy, so the temporary GC and image can be
		// disposed afterwards.
		drawVerticalImage(stringImage, x, y, gc, style);

		stringGc.dispose();
		stringImage.dispose();
	}

	/**
	 * Draw vertically a copy of an image to a GC.
	 * 
	 * @param image
	 *            the image to draw vertically
	 * @param x
	 *            the x coordinate of the top left corner of the drawn image
	 * @param y
	 *            the y coordinate of the top left corner of the drawn image
	 * @param gc
	 *            the GC that is used to draw the image
	 * @param style
	 *            SWT.UP, SWT.DOWN
	 */
	public static void drawVerticalImage(Image image, int x, int y, GC gc, int style) {
		Display display = Display.getCurrent();
		if (display == null)
			SWT.error(SWT.ERROR_THREAD_INVALID_ACCESS);

		ImageData sd = image.getImageData();
		// Width and height are swapped; depth and palette are shared so raw pixel values copy
		// across unchanged.
		ImageData dd = new ImageData(sd.height, sd.width, sd.depth, sd.palette);
		// Any style without the UP bit is treated as DOWN.
		boolean up = (style & SWT.UP) == SWT.UP;
		for (int sx = 0; sx < sd.width; sx++)
			for (int sy = 0; sy < sd.height; sy++) {
				// UP turns the image a quarter turn counterclockwise: in a 3-wide, 2-high source,
				// pixel (0,0) lands at (0,2), the bottom-left, so text reads bottom to top; DOWN
				// sends (0,0) to (1,0), the top-right.
				int dx = up ? sy : sd.height - sy - 1;
				int dy = up ? sd.width - sx - 1 : sx;
				dd.setPixel(dx, dy, sd.getPixel(sx, sy));
			}

		Image vertical = new Image(display, dd);
		// x and y place the top-left corner of the rotated image.
		gc.drawImage(vertical, x, y);

		vertical.dispose();
	}
}
