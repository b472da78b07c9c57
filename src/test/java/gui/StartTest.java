/*
 * Drives the running application's main window through RunningApp and checks what the sample
 * project shows and how its controls and dialogs behave. Widget work runs inside RunningApp.run,
 * values come back through RunningApp.get, and RunningApp.settle is called after asynchronous
 * steps and before the asserts. Every test shares one started application and the static state of
 * NexoVision, Home, RoomView and EthPortCommunication, so a test that changes such a field
 * restores it in a finally block. The helpers paintsLeavingTheGC and fitsItsText check a control's
 * painting and whether its preferred size can hold its text.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import communication.Communication;
import communication.EthPortCommunication;
import communication.StandIn;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;

import resources.Dimmer;
import resources.Home;
import resources.Partition;
import resources.Polygon;
import resources.Room;
import resources.Switch;

public class StartTest {

	@BeforeClass
	public static void start() throws InterruptedException {
		// Starts the application once for the whole class, so all tests see the same window and
		// the same loaded sample project.
		RunningApp.start();
	}

	@Test
	public void theStartShowsTheWindowWithTheSampleProject() {
		// Checks the sample project's state: group "Parter" is current and holds 2 rooms, the
		// current room has visible switch canvases and exactly 1 polygon, and the connect button
		// is labelled from the dictionary and has a real height.
		RunningApp.run(() -> {
			assertTrue(NexoVision.shell.isVisible());
			assertEquals(4, NexoVision.shell.getMenuBar().getItemCount());
			assertEquals("Parter", Home.getCurrentGroup().getName());
			assertEquals(2, Home.getCurrentGroup().getRoomsInOrder().size());
			assertNotNull(HomeView.getGroupWidgetByName("Parter"));
			Room room = Home.getCurrentRoom();
			assertTrue(room.getSwitches().size() > 0);
			for (Switch s : room.getSwitches().values()) {
				assertTrue(s.getWidget().getCanvas().isVisible());
			}
			assertEquals(1, room.getPolygons().size());
			assertTrue(RoomView.getComposite().getSize().x > 0);
			assertEquals(NexoVision.I18N_Dictionary.getString("NexoVision-ButtonConnect"), NexoVision.B_connect.getText());
			assertTrue(NexoVision.B_connect.getSize().y > 0);
		});
	}

	@Test
	public void theToolbarHandlesCollapseAndReopenTheirToolbars() throws InterruptedException {
		// Records both starting x positions, so the test can check the move relative to wherever
		// the layout put the toolbars.
		int open = RunningApp.get(() -> NexoVision.Toolbar.getBounds().x);
		int closed2 = RunningApp.get(() -> NexoVision.Toolbar2.getBounds().x);
		// The handle is child 0 in Toolbar but child 1 in Toolbar2, and each MouseDown toggles its
		// toolbar.
		RunningApp.run(() -> NexoVision.Toolbar.getChildren()[0].notifyListeners(SWT.MouseDown, new Event()));
		RunningApp.run(() -> NexoVision.Toolbar2.getChildren()[1].notifyListeners(SWT.MouseDown, new Event()));
		// Sleeps outside the display thread so the move has time to finish, then settles before
		// the positions are read.
		Thread.sleep(600);
		RunningApp.settle();
		// Each collapsed toolbar sits 240 - 27 = 213 px to the right, so a start at x 500 gives
		// 713. The second pair of clicks must bring both back exactly to where they started.
		assertEquals(open + 240 - 27, (int) RunningApp.get(() -> NexoVision.Toolbar.getBounds().x));
		assertEquals(closed2 + 240 - 27, (int) RunningApp.get(() -> NexoVision.Toolbar2.getBounds().x));
		RunningApp.run(() -> NexoVision.Toolbar.getChildren()[0].notifyListeners(SWT.MouseDown, new Event()));
		RunningApp.run(() -> NexoVision.Toolbar2.getChildren()[1].notifyListeners(SWT.MouseDown, new Event()));
		Thread.sleep(600);
		RunningApp.settle();
		assertEquals(open, (int) RunningApp.get(() -> NexoVision.Toolbar.getBounds().x));
		assertEquals(closed2, (int) RunningApp.get(() -> NexoVision.Toolbar2.getBounds().x));
	}

	@Test
	public void theConnectButtonWithAStoredAddressThatCannotBeReachedLiftsTheBlackout() throws InterruptedException {
		// The stored address and password are static and later tests use them, so they are saved
		// here and put back in the finally block.
		String ip = EthPortCommunication.lastIP;
		String pass = EthPortCommunication.lastPass;
		try {
			RunningApp.run(() -> {
				Communication.setType(1);
				// Nothing is expected to listen on port 1 of the loopback address, so the connect
				// attempt fails.
				EthPortCommunication.lastIP = "127.0.0.1:1";
				EthPortCommunication.lastPass = "1234";
				// Registered before the click, so the error box that appears after the failure
				// gets its button pressed.
				RunningApp.answerYes(NexoVision.shell); // the error box's only button
				NexoVision.B_connect.notifyListeners(SWT.MouseUp, new Event());
			});
			RunningApp.settle();
			// After the failed connect, the room view must no longer be blacked out.
			assertFalse(RunningApp.get(() -> RoomView.Blackout));
		} finally {
			EthPortCommunication.lastIP = ip;
			EthPortCommunication.lastPass = pass;
		}
	}

	/**
	 * Repaints c, working off the display's events until the paint came; true when a listener
	 * after c's own got a paint GC still usable. Runs on the display thread.
	 */
	static boolean paintsLeavingTheGC(Control c) {
		// Uses a one-element array because the lambda cannot assign a local variable. Null means
		// no paint has arrived yet.
		Boolean[] usable = { null };
		// Added after the control's own listeners, so it runs after them. It sees isDisposed true
		// if one of them disposed the GC.
		PaintListener after = e -> usable[0] = !e.gc.isDisposed();
		c.addPaintListener(after);
		c.redraw();
		// The 3 s cap keeps a control that never paints from hanging the test. In that case usable
		// stays null and the method returns false.
		long end = System.currentTimeMillis() + 3000;
		while (usable[0] == null && System.currentTimeMillis() < end) {
			c.getDisplay().readAndDispatch();
		}
		// Removed so that later repaints of the same control are not recorded.
		c.removePaintListener(after);
		return Boolean.TRUE.equals(usable[0]);
	}

	/**
	 * Measures the text with the control's own font and compares it with the control's preferred
	 * size. Both width and height must be at least the text extent. The temporary GC is disposed
	 * as soon as it has measured.
	 */
	private static boolean fitsItsText(Control c, String text) {
		GC gc = new GC(c);
		gc.setFont(c.getFont());
		Point extent = gc.stringExtent(text);
		gc.dispose();
		Point size = c.computeSize(SWT.DEFAULT, SWT.DEFAULT);
		return size.x >= extent.x && size.y >= extent.y;
	}

	@Test
	public void theWindowsDrawnControlsLeaveThePaintGCToTheToolkitAndFitTheirText() {
		// Covers each custom-drawn control of the main window: the connect button, a toolbar
		// handle, the active group tab and the "Kuchnia" room tile of group "Parter".
		RunningApp.run(() -> {
			assertTrue(paintsLeavingTheGC(NexoVision.B_connect));
			assertTrue(fitsItsText(NexoVision.B_connect, NexoVision.B_connect.getText()));
			assertTrue(paintsLeavingTheGC(NexoVision.Toolbar.getChildren()[0]));
			assertTrue(paintsLeavingTheGC(HomeView.widget.getActiveTab()));
			assertTrue(paintsLeavingTheGC(HomeView.getGroupWidgetByName("Parter").getSRV().roomTiles.get("Kuchnia")));
		});
	}

	@Test
	public void theSplashScreenPaintsAndCloses() {
		boolean[] painted = { false };
		RunningApp.run(() -> {
			SplashScreenDialog splash = new SplashScreenDialog(NexoVision.shell);
			// The timer is set before open, so it fires while the splash is showing. It finds the
			// splash by its title, checks its paint and then closes it.
			NexoVision.display.timerExec(500, () -> {
				for (Shell s : NexoVision.display.getShells()) {
					if (s.getText().equals(RunningApp.text("SplashScreenDialog-Title"))) {
						painted[0] = paintsLeavingTheGC(s);
					}
				}
				splash.close();
			});
			splash.open("", "", null, true);
		});
		assertTrue(painted[0]);
		// Closing the splash must leave the main shell enabled again.
		assertTrue(RunningApp.get(() -> NexoVision.shell.isEnabled()));
	}

	@Test
	public void theOtherButtonStylesFitTheirTextAndPaintWithNoText() {
		RunningApp.run(() -> {
			// A temporary child shell hosts the two button styles and is disposed in the finally
			// block whatever happens.
			Shell window = new Shell(NexoVision.shell);
			window.setSize(300, 100);
			window.open();
			try {
				String text = RunningApp.text("SwitchProjectDialog-ButtonExitDiscard");
				StyledButton2 button2 = new StyledButton2(window, SWT.PUSH);
				StyledButton3 button3 = new StyledButton3(window, SWT.PUSH);
				button2.setBounds(0, 0, 200, 32);
				button3.setBounds(0, 40, 200, 32);
				button2.setText(text);
				button3.setText(text);
				assertTrue(fitsItsText(button2, text));
				assertTrue(fitsItsText(button3, text));
				assertTrue(paintsLeavingTheGC(button2));
				assertTrue(paintsLeavingTheGC(button3));
				// Null text is a separate case. Both buttons must still paint without disposing
				// the GC.
				button2.setText(null);
				button3.setText(null);
				assertTrue(paintsLeavingTheGC(button2));
				assertTrue(paintsLeavingTheGC(button3));
			} finally {
				window.dispose();
			}
		});
	}

	/**
	 * When a window shows the button with this key's text: notes whether the window paints leaving
	 * the GC, then presses the button.
	 */
	private static void checkThenPress(Map<String, Boolean> painted, String window, String buttonKey) {
		// The check is registered before the caller opens the window, so it is in place when the
		// window shows the button's text.
		RunningApp.onWindow(RunningApp.text(buttonKey), w -> painted.put(window, paintsLeavingTheGC(w)));
	}

	private static void waitForCheck(Map<String, Boolean> painted, String window) throws InterruptedException {
		// Polls for up to 100 × 100 ms = 10 s. It returns even when the entry never appears, so
		// the final map comparison reports the missing window.
		for (int i = 0; i < 100 && !painted.containsKey(window); i++) {
			Thread.sleep(100);
		}
		RunningApp.settle();
	}

	@Test
	public void theDialogsLeaveThePaintGCToTheToolkit() throws Exception {
		// Synchronized because the display thread writes entries while the test thread polls them.
		// Sorted so that it compares equal to the sorted expected map.
		Map<String, Boolean> painted = Collections.synchronizedMap(new TreeMap<>());
		// Options is the third menu of the menu bar. Its item 1 opens the settings window, its
		// item 0 the connection window, and the fourth menu bar item opens the about window.
		Menu options = RunningApp.get(() -> NexoVision.shell.getMenuBar().getItem(2).getMenu());
		RunningApp.run(() -> {
			checkThenPress(painted, "AboutWindow", "AboutWindow-ButtonClose");
			NexoVision.shell.getMenuBar().getItem(3).notifyListeners(SWT.Selection, new Event());
			checkThenPress(painted, "ManageSettingsWindow", "ManageSettingsWindow-ButtonCancel");
			options.getItem(1).notifyListeners(SWT.Selection, new Event());
		});
		waitForCheck(painted, "ManageSettingsWindow");

		// the connection window's Connect, to a unit that refuses the password
		int type = Communication.getType();
		String ip = EthPortCommunication.lastIP;
		String pass = EthPortCommunication.lastPass;
		// The StandIn unit expects password "1234" while the client sends "4321", so login is
		// refused and the ConnectingDialog appears. Try-with-resources stops the unit.
		try (StandIn unit = new StandIn("--password", "1234")) {
			RunningApp.run(() -> {
				Communication.setType(1);
				EthPortCommunication.lastIP = "127.0.0.1:" + unit.port;
				EthPortCommunication.lastPass = "4321";
				// The ConnectingDialog check is registered before ManageEthWindow's, so both are
				// ready when Connect in the connection window leads to the connecting dialog.
				checkThenPress(painted, "ConnectingDialog", "ConnectingDialog-ButtonOK");
				checkThenPress(painted, "ManageEthWindow", "ManageEthWindow-ButtonConnect");
				options.getItem(0).notifyListeners(SWT.Selection, new Event());
			});
			waitForCheck(painted, "ConnectingDialog");
			Thread.sleep(1000); // while the window lets go of the port
		} finally {
			// Closes the port and restores the connection type, address and password even when a
			// check failed.
			Communication.ClosePort();
			Communication.setType(type);
			EthPortCommunication.lastIP = ip;
			EthPortCommunication.lastPass = pass;
		}

		try {
			RunningApp.run(() -> {
				checkThenPress(painted, "ManagePolygonWindow", "ManagePolygonWindow-ButtonCancel");
				RoomView.BlackOut(true);
				new ManagePolygonWindow(-1, new Polygon(), false, null);
			});
			waitForCheck(painted, "ManagePolygonWindow");
			RunningApp.run(() -> {
				Room room = Home.getCurrentRoom();
				for (Switch s : room.getSwitches().values()) {
					// Selects every switch of the room, so the multi-switch window opens with all
					// of them.
					s.getWidget().setSelection(true);
				}
				checkThenPress(painted, "ManageMultiSwitchWindow", "ManageMultiSwitchWindow-ButtonCancel");
				new ManageMultiSwitchWindow(room.getSwitches().values().iterator().next(), true, new Point(100, 100));
			});
			waitForCheck(painted, "ManageMultiSwitchWindow");
			RunningApp.run(() -> {
				// as a click on a dimmer asks for its value
				checkThenPress(painted, "InputDialog2", "InputDialog2-ButtonCancel");
				new Dimmer().getParams(50);
				// as a scene asks for a partition's code
				Partition alarm = new Partition();
				// Adds a Partition to the current room. This changes the sample project, which is
				// why the finally block reopens it.
				alarm.setSource("alarm_parter");
				alarm.setName("Alarm");
				Home.getCurrentRoom().addSwitch(alarm);
				checkThenPress(painted, "InputNumericDialog", "InputNumericDialog-ButtonCancel");
				alarm.getAdvancedActionParams(0);
				// as a room change shows it
				String title = RunningApp.text("RoomView-switchingRoomWaitDialog-Title");
				WaitDialog wait = new WaitDialog(NexoVision.shell);
				NexoVision.display.timerExec(500, () -> {
					for (Shell s : NexoVision.display.getShells()) {
						if (title.equals(s.getText())) {
							painted.put("WaitDialog", paintsLeavingTheGC(s));
						}
					}
					wait.close();
				});
				// The room view is blacked out only while the wait dialog is open, the same way a
				// room change shows it.
				RoomView.BlackOut(true);
				wait.open(title, RunningApp.text("RoomView-switchingRoomWaitDialog-Info"), null, true);
				RoomView.BlackOut(false);
				painted.put("SwitchWidget", paintsLeavingTheGC(Home.getCurrentRoom().getSwitches().get("Światło").getWidget().getCanvas()));
			});
		} finally {
			// Reloads the sample project, which this test changed with selections and an added
			// partition, so later tests start from the same data.
			RunningApp.reopenSample();
		}
		Map<String, Boolean> all = new TreeMap<>();
		// Expects all ten windows to be present and each to leave the GC usable. Comparing whole
		// maps reports a missing window and a failed check in one message.
		for (String window : new String[] {"AboutWindow", "ConnectingDialog", "InputDialog2", "InputNumericDialog",
			"ManageEthWindow", "ManageMultiSwitchWindow", "ManagePolygonWindow", "ManageSettingsWindow", "SwitchWidget",
			"WaitDialog"}) {
			all.put(window, true);
		}
		assertEquals(all, new TreeMap<>(painted));
		// After every dialog has closed, the main shell must be enabled again.
		assertTrue(RunningApp.get(() -> NexoVision.shell.isEnabled()));
	}
}
