/*
 * Builds a borderless modal dialog for choosing a serial port and connecting or disconnecting the
 * shared CommPortCommunication link. The constructor disables the parent, paints a framed
 * background, and lays out a port label, a read-only combo and one button whose role depends on
 * whether a connection already exists. Connect sets up and opens the chosen port, then lets a
 * ConnectingDialog decide success: on success it switches the main window to connected mode, on
 * failure it closes the port again. Disconnect closes the port and restores the main window's edit
 * mode.
 */
package gui;

import communication.CommPortCommunication;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

import resources.Home;

public class ManageCommWindow {
	private GridLayout shellLayout;
	private GridData buttonData;
	private GridData comboData;
	private GridData leftData;
	private GridData compositeData;
	protected SerialPort ttya;
	protected final int PAD = 5;
	private Combo combo;
	private Button connectButton;
	private Button disconnectButton;
	/**
	 * Read from NexoVision.shell when the class is initialised, so that shell must exist first; it
	 * fills the inner panel so the dialog matches the main window's background.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	/**
	 * Null until the first paint, then reused on every paint; it is built at the shell size seen
	 * at that first paint and never rebuilt.
	 */
	private Image img = null;

	public ManageCommWindow(Shell parent) {
		final Shell shell = new Shell(parent, SWT.NO_BACKGROUND | SWT.NO_TRIM);
		// Disabling the parent makes this dialog modal; both button handlers and the shell
		// listener re-enable it.
		shell.getParent().setEnabled(false);
		shell.setText(NexoVision.I18N_Dictionary.getString("ManageCommWindow-Title"));
		shell.setMinimumSize(200, SWT.DEFAULT);
		shell.setBackgroundMode(4);

		shellLayout = new GridLayout(2, false);
		// The painted frame starts at x=36 (32 plus half the 8-pixel shadow) and its inner fill at
		// 44, so a 48-pixel margin keeps the widgets 4 pixels inside the fill.
		shellLayout.marginLeft = 48;
		shellLayout.marginRight = 48;
		shellLayout.marginTop = 12;
		shellLayout.marginBottom = 12;
		shell.setLayout(shellLayout);
		
		// Paints a framed background with a drop shadow once, then reuses the cached image
		shell.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e){
		        if (img == null) {
		                // The image is seeded with the shell's current pixels through copyArea
		                // before the frame is drawn over them.
		                img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
		                e.gc.copyArea(img, 0, 0);
		                GC gc = new GC(img);
		                int corners_r = 0;
		                int shadow_offset_x = 8;
		                int shadow_offset_y = 8;
		                int rl_frame_width = 8;
		                gc.setAntialias(SWT.ON);
		                gc.setForeground(new Color(Display.getCurrent(),30,30,30));
		                gc.setBackground(new Color(Display.getCurrent(),30,30,30));
		                // Eight nested rectangles, each inset by one more pixel, with alpha rising
		                // 16, 24, …, 72 toward the centre. With corners_r at 0 they have square
		                // corners.
		                for(int i=0; i<shadow_offset_x; i++) {
		                	gc.setAlpha(16 + i*8);
		                	gc.fillRoundRectangle(32+i, 0+i, shell.getSize().x-(64+i*2), shell.getSize().y - i*2, (int)(corners_r*1.5f), (int)(corners_r*1.5f));
		                }
		                gc.setAntialias(SWT.ON);
		                gc.setAlpha(255);
		                gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		                gc.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		                // On a 300-pixel-wide shell this gray frame spans x=36 to 264 and is 8
		                // pixels shorter than the shell.
		                gc.fillRoundRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y - shadow_offset_y, corners_r, corners_r);
		                gc.setForeground(default_bkg);
		                gc.setBackground(default_bkg);
		                // Only the left and right edges are inset by rl_frame_width, so the gray
		                // shows as 8-pixel side bands and not along the top or bottom.
		                gc.fillRectangle(32+shadow_offset_x/2+rl_frame_width, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x)-rl_frame_width*2, shell.getSize().y - shadow_offset_y);
		                gc.setForeground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_LINES));
		                gc.setLineWidth(2);
		                gc.drawRectangle(32+shadow_offset_x/2, 0+shadow_offset_y/2, shell.getSize().x-(64+shadow_offset_x), shell.getSize().y - shadow_offset_y);
		                gc.setForeground(default_bkg);
		                gc.setBackground(default_bkg);
		                gc.dispose();
		        }
		        e.gc.drawImage(img, 0, 0);
		}});
		
		// Shared by whichever button is created: it spans both columns and is right-aligned at
		// 100×32.
		buttonData = new GridData();
		buttonData.horizontalSpan = 2;
		buttonData.horizontalAlignment = SWT.RIGHT;
		buttonData.grabExcessHorizontalSpace = true;
		buttonData.heightHint = 32;
		buttonData.widthHint = 100;
		
		comboData = new GridData();
		comboData.horizontalAlignment = SWT.FILL;
		comboData.grabExcessHorizontalSpace = true;
		
		leftData = new GridData();
		leftData.horizontalSpan = 2;
		leftData.horizontalAlignment = SWT.LEFT;
		leftData.grabExcessHorizontalSpace = true;
		
		// Lets the inner composite fill the dialog's width across both columns without growing
		// vertically.
		compositeData = new GridData();
		compositeData.horizontalAlignment = SWT.FILL;
		compositeData.grabExcessHorizontalSpace = true;
		compositeData.verticalAlignment = SWT.TOP;
		compositeData.grabExcessVerticalSpace = false;
		compositeData.horizontalSpan = 2;
		
		GridLayout compLayout = new GridLayout();
		compLayout.numColumns = 2;
		compLayout.marginBottom = 0;
		compLayout.marginTop = 0;
		compLayout.marginLeft = 0;
		compLayout.marginRight = 0;
		compLayout.marginHeight = 0;
		compLayout.marginWidth = 0;
		Composite comp = new Composite(shell, SWT.NONE);
		comp.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		comp.setLayoutData(compositeData);
		comp.setLayout(compLayout);
		
		Label L_port = new Label(comp, SWT.NONE);
		L_port.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_BKG_GRAY));
		L_port.setText(NexoVision.I18N_Dictionary.getString("ManageCommWindow-LabelPort") + ":");
		combo = new Combo(comp, SWT.READ_ONLY);
		combo.setBackground(new Color(Display.getCurrent(),NexoVision.COLOR_WHITE));
		combo.setLayoutData(comboData);

		// Only one of the two buttons is created here, so the other field stays null.
		if(!CommPortCommunication.isConnected()){
			connectButton = new Button(comp, SWT.PUSH);
			connectButton.setText(NexoVision.I18N_Dictionary.getString("ManageCommWindow-ButtonConnect"));
			connectButton.setLayoutData(buttonData);
			connectButton.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected (SelectionEvent event) {}
				public void widgetSelected (SelectionEvent event) {
					// With an empty combo the click does nothing and the dialog stays open.
					if(combo.getText() != null && combo.getText().length() > 0) {
						CommPortCommunication.SetupPort(combo.getText());
						// Re-enabled here as well as in shellClosed, so the main window is usable
						// before OpenPort and the ConnectingDialog run.
						shell.getParent().setEnabled(true);
						// The dialog is closed before the port is opened, so the connecting
						// dialog belongs to the main window.
						shell.close();
						// Open failures are only printed. Control still reaches the
						// ConnectingDialog, whose result decides the outcome.
						try {
							CommPortCommunication.OpenPort();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (NoSuchPortException e) {
							e.printStackTrace();
						} catch (PortInUseException e) {
							e.printStackTrace();
						} catch (UnsupportedCommOperationException e) {
							e.printStackTrace();
						}
						ConnectingDialog cd = new ConnectingDialog(NexoVision.shell);
						// A true result switches the main window to connected mode: the button
						// shows the disconnect text, adding switches and edit mode are turned off,
						// and the current room is reopened.
						if (cd.open()) {
							NexoVision.B_connect.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/polacz.png"));
							NexoVision.B_connect.setText(NexoVision.I18N_Dictionary.getString("NexoVision-ButtonDisconnect"));
							NexoVision.B_connect.setActive(true);
							NexoVision.addswitchItem.setEnabled(false);
							NexoVision.EnableEditMode(false);
							if(Home.getCurrentRoom() != null) RoomView.open(Home.getCurrentRoom());
						}
						else {
							// On failure the room's connection is closed before the port,
							// reversing the order used on opening.
							if(Home.getCurrentRoom() != null) RoomView.closeCON();
							try {
								CommPortCommunication.ClosePort();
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
					}
				}
			});
		} else {
			disconnectButton = new Button(comp, SWT.PUSH);
			disconnectButton.setText(NexoVision.I18N_Dictionary.getString("ManageCommWindow-ButtonDisconnect"));
			disconnectButton.setLayoutData(buttonData);
			disconnectButton.addSelectionListener(new SelectionListener() {
				public void widgetDefaultSelected (SelectionEvent event) {}
				public void widgetSelected (SelectionEvent event) {
					// The room's connection is closed before the port is released.
					if(Home.getCurrentRoom() != null) RoomView.closeCON();
					try {
						CommPortCommunication.ClosePort();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (NoSuchPortException e) {
						e.printStackTrace();
					} catch (PortInUseException e) {
						e.printStackTrace();
					} catch (UnsupportedCommOperationException e) {
						e.printStackTrace();
					}
					NexoVision.B_connect.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/rozlacz.png"));
					NexoVision.B_connect.setText(NexoVision.I18N_Dictionary.getString("NexoVision-ButtonConnect"));
					NexoVision.B_connect.setActive(false);
					NexoVision.addswitchItem.setEnabled(true);
					NexoVision.EnableEditMode(true);
					shell.getParent().setEnabled(true);
					// BlackOut is queued through asyncExec, so it runs on the UI thread after this
					// handler and the close below have finished.
					NexoVision.display.asyncExec(new Runnable() {
						@Override
						public void run() {
							RoomView.BlackOut(false);
						}
					});
					shell.close();
				}
			});
		}
		
		//put list of ports here
		if(!CommPortCommunication.isConnected()) {
			// Filled only when disconnected; otherwise the combo shows just the port in use.
			ArrayList<CommPortIdentifier> pList = CommPortCommunication.GetPortList();
			Iterator<CommPortIdentifier> itrp = pList.iterator();
			while(itrp.hasNext()) {
				CommPortIdentifier cpi = itrp.next();
				// Only serial ports are offered, and the combo is enabled only when at least one
				// is found.
				if(cpi.getPortType() == CommPortIdentifier.PORT_SERIAL) {
					combo.setEnabled(true);
					combo.add(cpi.getName());
				}
			}
			// The default port is preselected only if it is in the list; otherwise nothing is
			// selected, and Connect stays inert until the user picks one.
			if(CommPortCommunication.defaultPortName != null) {
				if(combo.indexOf(CommPortCommunication.defaultPortName) > -1) combo.select(combo.indexOf(CommPortCommunication.defaultPortName));
			} else combo.select(-1);

			// pList.size() counts ports of every type, so the button can be enabled even when no
			// serial port was added to the combo.
			if(pList.size() > 0) connectButton.setEnabled(true);
			else connectButton.setEnabled(false);
		} else {
			// Disabled, with the single current port selected at index 0, so it only displays the
			// active connection.
			combo.setEnabled(false);
			combo.add(CommPortCommunication.getSelectedName());
			combo.select(0);
		}

		shell.addShellListener(new ShellListener() {
			public void shellActivated(ShellEvent event) {}
			// Runs on every close, including through the buttons, so the parent is re-enabled
			// however the dialog is dismissed.
			public void shellClosed(ShellEvent event) {
				if(shell.getParent() != null) shell.getParent().setEnabled(true);
			}
			public void shellDeactivated(ShellEvent event) {}
			public void shellDeiconified(ShellEvent event) {}
			public void shellIconified(ShellEvent event) {}
		});
		
		shell.pack();
		// Centres the dialog over the main shell. For example, with the main shell at x=100 and
		// 800 wide and the dialog 300 wide, the dialog goes to x=100+(800−300)/2=350.
		shell.setLocation((NexoVision.getShell().getBounds().width-shell.getBounds().width)/2+NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height-shell.getBounds().height)/2+NexoVision.getShell().getBounds().y);
		// When already connected, connectButton is null, so no default button is set.
		shell.setDefaultButton(connectButton);
		shell.open();	
	}
}
