/*
 * Builds and opens a borderless settings dialog over a parent shell, with six tabs covering
 * logging, connection type, appearance, session addresses and passwords, language and tutorials.
 * The constructor does all the work. It disables the parent, installs a painter that draws a
 * shadowed frame, fills each tab from the current static fields of the logger, communication and
 * config classes, and then packs and centers the shell. Most values are written back to those
 * static fields only when Save is pressed, but the language choice is written as soon as it is
 * selected. Any close re-enables the parent and schedules RoomView.BlackOut(false) on the display
 * thread.
 */
package gui;

import communication.CommPortCommunication;
import communication.Communication;
import communication.EthPortCommunication;

import misc.Logger;
import misc.XMLConfig;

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
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class ManageSettingsWindow
{
	   /**
	    * Also spans both grid columns. This single instance is reused as layout data by the tab
	    * folder, every check box and the connection info label.
	    */
	   private GridData					gd;					// Horizontal Alignment Full Width fill
	   private GridData					gd2;
	   private GridData					gd3;
	   private GridData					gd4;
	   private GridData					gd5;
	   private GridData					gd6;
	   private GridData					gd7;
	   private GridData					gd8;
	   /**
	    * Folder holding the six tabs. Each contiN item is paired with the contcN composite of the
	    * same number through setControl, and that composite carries the tab's controls.
	    */
	   private CTabFolder				contf;
	   private CTabItem					conti1;				// Logs
	   private CTabItem					conti2;				// Connection type
	   private CTabItem					conti3;				// Appearance
	   private CTabItem					conti4;				// Sessions
	   private CTabItem					conti5;				// Language
	   private CTabItem					conti6;				// Tutorials
	   private Composite				contc1;
	   private Composite				contc2;
	   private Composite				contc3;
	   private Composite				contc4;
	   private Composite				contc5;
	   private Composite				contc6;
	   private Button					B_LOGen;			// User logs enabled
	   private Button					B_ExtLOGen;			// Service logs enabled
	   private Button					B_USEuSSLen;		// Use uSSL encryption
	   private Button					B_ShowActivityEn;	// Show Activity info
	   private Button					B_SaveClose;		// Save settings and close configuration window
	   private Button					B_Cancel;			// Close (cancel) settings window
	   private Button					B_ShowTut_CreatePolygon;
	   private Combo					C_ConnType;			// Serial or Ethernet connection combo box 
	   private Combo					C_Language;			// Language combo box
	   private Text						T_Ses1ip;			// Session 1 IP address
	   private Text						T_Ses2ip;			// Session 2 IP address
	   private Text						T_Ses3ip;			// Session 3 IP address
	   private Text						T_Ses1port;			// Session 1 port
	   private Text						T_Ses2port;			// Session 2 port
	   private Text						T_Ses3port;			// Session 3 port
	   private Text						T_Ses1pass;			// Session 1 password
	   private Text						T_Ses2pass;			// Session 2 password
	   private Text						T_Ses3pass;			// Session 3 password
	   /**
	    * Static, so it is shared by all instances and each constructor call replaces it. Its
	    * 48-pixel side margins and 12-pixel top and bottom margins keep controls off the outer
	    * strip where the paint listener draws the shadow and gray frame.
	    */
	   private static   GridLayout 		sh_gl;				// Fill Parent Layout with space for shadow
	   /**
	    * Read only once, when the class is first initialized, from the background of a static
	    * shell. The paint listener fills the panel's inner area with it.
	    */
	   private static   Color			default_bkg = NexoVision.shell.getBackground();
	   /**
	    * Cached frame picture. It is built on the first paint at the shell's size at that moment
	    * and redrawn unchanged on every later paint.
	    */
	   private          Image img = null;
	   
	public ManageSettingsWindow(final Shell parent)
	{
		// With no trim there is no title bar or system border, so the visible frame and shadow
		// come entirely from the paint listener below.
		final Shell shell= new Shell(parent,
									 SWT.NO_TRIM | SWT.NO_BACKGROUND);
		// Blocks input to the parent while this dialog is open. The shell listener re-enables the
		// parent on close.
		shell.getParent().setEnabled(false);
		shell.setLayout(new GridLayout(2, false));
		shell.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-Title")); 
		shell.setBackgroundMode(4);
		
	    sh_gl = new GridLayout(2,false);
		sh_gl.marginLeft=48;
	    sh_gl.marginRight=48;
	    sh_gl.marginTop=12;
		sh_gl.marginBottom=12;

	    shell.setLayout(sh_gl);

	    shell.addPaintListener(		new PaintListener()
	    		{
	    			public void paintControl(PaintEvent e)
	    			{
	    				if(img == null)
	    				{
	    					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y); 
	    		
	    					// Seeds the image with what the shell currently shows, so the areas
	    					// not drawn over below keep that content.
	    					e.gc.copyArea(img, 0, 0);
	    					
	    					GC gc = new GC(img);
	    					// A zero radius gives every rectangle below square corners; the 1.5
	    					// factor in the shadow loop still yields zero.
	    					int corners_r			= 0;
	    					int shadow_offset_x		= 8;
	    					int shadow_offset_y		= 8;
	    					int rl_frame_width		= 8; 
	    					
	    					gc.setAntialias(SWT.ON);
	    					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
		    				gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));		    				
	    					
		    				// Worked example for a shell of width W and height H: eight passes run
		    				// with i from 0 to 7, and alpha rises 16, 24 … 72. Each rectangle
		    				// shrinks one pixel per side (x = 32+i, y = i, width W-64-2i, height
		    				// H-2i). The overlapping layers therefore darken toward the inside,
		    				// forming a soft shadow edge.
		    				for(int i=0; i<shadow_offset_x; i++)
		    				{
		    					gc.setAlpha(16+i*8);
		    					gc.fillRoundRectangle(shadow_offset_x*4+i, 					//x
		    							              0+i, 				     					//y
		    							              shell.getSize().x-(shadow_offset_x*8+i*2),	//width
		    							              shell.getSize().y-i*2,						//height
		    							              (int)(corners_r*1.5f), 					//rounded angle arc diameter horizontal
		    							              (int)(corners_r*1.5f)); 					//rounded angle arc diameter vertical
		    				}
		    				
		    				gc.setAntialias(SWT.ON);
		    				gc.setAlpha(255);
		    				gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		    				gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		    				// Gray frame panel at x = 32+4 = 36, y = 4, width W-72, height H-8.
		    				// For a 600 by 400 shell it covers 36..564 horizontally and 4..396
		    				// vertically, just inside the shadow.
		    				gc.fillRoundRectangle( shadow_offset_x*4+shadow_offset_x/2, 							// x position
		    									   0+shadow_offset_y/2, 										// y position
		    									   shell.getSize().x-(shadow_offset_x*8+shadow_offset_x*1), 	// width
		    									   shell.getSize().y-shadow_offset_y, 							// height
		    									   corners_r, 													// rounded angle arc diameter horizontal
		    									   corners_r); 													// rounded angle arc diameter vertical
		    				
		    				gc.setForeground(default_bkg);
		    				gc.setBackground(default_bkg);
		    				// Inset by rl_frame_width on the left and right only (x = 44, width
		    				// W-88). This leaves 8-pixel gray bands at the sides, while the top
		    				// and bottom reach the panel's own edges.
		    				gc.fillRectangle(   shadow_offset_x*4+shadow_offset_x/2+rl_frame_width, 			// x position
													   0+shadow_offset_y/2, 										// y position
													   shell.getSize().x-(shadow_offset_x*8+shadow_offset_x)-rl_frame_width*2, 	// width
													   shell.getSize().y-shadow_offset_y); 							// height
		    				
			    			gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
			    			gc.setLineWidth(2);
			    			// Outlines the gray panel's rectangle with a 2-pixel line.
			    			gc.drawRectangle(   shadow_offset_x*4+shadow_offset_x/2, 							// x position
			    					                   0+shadow_offset_y/2, 										// y position
			    					                   shell.getSize().x-(shadow_offset_x*8+shadow_offset_x), 	// width
			    					                   shell.getSize().y-shadow_offset_y); 						// height
		    				
		    				gc.setForeground(default_bkg);
		    				gc.setBackground(default_bkg);
			    			// Only the GC drawing on the image is disposed; the image itself stays
			    			// cached in img.
			    			gc.dispose();
	    				}
	    				// Every paint, including the first, just copies the cached image onto the
	    				// shell.
	    				e.gc.drawImage(img, 0, 0);
	    			}
	    		}
	    	          );
		
		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL; 
		gd.grabExcessHorizontalSpace = true;
		gd.horizontalSpan=2;
		
		gd2 = new GridData();
		gd2.horizontalAlignment = SWT.END; 
		gd2.verticalAlignment=SWT.BOTTOM;
		gd2.grabExcessHorizontalSpace = true;
		gd2.grabExcessVerticalSpace = true;
		gd2.horizontalSpan=2;
		
		// Same horizontal fill across both columns. Used by the note labels on the appearance and
		// language tabs.
		gd3 = new GridData();
		gd3.horizontalAlignment = GridData.FILL;
		gd3.grabExcessHorizontalSpace = true;
		gd3.horizontalSpan=2;
		gd3.horizontalAlignment=GridData.FILL;
		
		// Fixed 80 by 32 size for Save and Cancel, right-aligned in its cell. Because the folder
		// fills the whole first row, the two buttons share the next row side by side.
		gd4 = new GridData();
		gd4.horizontalAlignment = SWT.END; 
		gd4.widthHint=80;
		gd4.heightHint=32;
		
		// Fills its cell and grabs spare width, so the IP column of the sessions grid takes any
		// extra space.
		gd5 = new GridData();
		gd5.horizontalAlignment = GridData.FILL;
		gd5.verticalAlignment=GridData.FILL;
		gd5.grabExcessHorizontalSpace = true; 
		
		// Narrow numbering column that does not grab space.
		gd6 = new GridData(); 
		gd6.horizontalAlignment = SWT.LEFT; 
		gd6.grabExcessHorizontalSpace = false;
		
		// Password column held to 72 pixels.
		gd7 = new GridData(); 
		gd7.horizontalAlignment = SWT.LEFT; 
		gd7.widthHint=72;

		gd8 = new GridData();
		gd8.horizontalAlignment = GridData.FILL;
		
		// Through gd it spans both shell columns, so it sits alone in the first row above the
		// buttons.
		contf = new CTabFolder(shell, SWT.BORDER);			// Container Folder
		contf.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		contf.setTabHeight(24);
		contf.setLayoutData(gd);
		contf.setLayout(new FillLayout());
		
		// 1 First SUB-Ttem 
		conti1 = new CTabItem(contf, SWT.NONE); 		// Container SUB Item
		conti1.setText("  "+NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabLogs-Title")+"  ");

		contc1 = new Composite(contf, SWT.NONE);	
		contc1.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		contc1.setLayout(new GridLayout(2, false));
		conti1.setControl(contc1);
		
		// Check boxes; Save and Cancel buttons are added at the bottom
		B_LOGen = new Button(contc1, SWT.CHECK); 		// Check box Log generation enabled ?
		B_LOGen.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabLogs-CheckButtonUserLogs")); 
		B_LOGen.setLayoutData(gd);
		// Each check box starts from the current static logger state; nothing is applied until
		// Save.
		B_LOGen.setSelection(Logger.isLogEnabled());

		B_ExtLOGen = new Button(contc1, SWT.CHECK); 	// Check box External Log generation enabled ?
		B_ExtLOGen.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabLogs-CheckButtonServiceLogs")); 
		B_ExtLOGen.setLayoutData(gd);
		B_ExtLOGen.setSelection(Logger.isExtLogEnabled());

		/**
		 * Re-enable the parent and remove the blackout when the window closes
		 */
		 shell.addShellListener(new ShellListener()
		 {
			public void shellActivated(ShellEvent event ) 
			{
				
			} 
	
			// Called for any close, including the shell.close() in the Save and Cancel handlers.
			// The blackout call is queued with asyncExec, so it runs after the close event has
			// been handled.
			public void shellClosed(ShellEvent event)
			{
				if(shell.getParent() != null)
					shell.getParent().setEnabled(true);
				NexoVision.display.asyncExec(new Runnable()
				{
					public void run() 
					{
						RoomView.BlackOut(false);
					}
				});
			}
						
			public void shellDeactivated(ShellEvent event)
			{
				
			}
	
			public void shellDeiconified(ShellEvent event)
			{
				
			}
	
			public void shellIconified(ShellEvent event)
			{
				
			}
		 });
		 
		// 2 Second SUB-Item
		conti2 = new CTabItem(contf, SWT.NONE); 		// Container SUB Item
		conti2.setText("  "+NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabConnection-Title")+"  ");

		contc2 = new Composite(contf, SWT.NONE);	
		contc2.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		contc2.setLayout(new GridLayout(2, false));
		conti2.setControl(contc2);
		
		// Declared here but assigned only in the else branch.
		Label L_ConnType; 								// Connection type combo box name
		
		// Do not allow to change the connection type if one serial port in use at this moment 
		if((CommPortCommunication.getSelectedName() != null) && (EthPortCommunication.isConnected()==false))
		{
			// When a serial port name is selected and no Ethernet link is up, only a fixed
			// wrapping text label is shown. C_ConnType and B_USEuSSLen then stay null, which the
			// Save handler tests through C_ConnType.
			Label L_ConnINF = new Label(contc2, SWT.WRAP);
			L_ConnINF.setText("Aby mie\u00c4\u2021 dost\u00c4\u2122p do tych ustawie\u0139\u201e nale\u0139\u013dy roz\u0139\u201a\u00c4\u2026czy\u00c4\u2021 aktualne po\u0139\u201a\u00c4\u2026czenie!");
			L_ConnINF.setLayoutData(gd);
		}
		else
		{
	   		// Connection type combo box name
			L_ConnType = new Label(contc2, SWT.WRAP);			
			L_ConnType.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabConnection-LabelConnectionType")+":"); 
			
			// Connection type combo box
	   		C_ConnType = new Combo(contc2, SWT.READ_ONLY); 	
	   		C_ConnType.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
	   		C_ConnType.setEnabled(true);
			// Item positions act as the connection type codes, 0 for serial and 1 for Ethernet.
			// Communication.getType() is used directly as the index here, and the index is saved
			// back through setType.
			C_ConnType.add(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabConnection-ComboConnectionType-ItemSerial"),0); 		
			C_ConnType.add(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabConnection-ComboConnectionType-ItemEthernet"),1); 
			C_ConnType.select(Communication.getType()); // Select from the last settings

	   		B_USEuSSLen = new Button(contc2, SWT.CHECK); 	// Check box uSSL encryption enabled ?
	   		B_USEuSSLen.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabConnection-CheckButtonEncryption")); 
	   		B_USEuSSLen.setLayoutData(gd);
			// Encryption applies only to Ethernet: with serial selected the box is cleared and
			// greyed out, otherwise it shows the stored flag.
			if(C_ConnType.getSelectionIndex()==0)
			{
				B_USEuSSLen.setSelection(false);
				B_USEuSSLen.setEnabled(false);
			}
			else
			{
		   		B_USEuSSLen.setSelection(Communication.isuSSLused());
		   		B_USEuSSLen.setEnabled(true);
			}
			
			C_ConnType.addSelectionListener(new SelectionListener() 
			{  	        		
				public void widgetDefaultSelected(SelectionEvent event) 
				{
	
				}
	
				// Switching back to Ethernet only re-enables the box, so after a trip through
				// serial it stays unchecked until ticked again.
				public void widgetSelected(SelectionEvent event) 
				{
					if(C_ConnType.getSelectionIndex()==0)
					{
						B_USEuSSLen.setSelection(false);
						B_USEuSSLen.setEnabled(false);
					}
					else
						B_USEuSSLen.setEnabled(true);
				}
			}
			);
			
		}
		// 3 Third SUB-Item
		conti3 = new CTabItem(contf, SWT.NONE); 		// Container SUB Item
		conti3.setText("  "+NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabAppearance-Title")+"  ");

		contc3 = new Composite(contf, SWT.NONE);	
		contc3.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		contc3.setLayout(new GridLayout(2, false));
		conti3.setControl(contc3);
		
		B_ShowActivityEn = new Button(contc3, SWT.CHECK);
		B_ShowActivityEn.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabAppearance-CheckButtonShowActivity")); 
		B_ShowActivityEn.setLayoutData(gd);
		B_ShowActivityEn.setSelection(XMLConfig.ShowActivityEn);
		
		Label label3 = new Label(contc3, SWT.NONE);
		label3.setLayoutData(gd3);
		label3.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabAppearance-LabelNote"));

		// 4 Fourth SUB-Item
		conti4 = new CTabItem(contf, SWT.NONE); 		// Container SUB Item
		conti4.setText("  "+NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabSessions-Title")+"  ");

		contc4 = new Composite(contf, SWT.NONE);	
		contc4.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		// Three columns: number, IP address with optional port, and password. The first row holds
		// the headers, with a blank cell above the numbers.
		contc4.setLayout(new GridLayout(3, false));
		conti4.setControl(contc4);
		
		// 4.1 First row is labels
		Label label51 = new Label(contc4, SWT.NONE); 		// Label: Blank label
		label51.setLayoutData(gd6);
		label51.setText("");
		Label label52 = new Label(contc4, SWT.NONE); 		// Label: IP address, Port
		label52.setLayoutData(gd5);
		label52.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabSessions-LabelIPPort") + " (x.x.x.x[:y])");
		Label label53 = new Label(contc4, SWT.NONE); 		// Label: Password
		label53.setLayoutData(gd7);
		label53.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabSessions-LabelPassword"));		
		// 4.2 First session 
		Label label61 = new Label(contc4, SWT.NONE); 		// Label: Number 1.
		label61.setLayoutData(gd6);
		label61.setText("1.");

		T_Ses1ip = new Text(contc4, SWT.BORDER);			// Text: Session 1 IP address
		T_Ses1ip.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		// SWT's Text.setText does not accept null, so a missing entry is replaced by an empty
		// string. The replacement is written into the shared array itself and remains even if the
		// dialog is cancelled.
		if(EthPortCommunication.dest[0]==null)
			EthPortCommunication.dest[0]="";
		T_Ses1ip.setText(EthPortCommunication.dest[0]);
		T_Ses1ip.setLayoutData(gd5);
		
		// SWT.PASSWORD masks the stored password and anything typed.
		T_Ses1pass = new Text(contc4, SWT.BORDER | SWT.PASSWORD);	// Text: Session 1 password
		T_Ses1pass.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		if(EthPortCommunication.pass[0]==null)
			EthPortCommunication.pass[0]="";
		T_Ses1pass.setText(EthPortCommunication.pass[0]);
		T_Ses1pass.setLayoutData(gd7);

		// 4.3 Second session
		Label label62 = new Label(contc4, SWT.NONE); 		// Label: Number 2.
		label62.setLayoutData(gd6);
		label62.setText("2.");

		T_Ses2ip = new Text(contc4, SWT.BORDER);			// Text: Session 2 IP address
		T_Ses2ip.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		// Same null handling as session 1, for the second slot.
		if(EthPortCommunication.dest[1]==null)
			EthPortCommunication.dest[1]="";
		T_Ses2ip.setText(EthPortCommunication.dest[1]);
		T_Ses2ip.setLayoutData(gd5);

		T_Ses2pass = new Text(contc4, SWT.BORDER | SWT.PASSWORD);	// Text: Session 2 password
		T_Ses2pass.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		if(EthPortCommunication.pass[1]==null)
			EthPortCommunication.pass[1]="";
		T_Ses2pass.setText(EthPortCommunication.pass[1]);
		T_Ses2pass.setLayoutData(gd7);

		// 4.4 Third session
		Label label63 = new Label(contc4, SWT.NONE); 		// Label: Number 3.
		label63.setLayoutData(gd6);
		label63.setText("3.");

		T_Ses3ip = new Text(contc4, SWT.BORDER);			// Text: Session 3 IP address
		T_Ses3ip.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		// Same null handling, for the third slot.
		if(EthPortCommunication.dest[2]==null)
			EthPortCommunication.dest[2]="";
		T_Ses3ip.setText(EthPortCommunication.dest[2]);
		T_Ses3ip.setLayoutData(gd5);

		T_Ses3pass = new Text(contc4, SWT.BORDER | SWT.PASSWORD);	// Text: Session 3 password
		T_Ses3pass.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		if(EthPortCommunication.pass[2]==null)
			EthPortCommunication.pass[2]="";
		T_Ses3pass.setText(EthPortCommunication.pass[2]);
		T_Ses3pass.setLayoutData(gd7);
		
		// 5 Fifth SUB-Item
		conti5 = new CTabItem(contf, SWT.NONE); 		// Container SUB Item
		conti5.setText("  "+NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabLanguage-Title")+"  ");

		contc5 = new Composite(contf, SWT.NONE);	
		contc5.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		contc5.setLayout(new GridLayout(2, false));
		conti5.setControl(contc5);
		
   		// Language combo box name
		Label L_Language = new Label(contc5, SWT.NONE);
		L_Language.setLayoutData(gd8);
		L_Language.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabLanguage-LabelLanguage")+":"); 
		
		// Language combo box
   		C_Language = new Combo(contc5, SWT.READ_ONLY); 	
   		C_Language.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
   		C_Language.setEnabled(true);
		// Positions 0 to 4 match the locale pairs set in the selection listener below; the
		// bracketed codes are display text only.
		C_Language.add("Polski (Polska) [pl_PL]", 0);
		C_Language.add("English (USA) [en_US]", 1);
		C_Language.add("Slovensk\u00fd (Slovensko) [sk_SK]", 2);
		C_Language.add("Deutsch (\u00d6sterreich) [de_AT]", 3);
		C_Language.add("\u0420\u0443\u0441\u0441\u043a\u0438\u0439 (\u0420\u043e\u0441\u0441\u0438\u044f) [ru_RU]", 4);
		// Language and country must both match. Any other pair, such as en with GB, falls through
		// to Polish at index 0.
		if(NexoVision.I18N_Language.equals("en") && NexoVision.I18N_Country.equals("US"))// English
				C_Language.select(1); 
		else if(NexoVision.I18N_Language.equals("sk") && NexoVision.I18N_Country.equals("SK"))// Slovak
				C_Language.select(2); 
		else if(NexoVision.I18N_Language.equals("de") && NexoVision.I18N_Country.equals("AT"))// German
				C_Language.select(3); 
		else if(NexoVision.I18N_Language.equals("ru") && NexoVision.I18N_Country.equals("RU"))// Russian
				C_Language.select(4); 
		else // Default - Polish
				C_Language.select(0); 

		C_Language.addSelectionListener(new SelectionListener() 
		{  	        		
			public void widgetDefaultSelected(SelectionEvent event) 
			{

			}

			// Writes the shared language and country as soon as an item is chosen, not on Save, so
			// Cancel does not undo it. Index 0 and any unexpected index give pl and PL.
			public void widgetSelected(SelectionEvent event) 
			{
				switch (C_Language.getSelectionIndex()){
				case 1:
					NexoVision.I18N_Language = "en";
					NexoVision.I18N_Country = "US";
					break;
				case 2:
					NexoVision.I18N_Language = "sk";
					NexoVision.I18N_Country = "SK";
					break;
				case 3:
					NexoVision.I18N_Language = "de";
					NexoVision.I18N_Country = "AT";
					break;
				case 4:
					NexoVision.I18N_Language = "ru";
					NexoVision.I18N_Country = "RU";
					break;
				case 0:
				default:
					NexoVision.I18N_Language = "pl";
					NexoVision.I18N_Country = "PL";
					break;
				}
			}
		}
		);

		Label L_LanguageInfo = new Label(contc5, SWT.NONE);
		L_LanguageInfo.setLayoutData(gd3);
		L_LanguageInfo.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabLanguage-LabelNote"));
		
		// 6 Sixth SUB-Ttem 
		conti6 = new CTabItem(contf, SWT.NONE); 		// Container SUB Item
		conti6.setText("  "+NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabTutorials-Title")+"  ");
		
		contc6 = new Composite(contf, SWT.NONE);	
		contc6.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		contc6.setLayout(new GridLayout(2, false));
		conti6.setControl(contc6);
		
		B_ShowTut_CreatePolygon = new Button(contc6, SWT.CHECK); 		// Check box show polygon tutorial ?
		B_ShowTut_CreatePolygon.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-TabTutorials-CheckButtonShowTutCreatePolygon")); 
		B_ShowTut_CreatePolygon.setLayoutData(gd);
		// Starts from the stored tutorial flag, which is written back on Save.
		B_ShowTut_CreatePolygon.setSelection(XMLConfig.ShowTutorial4Polygon);
		
		// Other buttons at the bottom
		B_SaveClose	= new Button(shell, SWT.PUSH);
		B_SaveClose.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-ButtonSave")); 
		B_SaveClose.setLayoutData(gd4);
		B_SaveClose.addSelectionListener(	new SelectionListener()
		{
			public void widgetDefaultSelected(SelectionEvent event) 
			{
				
			}

			public void widgetSelected(SelectionEvent event) 
			{
			    // The new log flags are applied first, and only then is an open entry written to
			    // each log, so the entries follow the flags just chosen.
			    Logger.setLogEnabled(	 B_LOGen.getSelection());
			    Logger.setExtLogEnabled( B_ExtLOGen.getSelection());
			    Logger.addLOG("NexoVision OPEN");
			    Logger.addExtLOG("NexoVision OPEN");

			    // Connection controls exist only when the connection tab was editable
			    if(C_ConnType != null)
			    {
			    	// The selected index is stored as the connection type unchanged, 0 for serial
			    	// and 1 for Ethernet.
			    	Communication.setType(C_ConnType.getSelectionIndex());
			    	Communication.setuSSLused(B_USEuSSLen.getSelection());
			    }
			    XMLConfig.ShowActivityEn = B_ShowActivityEn.getSelection();
			    XMLConfig.ShowTutorial4Polygon = B_ShowTut_CreatePolygon.getSelection();
			    
				// Session fields are copied exactly as typed; the x.x.x.x[:y] form shown in the
				// header is not checked here.
				EthPortCommunication.dest[0] = T_Ses1ip.getText();
				EthPortCommunication.dest[1] = T_Ses2ip.getText();
				EthPortCommunication.dest[2] = T_Ses3ip.getText();
				
				EthPortCommunication.pass[0] = T_Ses1pass.getText();
				EthPortCommunication.pass[1] = T_Ses2pass.getText();
				EthPortCommunication.pass[2] = T_Ses3pass.getText();
				
			    // Closing fires the shell listener, which re-enables the parent and queues its own
			    // BlackOut(false) as well.
			    shell.close();
				NexoVision.display.asyncExec(new Runnable()
				{
					public void run() 
					{
						RoomView.BlackOut(false);
					}
				});
			}
		}
		);

	    B_Cancel = new Button(shell, SWT.PUSH);
	    B_Cancel.setLayoutData(	gd4);
	    B_Cancel.setText(NexoVision.I18N_Dictionary.getString("ManageSettingsWindow-ButtonCancel")); 
	    B_Cancel.addSelectionListener(	new SelectionListener()
	    {
			public void widgetDefaultSelected(SelectionEvent event) 
			{ 	
			} 

			public void widgetSelected(SelectionEvent event) 
			{
			  // Discards the tab values. The language was already applied when it was selected,
			  // and null session entries were already replaced.
			  shell.close();
			  NexoVision.display.asyncExec(new Runnable()
			  {
				  public void run() 
				  {
					  RoomView.BlackOut(false);
				  }
			  });
			} 
	    }
	    );
	    
	    // Lays out each tab's composite before pack computes the shell's preferred size.
	    contc6.layout();
	    contc5.layout();
	    contc4.layout();
	    contc3.layout();
	    contc2.layout();
	    contc1.layout();
		
	    shell.pack();
	    // Centers the dialog on the main shell. Worked example: a main shell at x 100 with width
	    // 1000 and a 600-wide dialog gives x = (1000-600)/2+100 = 300, and y is computed the same
	    // way from heights.
	    shell.setLocation(((NexoVision.getShell().getBounds().width-shell.getBounds().width)/2)+NexoVision.getShell().getBounds().x, ((NexoVision.getShell().getBounds().height-shell.getBounds().height)/2)+NexoVision.getShell().getBounds().y);
	    shell.open();
	}
}
