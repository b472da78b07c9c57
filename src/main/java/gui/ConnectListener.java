/*
 * Toggles the connection when the connect button is released. For a serial link it opens or closes
 * the configured port. For the other link type it either shows the network setup window or closes
 * an open connection, stopping the simulator first when it runs. Connection state lives in static
 * fields of the communication classes and is read through isConnected. After each change the
 * button's image, text and active flag and the edit mode are set to match. In every disconnect
 * path RoomView.closeCON runs before the port is closed.
 */
package gui;

import communication.CommPortCommunication;
import communication.Communication;
import communication.EthPortCommunication;

import demo.NexoSimulator;

import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import java.io.IOException;
import java.util.ArrayList;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

import resources.Home;

class ConnectListener implements MouseListener {
    final private ConnectControls outer;

    ConnectListener(ConnectControls controlsOb) {
        outer = controlsOb;
    }

    /**
     * Only the release of the button acts, and a disabled button makes the click do nothing.
     */
    public void mouseUp(MouseEvent arg0) {
        if (!NexoVision.B_connect.isEnabled())
            return;
        // type 0: serial port connection
        if (Communication.getType() == 0) {
            if (!CommPortCommunication.isConnected()) {
                ArrayList<CommPortIdentifier> pList = CommPortCommunication.GetPortList();
                // An empty port list ends the serial branch with no window, no state change and no
                // reopening of the room view.
                if (pList.size() > 0) {
                    // A stored default port name is needed to connect directly; a null or empty
                    // name sends the user to the port manager window instead.
                    if (CommPortCommunication.defaultPortName != null && CommPortCommunication.defaultPortName.length() > 0) {
                        CommPortCommunication.SetupPort(CommPortCommunication.defaultPortName);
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
                        } catch (NullPointerException e) {
                            // A NullPointerException is the one failure that aborts: the screen is
                            // blacked out, the port manager opens and the method returns before
                            // the connecting dialog. The checked exceptions are only printed, so
                            // the dialog still opens after them.
                            e.printStackTrace();
                            RoomView.BlackOut(true);
                            new ManageCommWindow(NexoVision.shell);
                            return;
                        }
                        // The dialog's result decides the outcome: true keeps the connection and
                        // gives the button its disconnect text, while false closes the room's
                        // connection view and then the port.
                        ConnectingDialog cd = new ConnectingDialog(NexoVision.shell);
                        RoomView.BlackOut(true);
                        if (cd.open()) {
                            NexoVision.B_connect.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/polacz.png"));
                            NexoVision.B_connect.setText(NexoVision.I18N_Dictionary.getString("NexoVision-ButtonDisconnect"));
                            NexoVision.B_connect.setActive(true);
                            // Edit mode is turned off only when the port reports connected, so a
                            // true result without a live port leaves editing on.
                            if (CommPortCommunication.isConnected())
                                NexoVision.EnableEditMode(false);
                        } else {
                            if (Home.getCurrentRoom() != null)
                                RoomView.closeCON();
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
                    } else {
                        RoomView.BlackOut(true);
                        new ManageCommWindow(NexoVision.shell);
                    }
                    // After connecting, failing or going to the port manager, the current room, if
                    // any, is reopened.
                    if (Home.getCurrentRoom() != null)
                        RoomView.open(Home.getCurrentRoom());
                }
            } else {
                // To disconnect, the room's connection view is closed before the port. Every
                // exception from closing is only printed, so the button still returns to its
                // connect image and text and edit mode is re-enabled.
                if (Home.getCurrentRoom() != null)
                    RoomView.closeCON();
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
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
                NexoVision.B_connect.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/rozlacz.png"));
                NexoVision.B_connect.setText(NexoVision.I18N_Dictionary.getString("NexoVision-ButtonConnect"));
                NexoVision.B_connect.setActive(false); NexoVision.EnableEditMode(true);
            }
        } else {
            if (!EthPortCommunication.isConnected()) {
                // When not connected over the network, the screen is blacked out, the network
                // setup window opens and forceFocus is then called on the main shell.
                RoomView.BlackOut(true); new ManageEthWindow(NexoVision.shell, true); NexoVision.shell.forceFocus();
            } else {
                // A running simulator is killed first, and a wait dialog is queued on the UI
                // thread. The dialog is kept in NexoVision.disconnectWaitDialog so the closing
                // thread can dismiss it.
                if (NexoSimulator.isRunning()) {
                    System.out.println("DEMO: KILL");
                    NexoSimulator.Kill();
                    NexoVision.display.asyncExec(new Runnable() {
                        public void run() {
                            RoomView.BlackOut(true);
                            NexoVision.disconnectWaitDialog = new WaitDialog(NexoVision.shell);
                            NexoVision.disconnectWaitDialog.open(NexoVision.I18N_Dictionary.getString("NexoVision-disconnectWaitDialog-Title"),
                                                                 NexoVision.I18N_Dictionary.getString("NexoVision-disconnectWaitDialog-Info"), null, true);
                        }
                    });
                }
                // Closing runs on its own thread so the UI thread isn't held while the loop waits.
                // The loop checks isRunning every 100 ms and sends one message per pass, so with
                // no simulator running it closes at once.
                new Thread() {
                    public void run() {
                        // keep sending until the simulator has shut down
                        while (NexoSimulator.isRunning()) {
                            Communication.send("...");
                            try {
                                sleep(100);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                        if (Home.getCurrentRoom() != null)
                            RoomView.closeCON();
                        try {
                            Communication.ClosePort();
                            // The simulator's own port is closed only when ActDest is localhost
                            // and ActPass is 1024; the same test decides below whether the
                            // blackout is lifted.
                            if (EthPortCommunication.ActDest.equals("localhost") &&
                                EthPortCommunication.ActPass.equals("1024"))
                                NexoSimulator.ClosePort();
                        } catch (IOException e) {
                            e.printStackTrace();
                        } catch (NoSuchPortException e) {
                            e.printStackTrace();
                        } catch (PortInUseException e) {
                            e.printStackTrace();
                        } catch (UnsupportedCommOperationException e) {
                            e.printStackTrace();
                        }
                        // Widget changes go back through asyncExec because SWT widgets may only be
                        // touched from the display thread. The wait dialog is closed only if one
                        // was ever created.
                        NexoVision.display.asyncExec(new Runnable() {
                            public void run() {
                                NexoVision.B_connect.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/rozlacz.png"));
                                NexoVision.B_connect.setText(NexoVision.I18N_Dictionary.getString("NexoVision-ButtonConnect"));
                                NexoVision.B_connect.setActive(false);
                                NexoVision.EnableEditMode(true);
                                if(NexoVision.disconnectWaitDialog!=null)
                                	NexoVision.disconnectWaitDialog.close();
                                if (EthPortCommunication.ActDest.equals("localhost") &&
                                    EthPortCommunication.ActPass.equals("1024"))
                                    RoomView.BlackOut(false);
                            }
                        });
                    }
                }.start();
            }
        }
    }

    public void mouseDown(MouseEvent arg0) {
    }

    public void mouseDoubleClick(MouseEvent arg0) {
    }
}
