/*
 * Draws one switch as an icon on a canvas in the room composite, with an optional caption under
 * it, and turns clicks on that canvas into device commands. The expected order is construct,
 * linkSwitch, loadImages, update with an image index, then show; the paint listener reads iSwitch,
 * so a switch must be linked before the canvas paints. Clicks arrive through listeners on the
 * shared composite, and every command exchange holds the Communication.CMD_SEM permit while it
 * sends and reads. After a click on a StateSwitch, a background thread polls the device through
 * ask4Update until a state reply arrives or the connection drops.
 */
package gui;

import communication.Communication;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.concurrent.TimeUnit;

import misc.Logger;
import misc.XMLConfig;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;

import resources.Home;
import resources.Logic;
import resources.Scene;
import resources.StateSwitch;
import resources.Switch;

public class SwitchWidget implements Listener {

	/**
	 * Maximum caption characters per line; like the font and IconSize, it is reloaded from the
	 * IconSizes row of the linked switch.
	 */
	private int textWrap = 11;
	private Color normalColor, busyColor, selectionColor, textColor, nameBkgColor;
	private Image img;
	private ArrayList<Image> images;
	private Switch iSwitch = null;
	private String resp = null;
	private FontData fd;
	private Font font;
	private Color bgColor;
	private float IconSize;
	private Canvas canv = null;
	private boolean blackout = false;
	private boolean selection = false;
	
	/**
	 * Rows are indexed by icon size id; columns are read with getIconSizeContent as 0 pixel size,
	 * 1 font points, 2 characters per line.
	 */
	private static ArrayList<Integer[]> IconSizes = new ArrayList<Integer[]>();
	
	static {
		
		IconSizes.add(0, new Integer[] {40, 7, 7}); // rozmiar ikony, rozmiar czcionki, liczba znaków w linii
		IconSizes.add(1, new Integer[] {60, 7, 9});
		IconSizes.add(2, new Integer[] {80, 8, 11});
		IconSizes.add(3, new Integer[] {100, 8, 14});
	}
	
	public SwitchWidget() { 

		normalColor = new Color(Display.getCurrent(), 250, 250, 250);
		busyColor = new Color(Display.getCurrent(), 200, 200, 0);
		selectionColor = new Color(Display.getCurrent(), NexoVision.COLOR_LOGO_BLUE);
		nameBkgColor = new Color(Display.getCurrent(), 10, 10, 10);
		bgColor = null;
		textColor = normalColor;
		fd = RoomView.getComposite().getFont().getFontData()[0];
		// Size row 2 serves until linkSwitch loads the row of the real switch.
		font = new Font(Display.getCurrent(), fd.getName(), getIconSizeContent(2, 1), SWT.NORMAL);
		textWrap = getIconSizeContent(2, 2);
		IconSize = getIconSizeContent(2, 0);
		
		img = null;
		images = new ArrayList<Image>();
		// The canvas starts disabled, so mouse events fall through to the composite, whose
		// listeners registered below hit-test them with containsXY.
		canv = new Canvas(RoomView.getComposite(), SWT.TRANSPARENT | SWT.DOUBLE_BUFFERED);
		canv.setEnabled(false);
		canv.setSize((int)IconSize, (int)IconSize);
		canv.addPaintListener( new PaintListener()  {
			public void paintControl(PaintEvent e) {
				// The font is rebuilt at the start of each paint from the switch's current icon
				// size and disposed at the end of the paint.
				font.dispose();
				font = new Font(Display.getCurrent(), fd.getName(), getIconSizeContent(iSwitch.getIconSize(), 1), SWT.NORMAL);
				textWrap = getIconSizeContent(iSwitch.getIconSize(), 2);
				IconSize = getIconSizeContent(iSwitch.getIconSize(), 0);
				
				Point textSize = new Point(0, 0);
				String src = "";
				ArrayList<String> textInLines = new ArrayList<String>();
				int i = 0;
				String NAME = "";
				
				e.gc.setAntialias(SWT.ON);
				e.gc.setInterpolation(SWT.HIGH);
				e.gc.setAdvanced(true);
				// When blacked out, drawing uses an alpha of about 100 of 255, so the whole widget
				// appears dimmed.
				if (blackout) e.gc.setAlpha((int)(255.f/2.55f));
				else e.gc.setAlpha(255);
				
				if (iSwitch.getIconNameUEn()) {
					if (Communication.isConnected() && iSwitch.getInfo() != null) NAME += iSwitch.getInfo() + " ";
						NAME += iSwitch.getName(); 
					// Splits the caption into textWrap-sized lines. With textWrap 11 and a
					// 25-character name, the loop adds chars 0–10 and 11–21, then the branch below
					// adds 22–24; a name of exactly 11 skips the loop body and is added whole by
					// the first branch.
					for (i = 0; i < NAME.length()/textWrap; i++) {
						if (textWrap*(i+1) != NAME.length()) {
							src += NAME.substring(textWrap*i, textWrap*(i+1))+"\n";
							textInLines.add(NAME.substring(textWrap*i, textWrap*(i+1)));
						}
					}
					// With a length that is an exact multiple, the loop skipped its last full
					// slice, so that slice is added here from textWrap*(i-1).
					if (i > 0 && textWrap*i == NAME.length()) {
							src += NAME.substring(textWrap*(i-1));
							textInLines.add(NAME.substring(textWrap*(i-1)));
					}
					else if (i > 0 && textWrap*i < NAME.length()) {
							src += NAME.substring(textWrap*i);
							textInLines.add(NAME.substring(textWrap*i));
					}
					else {
						src += NAME;
						textInLines.add(NAME);
					}
					e.gc.setFont(font);
					textSize = e.gc.textExtent(src);	
				}

				// An optional background colour is filled behind the icon and, when the caption
				// shows, behind the caption too; the extra 4 pixels cover its band.
				if (bgColor != null) {
					e.gc.setAlpha((int)(255.f/2.55f));
					e.gc.setForeground(bgColor);
					e.gc.setBackground(bgColor);
					if (iSwitch.getIconNameUEn()) e.gc.fillRoundRectangle(0, 0, (int)IconSize, (int)IconSize+textSize.y+4, (int)(IconSize/10), (int)(IconSize/10));
					else e.gc.fillRoundRectangle(0, 0, (int)IconSize, (int)IconSize, (int)(IconSize/10), (int)(IconSize/10));
				}

				// Selection is painted as a translucent overlay of the logo blue in the same
				// rounded shape as the background.
				if (selection) {
					e.gc.setAlpha((int)(255.f/2.55f));
					e.gc.setForeground(selectionColor);
					e.gc.setBackground(selectionColor);

					if (iSwitch.getIconNameUEn()) e.gc.fillRoundRectangle(0, 0, (int)IconSize, (int)IconSize+textSize.y+4, (int)(IconSize/10), (int)(IconSize/10));
					else e.gc.fillRoundRectangle(0, 0, (int)IconSize, (int)IconSize, (int)(IconSize/10), (int)(IconSize/10));
				}

				if (blackout) e.gc.setAlpha((int)(255.f/2.55f));
				else e.gc.setAlpha(255);

				if (img != null) {
					if (blackout) e.gc.setAlpha((int)(255.f/2.55f));
					else e.gc.setAlpha(255);
					// The image is scaled into a square inset by 5% of IconSize on each side, so
					// it leaves a margin inside the selection outline.
					e.gc.drawImage(img, 
							0, 0, img.getBounds().width, img.getBounds().height, 
							(int)(IconSize/20), (int)(IconSize/20), (int)(IconSize-(IconSize/10)), (int)(IconSize-(IconSize/10)));
					
				}

				if (iSwitch.getIconNameUEn()) {
					
					if (blackout) e.gc.setAlpha(40);
					else e.gc.setAlpha((int)(255.f/2.55f));
					e.gc.setBackground(nameBkgColor);

					// A dark band directly below the icon holds the caption; it is drawn more
					// faintly when blacked out.
					e.gc.fillRoundRectangle(
						0, 
						(int)IconSize, 
						(int)IconSize, 
						textSize.y+2,
						0, 0);
					
					if (blackout) e.gc.setAlpha(50);
					else e.gc.setAlpha(200);
					e.gc.setForeground(textColor);
					int textHeight = 0;
					Iterator<String> itrl = textInLines.iterator();
					while (itrl.hasNext()) {
						String line = itrl.next();
						textSize = e.gc.textExtent(line);
						// Each line is centred on the canvas width and stacked below the icon by
						// the accumulated heights of the earlier lines.
						e.gc.drawText(line, (canv.getBounds().width - textSize.x)/2, (int)IconSize+1+textHeight, SWT.DRAW_DELIMITER | SWT.DRAW_TRANSPARENT);
						textHeight += textSize.y;
					}
					
					// The canvas is resized to the icon plus the drawn text height, so later hit
					// tests with containsXY cover the caption as well.
					if (canv.getSize().x != IconSize || canv.getSize().y != IconSize+textHeight+2) {
						canv.setSize((int)IconSize, (int)IconSize+textHeight+2);
					}
				}

				else {
					if (canv.getSize().x != IconSize || canv.getSize().y != IconSize) {
						canv.setSize((int)IconSize, (int)IconSize);
					}					
				}
				
				font.dispose();
			}
		});
		canv.setVisible(false);
		
		RoomView.getComposite().addListener(SWT.MouseDown, this);	
		RoomView.getComposite().addListener(SWT.MouseUp, this);
		
	}
	
	/**
	 * Rebuilds images in the same order as the switch's image paths, so update(index) picks the
	 * picture for that index; a missing file falls back to the default image.
	 */
	public void loadImages() {
		
		String tStrImage;
		
		// The image on show stays, since a scene widget may still draw it.
		for (Image old : images) if (old != img) old.dispose();
		images.clear();
		Iterator<String> itri = iSwitch.getImages().iterator();
		while (itri.hasNext()) {
			tStrImage = itri.next();
			if ((new File(tStrImage)).exists()) this.images.add(new Image(Display.getCurrent(), tStrImage));
			else this.images.add(new Image(Display.getCurrent(), Switch.getDefaultImage()));
		}
	}
	
	public Image getIconImage() {
		return img;
	}
	
	/**
	 * Must be called before the canvas first paints; the font and sizes are reloaded from the
	 * switch's icon size row.
	 */
	public void linkSwitch(Switch switchToLink){
		
		iSwitch = switchToLink;
		font.dispose();
		font = new Font(Display.getCurrent(), fd.getName(), getIconSizeContent(iSwitch.getIconSize(), 1), SWT.NORMAL);
		textWrap = getIconSizeContent(iSwitch.getIconSize(), 2);
		IconSize = getIconSizeContent(iSwitch.getIconSize(), 0);
	}
	
	/**
	 * The bounds are relative to the composite, matching the event coordinates the composite
	 * listeners receive.
	 */
	public boolean containsXY(int x, int y) {
		
		if (canv != null && canv.getBounds() != null) return (canv.getBounds().contains(x, y));
		return false;	
	}
	
	public Point toDisplayPosition() {
		return canv.toDisplay(0,0);
	}
	
	public void setLocation(int x, int y) {
		canv.setLocation(x, y);
	}
	
	public Point getLocation() {
		return canv.getLocation();
	}
	
	/**
	 * With connection type 0 this first sleeps for ms. When sem is true it waits up to 200 ms for
	 * CMD_SEM and returns false on timeout, so the caller must not release a permit it never got.
	 * When sem is false it returns true at once.
	 */
	private boolean wait4traffic(int ms, boolean sem) {
		
		try {
			if (Communication.getType() == 0) {
				Thread.sleep(ms);
				return !sem || Communication.CMD_SEM.tryAcquire(200, TimeUnit.MILLISECONDS);
			}
			else {
				if (sem) {
					if (Communication.CMD_SEM.tryAcquire(200, TimeUnit.MILLISECONDS) == false) return false;
					else return true;
				}
				else return true;
			}
		} catch (InterruptedException e1) {
			System.out.println("wait4traffic(): InterruptException!!!");
			e1.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Expects the caller to hold CMD_SEM; it releases the permit in all cases, after logging one
	 * reply when the connection type is 1.
	 */
	private void readOK() {
		String resp = null;
		if (Communication.getType() == 1) {
			resp = Communication.read();
			if (resp != null) {
				if (resp.matches(".*CMD OK.*")) Logger.addExtLOG("OK:"+resp);
				else Logger.addExtLOG("FAIL:"+resp);
			}	
		}
		Communication.CMD_SEM.release();
	}
	
	/**
	 * Returns true once a state reply is applied or the device replies with the unknown-object
	 * text; false tells the polling thread in handleEvent to try again while still connected.
	 */
	public boolean ask4Update(Switch tSwitch) {
		
		setActive(true);
		
		if (!wait4traffic(20, true)) { setActive(false); return false; }
		if (!Communication.send("@00000000:"+tSwitch.getUpdateCommand())) {
			Communication.CMD_SEM.release();
			return false;			
		}

		// readOK releases the permit taken for the update command, so each of the get requests
		// below must acquire it again.
		readOK();
		
		for (int i = 0; i < 3; i++) {
		
			if (!wait4traffic(20, true)) { setActive(false); return false; }
			if (!Communication.send("@00000000:get\0")) {
				Communication.CMD_SEM.release();
				return false;
			}
			// This wait only delays before reading; it takes no second permit.
			if (!wait4traffic(40, false)) { setActive(false); return false; }
			resp = Communication.read();
			
			if (resp != null) {
				System.out.println("RES:"+resp+" | "+tSwitch.getId());
				// For a reply "~00000000:ABC 1" and id "ABC", the state is taken from index
				// 11+3=14, giving "1"; the update runs on the UI thread.
				if (resp.length() > 10 && resp.matches("~[0-9]*:\\Q"+tSwitch.getId()+"\\E.*")) { // It's definitely state get
					final String tmp_resp = resp;
					final Switch tmp_switch = tSwitch;
					NexoVision.display.asyncExec(new Runnable() {
						  public void run() {
							  if (tmp_resp.length() > 11+tmp_switch.getId().length()) ((StateSwitch)tmp_switch).update(tmp_resp.substring(11+tmp_switch.getId().length()), false);
						  }});
					Communication.CMD_SEM.release();
					setActive(false);
					return true;
				}
				else {
					if (resp.length() <= 10) {
						Communication.CMD_SEM.release();
						setActive(false);
						return false;
					}
					else if (resp.matches(".*Nieznany obiekt.*")) {
						setActive(false);
						Communication.CMD_SEM.release();
						return true;
					}
					else { // Was not state get, perhaps it was a logic event info
						// Any other longer reply is treated as a logic event whose name starts
						// after the first ten characters and is looked up in the current room's
						// logics.
						String event = resp.substring(10);
						Logic tLogic = Home.getCurrentRoom().getLogics().get(event);
						if (tLogic != null) {
							tLogic.getWidget().blink();
							tLogic.update(null, false);
							
							if (tLogic.getReaction() != null && !tLogic.getReaction().matches("")) {
								NexoVision.display.asyncExec(new Runnable() {
									  public void run() {

										  DateFormat dfm = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");  	
										  MessageBox messageBox = new MessageBox(NexoVision.shell, SWT.ICON_INFORMATION | SWT.YES);
										  messageBox.setText(String.format(NexoVision.I18N_Dictionary.getString("SwitchWidget-MessageBoxLogicReaction-Title"), tLogic.getName()));
										  messageBox.setMessage(dfm.format(new Date().getTime())+" / "+tLogic.getReaction());
										  messageBox.open();												  
									  }});								
							}							
						}
					}
					// The loop then goes on to the next of its three get requests.
					Communication.CMD_SEM.release();
				}
				
			}
			else {
				Communication.CMD_SEM.release();
				setActive(false);
				return false;
			}
		}
		
		setActive(false);
		return false;
	}

	public void handleEvent(Event event) { 
		
			// The listeners sit on the shared composite, so each widget sees every click and
			// filters by its own bounds.
			switch (event.type) {
				
			case SWT.MouseDown: {

				if (NexoVision.getCTRL() != true) {
					// Only when offline, without CTRL, a click other than button 3 outside a
					// visible widget clears its selection.
					if (!canv.isVisible() || Communication.isConnected() || containsXY(event.x, event.y) || event.button == 3) break;
					
					selection = false;
					NexoVision.display.asyncExec(new Runnable() {
						public void run() {
							redraw(false);
						}});
				}
				else break;
				break;
			}
			case SWT.MouseUp: {

				if (!canv.isVisible()) break;
				if (Communication.isConnected()) {
					if (!containsXY(event.x, event.y) || Communication.isSocketTimedout == true) break;
					Home.setCurrentSwitch(iSwitch);
					if (Scene.class.isInstance(iSwitch)) {
						// The permit is held across every scene action so other commands cannot
						// interleave; it is released once after the loop, also when a send fails.
						try { Communication.CMD_SEM.acquire(); } catch (InterruptedException e1) { e1.printStackTrace(); }
						// Each action is sent in turn; on connection type 1 up to three replies
						// are read until one contains CMD OK.
						for (int i = 0; i < ((Scene)iSwitch).getActionsCount(); i++) {
							System.out.println("################### SEND SCENE: @00000000:"+((Scene)iSwitch).getAction(i));
							// A failed send skips reading its reply and goes on with the next action.
							if (!Communication.send("@00000000:"+((Scene)iSwitch).getAction(i)+"\0")) continue; else {
								if (Communication.getType() == 1) {
									String resp = null;
									for (int j = 0; j < 3; j++) {
										resp = Communication.read();
										if (resp != null) {
											if (resp.matches(".*CMD OK.*")) break;
											else System.out.println("S_FAIL");
										}
									}
								}			
							}
						}
						Communication.CMD_SEM.release();
						break;
					}							
					else {
						String cmd = null;
						try { Communication.CMD_SEM.acquire(); } catch (InterruptedException e1) { e1.printStackTrace(); }
						// Stores a point 80 pixels right of the widget, which getParams later uses
						// to place its numeric dialog.
						RoomView.LastClickSwitchPosition = new Point(toDisplayPosition().x+80, toDisplayPosition().y);
						// Button 1 sends action command 0; any other button sends action command
						// 1. A null command releases the permit and sends nothing.
						if (event.button == 1) {
							cmd = iSwitch.getActionCommand(0);
							if (cmd != null) {
								if (!Communication.send("@00000000:"+cmd)) {
									Communication.CMD_SEM.release();
									break;
								}
							}
							else {
								Communication.CMD_SEM.release();
								break;
							}
						}
						else {
							cmd = iSwitch.getActionCommand(1);
							if (cmd != null) {
								if (!Communication.send("@00000000:"+cmd)) {
									Communication.CMD_SEM.release();
									break;
								}
							}
							else {
								Communication.CMD_SEM.release();
								break;
							}
						}
						if (Communication.getType() == 1) {
							String resp = null;
							for (int i = 0; i < 3; i++) {
								resp = Communication.read();
								if (resp != null) {
									if (resp.matches(".*CMD OK.*")) break;
									else System.out.println("S_FAIL");
								}
							}
						}
						Communication.CMD_SEM.release();
					}

					// Polling runs off the UI thread because ask4Update sleeps and waits on the
					// permit.
					if (StateSwitch.class.isInstance(iSwitch)) {
						
					Thread ask4ThreadUpdate = new Thread() {
						public void run() {
							while (Communication.isConnected() && !ask4Update(iSwitch)) {
							}								
						}
					};
										
					ask4ThreadUpdate.start();
					}
				}
				break;
			}
			}
	}
	
	/**
	 * An index at or beyond the image count is ignored; the canvas repaints only while visible.
	 */
	public void update(int image) {
		if (image < this.images.size()) {
			img = this.images.get(image);
			if (canv != null && !canv.isDisposed() && img != null && canv.isVisible()) canv.redraw();
		}
	}
	
	/**
	 * The flag is read by the paint listener, which dims every layer while it is true.
	 */
	public void redraw(boolean blackout) {
		this.blackout = blackout;
		if (canv != null && !canv.isDisposed()) canv.redraw();
	}
	
	public void blink() {
	}
	
	/**
	 * Passing null turns off the background fill in the paint listener.
	 */
	public void set_image_bg_color(Color col) {
		this.bgColor = col;
	}
	
	public void show() {
		
		if (canv != null && !canv.isDisposed()) 
			canv.setVisible(true);
	}
	
	public void hide() {
		
		if (canv != null && !canv.isDisposed()) 
			canv.setVisible(false);
	}
	
	public void dispose() {

		RoomView.getComposite().removeListener(SWT.MouseDown, this);
		RoomView.getComposite().removeListener(SWT.MouseUp, this);
		
		// The images, colours, font and canvas are disposed later on the UI thread. The listeners
		// are removed first, so no further clicks reach this widget.
		NexoVision.display.asyncExec(new Runnable() {
			public void run() {
				if (img != null && !img.isDisposed()) img.dispose();
				for (Image image : images) image.dispose();
				normalColor.dispose(); busyColor.dispose(); selectionColor.dispose(); nameBkgColor.dispose(); font.dispose();
				if (canv != null && !canv.isDisposed()) canv.dispose();
				RoomView.removeWidgetFlickerWorkaround();
			}
		});
	}
	
	/**
	 * Blacks out the room before opening the dialog, which is placed at the position saved on the
	 * last click.
	 */
	public String getParams(String title, String prompt) {
			
			InputNumericDialog dialog = new InputNumericDialog(NexoVision.shell);
			RoomView.BlackOut(true);
			return dialog.open(title, prompt, RoomView.LastClickSwitchPosition);
	}
	
	 public void setActive(boolean active) {
			
			// The settings are checked here and again inside each runnable, since they may change
			// before the UI thread runs it.
			if (XMLConfig.ShowActivityEn == false || RoomView.Blackout == true) return;
		 
			if (active) {
					NexoVision.display.asyncExec(new Runnable() {
						public void run() {	
							if (XMLConfig.ShowActivityEn == true && RoomView.Blackout == false) {
								// The busy colour marks the caption text while a command exchange
								// is in progress.
								textColor = busyColor;
								if (canv == null || canv.isDisposed()) return;
								canv.redraw();
							}
					}});
			}
			else {
					NexoVision.display.asyncExec(new Runnable() {
						public void run() {
							if (XMLConfig.ShowActivityEn == true && RoomView.Blackout == false) {
								textColor = normalColor;
								if (canv == null || canv.isDisposed()) return;
								canv.redraw();
							}
					}});
			}
		}
	
	public Label getImageLabel() {
		return null;
	}
	
	public Point getSize() {
		
		// Returns null once the canvas is disposed.
		if (canv != null && !canv.isDisposed()) return canv.getSize();
		return null;
	}
	
	public Canvas getCanvas() {
		return canv;
	}

	public static int getIconSizesCount() {
		return IconSizes.size();
	}
	/**
	 * For example, getIconSizeContent(2, 1) returns 8, the font size of row 2.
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
