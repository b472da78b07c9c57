/*
 * Builds a borderless popup for adding or editing a polygon in a room. It offers a name field, a
 * room selector, two fill colours with transparency settings, and Save/Remove/Add/Cancel buttons.
 * All the work happens in the constructor: it disables the main shell, lays out two tabs, fills
 * them from the given polygon, and wires listeners that write back into the polygon and the room.
 * It then places the popup beside an anchor point and opens it. The popup paints its own frame,
 * shadow and optional pointer arrow into an image cached on the first paint, using the side and
 * arrow offset that placement sets before opening. Transparency is edited as a 0–100 percentage
 * and stored on the polygon as an inverted 0–255 alpha.
 */
package gui;

import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import resources.Group;
import resources.Home;
import resources.Polygon;
import resources.Room;

/**
 * Popup with no public methods: the constructor and the listeners it registers do all the work, so
 * creating an instance is enough to show it.
 */
public class ManagePolygonShapeWindow {
	private Shell shell;
	/**
	 * Polygon being edited or filled in. In add mode its points are set from the room view's
	 * temporary polygon when Add is pressed.
	 */
	private Polygon iPolygon;
	private Combo combo;	
	
	private CTabFolder contf;	
	private CTabItem conti1;
	private CTabItem conti2;	
	private Composite contc1;
	private Composite contc2;
	private Composite comp;
	private Text polyname;
	
	private Label labelCOLOR;
	private Label labelCOLOR2;
	
	/**
	 * Room the polygon is saved into, taken from the current room when the popup is built and not
	 * from the combo choice. The combo's text only becomes the polygon's link.
	 */
	private Room iRoom;
	private GridLayout sh_gl;
	/**
	 * Side the pointer arrow is drawn on. True when the popup sits to the right of the anchor
	 * point; false when it was flipped left because it would pass the display's right edge. Read
	 * only on the first paint, so it must be set before the shell opens.
	 */
	private boolean right=true;
	/**
	 * Vertical shift, in pixels, of the pointer arrow inside the popup. It is nonzero only when
	 * the popup was pushed up to stay on the display, so that the arrow still points at the
	 * anchor.
	 */
	private int arrow_offset=0;
	/**
	 * Static and read once when the class loads, so the main shell must already exist before this
	 * class is first used.
	 */
	private static Color default_bkg=NexoVision.shell.getBackground();
	/**
	 * Cached rendering of the whole frame, built on the first paint and reused afterwards. Later
	 * changes to the size, right or arrow_offset are not picked up by it.
	 */
	private Image img = null;
	/**
	 * Striped pattern shown in a colour swatch while no colour is set.
	 */
	private Image no_color = null;
	/**
	 * Pending inactive fill colour. Null means Save and Add leave the polygon's inactive colour as
	 * it is.
	 */
	private org.eclipse.swt.graphics.RGB color=null;
	private org.eclipse.swt.graphics.RGB color2=null;
	/**
	 * Transparency of the inactive fill as a percentage from 0 to 100, where 0 maps to stored
	 * alpha 255. On save it is converted as 255 minus the percentage scaled to 0–255.
	 */
	private int alpha;
	/**
	 * Same as alpha, for the active (hover) fill.
	 */
	private int alpha2;
	
	private Button buttonRESETCOL;
	private Button buttonRESETCOL2;
	private Button buttonALPHA;
	private Button buttonALPHA2;
	private Button Bedit;
	private Button Badd;

	/**
	 * Builds, places and opens the popup. Edit chooses save/remove mode over add mode. pol is
	 * dereferenced in edit mode and when Add is pressed. position is the anchor in display
	 * coordinates, or null to centre over the main shell; its x and y may be changed in place
	 * while the popup is fitted onto the display.
	 */
	public ManagePolygonShapeWindow(Polygon pol, boolean Edit, org.eclipse.swt.graphics.Point position) {
		this.iPolygon = pol;
		
		// The main shell stays disabled while the popup is open. The Save, Add, Remove and Cancel
		// handlers and shellClosed each re-enable it.
		NexoVision.shell.setEnabled(false);
		// No trim and no background, so the paint listener below supplies every pixel of the
		// popup, frame included.
		this.shell = new Shell(NexoVision.shell, SWT.NO_BACKGROUND | SWT.NO_TRIM);
		shell.getParent().setEnabled(false);
		this.shell.setBackgroundMode(4);
		this.sh_gl = new GridLayout();		
		this.sh_gl.numColumns=1;
		// The 48px side margins leave room for the 32px arrow lane plus frame and shadow, on
		// whichever side the arrow ends up.
		this.sh_gl.marginLeft=48;
		this.sh_gl.marginRight=48;
		this.sh_gl.marginTop=12;
		this.sh_gl.marginBottom=12;
		this.shell.setLayout(this.sh_gl);
		// Starting size only; pack near the end replaces it with the preferred size before the
		// first paint.
		this.shell.setSize(200,320);				
		this.shell.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				// On the first paint only, copies what is behind the shell into img so the area
				// around the frame shows the screen beneath, then draws the frame on top.
				if (img==null) {
					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					e.gc.copyArea(img,0,0);
					GC gc = new GC(img);
					int corners_r = 0;
					int shadow_offset_x = 8;
					int shadow_offset_y = 8;
					int rl_frame_width = 8;					
					gc.setAntialias(SWT.ON);					
					gc.setForeground(new Color(Display.getCurrent(),30,30,30));
					gc.setBackground(new Color(Display.getCurrent(),30,30,30));
					// Eight rectangles, each inset by one more pixel, with alpha rising 16, 24, …
					// up to 72, build a soft shadow that fades outward. The 32px inset on both
					// sides is the arrow lane.
					for (int i=0; i<shadow_offset_x; i++) {
						gc.setAlpha(16 + i * 8);
						if (right) {
							gc.fillRoundRectangle(32+i,0+i,shell.getSize().x-(64+i*2), shell.getSize().y-i*2, (int)(corners_r*1.5f), (int)(corners_r*1.5f));
						} else {
							gc.fillRoundRectangle(32+i,0+i,shell.getSize().x-(64+i*2), shell.getSize().y-i*2, (int)(corners_r*1.5f), (int)(corners_r*1.5f));					
						}
					}
					if (Edit) {
						// Same fading technique for the arrow's shadow. Step i draws a triangle
						// whose tip is at x i+2 and y 36+arrow_offset, with a base that shrinks by
						// one pixel per step from its 32px starting height.
						for (int i=0; i<shadow_offset_x; i++) {						
							org.eclipse.swt.graphics.Path pth = new org.eclipse.swt.graphics.Path(Display.getCurrent());					
							if (right) {
								pth.moveTo(i+2, 36+arrow_offset);			
								pth.lineTo(32-i+2, 20+i+arrow_offset);		
								pth.lineTo(32-i+2, 52-i+arrow_offset);
							} else {
								pth.moveTo(shell.getBounds().width-i-2, 36+arrow_offset);					
								pth.lineTo(shell.getBounds().width-(i+32)-2, 20+i+arrow_offset);			
								pth.lineTo(shell.getBounds().width-(i+32)-2, 52-i+arrow_offset);	
							}
							pth.close();						
							gc.setAlpha(16+i*8);
							gc.fillPath(pth);
						}				
					}
					gc.setAntialias(SWT.ON);	
					gc.setAlpha(255);					
					gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));			
					// Gray frame, inset by half the shadow offset (4px) on each axis so the shadow
					// shows around it.
					if (right) {
						gc.fillRoundRectangle(32+shadow_offset_x/2,0+shadow_offset_y/2,shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);
					} else {
						gc.fillRoundRectangle(32+shadow_offset_x/2,0+shadow_offset_y/2,shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);					
					}
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);				
					// Inner panel in the default background colour, leaving an 8px gray band at
					// the left and right of the frame.
					if (right) {
						gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width,0+shadow_offset_y/2,shell.getSize().x-(64+shadow_offset_x)-rl_frame_width*2, shell.getSize().y-shadow_offset_y);
					} else {
						gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width,0+shadow_offset_y/2,shell.getSize().x-(64+shadow_offset_x)-rl_frame_width*2, shell.getSize().y-shadow_offset_y);
					}
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);					
					// Two-pixel outline around the frame in the line colour.
					gc.drawRectangle(32+shadow_offset_x/2,0+shadow_offset_y/2,shell.getSize().x-(64+shadow_offset_x), shell.getSize().y-shadow_offset_y);				
					gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					// Arrow body in frame gray with a white outline. Its tip is 36px below the top
					// plus arrow_offset, and its base spans y 20 to 52, so it is 32px high.
					if (Edit) {
						org.eclipse.swt.graphics.Path pth2 = new org.eclipse.swt.graphics.Path(Display.getCurrent());						
						if (right) {
							pth2.moveTo(6, 36+arrow_offset);		
							pth2.lineTo(38, 20+arrow_offset);	
							pth2.lineTo(38, 52+arrow_offset);
						} else {
							pth2.moveTo(shell.getBounds().width-4-2, 36+arrow_offset);							
							pth2.lineTo(shell.getBounds().width-32-4-2, 20+arrow_offset);					
							pth2.lineTo(shell.getBounds().width-32-4-2, 52+arrow_offset);
						}
						pth2.close();
						gc.fillPath(pth2);											
						gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_WHITE));
						gc.drawPath(pth2);							
						gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
						gc.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));				
						// A 4px gray strip over the frame's outline on the arrow's side, so the
						// arrow and frame join without a line between them.
						if (right) {
							gc.fillRectangle(32+shadow_offset_x/2+1,0+shadow_offset_y/2+1,4,shell.getSize().y-shadow_offset_y-2);
						} else {
							gc.fillRectangle(shell.getSize().x-(32+shadow_offset_x/2)-5,0+shadow_offset_y/2+1,4,shell.getSize().y-shadow_offset_y-2);
						}
					}
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);				
					
					gc.dispose();
				}
				// Every paint, including the first, just draws the cached image.
				e.gc.drawImage(img,0,0);
			}
		});

		GridData gd0 = new GridData();
		gd0.horizontalAlignment = GridData.FILL;
		gd0.grabExcessHorizontalSpace = true;
		gd0.horizontalSpan = 3;				
		Label L_title = new Label(shell, SWT.WRAP);
		L_title.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		L_title.setFont(NexoVision.getFont(10, SWT.BOLD));
		// The title depends on the mode. In edit mode a subtitle under it shows the polygon's name
		// as it was when the popup opened.
		if (Edit) {
			L_title.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TitleEdit"));
		} else {
			L_title.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TitleAdd"));
		}
		L_title.setLayoutData(gd0);

		if (Edit) {
			Label L_subtitle = new Label(shell, SWT.WRAP);
			L_subtitle.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
			L_subtitle.setFont(NexoVision.getFont(10, SWT.NORMAL));
			L_subtitle.setText(iPolygon.getName());
			L_subtitle.setLayoutData(gd0);
		}
		
		GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		gd.heightHint = 32;
		
		GridData gd1 = new GridData();
		gd1.horizontalAlignment = GridData.FILL;
		gd1.grabExcessHorizontalSpace = true;
		gd1.widthHint = 100;
		
		GridData gd2 = new GridData();
		gd2.horizontalAlignment = GridData.CENTER;
		gd2.widthHint = 4;
		
		GridData gd3 = new GridData();
		gd3.horizontalAlignment = GridData.FILL;
		gd3.grabExcessHorizontalSpace = true;
		gd3.minimumHeight = 24;
		
		GridData gd4 = new GridData();
		gd4.horizontalAlignment = GridData.FILL;
		gd4.grabExcessHorizontalSpace = true;
		gd4.verticalAlignment = SWT.TOP;
		gd4.grabExcessVerticalSpace = false;
		gd4.horizontalSpan=2;
		
		GridData gd5 = new GridData();
		gd5.horizontalAlignment = GridData.FILL;
		gd5.grabExcessHorizontalSpace = true;
		gd5.heightHint = 40;
		
		GridData gd6 = new GridData();
		gd6.horizontalAlignment = SWT.LEFT;
		gd6.widthHint = 100;
		gd6.heightHint = 32;
		
		GridData gd7 = new GridData();
		gd7 = new GridData();
		gd7.horizontalAlignment = SWT.CENTER;
		gd7.widthHint = 32;
		gd7.heightHint = 32;
		
		GridData gd8 = new GridData();
		gd8 = new GridData();		
		gd8.grabExcessHorizontalSpace = true;
		gd8.horizontalAlignment = GridData.FILL;
		gd8.horizontalSpan = 3;
		
		GridData gd9 = new GridData();
		gd9.horizontalAlignment = GridData.FILL;
		gd9.grabExcessHorizontalSpace = true;		
		gd9.horizontalSpan = 2;
		
		GridData gd10 = new GridData();
		gd10.grabExcessHorizontalSpace = true;
		gd10.horizontalAlignment = SWT.LEFT;
		gd10.heightHint = 32;		
		
		GridData canv_gd = new GridData();
		canv_gd.widthHint = 78;
		canv_gd.heightHint = 78;
		canv_gd.horizontalAlignment = GridData.CENTER;
		
		GridLayout comp_gl = new GridLayout();
		comp_gl.numColumns=3;	

		contf = new CTabFolder(shell, SWT.BORDER);
		contf.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		contf.setTabHeight(24);
		
		contf.setLayout(new FillLayout());
		conti1 = new CTabItem(contf, SWT.NONE);
		conti1.setText("  "+NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-Title")+"  ");

		contc1 = new Composite(contf, SWT.NONE);
		contc1.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		contc1.setLayout(new GridLayout(2, false));
		
		conti1.setControl(contc1);
		
		Label L_polyname = new Label(contc1, SWT.NONE);
		L_polyname.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		L_polyname.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelName")+":");
		L_polyname.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelName-ToolTip"));
		polyname = new Text(contc1, SWT.BORDER);
		polyname.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_WHITE));
		polyname.setLayoutData(gd3);
		polyname.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelName-ToolTip"));
		
		Label L_room = new Label(contc1, SWT.NONE);
		L_room.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		L_room.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelView")+":");		
		L_room.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelView-ToolTip"));
		combo = new Combo(contc1, SWT.READ_ONLY);
		combo.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_WHITE));
		combo.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelView-ToolTip"));
				
		combo.setLayoutData(gd3);
		// Lists the name of every room in every group, in the maps' iteration order.
		Iterator<Group> itrg = Home.getGroups().values().iterator();
		while (itrg.hasNext()) {
			Iterator<Room> itrr = itrg.next().getRooms().values().iterator();
			while (itrr.hasNext()) {
				combo.add(itrr.next().getName());
			}
		}
		// Preselects the current room. indexOf returns -1 for a name that is absent, and SWT's
		// select ignores out-of-range indices, so no room is selected in that case.
		iRoom = Home.getCurrentRoom(); // get current room
		if (iRoom != null) {
			combo.select(combo.indexOf(iRoom.getName()));
		}
		
		conti2 = new CTabItem(contf, SWT.NONE);
		conti2.setText("  "+NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-Title")+"  ");

		contc2 = new Composite(contf, SWT.NONE);
		contc2.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		contc2.setLayout(new GridLayout(2, false));
		
		conti2.setControl(contc2);		

		// Loaded from a path relative to the working directory.
		no_color = new Image(Display.getCurrent(), "images/Ikonki_api/stripes.gif");
		
		Label labelColorTitle = new Label(contc2, SWT.NONE);
		labelColorTitle.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		labelColorTitle.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-LabelInactiveColor")+":");		
		labelColorTitle.setLayoutData(gd8);
		
		labelCOLOR = new Label(contc2, SWT.BORDER);
		labelCOLOR.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		labelCOLOR.setLayoutData(gd7);
		// Swatches start as gray stripes, meaning no colour. The block after the listeners swaps
		// in the polygon's colour when one is set.
		labelCOLOR.setBackgroundImage(no_color);		
		labelCOLOR.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));			
		
		Button buttonSETCOL = new Button(contc2, SWT.PUSH);
		buttonSETCOL.setLayoutData(gd6);
		buttonSETCOL.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonChangeColor"));
		buttonSETCOL.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(NexoVision.shell); 
				cd.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ColorDialog-Title"));
				// ColorDialog.open returns null on cancel, so cancelling also clears the pending
				// choice. The swatch falls back to the polygon's stored colour or to the stripes,
				// and saving then leaves the polygon's colour unchanged.
				color = cd.open();
				if (color != null) {
					labelCOLOR.setBackgroundImage(null);
					labelCOLOR.setBackground(new Color(Display.getCurrent(),color));
					buttonRESETCOL.setEnabled(true);
				} else {
					if (iPolygon != null) {
						if (iPolygon.getBgNormalColor() != null) {
							labelCOLOR.setBackgroundImage(null);
							labelCOLOR.setBackground(iPolygon.getBgNormalColor());
						} else {
							labelCOLOR.setBackgroundImage(no_color);
							labelCOLOR.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));				
						}
					} else {
						labelCOLOR.setBackgroundImage(no_color);
						labelCOLOR.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));				
					}
					buttonRESETCOL.setEnabled(false);
				}	
			}
		});		
		
		buttonALPHA = new Button(contc2, SWT.PUSH);
		buttonALPHA.setLayoutData(gd10);
		buttonALPHA.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha"));
		buttonALPHA.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				// The dialog gets a 0–100 range in steps of 1, starts at the current alpha, and is
				// positioned at the button's screen origin.
				InputDialog2 id = new InputDialog2(shell);
				
				String tmp_str=id.open(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-InputDialog2Alpha-Title"), 
						NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-InputDialog2Alpha-Prompt"), 0.0f, 100.0f, 1.0f, alpha, 1, 10, buttonALPHA.toDisplay(0, 0),true);
				// A null or empty result leaves alpha and the button label unchanged. Otherwise
				// the text is parsed as a float and truncated, so 37.9 becomes 37.
				if (tmp_str != null) {
					if (!tmp_str.matches("")) {						
						alpha = (int)Float.parseFloat(tmp_str);
						buttonALPHA.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+alpha+"%");
					}
				}
			}
		});		
		
		buttonRESETCOL = new Button(contc2, SWT.PUSH);
		buttonRESETCOL.setLayoutData(gd6);
		buttonRESETCOL.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonResetColor"));
		// Stays disabled until a colour is picked, since only a picked colour gives reset
		// something to undo.
		buttonRESETCOL.setEnabled(false);
		buttonRESETCOL.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				// Drops the pending colour and reloads the transparency from the polygon. For
				// example, stored alpha 128 gives round(50.2) = 50, shown as 100 - 50 = 50%.
				color=null;
				if (iPolygon != null) {
					int value = (int)Math.round((float)iPolygon.getBgNormalAlpha() * 100.0 / 255.0);
					if (value>100) {
						value=100;
					} else 	if (value<0) {
						value=0;
					}
					alpha=100-value;
					buttonALPHA.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+alpha+"%");
					if (iPolygon.getBgNormalColor() != null) {
						labelCOLOR.setBackgroundImage(null);
						labelCOLOR.setBackground(iPolygon.getBgNormalColor());
					}
				} else {
					labelCOLOR.setBackgroundImage(no_color);
					labelCOLOR.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));				
				}	
				buttonRESETCOL.setEnabled(false);
			}
		});		

		Label labelColor2Title = new Label(contc2, SWT.NONE);
		labelColor2Title.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		labelColor2Title.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-LabelActiveColor")+":");	
		labelColor2Title.setLayoutData(gd8);
		
		labelCOLOR2 = new Label(contc2, SWT.BORDER);
		labelCOLOR2.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		labelCOLOR2.setLayoutData(gd7);
		labelCOLOR2.setBackgroundImage(no_color);
		labelCOLOR2.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
					
		Button buttonSETCOL2 = new Button(contc2, SWT.PUSH);
		buttonSETCOL2.setLayoutData(gd6);
		buttonSETCOL2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonChangeColor"));
		buttonSETCOL2.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				ColorDialog cd = new ColorDialog(NexoVision.shell); 
				cd.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ColorDialog-Title"));
				// Unlike the inactive colour dialog, this one opens preset to white.
				cd.setRGB(new org.eclipse.swt.graphics.RGB(255,255,255));
				color2 = cd.open();
				// A cancel is handled as for the inactive colour, falling back to the polygon's
				// hover colour or to the stripes.
				if (color2 != null) {
					labelCOLOR2.setBackgroundImage(null);
					labelCOLOR2.setBackground(new Color(Display.getCurrent(),color2));
					buttonRESETCOL2.setEnabled(true);
				} else {
					if (iPolygon != null) {
						if (iPolygon.getBgHoverColor() != null) {
							labelCOLOR2.setBackgroundImage(null);					
							labelCOLOR2.setBackground(iPolygon.getBgHoverColor());
						} else {
							labelCOLOR2.setBackgroundImage(no_color);
							labelCOLOR2.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));				
						}
					} else {
						labelCOLOR2.setBackgroundImage(no_color);
						labelCOLOR2.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));				
					}
					buttonRESETCOL2.setEnabled(false);
				}									
			}
		});				
		
		buttonALPHA2 = new Button(contc2, SWT.PUSH);
		buttonALPHA2.setLayoutData(gd10);
		buttonALPHA2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha"));
		buttonALPHA2.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent e) {
				InputDialog2 id = new InputDialog2(shell);
				String tmp_str=id.open(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-InputDialog2Alpha-Title"), 
						NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-InputDialog2Alpha-Prompt"), 0.0f, 100.0f, 1.0f, alpha2, 1, 10, buttonALPHA2.toDisplay(0, 0),true);				
				if (tmp_str != null) {
					if (!tmp_str.matches("")) {
						alpha2 = (int)Float.parseFloat(tmp_str);
						buttonALPHA2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+alpha2+"%");						
					}
				}				
			}
		});			
		
		buttonRESETCOL2 = new Button(contc2, SWT.PUSH);
		buttonRESETCOL2.setLayoutData(gd6);
		buttonRESETCOL2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonResetColor"));
		buttonRESETCOL2.setEnabled(false);
		buttonRESETCOL2.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				color2=null;
				if (iPolygon != null) {
					// Same percentage conversion as the inactive reset, applied to the stored
					// hover alpha.
					int value = (int)Math.round((float)iPolygon.getBgHoverAlpha() * 100.0 / 255.0);
					if (value>100) {
						value=100;
					} else 	if (value<0) {
						value=0;
					}
					alpha2=100-value;
					buttonALPHA2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+alpha2+"%");					
					if (iPolygon.getBgHoverColor() != null) {
						labelCOLOR2.setBackgroundImage(null);					
						labelCOLOR2.setBackground(iPolygon.getBgHoverColor());
					}
				} else {
					labelCOLOR2.setBackgroundImage(no_color);
					labelCOLOR2.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));				
				}	
				buttonRESETCOL2.setEnabled(false);
			}
		});			
		
		// Loads the polygon's current settings into the fields and swatches, so a Save without
		// changes writes the same colours back.
		if (iPolygon != null) {
			if (iPolygon.getBgNormalColor() != null) {
				color = iPolygon.getBgNormalColor().getRGB();
				labelCOLOR.setBackgroundImage(null);					
				labelCOLOR.setBackground(iPolygon.getBgNormalColor());
			}
			if (iPolygon.getBgHoverColor() != null) {
				color2 = iPolygon.getBgHoverColor().getRGB();
				labelCOLOR2.setBackgroundImage(null);					
				labelCOLOR2.setBackground(iPolygon.getBgHoverColor());
			}
			// Stored alpha to percentage. For example, 255 gives 100, shown as 0%, and 0 gives 0,
			// shown as 100%. The clamp keeps the result within 0–100 even if the stored value lies
			// outside 0–255.
			int value = (int)Math.round((float)iPolygon.getBgNormalAlpha() * 100.0 / 255.0);
			if (value>100) {
				value=100;
			} else 	if (value<0) {
				value=0;
			}
			alpha=100-value;
			buttonALPHA.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+alpha+"%");
			
			value = (int)Math.round((float)iPolygon.getBgHoverAlpha() * 100.0 / 255.0);
			if (value>100) {
				value=100;
			} else 	if (value<0) {
				value=0;
			}
			alpha2=100-value;
			buttonALPHA2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+alpha2+"%");			
		}

		if (Edit) {
			// Fills in the name and selects the linked room. When a link exists, this overrides
			// the current-room preselection.
			if (iPolygon.getName() != null) {
				polyname.setText(iPolygon.getName());
			}
			if (iPolygon.getLink() != null) {
				combo.select(combo.indexOf(iPolygon.getLink()));
			} 
			// Three-column button row: Save, Remove, Cancel.
			GridLayout comp2_gl = new GridLayout();
			comp2_gl.numColumns=3;							
			comp = new Composite(shell, SWT.NONE);		
			comp.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
			comp.setLayoutData(gd5);
			comp.setLayout(comp2_gl);
			
			// Created before Remove so that it takes the first column, even though it is
			// configured further down.
			Bedit = new Button(comp, SWT.PUSH);
			Button Brem = new Button(comp, SWT.PUSH);
			Brem.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-ButtonRemove"));
			Brem.setLayoutData(gd);
			Brem.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}

				public void widgetSelected(SelectionEvent arg0) {
					// Only a YES answer removes the polygon; any other answer leaves the polygon
					// and the popup as they are.
					MessageBox messageBox = new MessageBox(shell, SWT.ICON_QUESTION | SWT.NO | SWT.YES);
					messageBox.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-MessageBoxRemoveQue-Title"));
					messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-MessageBoxRemoveQue-Question"));
					int response = messageBox.open();
					switch (response) {
						case SWT.YES:
							RoomView.getComposite().redraw();
							// Removes the polygon from whichever room is current at click time,
							// then closes.
							Home.getCurrentRoom().remPolygon(iPolygon);
							shell.getParent().setEnabled(true);
							shell.close();
							break;
						default:
						break;
					}
				}
			});
			Bedit.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-ButtonSave"));
			Bedit.setLayoutData(gd);
			Bedit.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}

				public void widgetSelected(SelectionEvent arg0) {
					// Taken out of iRoom before the edits and put back by addPolygon at the end.
					// The two calls must stay paired, or the polygon drops out of the room.
					iRoom.remPolygon(iPolygon);
					if (polyname.getText() != null) {
						iPolygon.setName(polyname.getText());
					}
					// The link is the selected room's name, or an empty string when nothing is
					// selected in the read-only combo.
					iPolygon.setLink(combo.getText().toString());					
					if (color != null) {
						iPolygon.setBgNormalColor(new Color(Display.getDefault(),color));
					}
					if (color2 != null) {
						iPolygon.setBgHoverColor(new Color(Display.getDefault(),color2));
					}
					// Percentage to stored alpha. For example, 50% gives round(127.5) = 128,
					// stored as 255 - 128 = 127. 0% stores 255 and 100% stores 0.
					int value = (int)Math.round((float)alpha * 255.0 / 100.0);
					if (value>255) {
						value=255;
					} else 	if (value<0) {
						value=0;
					}
					value=255-value;
					iPolygon.setBgNormalAlpha(value);
					value = (int)Math.round((float)alpha2 * 255.0 / 100.0);
					if (value>255) {
						value=255;
					} else 	if (value<0) {
						value=0;
					}
					value=255-value;
					iPolygon.setBgHoverAlpha(value);
					iRoom.addPolygon(iPolygon);
					// Makes the saved room and its group current, then refreshes the room view and
					// that group's widget so the change shows at once.
					Home.setCurrentRoom(iRoom);
					Home.setCurrentGroup(iRoom.getGroup());
					RoomView.change(iRoom);				
					HomeView.getGroupWidgetByName(iRoom.getGroup().getName()).getSRV().redraw();
					shell.getParent().setEnabled(true);
					shell.close();
				}
			});
		} else {
			// Add mode uses a two-column row: Add and Cancel.
			GridLayout comp2_gl = new GridLayout();
			comp2_gl.numColumns=2;							
			comp = new Composite(shell, SWT.NONE);		
			comp.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
			comp.setLayoutData(gd5);
			comp.setLayout(comp2_gl);
		}
		if (!Edit) {
			Badd = new Button(comp, SWT.PUSH);
			Badd.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-ButtonAdd"));
			Badd.setLayoutData(gd);
			Badd.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected(SelectionEvent arg0) {
				}

				public void widgetSelected(SelectionEvent arg0) {
					iPolygon.setName(polyname.getText());
					// Reads the room view's temporary polygon before the close below, because
					// shellClosed clears it.
					iPolygon.setPoints(RoomView.getTempPolygon());
					iPolygon.setLink(combo.getText().toString());										
					if (color != null) {
						iPolygon.setBgNormalColor(new Color(Display.getDefault(),color));
					}
					if (color2 != null) {
						iPolygon.setBgHoverColor(new Color(Display.getDefault(),color2));
					}
					int value = (int)Math.round((float)alpha * 255.0 / 100.0);
					if (value>255) {
						value=255;
					} else 	if (value<0) {
						value=0;
					}
					value = 255 - value;
					iPolygon.setBgNormalAlpha(value);
					value = (int)Math.round((float)alpha2 * 255.0 / 100.0);
					if (value>255) {
						value=255;
					} else 	if (value<0) {
						value=0;
					}					
					value = 255 - value;					
					iPolygon.setBgHoverAlpha(value);
					// Added to the room that was current when the popup opened.
					iRoom.addPolygon(iPolygon);
					RoomView.change(iRoom);
					shell.getParent().setEnabled(true);
					shell.close();
				}
			});			
		}
		
		// Cancel, shared by both modes, closes the popup without writing anything to the polygon
		// or the room.
		Button Bcancel = new Button(comp, SWT.PUSH);
		Bcancel.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-ButtonCancel"));
		Bcancel.setLayoutData(gd);
		Bcancel.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent arg0) {
			}

			public void widgetSelected(SelectionEvent arg0) {
				shell.getParent().setEnabled(true);
				shell.close();
			}
		});
		
		shell.addShellListener(new ShellListener() {
			public void shellActivated(ShellEvent arg0) {
			}

			// Runs on every close, whichever button or route caused it, so the cleanup here also
			// covers closes that bypass the buttons.
			public void shellClosed(ShellEvent arg0) {
				shell.getParent().setEnabled(true);
				RoomView.clearTempPolygon();
				// Deferred with asyncExec, so the room view is restored only after the current
				// close event has finished processing.
				NexoVision.display.asyncExec(new Runnable() {
					@Override
					public void run() {
						RoomView.BlackOut(false);
					}
				});
			}

			public void shellDeactivated(ShellEvent arg0) {
			}

			public void shellDeiconified(ShellEvent arg0) {
			}

			public void shellIconified(ShellEvent arg0) {
			}
		});		
		// Lays out all three containers before pack so the preferred size covers every tab's
		// contents. The placement below depends on that packed size.
		contc1.layout();
		contc2.layout();		
		comp.layout();
		this.shell.pack();
		// With no anchor, the popup is centred over the main shell.
		if (position==null) {
			this.shell.setLocation(((NexoVision.getShell().getBounds().width-this.shell.getBounds().width)/2)+NexoVision.getShell().getBounds().x, ((NexoVision.getShell().getBounds().height-this.shell.getBounds().height)/2)+NexoVision.getShell().getBounds().y);
		} else {
			// If the popup would run past the display's right edge, it goes to the left of the
			// anchor, with the arrow on its right side.
			if ((position.x+shell.getBounds().width)>NexoVision.display.getBounds().width) {
				if (position.x>NexoVision.display.getBounds().width) {
					position.x = NexoVision.display.getBounds().width;
				}
				// If the bottom would overflow the display, the popup is shifted up by the
				// overflow and the arrow moved down by the same amount, so the tip stays at the
				// anchor's y. Example: display 1080, popup 320, anchor y 900 gives overflow 140
				// and location y 900 - 36 - 140 = 724. The arrow tip then sits 176 inside, which
				// is 900 on screen.
				if ((position.y+shell.getBounds().height)>NexoVision.display.getBounds().height) {
					arrow_offset=(position.y+shell.getBounds().height)-NexoVision.display.getBounds().height;
					// If the arrow's lower edge (offset plus 60) would pass the popup height, the
					// anchor itself is raised by the excess. Example: anchor y 1060 gives offset
					// 300, and 360 > 320, so y becomes 1020 and the offset 260.
					if ((arrow_offset+32+20+8)>shell.getBounds().height) {
						position.y=position.y-((arrow_offset+32+20+8)-shell.getBounds().height);
						arrow_offset=(position.y+shell.getBounds().height)-NexoVision.display.getBounds().height;
					}								
					// Here the anchor x becomes the popup's right edge, and y is chosen so the
					// arrow tip, 36px below the top plus the offset, meets the anchor.
					this.shell.setLocation(position.x-shell.getBounds().width, position.y-(32+4)-(position.y+shell.getBounds().height-NexoVision.display.getBounds().height));
				} else {
					arrow_offset = 0;
					this.shell.setLocation(position.x-shell.getBounds().width, position.y-(32+4)-arrow_offset);
				}
				// Must be set before open, because the first paint caches the frame with the arrow
				// on this side.
				right=false;
				shell.update();		
			} else {
				// Right-side placement: a negative anchor x is clamped to the display's left edge.
				if (position.x<0) {
					position.x = 0;
				}
				if ((position.y+shell.getBounds().height)>NexoVision.display.getBounds().height) {				
					arrow_offset=(position.y+shell.getBounds().height)-NexoVision.display.getBounds().height;
					if ((arrow_offset+32+20+8)>shell.getBounds().height) {
						position.y=position.y-((arrow_offset+32+20+8)-shell.getBounds().height);
						arrow_offset=(position.y+shell.getBounds().height)-NexoVision.display.getBounds().height;
					}							
					this.shell.setLocation(position.x, position.y-(32+4)-(position.y+shell.getBounds().height-NexoVision.display.getBounds().height));
				} else {
					arrow_offset = 0;
					this.shell.setLocation(position.x, position.y-(32+4)-arrow_offset);
				}								
				right=true;
				shell.update();		
			}
		}
		// Pressing Enter activates Save in edit mode or Add in add mode.
		if (Edit) {
			this.shell.setDefaultButton(Bedit);
		} else {
			this.shell.setDefaultButton(Badd);
		}			
		// Opens without blocking. The constructor returns while the popup stays open, and only its
		// listeners write results.
		this.shell.open();
	}
}
