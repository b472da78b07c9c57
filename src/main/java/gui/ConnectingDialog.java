/*
 * Shows a borderless, application-modal progress dialog while a background thread negotiates a
 * connection and, for communication type 1, authorizes it. It then reports whether the connection
 * was made. open() disables the parent and builds a custom-painted shell. It then either closes
 * the port and dismisses itself at once or starts the worker from getSynTask, and pumps events
 * until the shell is disposed. The worker runs off the UI thread and posts every widget change
 * through display.asyncExec, but writes isConnected and the shared Communication flags
 * isNegotiated and isAuthorized directly. OK and Ignore both stop a live worker and close the
 * shell; Ignore also forces the result to true.
 */
package gui;

import communication.Communication;
import communication.EthPortCommunication;

import demo.NexoSimulator;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Dialog for connections.
*
*/
public class ConnectingDialog extends Dialog {

	/** Informs about current connection status.
	 */
	boolean isConnected = false;
	
	/** Displays connection status. 
	 */
	public static Text connection_status;
	
	/** OK button. 
	 */
	private Button buttonOK;
	
	/** IGNORE button. 
	 */
	private Button buttonIGN;

	/** Synchronize thread to avoid GUI stuck.
	 */
	private Thread syn;
	
	/** Grid for texts and OK button. 
	 */
	private GridData gd, gd2, gd3, gd4;
	
	/** User pass.
	 */
	private String password;
	
	/** Parent shell.
	 */
	private Shell parent;
	
	/** This Shell.
	 */
	private Shell shell;
	
	/** Layout of this shell.
	 */
	private static GridLayout sh_gl;
	
	/**
	 * Captured once when the class is loaded, so the main shell must already exist by then; the
	 * paint routine uses it to fill the inner panel.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	/**
	 * Built on the first paint from the shell's size at that moment, then redrawn unchanged on
	 * every later paint event.
	 */
	private Image img = null;
	
	public ConnectingDialog(Shell parentShell) {
		super(parentShell);
	}
	
	/** Open method.
	 * Opens Dialog.
	 *
	 */
	public boolean open() {
		// Cleared first so a dialog that closes before authorization finishes leaves the shared
		// flag false.
		Communication.isAuthorized = false;
		parent = getParent();
        // With no trim and no background the shell has no native frame, and its whole look comes
        // from the paint listener below.
        shell = new Shell(parent, SWT.APPLICATION_MODAL | SWT.NO_TRIM | SWT.NO_BACKGROUND);
        // The parent stays disabled until a button handler, the worker's success path or
        // shellClosed re-enables it.
        shell.getParent().setEnabled(false);
        // The localized title is a format string; the last IP is inserted wrapped in parentheses.
        shell.setText(String.format(NexoVision.I18N_Dictionary.getString("ConnectingDialog-Title"), "(" + EthPortCommunication.lastIP + ")"));
        shell.setBackgroundMode(4);
        sh_gl = new GridLayout(2, false); // two columns
        sh_gl.marginLeft = 48; sh_gl.marginRight = 48; sh_gl.marginTop = 12; sh_gl.marginBottom = 12;
        shell.setLayout(sh_gl);
        
        shell.addPaintListener(new PaintListener() {
			
			@Override
			public void paintControl(PaintEvent e) {
				if(img==null) {	
					// The image starts as a copy of what is already on screen, and the decorations
					// are drawn onto it; a 32-pixel strip on each side stays outside the panel.
					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					e.gc.copyArea(img, 0, 0);
					GC gc = new GC(img);
					
					int corners_r = 0;
					int shadow_offset_x = 8;
					int shadow_offset_y = 8;
					
					int rl_frame_width = 8;
					
					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					// Eight translucent layers form the shadow: layer i starts i pixels in from
					// x=32 and y=0, is 2i pixels narrower and shorter, and has alpha 16+8i, so
					// alpha climbs from 16 at i=0 to 72 at i=7.
					for(int i = 0; i < shadow_offset_x; i++) {
						gc.setAlpha(16 + i * 8);
						gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x - (64+i*2), shell.getSize().y - (0+i*2), (int)(1.5f * corners_r), (int)(1.5f * corners_r));
					}
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					// The grey panel is inset by half the shadow offset, 4 pixels; with corners_r
					// at 0 the round rectangles get square corners.
					gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x), shell.getSize().y - shadow_offset_y, corners_r, corners_r);
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// The default background covers the panel except an 8-pixel band on the left
					// and right, which stays grey as a side frame.
					gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x)-rl_frame_width*2, shell.getSize().y - shadow_offset_y);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					gc.drawRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x - (64+shadow_offset_x), shell.getSize().y - shadow_offset_y);
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					gc.dispose();
				}
				
				e.gc.drawImage(img, 0, 0);
			}
		});
        
        gd = new GridData(); gd.horizontalSpan = 2; gd.grabExcessHorizontalSpace = true; gd.horizontalAlignment = SWT.FILL;
        gd2 = new GridData(); gd2.horizontalSpan = 2; gd2.grabExcessHorizontalSpace = true; gd2.horizontalAlignment = SWT.FILL; gd2.heightHint = 120; gd2.widthHint = 200;
        gd3 = new GridData(); gd3.horizontalAlignment = 32; gd3.heightHint = 32; gd3.widthHint = 100;
        gd4 = new GridData(); gd4.horizontalAlignment = 128; gd4.heightHint = 32; gd4.widthHint = 100;
        
        connection_status = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        connection_status.setLayoutData(gd2);
        connection_status.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
        connection_status.setEditable(false);
        connection_status.setText(NexoVision.I18N_Dictionary.getString("ConnectingDialog-TextConnectionStatus-1"));
        
        buttonOK = new Button(shell, SWT.PUSH);
        buttonOK.setText(NexoVision.I18N_Dictionary.getString("ConnectingDialog-ButtonOK"));
        // Disabled until the worker posts a result, so OK cannot end the dialog while negotiation
        // runs.
        buttonOK.setEnabled(false);
        buttonOK.setLayoutData(gd3);
        buttonOK.addListener(SWT.Selection, new Listener() {        
            public void handleEvent(Event event) {
            	// Stops a worker that is still running before closing; isConnected keeps whatever
            	// the worker has set so far.
            	if(syn != null) {	
	            	if(syn.isAlive())
	            		syn.stop();
            	}                
            	shell.getParent().setEnabled(true);
            	shell.close();            	
            }
        });
        
        buttonIGN = new Button(shell, SWT.PUSH);
        buttonIGN.setText(NexoVision.I18N_Dictionary.getString("ConnectingDialog-ButtonIgnore"));
        buttonIGN.setLayoutData(gd4);
        // Starts hidden, and every worker update that touches it keeps it hidden.
        buttonIGN.setVisible(false);
        buttonIGN.addListener(SWT.Selection, new Listener() {        
            public void handleEvent(Event event) {
            	if(syn != null) {	
	            	if(syn.isAlive())
	            		syn.stop();
            	}                
            	// Makes open() return true whether or not the connection was verified.
            	isConnected = true;
            	shell.getParent().setEnabled(true);
            	shell.close();            	
            }
        });
       
		shell.addShellListener(new ShellListener(){
			public void shellActivated(ShellEvent event){}
			// Re-enables the parent also when the worker or the early-exit path closes the dialog,
			// then lifts the room view blackout on a later UI cycle.
			public void shellClosed(ShellEvent event){
			    if(shell.getParent() != null)
    				shell.getParent().setEnabled(true);
				NexoVision.display.asyncExec(new Runnable() {
		    		  public void run() {		    			  
		    			  RoomView.BlackOut(false);
		    		  }
		    	  });
			}
			public void shellDeactivated(ShellEvent event){}
			public void shellDeiconified(ShellEvent event){}
			public void shellIconified(ShellEvent event){}
        });
   
        shell.pack();
        // Centres on the main shell: x = (mainWidth - dialogWidth)/2 + mainX; for example, a
        // 400-pixel dialog over a 1000-pixel shell at x=100 lands at 400, and y is computed the
        // same way.
        shell.setLocation((((NexoVision.getShell().getBounds().width-shell.getBounds().width)/2)+NexoVision.getShell().getBounds().x), (((NexoVision.getShell().getBounds().height-shell.getBounds().height)/2)+NexoVision.getShell().getBounds().y));
        shell.open();   
        
                
		// Password given?
        if(Communication.getType() == 1)
        	if(EthPortCommunication.lastPass != null)
        		if(EthPortCommunication.lastPass.length() > 0)
        			password = EthPortCommunication.lastPass;
		
        // The worker starts only for type 0, or for type 1 with a non-empty stored password. Type
        // 1 without a password makes both tests true, so the port is closed and the dialog returns
        // false at once; any type other than 0 or 1 does the same.
        if(Communication.getType() != 0 && (Communication.getType() != 1 || password == null)) {
        	try {
				// Exceptions while closing are only printed, and the shell closes regardless.
				Communication.ClosePort();
				if (EthPortCommunication.ActDest.equals("localhost"))
				{
	        		NexoSimulator.ClosePort();
				}
				} catch (IOException ex) {
				ex.printStackTrace();
			} catch (NoSuchPortException ex) {
				ex.printStackTrace();
			} catch (PortInUseException ex) {
				ex.printStackTrace();
			} catch (UnsupportedCommOperationException ex) {
				ex.printStackTrace();
			}
			shell.close();
        }
        else {
        	// Everything's ready
			if (EthPortCommunication.ActDest.equals("localhost"))
			{
				// A localhost destination means the local simulator, which is started before the
				// worker begins.
				NexoSimulator.run(); // run the simulator
			}
        	syn = getSynTask();
			syn.start();
        }   
        
        // open() does not return until the shell is disposed, so it returns the last value written
        // by the worker or a button.
        while (!shell.isDisposed()) {
            		if (!Display.getCurrent().readAndDispatch()) Display.getCurrent().sleep();
	        }

		return isConnected;
	}
	
	/**
	 * Each call returns a new, unstarted thread; open() starts it and keeps it in syn so the
	 * buttons can stop it.
	 */
	public Thread getSynTask() {
		return new Thread() {
			public void run() {				
				// Both shared flags are reset so results from an earlier connection cannot pass
				// the check further down.
				Communication.isAuthorized = false;
				Communication.isNegotiated = false;
				if(Communication.getType() == 1) {
					// On success, negotiation is marked done, a status line is posted and the
					// thread pauses one second before authorizing.
					if(Communication.SetupuSSL()) {
						Communication.isNegotiated = true;
						NexoVision.display.asyncExec(new Runnable() {
				    		  public void run() {
				    			  connection_status.append(NexoVision.I18N_Dictionary.getString("ConnectingDialog-TextConnectionStatus-2"));
				    		  }
				    	  });
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e2) {
							e2.printStackTrace();
						}
		        		// If authorization is not needed - stop here
		        		if(password == null) {
		        			// DEMO
		        			if(NexoSimulator.isRunning())
			        		{
		        				System.out.println("DEMO: KILL");
			        			// Without a password the worker kills a running simulator and
			        			// leaves the rest to a helper thread, which polls every 100 ms
			        			// until the simulator stops and only then closes the port; the
			        			// worker returns without touching the dialog again.
			        			NexoSimulator.Kill();
			        		}
		        			new Thread() {
		        				public void run() {		
		        					while(NexoSimulator.isRunning())
		        					{
		        						try {
											Thread.sleep(100);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
		        					}
		        					try {
										Communication.ClosePort();
									} catch (IOException e) {
										e.printStackTrace();
									} catch (NoSuchPortException e) {
										e.printStackTrace();
									} catch (PortInUseException e) {
										e.printStackTrace();
									} catch (UnsupportedCommOperationException e) {
										e.printStackTrace();
									}
		        				}
		        			}.start();
		        			return;
		        		}
		        		
		        		Communication.isAuthorized = Communication.AuthorizeConnection(password);
		        	}
		        	else {
		        		// Negotiation failed: OK is enabled, and since isNegotiated stays false
		        		// the final check below also posts its failure message.
		        		NexoVision.display.asyncExec(new Runnable() {
				    		  public void run() {
				    			  connection_status.append(NexoVision.I18N_Dictionary.getString("ConnectingDialog-TextConnectionStatus-3"));
				    			  buttonOK.setText(NexoVision.I18N_Dictionary.getString("ConnectingDialog-ButtonOK"));
				          		  buttonOK.setEnabled(true);
				          		  buttonIGN.setVisible(false);
				    		  }
				    	  });
		        	}
				}
				else {
					// If authorization is not needed - go on
	        		Communication.isAuthorized = true;
	        		// Other types skip negotiation and authorization and go straight to the
	        		// connection check.
	        		Communication.isNegotiated = true;
				}
				// The first message depends on whether uSSL ended up in use; OK stays disabled
				// while the connection is checked.
				if (Communication.isAuthorized && Communication.isNegotiated) {
					NexoVision.display.asyncExec(new Runnable() {
			    		  public void run() {
			    			  if(Communication.isuSSLused())
			    				  connection_status.append(NexoVision.I18N_Dictionary.getString("ConnectingDialog-TextConnectionStatus-4"));
			    			  else
			    				  connection_status.append(NexoVision.I18N_Dictionary.getString("ConnectingDialog-TextConnectionStatus-5"));
			          		  buttonOK.setText(NexoVision.I18N_Dictionary.getString("ConnectingDialog-ButtonOK"));
			          		  buttonOK.setEnabled(false);
			          		  buttonIGN.setVisible(false);
			    		  }
			    	  });
        			// Runs on the worker thread, and its result goes straight into the value that
        			// open() returns.
        			isConnected = Communication.CheckConnection();
        			// On success the password is stored on the main window, and the parent is
        			// re-enabled before the dialog closes itself.
        			if(isConnected && Communication.isAuthorized) {
        				NexoVision.display.asyncExec(new Runnable() {
				    		  public void run() {
				    			  connection_status.append(NexoVision.I18N_Dictionary.getString("ConnectingDialog-TextConnectionStatus-6"));
				    			  buttonOK.setText(NexoVision.I18N_Dictionary.getString("ConnectingDialog-ButtonOK"));
				          		  buttonOK.setEnabled(true);
				          		  buttonIGN.setVisible(false);
				          		  NexoVision.lastPassword = password;
				          		  shell.getParent().setEnabled(true);
				          		  shell.close();
				    		  }
				    	  }); 
        			}
        			else {
        				// A failed check leaves isConnected false and enables OK so the user can
        				// dismiss the dialog.
        				NexoVision.display.asyncExec(new Runnable() {
				    		  public void run() {
				    			  connection_status.append(NexoVision.I18N_Dictionary.getString("ConnectingDialog-TextConnectionStatus-7"));
				    			  buttonOK.setText(NexoVision.I18N_Dictionary.getString("ConnectingDialog-ButtonOK"));
				          		  buttonOK.setEnabled(true);
				    		  }
				    	  });
        			}        			
			} else {
				// Reached when negotiation or authorization failed.
				NexoVision.display.asyncExec(new Runnable() {
		    		  public void run() {
		    			  connection_status.append(NexoVision.I18N_Dictionary.getString("ConnectingDialog-TextConnectionStatus-8"));
		    			  buttonOK.setText(NexoVision.I18N_Dictionary.getString("ConnectingDialog-ButtonOK"));
		          		  buttonOK.setEnabled(true);
		          		  buttonIGN.setVisible(false);
		    		  }
		    	  });
			}
			}
		};
	}

}
