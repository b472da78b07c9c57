/*
 * Shows one linked switch as a square icon on a transparent canvas on the room view's composite,
 * drawing optional background and selection tints, a shadow image and the switch's icon, all
 * dimmed in blackout mode. linkSwitch has to come before redraw, since redraw reads the linked
 * switch's icon-size index to pick a pixel size from the static table. The paint listener then
 * resizes the canvas to match that size. The widget listens for mouse-up on the whole room
 * composite and, while offline, either removes itself from RoomView.MSW or snaps back to the
 * position stored by saveLastPos.
 */
package gui;

import communication.Communication;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;

import resources.Switch;

public class SceneSwitchWidget implements Listener {
	private Image img, shadow;
	private Switch iSwitch = null;
	private Color selectionColor, bgColor;
	/**
	 * Side length in pixels, always taken from column 0 of IconSizes; the paint code also derives
	 * the corner radius (IconSize/10) and the icon inset (IconSize/20) from it.
	 */
	private float IconSize;
	private Canvas canv = null;
	private boolean blackout = false;
	private boolean selection = false;
	/**
	 * Position restored on mouse-up when the widget was released inside RoomView.MSW; it stays
	 * (0,0) until saveLastPos is called.
	 */
	private Point lastPos = null;

	/**
	 * Rows are indexed by size id; column 0 is the pixel size used for IconSize, and this class
	 * reads no other column.
	 */
	private static ArrayList<Integer[]> IconSizes = new ArrayList<Integer[]>();
	static {
		IconSizes.add(0, new Integer[] { 40, 7, 7 });
		IconSizes.add(1, new Integer[] { 60, 7, 9 });
		IconSizes.add(2, new Integer[] { 80, 8, 11 });
		IconSizes.add(3, new Integer[] { 100, 8, 14 });
	}

	public SceneSwitchWidget() {

		lastPos = new Point(0, 0);

		selectionColor = new Color(Display.getCurrent(), 0, 100, 200);

		bgColor = null;
		IconSize = SceneSwitchWidget.getIconSizeContent(0, 0);

		img = null;
		shadow = new Image(Display.getCurrent(),
				"images/Ikonki_api/podcien.png");
		canv = new Canvas(RoomView.getComposite(), SWT.TRANSPARENT);

		// Disabled so the canvas takes no input of its own; mouse-up is observed on the parent
		// composite through handleEvent instead.
		canv.setEnabled(false);
		canv.setSize((int) IconSize, (int) IconSize);
		canv.addPaintListener(new PaintListener() {
			@Override
			public void paintControl(PaintEvent e) {

				e.gc.setAntialias(SWT.ON);
				e.gc.setInterpolation(SWT.HIGH);

				if (blackout)
					e.gc.setAlpha(100);
				else
					e.gc.setAlpha(255);
				// Both tints are filled at alpha 100 whatever the blackout state, and selection is
				// filled after the background so its tint lies on top.
				if (bgColor != null) {

					e.gc.setAlpha(100);
					e.gc.setForeground(bgColor);
					e.gc.setBackground(bgColor);
					e.gc.fillRoundRectangle(0, 0, (int) IconSize,
							(int) IconSize, (int) (IconSize / 10),
							(int) (IconSize / 10));
				}

				if (selection) {

					e.gc.setAlpha(100);
					e.gc.setForeground(selectionColor);
					e.gc.setBackground(selectionColor);
					e.gc.fillRoundRectangle(0, 0, (int) IconSize,
							(int) IconSize, (int) (IconSize / 10),
							(int) (IconSize / 10));
				}

				if (blackout)
					e.gc.setAlpha(100);
				else
					e.gc.setAlpha(255);

				if (shadow != null) {
					if (blackout)
						e.gc.setAlpha(80);
					else
						e.gc.setAlpha(200);
					// The shadow is read from its top-left 80x80 pixels and scaled to IconSize, so
					// at size id 0 (40 px) it is drawn at half scale.
					e.gc.drawImage(shadow, 0, 0, 80, 80, 0, 0,
							(int) IconSize, (int) IconSize);
				}

				if (img != null) {
					if (blackout)
						e.gc.setAlpha(100);
					else
						e.gc.setAlpha(255);
					// The icon is inset by IconSize/20 on each side: for an 80 px widget it starts
					// at (4,4) and is drawn 72x72 (80 - 8), whatever the source image's size.
					e.gc.drawImage(img, 0, 0,
							img.getBounds().width,
							img.getBounds().height,
							(int) (IconSize / 20), (int) (IconSize / 20),
							(int) (IconSize - IconSize / 10),
							(int) (IconSize - IconSize / 10));
				}

				// redraw can change IconSize after the canvas was sized, so each paint brings the
				// canvas size back in line with the current value.
				if (canv.getSize().x != IconSize
						|| canv.getSize().y != IconSize)
					canv.setSize((int) IconSize, (int) IconSize);

			}
		});
		canv.setVisible(false);

		RoomView.getComposite().addListener(SWT.MouseUp, this);
		RoomView.getComposite().addListener(SWT.MouseDown, this);

	}

	public Image getIconImage() {
		return img;
	}

	public void linkSwitch(Switch s) {

		iSwitch = s;
		// The icon image comes from the switch's own widget, and dispose below does not release
		// it.
		this.img = iSwitch.getWidget().getIconImage();
		// Resets to size id 0 (40 px) until the next redraw reads the switch's own size.
		IconSize = SceneSwitchWidget.getIconSizeContent(0, 0);
	}

	public boolean containsXY(int x, int y) {
		return canv.getBounds().contains(x, y);
	}

	public Point toDisplayPosition() {
		return canv.toDisplay(0, 0);
	}

	public void setLocation(int x, int y) {
		canv.setLocation(x, y);
	}

	public Point getLocation() {
		return canv.getLocation();
	}

	public void saveLastPos() {
		lastPos = getLocation();
	}

	public Point getLastPos() {
		return lastPos;
	}

	/**
	 * Only mouse-up acts; mouse-down is also registered in the constructor but falls to the
	 * default branch. Only the canvas's top-left corner is tested against RoomView.MSW, not its
	 * whole area.
	 */
	@Override
	public void handleEvent(Event event) {

		switch (event.type) {
		case SWT.MouseUp:
			if (!Communication.isConnected() && !canv.isDisposed()
					&& RoomView.MSW != null) {

				Point tmp_pos = getCanvas().getLocation();
				if (!RoomView.MSW.containsXY(tmp_pos.x, tmp_pos.y)) {
					RoomView.MSW.remSwitch(this);
				} else {
					setLocation(
							getLastPos().x,
							getLastPos().y);

				}
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Reads iSwitch, so linkSwitch must have run; the switch's icon size is used as a row index
	 * into IconSizes and has to lie in 0..getIconSizesCount()-1.
	 */
	public void redraw(boolean blackout) {
		this.blackout = blackout;

		IconSize = SceneSwitchWidget.getIconSizeContent(iSwitch.getIconSize(),
				0);

		canv.redraw();
	}

	public void set_image_bg_color(Color col) {
		bgColor = col;
	}

	/**
	 * show runs later on the display thread while hide acts at once, so a hide issued right after
	 * show is undone when the queued task runs.
	 */
	public void show() {
		NexoVision.display.asyncExec(new Runnable() {
			@Override
			public void run() {
				canv.setVisible(true);
			}
		});
	}

	public void hide() {
		canv.setVisible(false);
	}

	/**
	 * Releases only what the constructor created; bgColor comes from set_image_bg_color and img
	 * from the linked switch, and neither is disposed here.
	 */
	public void dispose() {

		RoomView.getComposite().removeListener(SWT.MouseUp, this);
		RoomView.getComposite().removeListener(SWT.MouseDown, this);
		canv.dispose();
		selectionColor.dispose();
		shadow.dispose();
	}

	public Label getImageLabel() {
		return null;
	}

	public Point getSize() {
		return canv.getSize();
	}

	public Canvas getCanvas() {

		return canv;
	}

	public static int getIconSizesCount() {
		return IconSizes.size();
	}

	/**
	 * id selects the row and content the column; an id outside 0..3 or a content outside 0..2
	 * throws an index-out-of-bounds exception.
	 */
	public static int getIconSizeContent(int id, int content) {
		return IconSizes.get(id)[content];
	}

	public void setSelection(boolean selected) {
		selection = selected;
	}

	public boolean getSelection() {
		return selection;
	}

}
