/*
 * Builds a borderless popup over the main window for adding or editing a polygon in a room. The
 * popup holds a name, an optional preset shape and size, a linked view picked from every room in
 * every group, and an inactive and an active colour, each with its own transparency. The
 * constructor does all the work: it disables the main shell, builds two tabs and a button row,
 * places the popup so its drawn arrow tip lands on the given point, and then opens it. Colour and
 * transparency choices stay in fields and reach the Polygon only when Add or Save is pressed.
 * Every close re-enables the main shell, clears RoomView's temporary outline and lifts its
 * blackout later on the UI thread.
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
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.RGB;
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
 * One instance per popup. All its state lives in fields that the constructor's listeners read and
 * write, and no public method exists besides the constructor.
 */
public class ManagePolygonWindow
{

	private Shell shell;
	/**
	 * Polygon that Add or Save writes into directly. Both listeners call methods on it, so a
	 * caller must pass a non-null one for those buttons to work.
	 */
	private Polygon iPolygon;
	/**
	 * Lists room names. Its current text becomes the polygon's link; it does not choose the room
	 * that stores the polygon.
	 */
	private Combo combo;
	/**
	 * Together with comboScale, this is only created when shape >= 0, and stays null otherwise.
	 */
	private Combo comboShape;
	private Combo comboScale;
	
	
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
	 * Room that was current when the popup opened. Add and Save put the polygon into this room,
	 * whatever the link combo shows.
	 */
	private Room iRoom;
	private GridLayout sh_gl;
	/**
	 * True when the popup sits to the right of the anchor point and the arrow is drawn on its left
	 * edge. It is set by the placement code before open() and read by the paint listener.
	 */
	private boolean right = true; //czy kierunek strza³ki w prawo?
	/**
	 * How far the arrow is pushed down from its base tip height of 36 px, so the tip stays on the
	 * anchor when the shell is lifted to fit on screen.
	 */
	private int arrow_offset = 0;
	
	/**
	 * Read once when the class loads, so NexoVision.shell must already exist when this class is
	 * first used. It fills the inner panel area.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	
	/**
	 * Background built on the first paint and reused afterwards. Later changes to right,
	 * arrow_offset or the shell size do not show until a new window is made.
	 */
	private Image img = null;
	/**
	 * Striped swatch that the colour labels show when no colour is set.
	 */
	private Image no_color = null;
	
	/**
	 * A null value means Save or Add leaves the polygon's inactive colour as it is; color2 works
	 * the same way for the active colour.
	 */
	private RGB color = null;
	private RGB color2 = null;
	
	/**
	 * Transparency in percent as shown on the button. It maps to the stored alpha as 255 -
	 * round(255 * alpha / 100). alpha2 holds the same value for the active colour.
	 */
	private int alpha;
	private int alpha2;
	
	private Button buttonRESETCOL;
	private Button buttonRESETCOL2;
	private Button buttonALPHA;
	private Button buttonALPHA2;
	
	private Button Bedit;
	private Button Badd;
	
	/**
	 * Static, so one value is shared by every instance. A negative value means the outline comes
	 * from RoomView's temporary polygon and the shape and scale combos are not built.
	 */
	private static int shape = 0;
	
	public ManagePolygonWindow(int _shape, final Polygon pol, final boolean Edit, Point position)
	{
		this.iPolygon = pol;
		// Because the field is static, opening a second window overwrites the value that an
		// earlier window's Add listener would read.
		ManagePolygonWindow.shape = _shape;
		
		// The main shell stays disabled until a button handler or shellClosed enables it again.
		NexoVision.shell.setEnabled(false);
		this.shell = new Shell(NexoVision.shell,SWT.NO_TRIM | SWT.NO_BACKGROUND);
		this.shell.getParent().setEnabled(false);
		this.shell.setBackgroundMode(4);
		this.sh_gl = new GridLayout();
		this.sh_gl.numColumns = 1;
		// The 48 px side margins cover the 32 px arrow zone, the 4 px half shadow offset and the 8
		// px frame band (44 px), so controls stay clear of the drawn frame.
		this.sh_gl.marginLeft = 48;
		this.sh_gl.marginRight = 48;
		this.sh_gl.marginTop = 12;
		this.sh_gl.marginBottom = 12;
		
		
		this.shell.setLayout(this.sh_gl);
		this.shell.setSize(200,320);
		
		
		this.shell.addPaintListener(new PaintListener()
		{
			public void paintControl(PaintEvent e)
			{
				// The background is composed once into img. Every later paint only blits it.
				if(ManagePolygonWindow.this.img == null)
				{
					ManagePolygonWindow.this.img = new Image(Display.getCurrent(),ManagePolygonWindow.this.shell.getSize().x,ManagePolygonWindow.this.shell.getSize().y);
					// Starts from the shell's current pixels, and the shadow, frame and arrow are
					// drawn over them.
					e.gc.copyArea(ManagePolygonWindow.this.img, 0, 0);
					GC gc = new GC(ManagePolygonWindow.this.img);
					
					// corners_r is 0, so every rounded rectangle below is square; the 1.5f scaling
					// of it has no effect.
					int corners_r = 0;
					int shadow_offset_x = 8;
					int shadow_offset_y = 8;
					int rl_frame_width = 8;
					
					
					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(),30,30,30));
					gc.setBackground(new Color(Display.getCurrent(),30,30,30));
					// Draws 8 shadow layers. Each layer is inset 1 px more per side and drawn with
					// alpha 16 + 8*i (16 up to 72), so the overlaps darken toward the middle. The
					// outer 32 px on the left and right stay free for the arrow.
					for(int i=0;i<shadow_offset_x;i++)
					{
						gc.setAlpha(16 + i * 8);
						if(ManagePolygonWindow.this.right)
							gc.fillRoundRectangle(32 + i, 0 + i, ManagePolygonWindow.this.shell.getSize().x - (64 + i * 2), ManagePolygonWindow.this.shell.getSize().y - (i * 2), (int) (corners_r*1.5f), (int) (corners_r*1.5f));
						else
							gc.fillRoundRectangle(32 + i, 0 + i, ManagePolygonWindow.this.shell.getSize().x - (64 + i * 2), ManagePolygonWindow.this.shell.getSize().y - (i * 2), (int) (corners_r*1.5f), (int) (corners_r*1.5f));
					}
					//ARROW SHADOW
					if(Edit)
						for(int i = 0;i<shadow_offset_x;i++)
						{
							
							// Arrow shadow for layer i. With right true, the tip is at x = i+2 and
							// the base at x = 34-i, spanning y 20+i to 52-i, so each layer is a
							// smaller triangle. With right false, the same shape is mirrored from
							// the shell width.
							Path pth = new Path(Display.getCurrent());
							if(ManagePolygonWindow.this.right)
							{
								pth.moveTo(i + 2, 36 + ManagePolygonWindow.this.arrow_offset);
								pth.lineTo(32 - i + 2, 20 + i + ManagePolygonWindow.this.arrow_offset);
								pth.lineTo(32 - i + 2, 52 - i + ManagePolygonWindow.this.arrow_offset);
							}
							else
							{
								pth.moveTo(ManagePolygonWindow.this.shell.getBounds().width - i - 2,36 + ManagePolygonWindow.this.arrow_offset);
								pth.lineTo(ManagePolygonWindow.this.shell.getBounds().width - (i + 32) - 2, 20 + i + ManagePolygonWindow.this.arrow_offset);
								pth.lineTo(ManagePolygonWindow.this.shell.getBounds().width - (i + 32) - 2, 52 - i + ManagePolygonWindow.this.arrow_offset);
							}
							pth.close();
							
							gc.setAlpha(16 + i * 8);
							gc.fillPath(pth);
						}
					
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					// Gray panel inset by half the shadow offset: x 36, y 4, width w-72, height
					// h-8, where w and h are the shell size.
					if(ManagePolygonWindow.this.right)
						gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y/2, ManagePolygonWindow.this.shell.getSize().x - (64 + shadow_offset_x), ManagePolygonWindow.this.shell.getSize().y - (shadow_offset_y), corners_r, corners_r);
					else
						gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y/2, ManagePolygonWindow.this.shell.getSize().x - (64 + shadow_offset_x), ManagePolygonWindow.this.shell.getSize().y - (shadow_offset_y), corners_r, corners_r);
					gc.setForeground(ManagePolygonWindow.default_bkg);
					gc.setBackground(ManagePolygonWindow.default_bkg);
					// The inner area is filled with the default background 8 px in from each side.
					// This leaves gray bands on the left and right only, while the top and bottom
					// reach the border line.
					if(ManagePolygonWindow.this.right)
						gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y/2, ManagePolygonWindow.this.shell.getSize().x - (64 + shadow_offset_x)-rl_frame_width*2, ManagePolygonWindow.this.shell.getSize().y - (shadow_offset_y));
					else
						gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y/2, ManagePolygonWindow.this.shell.getSize().x - (64 + shadow_offset_x)-rl_frame_width*2, ManagePolygonWindow.this.shell.getSize().y - (shadow_offset_y));
					gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					// 2 px border around the whole gray panel, drawn after the inner fill so it
					// stays visible.
					gc.drawRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y/2, ManagePolygonWindow.this.shell.getSize().x - (64 + shadow_offset_x), ManagePolygonWindow.this.shell.getSize().y - (shadow_offset_y));
					
					gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
					
					if(Edit)
					{
						// Arrow tip at y 36 + arrow_offset; the placement code puts this point on
						// the anchor. With right true, the tip is at x 6 and the base at x 38,
						// spanning y 20 to 52. With right false, the base and tip mirror from the
						// shell width.
						Path pth2 = new Path(Display.getCurrent());
						if(ManagePolygonWindow.this.right)
						{
							pth2.moveTo(6, 36 + ManagePolygonWindow.this.arrow_offset);
							pth2.lineTo(38, 20 + ManagePolygonWindow.this.arrow_offset);
							pth2.lineTo(38, 52 + ManagePolygonWindow.this.arrow_offset);
						}
						else
						{
							pth2.moveTo(ManagePolygonWindow.this.shell.getBounds().width - 4 - 2,36 + ManagePolygonWindow.this.arrow_offset);
							pth2.lineTo(ManagePolygonWindow.this.shell.getBounds().width - 32 - 4 - 2, 20 + ManagePolygonWindow.this.arrow_offset);
							pth2.lineTo(ManagePolygonWindow.this.shell.getBounds().width - 32 - 4 - 2, 52 + ManagePolygonWindow.this.arrow_offset);
						}
						pth2.close();
						gc.fillPath(pth2);
						gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_WHITE));
						// White outline around the arrow. The strip below hides its base edge.
						gc.drawPath(pth2);
						gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
						gc.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
						// 4 px gray strip drawn over the white base line of the arrow (x 38, or
						// width-38), so the arrow joins the panel without a visible seam.
						if(ManagePolygonWindow.this.right)
							gc.fillRectangle(32 + 1 + shadow_offset_x / 2, 0 + 1 + shadow_offset_y/2, 4, ManagePolygonWindow.this.shell.getSize().y - (shadow_offset_y)-2);
						else
							gc.fillRectangle(ManagePolygonWindow.this.shell.getSize().x - (32 + shadow_offset_x / 2)-5, 0+ 1 + shadow_offset_y/2, 4, ManagePolygonWindow.this.shell.getSize().y - (shadow_offset_y)-2);
						
					}
					gc.setForeground(ManagePolygonWindow.default_bkg);
					gc.setBackground(ManagePolygonWindow.default_bkg);
					gc.dispose();
				}
				e.gc.drawImage(ManagePolygonWindow.this.img, 0, 0);
			}
		});
		
		// Shared by the title and, in edit mode, the subtitle.
		final GridData gd0 = new GridData();
		gd0.horizontalAlignment = GridData.FILL;
		gd0.grabExcessHorizontalSpace = true;
		gd0.horizontalSpan = 3;
		Label L_title = new Label(this.shell,SWT.WRAP);
		L_title.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		L_title.setFont(NexoVision.getFont(10,SWT.BOLD));
		if(Edit)
			L_title.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TitleEdit"));
		else
			L_title.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TitleAdd"));
		L_title.setLayoutData(gd0);
		
		if(Edit)
		{
			final Label L_subtitle = new Label(this.shell,SWT.WRAP);
			L_subtitle.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
			L_subtitle.setFont(NexoVision.getFont(10,SWT.NORMAL));
			// In edit mode this reads the polygon's name at once, so Edit requires a non-null pol.
			L_subtitle.setText(this.iPolygon.getName());
			L_subtitle.setLayoutData(gd0);
		}
		
		
		final GridData gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;
		// Shared by the Save, Remove, Add and Cancel buttons: each is 32 px tall and fills its
		// column.
		gd.heightHint = 32;
		final GridData gd1 = new GridData();
		gd1.horizontalAlignment = GridData.FILL;
		gd1.grabExcessHorizontalSpace = true;
		gd1.widthHint = 100;
		
		final GridData gd2 = new GridData();
		gd2.horizontalAlignment = GridData.CENTER;
		gd2.widthHint = 4;
		
		final GridData gd3 = new GridData();
		gd3.horizontalAlignment = SWT.FILL;
		gd3.grabExcessHorizontalSpace = true;
		// Shared by the name field and the three combos.
		gd3.minimumHeight = 24;
		
		final GridData gd4 = new GridData();
		gd4.horizontalAlignment = GridData.FILL;
		gd4.grabExcessHorizontalSpace = true;
		gd4.verticalAlignment = SWT.TOP;
		gd4.grabExcessVerticalSpace = false;
		gd4.horizontalSpan = 2;
		
		final GridData gd5 = new GridData();
		gd5.horizontalAlignment = SWT.FILL;
		gd5.grabExcessHorizontalSpace = true;
		// The button row is given a height of 40 px.
		gd5.heightHint = 40;
		
		final GridData gd6 = new GridData();
		gd6.horizontalAlignment = SWT.LEFT;
		gd6.widthHint = 100;
		gd6.heightHint = 32;
		
		GridData gd7 = new GridData();
		gd7 = new GridData();
		gd7.horizontalAlignment = SWT.CENTER;
		// 32x32 cell for each colour swatch label.
		gd7.widthHint = 32;
		gd7.heightHint = 32;
		
		GridData gd8 = new GridData();
		gd8 = new GridData();
		gd8.grabExcessHorizontalSpace = true;
		gd8.horizontalAlignment = GridData.FILL;
		// Colour titles span three columns.
		gd8.horizontalSpan = 3;
		
		GridData gd9 = new GridData();
		gd9.horizontalAlignment = GridData.FILL;
		gd9.grabExcessHorizontalSpace = true;
		gd9.horizontalSpan = 2;
		
		final GridData gd10 = new GridData();
		gd10.grabExcessHorizontalSpace = true;
		gd10.horizontalAlignment = SWT.LEFT;
		gd10.heightHint = 32;
		
		final GridData canv_gd = new GridData();
		canv_gd.widthHint = 78;
		canv_gd.heightHint = 78;
		canv_gd.horizontalAlignment = GridData.CENTER; 
		
		final GridLayout comp_gl = new GridLayout();
		comp_gl.numColumns = 3;
		
		this.contf = new CTabFolder(this.shell, SWT.BORDER);
		this.contf.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		this.contf.setTabHeight(24);
		this.contf.setLayout(new FillLayout());
		
		this.conti1 = new CTabItem(this.contf,SWT.NONE);
		this.conti1.setText("  "+NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-Title")+"  ");
		this.contc1 = new Composite(this.contf,SWT.NONE);
		this.contc1.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		this.contc1.setLayout(new GridLayout(2,false));
		this.conti1.setControl(this.contc1);
		final Label L_polyname = new Label(this.contc1,SWT.NONE);
		L_polyname.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		L_polyname.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelName")+":");
		L_polyname.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelName-ToolTip"));
		
		this.polyname = new Text(this.contc1, SWT.BORDER);
		this.polyname.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_WHITE));
		this.polyname.setLayoutData(gd3);
		this.polyname.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelName-ToolTip"));
		
		// Preset shape and scale controls exist only when shape >= 0. The negative case uses
		// RoomView's drawn outline instead.
		if(ManagePolygonWindow.shape >= 0)
		{
			final Label L_shape = new Label(this.contc1,SWT.NONE);
			L_shape.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
			L_shape.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelShape")+":");
			L_shape.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelShape-ToolTip"));
	
			this.comboShape = new Combo(this.contc1, SWT.READ_ONLY);
			this.comboShape.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_WHITE));
			this.comboShape.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelShape-ToolTip"));
			this.comboShape.setLayoutData(gd3);
			// The item order matters: the selected index (0 to 7) is passed unchanged to setShape
			// in the Add handler.
			this.comboShape.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboShape-OptionArrowLeft"));
			this.comboShape.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboShape-OptionArrowUp"));
			this.comboShape.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboShape-OptionArrowRight"));
			this.comboShape.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboShape-OptionArrowDown"));
			this.comboShape.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboShape-OptionArrowTriangle"));
			this.comboShape.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboShape-OptionArrowSquare"));
			this.comboShape.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboShape-OptionArrowCircle"));
			this.comboShape.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboShape-OptionArrowHouse"));
			this.comboShape.select(0);
			
			final Label L_scale = new Label(this.contc1,SWT.NONE);
			L_scale.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
			L_scale.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelScale")+":");
			L_scale.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelScale-ToolTip"));
	
			this.comboScale = new Combo(this.contc1, SWT.READ_ONLY);
			this.comboScale.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_WHITE));
			this.comboScale.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelScale-ToolTip"));
			this.comboScale.setLayoutData(gd3);
			// At Add, scale index i becomes size 8 + 8*i, which gives 8, 16, 24, 32 and 40 for the
			// five items.
			this.comboScale.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboScale-OptionVerySmall"));
			this.comboScale.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboScale-OptionSmall"));
			this.comboScale.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboScale-OptionMedium"));
			this.comboScale.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboScale-OptionBig"));
			this.comboScale.add(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-ComboScale-OptionVeryBig"));
			// Defaults to the middle item, index 2, which gives size 24.
			this.comboScale.select(2);
		}
		final Label L_room = new Label(this.contc1,SWT.NONE);
		L_room.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		L_room.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelView")+":");
		L_room.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelView-ToolTip"));
		this.combo = new Combo(this.contc1, SWT.READ_ONLY);
		this.combo.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_WHITE));
		this.combo.setToolTipText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabMain-LabelView-ToolTip"));
		this.combo.setLayoutData(gd3);
		// Room names are added in the iteration order of the group and room maps. A name used in
		// two groups appears twice, and indexOf then finds the first one.
		final Iterator<Group> itrg = Home.getGroups().values().iterator();			
		while (itrg.hasNext())
		{
			final Iterator<Room> itrr = itrg.next().getRooms().values().iterator();
			while (itrr.hasNext())
				this.combo.add(itrr.next().getName());
		}
		// If there is no current room, nothing is selected, and iRoom stays null for the Add and
		// Save handlers.
		this.iRoom = Home.getCurrentRoom();
		if(this.iRoom!=null)
			this.combo.select(this.combo.indexOf(this.iRoom.getName()));
		
		this.conti2 = new CTabItem(this.contf,SWT.NONE);
		this.conti2.setText("  "+NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-Title")+"  ");
		this.contc2 = new Composite(this.contf,SWT.NONE);
		this.contc2.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		this.contc2.setLayout(new GridLayout(2,false));
		this.conti2.setControl(this.contc2);
		// The file path is relative, so it is resolved against the process working directory.
		this.no_color = new Image(Display.getCurrent(),"images/Ikonki_api/stripes.gif");
		final Label labelColorTitle = new Label(this.contc2,SWT.NONE);
		labelColorTitle.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		labelColorTitle.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-LabelInactiveColor")+":");
		labelColorTitle.setLayoutData(gd8);
		this.labelCOLOR = new Label(this.contc2,SWT.BORDER);
		this.labelCOLOR.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		this.labelCOLOR.setLayoutData(gd7);
		// Every swatch starts striped. Further down, the constructor swaps in the polygon's colour
		// when it has one.
		this.labelCOLOR.setBackgroundImage(this.no_color);
		this.labelCOLOR.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
		
		final Button buttonSETCOL = new Button(this.contc2, SWT.PUSH);
		buttonSETCOL.setLayoutData(gd6);
		buttonSETCOL.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonChangeColor"));
		buttonSETCOL.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(final SelectionEvent event)
			{
				// The dialog is parented to the main shell, not to this popup.
				final ColorDialog cd = new ColorDialog(NexoVision.shell);
				cd.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ColorDialog-Title"));
				// Cancelling returns null and wipes any earlier pick. The swatch then falls back
				// to the polygon's own colour, and because color stays null, Save or Add leaves
				// that colour unchanged.
				ManagePolygonWindow.this.color = cd.open();
				if (ManagePolygonWindow.this.color != null)
				{
					ManagePolygonWindow.this.labelCOLOR.setBackgroundImage(null);
					ManagePolygonWindow.this.labelCOLOR.setBackground(new Color(Display.getCurrent(),ManagePolygonWindow.this.color));
					ManagePolygonWindow.this.buttonRESETCOL.setEnabled(true);
				}
				else
				{
					if(!(ManagePolygonWindow.this.iPolygon == null || ManagePolygonWindow.this.iPolygon.getBgNormalColor() == null))
					{
						ManagePolygonWindow.this.labelCOLOR.setBackgroundImage(null);
						ManagePolygonWindow.this.labelCOLOR.setBackground(ManagePolygonWindow.this.iPolygon.getBgNormalColor());
					}
					else
					{
						ManagePolygonWindow.this.labelCOLOR.setBackgroundImage(ManagePolygonWindow.this.no_color);
						ManagePolygonWindow.this.labelCOLOR.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
					}
					// With no pending pick there is nothing to reset, so the reset button is
					// turned off.
					ManagePolygonWindow.this.buttonRESETCOL.setEnabled(false);
				}
			}
			
			public void widgetDefaultSelected(final SelectionEvent event)
			{
				/* do nothing */
			}
		});
		
		this.buttonALPHA = new Button(this.contc2, SWT.PUSH);
		this.buttonALPHA.setLayoutData(gd10);
		this.buttonALPHA.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha"));
		this.buttonALPHA.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(final SelectionEvent event)
			{
				final InputDialog2 id = new InputDialog2(ManagePolygonWindow.this.shell);
				// The dialog result comes back as a string. A null or empty result leaves alpha
				// and the button text unchanged.
				final String tmp_str = id.open(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-InputDialog2Alpha-Title"),NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-InputDialog2Alpha-Prompt"),0.0F,100.0F,1,ManagePolygonWindow.this.alpha,1,10,ManagePolygonWindow.this.buttonALPHA.toDisplay(0,0),true);
				if(tmp_str!=null && !tmp_str.matches("") )
				{
					// Parsed as a float and truncated toward zero, so "37.9" becomes 37.
					ManagePolygonWindow.this.alpha = (int)Float.parseFloat(tmp_str);
					ManagePolygonWindow.this.buttonALPHA.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+ManagePolygonWindow.this.alpha+"%");
				}
			}
			
			public void widgetDefaultSelected(final SelectionEvent event)
			{
				/* do nothing */
			}
		});
		
		this.buttonRESETCOL = new Button(this.contc2, SWT.PUSH);
		this.buttonRESETCOL.setLayoutData(gd6);
		this.buttonRESETCOL.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonResetColor"));
		// Starts disabled, and is enabled only after a colour has been picked in the dialog.
		this.buttonRESETCOL.setEnabled(false);
		this.buttonRESETCOL.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(final SelectionEvent event)
			{
				// Drops the pending colour and restores transparency from the polygon. For
				// example, a stored alpha of 153 gives round(153*100/255) = 60, so the button
				// shows 40%.
				ManagePolygonWindow.this.color = null;
				if(ManagePolygonWindow.this.iPolygon != null)
				{
					int value = (int)Math.round(ManagePolygonWindow.this.iPolygon.getBgNormalAlpha()*100.0/255.0);
					// Clamps the percentage to 0..100 in case the stored alpha lies outside
					// 0..255.
					if(value>100)value=100; else if(value<0) value=0;
					ManagePolygonWindow.this.alpha = (100-value);
					ManagePolygonWindow.this.buttonALPHA.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+ManagePolygonWindow.this.alpha+"%");
					if(ManagePolygonWindow.this.iPolygon.getBgNormalColor() != null)
					{
						ManagePolygonWindow.this.labelCOLOR.setBackgroundImage(null);
						ManagePolygonWindow.this.labelCOLOR.setBackground(ManagePolygonWindow.this.iPolygon.getBgNormalColor());
					}
				}
				else
				{
					// With no polygon there is nothing to restore, so the swatch returns to the
					// striped "no colour" state.
					ManagePolygonWindow.this.labelCOLOR.setBackgroundImage(ManagePolygonWindow.this.no_color);
					ManagePolygonWindow.this.labelCOLOR.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				}
				ManagePolygonWindow.this.buttonRESETCOL.setEnabled(false);
			}
			
			public void widgetDefaultSelected(final SelectionEvent event)
			{
				/* do nothing */
			}
		});
		final Label labelColor2Title = new Label(this.contc2,SWT.NONE);
		labelColor2Title.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		labelColor2Title.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-LabelActiveColor")+":");
		labelColor2Title.setLayoutData(gd8);
		this.labelCOLOR2 = new Label(this.contc2,SWT.BORDER);
		this.labelCOLOR2.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		this.labelCOLOR2.setLayoutData(gd7);
		this.labelCOLOR2.setBackgroundImage(this.no_color);
		this.labelCOLOR2.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
		
		final Button buttonSETCOL2 = new Button(this.contc2, SWT.PUSH);
		buttonSETCOL2.setLayoutData(gd6);
		buttonSETCOL2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonChangeColor"));
		buttonSETCOL2.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(final SelectionEvent event)
			{
				final ColorDialog cd = new ColorDialog(NexoVision.shell);
				cd.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ColorDialog-Title"));
				// The active-colour dialog opens preset to white; the inactive-colour dialog uses
				// the dialog's own default.
				cd.setRGB(new RGB(255,255,255));
				ManagePolygonWindow.this.color2 = cd.open();
				if (ManagePolygonWindow.this.color2 != null)
				{
					ManagePolygonWindow.this.labelCOLOR2.setBackgroundImage(null);
					ManagePolygonWindow.this.labelCOLOR2.setBackground(new Color(Display.getCurrent(),ManagePolygonWindow.this.color2));
					ManagePolygonWindow.this.buttonRESETCOL2.setEnabled(true);
				}
				else
				{
					if(!(ManagePolygonWindow.this.iPolygon == null || ManagePolygonWindow.this.iPolygon.getBgHoverColor() == null))
					{
						ManagePolygonWindow.this.labelCOLOR2.setBackgroundImage(null);
						ManagePolygonWindow.this.labelCOLOR2.setBackground(ManagePolygonWindow.this.iPolygon.getBgHoverColor());
					}
					else
					{
						ManagePolygonWindow.this.labelCOLOR2.setBackgroundImage(ManagePolygonWindow.this.no_color);
						ManagePolygonWindow.this.labelCOLOR2.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
					}
					ManagePolygonWindow.this.buttonRESETCOL2.setEnabled(false);
				}
			}
			
			public void widgetDefaultSelected(final SelectionEvent event)
			{
				/* do nothing */
			}
		});
		
		this.buttonALPHA2 = new Button(this.contc2, SWT.PUSH);
		this.buttonALPHA2.setLayoutData(gd10);
		this.buttonALPHA2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha"));
		this.buttonALPHA2.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(final SelectionEvent e)
			{
				final InputDialog2 id = new InputDialog2(ManagePolygonWindow.this.shell);
				final String tmp_str = id.open(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-InputDialog2Alpha-Title"),NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-InputDialog2Alpha-Prompt"),0.0F,100.0F,1,ManagePolygonWindow.this.alpha2,1,10,ManagePolygonWindow.this.buttonALPHA2.toDisplay(0,0),true);
				if(tmp_str!=null && !tmp_str.matches("") )
				{
					ManagePolygonWindow.this.alpha2 = (int)Float.parseFloat(tmp_str);
					ManagePolygonWindow.this.buttonALPHA2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+ManagePolygonWindow.this.alpha2+"%");
				}
			}
			
			public void widgetDefaultSelected(final SelectionEvent event)
			{
				/* do nothing */
			}
		});
		
		this.buttonRESETCOL2 = new Button(this.contc2, SWT.PUSH);
		this.buttonRESETCOL2.setLayoutData(gd6);
		this.buttonRESETCOL2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonResetColor"));
		this.buttonRESETCOL2.setEnabled(false);
		this.buttonRESETCOL2.addSelectionListener(new SelectionListener()
		{
			public void widgetSelected(final SelectionEvent event)
			{
				ManagePolygonWindow.this.color2 = null;
				if(ManagePolygonWindow.this.iPolygon != null)
				{
					int value = (int)Math.round(ManagePolygonWindow.this.iPolygon.getBgHoverAlpha()*100.0/255.0);
					if(value>100)value=100; else if(value<0) value=0;
					ManagePolygonWindow.this.alpha2 = (100-value);
					ManagePolygonWindow.this.buttonALPHA2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+ManagePolygonWindow.this.alpha2+"%");
					if(ManagePolygonWindow.this.iPolygon.getBgHoverColor() != null)
					{
						ManagePolygonWindow.this.labelCOLOR2.setBackgroundImage(null);
						ManagePolygonWindow.this.labelCOLOR2.setBackground(ManagePolygonWindow.this.iPolygon.getBgHoverColor());
					}
				}
				else
				{
					ManagePolygonWindow.this.labelCOLOR2.setBackgroundImage(ManagePolygonWindow.this.no_color);
					ManagePolygonWindow.this.labelCOLOR2.setBackground(Display.getCurrent().getSystemColor(SWT.COLOR_GRAY));
				}
				ManagePolygonWindow.this.buttonRESETCOL2.setEnabled(false);
			}
			
			public void widgetDefaultSelected(final SelectionEvent event)
			{
				/* do nothing */
			}
		});
		
		// Loads the polygon's current values. The colour fields take copies of its RGB, so a save
		// without changes rebuilds the same colours as new Color objects.
		if(this.iPolygon != null)
		{
			if(this.iPolygon.getBgNormalColor() != null)
			{
				this.color = this.iPolygon.getBgNormalColor().getRGB();
				this.labelCOLOR.setBackgroundImage(null);
				this.labelCOLOR.setBackground(this.iPolygon.getBgNormalColor());
			}
			if(this.iPolygon.getBgHoverColor() != null)
			{
				this.color2 = this.iPolygon.getBgHoverColor().getRGB();
				this.labelCOLOR2.setBackgroundImage(null);
				this.labelCOLOR2.setBackground(this.iPolygon.getBgHoverColor());
			}
			
			// Stored alpha becomes a transparency percent: 255 gives 0%, 0 gives 100%, and 200
			// gives round(78.43) = 78, which shows as 22%.
			int value = (int)Math.round(this.iPolygon.getBgNormalAlpha()*100.0/255.0);
			if(value>100)value=100; else if(value<0) value=0;
			
			this.alpha = (100-value);
			this.buttonALPHA.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+this.alpha+"%");
			
			value = (int)Math.round(this.iPolygon.getBgHoverAlpha()*100.0/255.0);
			if(value>100)value=100; else if(value<0) value=0;
			
			this.alpha2 = (100-value);
			this.buttonALPHA2.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-TabOptional-ButtonAlpha")+": "+this.alpha2+"%");
		}
		if (Edit)
		{
			if(this.iPolygon.getName() != null)
				this.polyname.setText(this.iPolygon.getName());
			
			if(this.iPolygon.getLink() != null)
				this.combo.select(this.combo.indexOf(this.iPolygon.getLink()));
			final GridLayout comp2_gl = new GridLayout();
			comp2_gl.numColumns = 3;
			
			this.comp = new Composite(this.shell, SWT.NONE);
			this.comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			this.comp.setLayoutData(gd5);
			this.comp.setLayout(comp2_gl);
			
			// Created before Remove so it takes the first column, giving the row Save | Remove |
			// Cancel.
			this.Bedit = new Button(this.comp, SWT.PUSH); // przycisk edit
			
			
			final Button Brem = new Button(this.comp, SWT.PUSH); // przycisk del
			Brem.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-ButtonRemove"));
			Brem.setLayoutData(gd);
			Brem.addSelectionListener(new SelectionListener()
			{
				public void widgetDefaultSelected(final SelectionEvent event)
				{
					/* do nothing */
				}
				
				public void widgetSelected(final SelectionEvent event)
				{
					final MessageBox messageBox = new MessageBox(ManagePolygonWindow.this.shell, SWT.YES | SWT.NO | SWT.ICON_QUESTION);
					messageBox.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-MessageBoxRemoveQue-Title"));
					messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-MessageBoxRemoveQue-Question"));
					// Only YES removes the polygon; NO or closing the box leaves everything as it
					// is.
					switch(messageBox.open())
					{
						case SWT.YES:
							// redraw() only queues a repaint. The paint runs after this handler
							// returns, so it already sees the polygon removed.
							RoomView.getComposite().redraw();
							// Removes the polygon from whichever room is current at click time,
							// not through iRoom.
							Home.getCurrentRoom().remPolygon(ManagePolygonWindow.this.iPolygon);
							ManagePolygonWindow.this.shell.getParent().setEnabled(true);
							ManagePolygonWindow.this.shell.close();
							break;
						default:
							break;
					}
				}
			});
			
			this.Bedit.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-ButtonSave"));
			this.Bedit.setLayoutData(gd);
			this.Bedit.addSelectionListener(new SelectionListener()
			{
				public void widgetDefaultSelected(final SelectionEvent event)
				{
					/* do nothing */
				}
				
				public void widgetSelected(final SelectionEvent event)
				{
					
					// The polygon is taken out while it still has its old name and values, and is
					// only put back after every field below is set.
					ManagePolygonWindow.this.iRoom.remPolygon(ManagePolygonWindow.this.iPolygon);
					
					if(ManagePolygonWindow.this.polyname.getText() != null)
						ManagePolygonWindow.this.iPolygon.setName(ManagePolygonWindow.this.polyname.getText());
					
					ManagePolygonWindow.this.iPolygon.setLink(ManagePolygonWindow.this.combo.getText().toString());
					
					if(ManagePolygonWindow.this.color != null)
						ManagePolygonWindow.this.iPolygon.setBgNormalColor(new Color(Display.getDefault(), ManagePolygonWindow.this.color));
					if(ManagePolygonWindow.this.color2 != null)
						ManagePolygonWindow.this.iPolygon.setBgHoverColor(new Color(Display.getDefault(), ManagePolygonWindow.this.color2));
	
					// Percent back to stored alpha. For example, 40% gives round(102.0) = 102, so
					// 255 - 102 = 153 is stored. The round trip can drift by one: a stored alpha
					// of 200 shows as 22% and saves back as 199.
					int value = (int)Math.round((255.0*ManagePolygonWindow.this.alpha/100.0));
					if(value>255)value=255; else if(value<0) value=0;
					value=255-value;
					ManagePolygonWindow.this.iPolygon.setBgNormalAlpha(value);
					
					value = (int)Math.round((255.0*ManagePolygonWindow.this.alpha2/100.0));
					if(value>255)value=255; else if(value<0) value=0;
					value=255-value;
					ManagePolygonWindow.this.iPolygon.setBgHoverAlpha(value);
					
					ManagePolygonWindow.this.iRoom.addPolygon(ManagePolygonWindow.this.iPolygon);
	
					// Makes iRoom and its group current before RoomView.change, so the views
					// switch to the room that now holds the polygon.
					Home.setCurrentRoom(ManagePolygonWindow.this.iRoom);
					Home.setCurrentGroup(ManagePolygonWindow.this.iRoom.getGroup());
					
					RoomView.change(ManagePolygonWindow.this.iRoom);
	
					// Looks up the group widget by the group's name and redraws the control that
					// getSRV() returns.
					HomeView.getGroupWidgetByName(ManagePolygonWindow.this.iRoom.getGroup().getName()).getSRV().redraw();
	
					// Re-enabled here and again in shellClosed, which runs when close() is called.
					ManagePolygonWindow.this.shell.getParent().setEnabled(true);
					ManagePolygonWindow.this.shell.close();
				}
			});
		}
		else
		{
			final GridLayout comp2_gl = new GridLayout();
			// Add mode has two columns: Add | Cancel.
			comp2_gl.numColumns = 2;
			
			this.comp = new Composite(this.shell, SWT.NONE);
			this.comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
			this.comp.setLayoutData(gd5);
			this.comp.setLayout(comp2_gl);
		}
		
		if(!Edit)
		{
			this.Badd = new Button(this.comp, SWT.PUSH); // przycisk dodaj
			this.Badd.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-ButtonAdd"));
			this.Badd.setLayoutData(gd);
			this.Badd.addSelectionListener(new SelectionListener()
			{
				public void widgetDefaultSelected(final SelectionEvent event)
				{
					/* do nothing */
				}
				
				public void widgetSelected(final SelectionEvent event)
				{
					ManagePolygonWindow.this.iPolygon.setName(ManagePolygonWindow.this.polyname.getText());
					// A negative shape takes its points from RoomView's temporary outline, which
					// shellClosed clears afterwards. Otherwise the preset index, the polygon's
					// current position and a size of 8 + 8*scale index build the outline.
					if(ManagePolygonWindow.shape < 0)
						ManagePolygonWindow.this.iPolygon.setPoints(RoomView.getTempPolygon());
					else
						ManagePolygonWindow.this.iPolygon.setShape(ManagePolygonWindow.this.comboShape.getSelectionIndex(), ManagePolygonWindow.this.iPolygon.getPos(), 8.0f + 8.0f*ManagePolygonWindow.this.comboScale.getSelectionIndex());
					ManagePolygonWindow.this.iPolygon.setLink(ManagePolygonWindow.this.combo.getText().toString());
					if(ManagePolygonWindow.this.color != null)
						ManagePolygonWindow.this.iPolygon.setBgNormalColor(new Color(Display.getDefault(), ManagePolygonWindow.this.color));
					if(ManagePolygonWindow.this.color2 != null)
						ManagePolygonWindow.this.iPolygon.setBgHoverColor(new Color(Display.getDefault(), ManagePolygonWindow.this.color2));
					int value = (int)Math.round((255.0*ManagePolygonWindow.this.alpha/100.0));
					if(value>255)value=255; else if(value<0) value=0;
					value=255-value;
					ManagePolygonWindow.this.iPolygon.setBgNormalAlpha(value);
					value = (int)Math.round((255.0*ManagePolygonWindow.this.alpha2/100.0));
					if(value>255)value=255; else if(value<0) value=0;
					value=255-value;
					ManagePolygonWindow.this.iPolygon.setBgHoverAlpha(value);
					
					// Goes into iRoom, the room current at open time, even if the link combo names
					// another room.
					ManagePolygonWindow.this.iRoom.addPolygon(ManagePolygonWindow.this.iPolygon);
					RoomView.change(ManagePolygonWindow.this.iRoom);
					ManagePolygonWindow.this.shell.getParent().setEnabled(true);
					ManagePolygonWindow.this.shell.close();
				}
			});
		}
		
		
		
		// Created last, so it ends the button row in both modes.
		final Button Bcancel = new Button(this.comp, SWT.PUSH); // przycisk anuluj
		Bcancel.setText(NexoVision.I18N_Dictionary.getString("ManagePolygonWindow-ButtonCancel"));
		Bcancel.setLayoutData(gd);
		Bcancel.addSelectionListener(new SelectionListener()
		{
			public void widgetDefaultSelected(final SelectionEvent event)
			{
				/* do nothing */
			}
			
			public void widgetSelected(final SelectionEvent event)
			{
				ManagePolygonWindow.this.shell.getParent().setEnabled(true);
				ManagePolygonWindow.this.shell.close();
				
			}
		});
		
		this.shell.addShellListener(new ShellListener()
		{
			public void shellActivated(final ShellEvent event)
			{
				/* do nothing */
			}
			
			// Runs on every close, including the closes started by the Add, Save, Remove and
			// Cancel handlers.
			public void shellClosed(final ShellEvent event)
			{
				ManagePolygonWindow.this.shell.getParent().setEnabled(true);
				RoomView.clearTempPolygon();
				// asyncExec defers lifting the blackout until after the close event has been
				// handled.
				NexoVision.display.asyncExec(new Runnable() {
					@Override
					public void run()
					{
						RoomView.BlackOut(false);
					}
				});
			}
			
			public void shellDeactivated(final ShellEvent event)
			{
				/* do nothing */
			}
			
			public void shellDeiconified(final ShellEvent event)
			{
				/* do nothing */
			}
			
			public void shellIconified(final ShellEvent event)
			{
				/* do nothing */
			}
		});
		
		
		// Lays out and packs to fit the content, which replaces the earlier 200x320 size. This
		// must come before placement, which reads the packed bounds.
		this.contc1.layout();
		this.contc2.layout();
		this.comp.layout();
		this.shell.pack();
		// With no anchor point, the popup is centred on the main shell and its arrow keeps its
		// default placement.
		if(position == null)
			this.shell.setLocation((NexoVision.getShell().getBounds().width - this.shell.getBounds().width) / 2 + NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height - this.shell.getBounds().height) / 2 + NexoVision.getShell().getBounds().y);
		else
		{
			
			// If the popup would run past the display's right edge, it flips to the left of the
			// point: its right edge sits at position.x and the arrow is drawn on its right side.
			// position is changed in place, so the caller's Point changes too.
			if(position.x + this.shell.getBounds().width > NexoVision.display.getBounds().width)
			{
				if(position.x > NexoVision.display.getBounds().width)
					position.x = NexoVision.display.getBounds().width;
				if(position.y + this.shell.getBounds().height > NexoVision.display.getBounds().height)
				{
					// The overflow below the display bottom becomes the arrow offset. The shell is
					// lifted by the same amount, so the tip stays at position.y and the shell's
					// bottom ends 36 px above the display bottom.
					this.arrow_offset = position.y + this.shell.getBounds().height - NexoVision.display.getBounds().height;
					// The arrow base ends at 52 + arrow_offset, and 8 px more must still fit
					// inside the shell. Example: with h 320, display height 1080 and y 1050, the
					// overflow is 290 and 290 + 60 = 350 > 320, so y drops by 30 to 1020 and the
					// offset becomes 260.
					if(this.arrow_offset + 32 + 20 + 8 > this.shell.getBounds().height)
					{
						position.y -= (this.arrow_offset + 32 + 20 + 8 - this.shell.getBounds().height);
						this.arrow_offset = position.y + this.shell.getBounds().height - NexoVision.display.getBounds().height;
					}
					// Top = position.y - 36 - overflow. In the example this is 1020 - 36 - 260 =
					// 724, so the tip lands at 724 + 36 + 260 = 1020.
					this.shell.setLocation(position.x - this.shell.getBounds().width, position.y - 36 - (position.y + this.shell.getBounds().height - NexoVision.display.getBounds().height));
				}
				else
				{
					this.arrow_offset = 0;
					// When the shell fits, the top sits 36 px above the point, which puts the
					// unshifted tip at y 36 exactly on it.
					this.shell.setLocation(position.x - this.shell.getBounds().width, position.y - (36 + this.arrow_offset));
				}
				this.right = false;
				this.shell.update();
			}
			else
			{
				// Only the left edge is clamped on this side. The right edge is known to fit
				// because the flip test failed.
				if(position.x < 0)position.x = 0;
				if(position.y + this.shell.getBounds().height > NexoVision.display.getBounds().height)
				{
					this.arrow_offset = position.y + this.shell.getBounds().height - NexoVision.display.getBounds().height;
					if(this.arrow_offset + 32 + 20 + 8 > this.shell.getBounds().height)
					{
						position.y -= (this.arrow_offset + 32 + 20 + 8 - this.shell.getBounds().height);
						this.arrow_offset = position.y + this.shell.getBounds().height - NexoVision.display.getBounds().height;
					}
					this.shell.setLocation(position.x, position.y - 36 - (position.y + this.shell.getBounds().height - NexoVision.display.getBounds().height));
					
				}
				else
				{
					this.arrow_offset = 0;
					this.shell.setLocation(position.x, position.y - (36 + this.arrow_offset));
				}
				this.right = true;
				this.shell.update();
				
			}
		}
		
		// Pressing Enter triggers Save in edit mode or Add otherwise.
		if (Edit)
			this.shell.setDefaultButton(this.Bedit);
		else
			this.shell.setDefaultButton(this.Badd);
		
		// Opened last, so the first paint sees the final right, arrow_offset and packed size when
		// it builds img.
		this.shell.open();
	}
}
