/*
 * Builds and runs, entirely from the constructor, a borderless dialog for opening or closing the
 * Ethernet session that the rest of the program reads through the static state of
 * EthPortCommunication and Communication. The constructor disables the parent shell, paints a
 * shadowed panel from a cached image, and prefills an address field, a password field and a
 * session list from EthPortCommunication's remembered and saved values. When no session is open, a
 * connect button calls connect(). With a session open, a disconnect button stops the local
 * simulator and closes ports on a worker thread, then restores the main window through
 * display.asyncExec. connect() opens the port, runs a ConnectingDialog, updates or tears down the
 * main window's state, then re-enables the parent and closes this dialog.
 */
package gui;

import communication.Communication;
import communication.EthPortCommunication;

import demo.NexoSimulator;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.events.FocusListener;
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import resources.Home;

public class ManageEthWindow {
	private GridData gd;
	private GridData gd1;
	private GridData gd2;
	protected SerialPort ttya;
	protected final int PAD = 5;
	private Text ip;
	private Text pass;
	private Combo list;
	private Button connectButton;
	private Button disconnectButton;
	private Shell shell;
	/**
	 * Static, so it is shared by every instance and replaced by each constructor call.
	 */
	private static GridLayout sh_gl;
	/**
	 * Initialised once, when the class loads, from NexoVision.shell, so that shell must already
	 * exist before this class is first used.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	/**
	 * Built on the first paint at the shell's size at that moment and reused for every later
	 * paint; a later resize does not rebuild it.
	 */
	private Image img = null;

	public ManageEthWindow(final Shell parent, final boolean auto) {
		// NO_TRIM gives no title bar and NO_BACKGROUND leaves all drawing to the paint listener
		// below.
		this.shell = new Shell(parent, SWT.NO_TRIM | SWT.NO_BACKGROUND);
		// The parent stays disabled until one of the close paths re-enables it: the shellClosed
		// listener, the disconnect worker, or the end of connect().
		this.shell.getParent().setEnabled(false);
		this.shell.setMinimumSize(200, -1);
		this.shell.setBackgroundMode(4);

		// Margins of 48 px keep the widgets inside the painted area: the panel starts at x=36, its
		// gray side band is 8 px wide, so the inner area begins at x=44.
		sh_gl = new GridLayout(2, false);
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		this.shell.setLayout(sh_gl);

		this.shell.addPaintListener(new PaintListener() {

			@Override
			public void paintControl(final PaintEvent e) {
				if (ManageEthWindow.this.img == null) {
					ManageEthWindow.this.img = new Image(Display.getCurrent(), ManageEthWindow.this.shell.getSize().x,
							ManageEthWindow.this.shell.getSize().y);
					// Copies what is currently under the shell into the image, so the area outside
					// the drawn panel keeps that content.
					e.gc.copyArea(ManageEthWindow.this.img, 0, 0);

					// Draws dialog background
					final GC gc = new GC(ManageEthWindow.this.img);
					// With a radius of 0, every "round" rectangle below is drawn with square
					// corners.
					final int corners_r = 0;
					final int shadow_offset_x = 8;
					final int shadow_offset_y = 8;
					final int rl_frame_width = 8;
					gc.setAntialias(SWT.ON);
					// draw drop shadow
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					// Eight shadow layers, each inset 1 px more and drawn more opaque: i=0 starts
					// at x=32 with width w-64 and alpha 16, while i=7 starts at x=39 with width
					// w-78 and alpha 72.
					for (int i = 0; i < shadow_offset_x; i++) {
						gc.setAlpha(16 + (i * 8));
						gc.fillRoundRectangle(32 + i, 0 + i, ManageEthWindow.this.shell.getSize().x - (64 + (i * 2)),
								ManageEthWindow.this.shell.getSize().y - (i * 2),
								(int) (corners_r * 1.5f), (int) (corners_r * 1.5f));
					}

					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);

					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					// The gray panel is offset by half the shadow offset (4,4). For a 400 px wide
					// shell it spans x=36 with a width of 328.
					gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2,
							ManageEthWindow.this.shell.getSize().x - (64 + shadow_offset_x),
							ManageEthWindow.this.shell.getSize().y - shadow_offset_y,
							corners_r, corners_r);

					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// Fills the inner area in the shell's default background, leaving 8 px gray
					// bands left and right. For a 400 px shell it spans x=44 with a width of 312.
					gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y / 2,
							ManageEthWindow.this.shell.getSize().x - (64 + shadow_offset_x) - (rl_frame_width * 2),
							ManageEthWindow.this.shell.getSize().y - shadow_offset_y);

					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					// A 2 px outline drawn over the same bounds as the gray panel.
					gc.drawRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2,
							ManageEthWindow.this.shell.getSize().x - (64 + shadow_offset_x),
							ManageEthWindow.this.shell.getSize().y - shadow_offset_y);

					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);

					// Only the GC is disposed; the finished image stays in img for later paints.
					gc.dispose();
				}
				e.gc.drawImage(ManageEthWindow.this.img, 0, 0);
			}
		});

		// gd is for the connect or disconnect button (left-aligned, 100x32), gd1 for Cancel
		// (right-aligned), gd2 for the three input controls, gd3 makes the content composite span
		// both shell columns.
		this.gd = new GridData();
		this.gd.horizontalAlignment = SWT.LEFT;
		this.gd.grabExcessHorizontalSpace = true;
		this.gd.heightHint = 32;
		this.gd.widthHint = 100;
		this.gd1 = new GridData();
		this.gd1.horizontalAlignment = SWT.RIGHT;
		this.gd1.grabExcessHorizontalSpace = true;
		this.gd1.heightHint = 32;
		this.gd1.widthHint = 100;
		this.gd2 = new GridData();
		this.gd2.horizontalAlignment = GridData.FILL;
		this.gd2.grabExcessHorizontalSpace = true;
		final GridData gd3 = new GridData();
		gd3.horizontalAlignment = GridData.FILL;
		gd3.grabExcessHorizontalSpace = true;
		gd3.verticalAlignment = SWT.TOP;
		gd3.grabExcessVerticalSpace = false;
		gd3.horizontalSpan = 2;

		final GridLayout comp_gl = new GridLayout();
		comp_gl.numColumns = 2;
		comp_gl.marginBottom = 0;
		comp_gl.marginTop = 0;
		comp_gl.marginLeft = 0;
		comp_gl.marginRight = 0;
		comp_gl.marginHeight = 0;
		comp_gl.marginWidth = 0;
		final Composite comp = new Composite(this.shell, SWT.NONE);
		comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		comp.setLayoutData(gd3);
		comp.setLayout(comp_gl);

		final GridData gd0 = new GridData();
		gd0.horizontalAlignment = GridData.FILL;
		gd0.grabExcessHorizontalSpace = true;
		gd0.horizontalSpan = 2;
		final Label L_title = new Label(comp, SWT.NONE);
		L_title.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_title.setFont(NexoVision.getFont(10, SWT.BOLD));
		L_title.setText(NexoVision.I18N_Dictionary.getString("ManageEthWindow-Title")); //$NON-NLS-1$
		L_title.setLayoutData(gd0);

		final Label L_subtitle = new Label(comp, SWT.WRAP);
		L_subtitle.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_subtitle.setFont(NexoVision.getFont(10, SWT.NORMAL));
		// The subtitle reflects the connection state at construction time only; the dialog is not
		// rebuilt if that state changes while it is open.
		if (!Communication.isConnected()) {
			L_subtitle.setText(NexoVision.I18N_Dictionary.getString("ManageEthWindow-SubTitle-NotConnected")); //$NON-NLS-1$
		} else {
			L_subtitle.setText(NexoVision.I18N_Dictionary.getString("ManageEthWindow-SubTitle-Connected")); //$NON-NLS-1$
		}
		L_subtitle.setLayoutData(gd0);

		final GridData gd4 = new GridData();
		gd4.horizontalAlignment = GridData.FILL;
		gd4.grabExcessHorizontalSpace = true;
		gd4.verticalAlignment = SWT.TOP;
		gd4.grabExcessVerticalSpace = false;
		gd4.horizontalSpan = 2;

		final GridLayout grp_gl = new GridLayout();
		grp_gl.numColumns = 2;
		final Group grp = new Group(comp, 1);
		grp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		grp.setLayoutData(gd4);
		grp.setLayout(grp_gl);

		final Label L_destip = new Label(grp, SWT.NONE);
		L_destip.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_destip.setText(NexoVision.I18N_Dictionary.getString("ManageEthWindow-LabelDestIP") + ":"); //$NON-NLS-1$ $NON-NLS-2$
		this.ip = new Text(grp, SWT.BORDER);
		this.ip.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		this.ip.setLayoutData(this.gd2);
		// Prefilled with the values connect() stored on the previous attempt.
		if (EthPortCommunication.lastIP != null) {
			this.ip.setText(EthPortCommunication.lastIP);
		}
		final Label L_destpass = new Label(grp, SWT.NONE);
		L_destpass.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_destpass.setText(NexoVision.I18N_Dictionary.getString("ManageEthWindow-LabelDestPass") + ":"); //$NON-NLS-1$ $NON-NLS-2$
		this.pass = new Text(grp, SWT.PASSWORD | SWT.BORDER);
		this.pass.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		this.pass.setLayoutData(this.gd2);
		// Gaining focus clears the red background that the connect button sets when the password
		// is empty.
		this.pass.addFocusListener(new FocusListener() {

			@Override
			public void focusLost(final FocusEvent event) {
			}

			@Override
			public void focusGained(final FocusEvent event) {
				ManageEthWindow.this.pass.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));

			}
		});
		if (EthPortCommunication.lastPass != null) {
			this.pass.setText(EthPortCommunication.lastPass);
		}
		final Label L_ipport_list = new Label(grp, SWT.NONE);
		L_ipport_list.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_ipport_list.setText(NexoVision.I18N_Dictionary.getString("ManageEthWindow-LabelSessions") + ":"); //$NON-NLS-1$ $NON-NLS-2$
		this.list = new Combo(grp, SWT.BORDER);
		if (Display.getCurrent() != null) {
			this.list.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		}
		this.list.setLayoutData(this.gd2);

		// Item 0 is the demo entry and item n (n ≥ 1) maps to dest[n-1]. The selection handler
		// also reads pass[n-1], so pass must have at least as many entries as dest.
		this.list.add(NexoVision.I18N_Dictionary.getString("ManageEthWindow-SessionListItemDemo") + " (localhost:1024)", 0); //$NON-NLS-1$ $NON-NLS-2$
		for (int no = 1; no <= EthPortCommunication.dest.length; no++) {
			this.list.add(no + ". " + EthPortCommunication.dest[no - 1], no); //$NON-NLS-1$
		}
		this.list.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetDefaultSelected(final SelectionEvent event) {
			}

			@Override
			public void widgetSelected(final SelectionEvent event) {
				// A saved session copies its address and password, with null entries becoming
				// empty text. The demo entry fills "localhost" with "1024" in the password field.
				// That pair is what the disconnect worker checks to decide whether to close the
				// simulator.
				if (ManageEthWindow.this.list.getSelectionIndex() > 0) {
					if (EthPortCommunication.dest[ManageEthWindow.this.list.getSelectionIndex() - 1] != null) {
						ManageEthWindow.this.ip.setText(EthPortCommunication.dest[ManageEthWindow.this.list.getSelectionIndex() - 1]);
					} else {
						ManageEthWindow.this.ip.setText(""); //$NON-NLS-1$
					}
					if (EthPortCommunication.pass[ManageEthWindow.this.list.getSelectionIndex() - 1] != null) {
						ManageEthWindow.this.pass.setText(EthPortCommunication.pass[ManageEthWindow.this.list.getSelectionIndex() - 1]);
					} else {
						ManageEthWindow.this.pass.setText(""); //$NON-NLS-1$
					}
				} else {
					ManageEthWindow.this.ip.setText("localhost"); //$NON-NLS-1$
					ManageEthWindow.this.pass.setText("1024"); //$NON-NLS-1$
				}

			}
		});

		// Only one of connectButton and disconnectButton is created. In the connected branch
		// connectButton stays null, and the enable block below touches it only when not connected.
		if (!EthPortCommunication.isConnected()) {

			this.connectButton = new Button(comp, SWT.PUSH);
			this.connectButton.setText(NexoVision.I18N_Dictionary.getString("ManageEthWindow-ButtonConnect")); //$NON-NLS-1$
			this.connectButton.setLayoutData(this.gd);
			this.connectButton.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(final SelectionEvent event) {
				}

				@Override
				public void widgetSelected(final SelectionEvent event) {
					// Only an empty password blocks connecting, by turning the field red; an empty
					// address is passed on to connect() as is.
					if (!ManageEthWindow.this.pass.getText().isEmpty()) {
						ManageEthWindow.this.connect();
					} else {
						ManageEthWindow.this.pass.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_RED));
					}

				}
			});

		} else {
			this.disconnectButton = new Button(comp, SWT.PUSH);
			this.disconnectButton.setText(NexoVision.I18N_Dictionary.getString("ManageEthWindow-ButtonDisconnect")); //$NON-NLS-1$
			this.disconnectButton.setLayoutData(this.gd);
			this.disconnectButton.addSelectionListener(new SelectionListener() {

				@Override
				public void widgetDefaultSelected(final SelectionEvent event) {
				}

				@Override
				public void widgetSelected(final SelectionEvent event) {
					// The simulator is killed first. The blackout and wait dialog are scheduled on
					// the display thread, so they appear only after this handler returns.
					if (NexoSimulator.isRunning()) {
						System.out.println("DEMO: KILL");
						NexoSimulator.Kill();
						NexoVision.display.asyncExec(new Runnable() {

							@Override
							public void run() {
								RoomView.BlackOut(true);
								NexoVision.disconnectWaitDialog = new WaitDialog(NexoVision.shell);
								NexoVision.disconnectWaitDialog.open(NexoVision.I18N_Dictionary.getString("ManageEthWindow-disconnectWaitDialog-Title"), //$NON-NLS-1$
										NexoVision.I18N_Dictionary.getString("ManageEthWindow-disconnectWaitDialog-Info"), //$NON-NLS-1$
										null, true);

							}
						});
					}
					(new Thread() {
						@Override
						public void run() {
							// Runs off the display thread. Sends "..." every 100 ms until the
							// simulator reports it has stopped, then closes the room connection
							// and ports.
							while (NexoSimulator.isRunning()) {
								Communication.send("...");
								try {
									Thread.sleep(100);
								} catch (final InterruptedException e) {
									e.printStackTrace();
								}
							}

							// The room connection is closed only when a room is current.
							if (Home.getCurrentRoom() != null) {
								RoomView.closeCON();
							}

							try {
								// The main port is always closed. The simulator port is closed
								// only when the active session is the demo pair
								// "localhost"/"1024". Any of the four exceptions is printed, and
								// the UI restore below still runs.
								Communication.ClosePort();
								if ((EthPortCommunication.ActDest.equals("localhost")) //$NON-NLS-1$
										&& (EthPortCommunication.ActPass.equals("1024"))) { //$NON-NLS-1$
									NexoSimulator.ClosePort();
								}
							} catch (final IOException e) {
								e.printStackTrace();
							} catch (final NoSuchPortException e) {
								e.printStackTrace();
							} catch (final PortInUseException e) {
								e.printStackTrace();
							} catch (final UnsupportedCommOperationException e) {
								e.printStackTrace();
							}
							// Widget updates must run on the display thread, so the worker hands
							// them over through asyncExec.
							NexoVision.display.asyncExec(new Runnable() {
								@Override
								public void run() {
									NexoVision.B_connect.setImage(new Image(Display.getCurrent(),
											"images/Ikonki_api/rozlacz.png")); //$NON-NLS-1$
									NexoVision.B_connect.setText(NexoVision.I18N_Dictionary.getString("NexoVision-ButtonConnect")); //$NON-NLS-1$

									NexoVision.B_connect.setActive(false);
									NexoVision.addswitchItem.setEnabled(true);
									NexoVision.EnableEditMode(true);
									// The wait dialog exists only when the simulator was running
									// at click time; otherwise it may be null.
									if (NexoVision.disconnectWaitDialog != null) {
										NexoVision.disconnectWaitDialog.close();
									}

									// The parent is re-enabled before closing, and the shellClosed
									// listener then lifts the blackout.
									if (ManageEthWindow.this.shell.getParent() != null) {
										ManageEthWindow.this.shell.getParent().setEnabled(true);
									}
									ManageEthWindow.this.shell.close();

								}
							});
						}
					}).start();
				}
			});
		}
		if (!Communication.isConnected()) {
			this.ip.setEnabled(true);
			this.pass.setEnabled(true);
			this.list.setEnabled(true);
			this.connectButton.setEnabled(true);
		} else {
			// While connected, the fields show the active address and password and are locked, so
			// only disconnect or cancel can be used.
			this.ip.setText(EthPortCommunication.ActDest);
			this.pass.setText(EthPortCommunication.ActPass);
			this.ip.setEnabled(false);
			this.pass.setEnabled(false);
			this.list.setEnabled(false);
		}
		final Button Bcancel = new Button(comp, SWT.PUSH);
		Bcancel.setLayoutData(this.gd1);
		Bcancel.setText(NexoVision.I18N_Dictionary.getString("ManageEthWindow-ButtonCancel")); //$NON-NLS-1$
		// Cancel only closes the shell; re-enabling the parent and lifting the blackout are left
		// to the shellClosed listener.
		Bcancel.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(final SelectionEvent event) {
				ManageEthWindow.this.shell.close();
			}

			@Override
			public void widgetDefaultSelected(final SelectionEvent event) {
			}
		});

		// Auto-connect runs before the shell is opened. connect() may close and dispose the shell,
		// so the listener setup and open() below are guarded by isDisposed(). That close happens
		// before the close listener exists, so the blackout is lifted here.
		if ((!Communication.isConnected()) && (!this.ip.getText().isEmpty()) && (!this.pass.getText().isEmpty()) && auto) {
			this.connect();
			RoomView.BlackOut(false);
		}

		if (!this.shell.isDisposed()) {
			// The listener is registered after any auto-connect. It re-enables the parent and
			// queues the blackout removal on every later close: Cancel, connect(), or the
			// disconnect worker.
			this.shell.addShellListener(new ShellListener() {

				@Override
				public void shellActivated(final ShellEvent event) {
				}

				@Override
				public void shellClosed(final ShellEvent event) {
					if (ManageEthWindow.this.shell.getParent() != null) {
						ManageEthWindow.this.shell.getParent().setEnabled(true);
					}

					NexoVision.display.asyncExec(new Runnable() {
						@Override
						public void run() {
							RoomView.BlackOut(false);
						}
					});
				}

				@Override
				public void shellDeactivated(final ShellEvent event) {
				}

				@Override
				public void shellDeiconified(final ShellEvent event) {
				}

				@Override
				public void shellIconified(final ShellEvent event) {
				}

			});
			// Packs first so the bounds used for centering are final. For example, a 400 px dialog
			// over a 1000 px main shell at x=100 lands at (1000-400)/2+100 = 400.
			this.shell.pack();
			this.shell.setLocation(
					((NexoVision.getShell().getBounds().width - this.shell.getBounds().width) / 2)
							+ NexoVision.getShell().getBounds().x,
					((NexoVision.getShell().getBounds().height - this.shell.getBounds().height) / 2)
							+ NexoVision.getShell().getBounds().y);
			// When the dialog is connected, connectButton is null, so it has no default button.
			this.shell.setDefaultButton(this.connectButton);
			// No event loop runs here, so the constructor returns as soon as the shell is shown.
			this.shell.open();
		}

	}

	/**
	 * Every path ends by re-enabling the parent and closing this dialog. A failed port open shows
	 * an error box first, and a failed ConnectingDialog starts a teardown thread first.
	 */
	private void connect() {
		// The entered values are remembered for the next dialog before any connection is
		// attempted, even if it fails.
		EthPortCommunication.lastIP = this.ip.getText();
		EthPortCommunication.lastPass = this.pass.getText();
		EthPortCommunication.SetupActIPandPass(this.ip.getText(), this.pass.getText());
		// The local simulator is started only for "localhost" and only while its socket is null.
		// It receives whatever password was entered. If opening it fails, the error is printed and
		// the main port open is still attempted.
		if ((EthPortCommunication.ActDest.equals("localhost")) && (NexoSimulator.sock == null)) { //$NON-NLS-1$
			NexoSimulator.SetupActIPandPass(EthPortCommunication.ActDest, EthPortCommunication.ActPass);
			try {
				NexoSimulator.OpenPort();
			} catch (final IOException e) {
				e.printStackTrace();
			} catch (final NoSuchPortException e) {
				e.printStackTrace();
			} catch (final PortInUseException e) {
				e.printStackTrace();
			} catch (final UnsupportedCommOperationException e) {
				e.printStackTrace();
			}

		}
		if (EthPortCommunication.OpenPort()) {
			// The blackout stays on after this method returns. It is lifted by the shellClosed
			// listener, or directly by the constructor on the auto-connect path.
			RoomView.BlackOut(true);
			final ConnectingDialog cd = new ConnectingDialog(this.shell);
			// On success the main window's connect button switches to its connected icon and
			// label, editing and adding switches are disabled, and the current room, if any, is
			// reopened.
			if (cd.open()) {
				NexoVision.B_connect.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/polacz.png")); //$NON-NLS-1$
				NexoVision.B_connect.setText(NexoVision.I18N_Dictionary.getString("NexoVision-ButtonDisconnect")); //$NON-NLS-1$

				NexoVision.B_connect.setActive(true);
				NexoVision.addswitchItem.setEnabled(false);
				NexoVision.EnableEditMode(false);
				if (Home.getCurrentRoom() != null) {
					RoomView.open(Home.getCurrentRoom());
				}
			} else {
				// On failure the simulator is killed and a worker polls every 100 ms until it
				// stops. It then closes the room connection, the main port and the simulator port,
				// the last unconditionally, unlike the disconnect path.
				if (NexoSimulator.isRunning()) {
					System.out.println("!!!DEMO: KILL");
					NexoSimulator.Kill();
				}
				(new Thread() {
					@Override
					public void run() {
						while (NexoSimulator.isRunning()) {
							try {
								Thread.sleep(100);
							} catch (final InterruptedException e) {
								e.printStackTrace();
							}
						}

						if (Home.getCurrentRoom() != null) {
							RoomView.closeCON();
						}

						try {
							Communication.ClosePort();
							NexoSimulator.ClosePort();
						} catch (final IOException e) {
							e.printStackTrace();
						} catch (final NoSuchPortException e) {
							e.printStackTrace();
						} catch (final PortInUseException e) {
							e.printStackTrace();
						} catch (final UnsupportedCommOperationException e) {
							e.printStackTrace();
						}
					}
				}).start();
			}

		} else {
			// MessageBox.open() blocks until the box is dismissed, so the parent is re-enabled and
			// the dialog closed only afterwards. The return skips the common tail below.
			final MessageBox messageBox = new MessageBox(NexoVision.shell, SWT.ICON_ERROR | SWT.YES);
			messageBox.setText(NexoVision.I18N_Dictionary.getString("ManageEthWindow-MessageBoxErr-Title")); //$NON-NLS-1$
			messageBox.setMessage(NexoVision.I18N_Dictionary.getString("ManageEthWindow-MessageBoxErr-Info")); //$NON-NLS-1$

			messageBox.open();
			if (this.shell.getParent() != null) {
				this.shell.getParent().setEnabled(true);
			}
			this.shell.close();
			return;
		}

		// Shared end of both ConnectingDialog outcomes: the teardown thread, if any, is already
		// running while the dialog closes.
		if (this.shell.getParent() != null) {
			this.shell.getParent().setEnabled(true);
		}

		this.shell.close();
	}

}
