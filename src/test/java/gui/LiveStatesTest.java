/*
 * Checks the room view and its dialogs with the app running, partly while connected to a StandIn
 * unit. The connected tests set Communication.isAuthorized from StandIn.connect's login and open a
 * room; the first then polls the light's state every 100 ms for up to five seconds while the sync
 * thread updates it. Connected tests close the room's connection and the port in finally. The
 * others drive the value and thermostat dialogs through onWindow and check what getParams and
 * getParams2 return.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import communication.Communication;
import communication.StandIn;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.Test;

import resources.Dimmer;
import resources.Home;
import resources.Output;
import resources.Thermostat;

/** Connected to the stand-in: the room's sync thread shows states, a click operates a switch. */
public class LiveStatesTest {

	private static int lightState() {
		// Reads the light's last state on the SWT thread; the asserts below treat 1 as on and 2 as
		// off.
		return RunningApp.get(() -> ((Output) Home.getCurrentRoom().getSwitches().get("Światło")).getLastState(0));
	}

	private static void waitForLight(int state) throws InterruptedException {
		// Returns once the state matches or after 50 tries, about five seconds; the caller's
		// assert then reports a timeout.
		for (int i = 0; i < 50 && lightState() != state; i++) {
			Thread.sleep(100);
		}
	}

	@Test
	public void theSyncThreadShowsTheStateAndAClickSwitchesTheOutput() throws Exception {
		RunningApp.start();
		try (StandIn unit = new StandIn("--password", "1234", "swiatlo_kuchnia=1", "czujka_kuchnia=0")) {
			// as ConnectingDialog and ManageEthWindow connect
			Communication.isAuthorized = unit.connect(false, "1234");
			assertTrue(Communication.CheckConnection());
			RunningApp.run(() -> RoomView.open(Home.getCurrentRoom()));
			waitForLight(1);
			assertEquals("on", 1, lightState());

			RunningApp.run(() -> {
				Rectangle at = Home.getCurrentRoom().getSwitches().get("Światło").getWidget().getCanvas().getBounds();
				Event click = new Event();
				click.button = 1;
				click.x = at.x + at.width / 2;
				click.y = at.y + at.height / 2;
				// A left click's MouseUp at the middle of the light's canvas, sent to the room
				// view, switches it from 1 to 2.
				RoomView.getComposite().notifyListeners(SWT.MouseUp, click);
			});
			waitForLight(2);
			assertEquals("off after the click", 2, lightState());
		} finally {
			RunningApp.run(() -> RoomView.closeCON());
			Communication.ClosePort();
		}
	}

	@Test
	public void theValueDialogsOkStaysDisabledWhileTheTextIsNotANumber() throws Exception {
		RunningApp.start();
		String ok = NexoVision.I18N_Dictionary.getString("InputDialog2-ButtonOK");
		List<Boolean> okEnabled = new ArrayList<>();
		RunningApp.run(() -> {
			RunningApp.onWindow(ok, dialog -> {
				Button button = RunningApp.find(dialog, Button.class, b -> ok.equals(b.getText()));
				// The field starts at the 50 passed to getParams; 'abc' must disable OK, a return
				// key must not close the dialog, and '40' enables OK again, giving false, true,
				// true.
				RunningApp.type(dialog, "50", "abc");
				okEnabled.add(button.getEnabled());
				Event returnKey = new Event();
				returnKey.keyCode = SWT.CR;
				RunningApp.find(dialog, Text.class, t -> "abc".equals(t.getText())).notifyListeners(SWT.KeyDown, returnKey);
				okEnabled.add(!dialog.isDisposed());
				RunningApp.type(dialog, "abc", "40");
				okEnabled.add(button.getEnabled());
			});
			// as a click on a dimmer asks for its value
			assertEquals(40, new Dimmer().getParams(50));
			RoomView.BlackOut(false);
		});
		assertEquals(List.of(false, true, true), okEnabled);
	}

	@Test
	public void aThermostatReplyWithoutDigitsShowsNoReading() throws Exception {
		RunningApp.start();
		RunningApp.run(() -> {
			Thermostat heating = new Thermostat();
			// 21.5 degrees, active and on
			heating.update(Integer.toString((215 << 16) + 0x0101), false);
			assertEquals("21.5 st.C", heating.getInfo());
			// A reply of only '-' has no digits, so the reading becomes null.
			heating.update("-", false);
			assertNull(heating.getInfo());
		});
	}

	@Test
	public void theBlindAndOutputDialogsFreeTheirImagesAndTheCommandLockKeepsOnePermit() throws Exception {
		RunningApp.start();
		try (StandIn unit = new StandIn("--password", "1234", "roleta_salon=0", "swiatlo_salon=0")) {
			Communication.isAuthorized = unit.connect(false, "1234");
			assertTrue(Communication.CheckConnection());
			RunningApp.run(() -> RoomView.change(Home.getGroups().get("Parter").getRooms().get("Salon")));
			RunningApp.settle();
			// Each row holds the switch name, the dialog button whose text identifies the window,
			// and the dialog class whose undisposed resources are counted.
			String[][] operations = { { "Roleta", "BlindDialog-ButtonStop", "gui.BlindDialog" },
				{ "Światło", "OutputDialog-ButtonOn", "gui.OutputDialog" } };
			for (String[] operation : operations) {
				// a right click opens the dialog with its arrow beside the switch
				assertEquals(operation[2], 0, RunningApp.undisposed(operation[2], () -> RunningApp.run(() -> {
					Rectangle at = Home.getCurrentRoom().getSwitches().get(operation[0]).getWidget().getCanvas().getBounds();
					Event click = new Event();
					// Button 3 is the right mouse button.
					click.button = 3;
					click.x = at.x + at.width / 2;
					click.y = at.y + at.height / 2;
					RunningApp.onWindow(RunningApp.text(operation[1]), w -> w.update());
					RoomView.getComposite().notifyListeners(SWT.MouseUp, click);
				})));
			}
			RunningApp.run(() -> RoomView.closeCON());
			// Gives any polling thread a second after the close to release the lock before the
			// permits are counted.
			Thread.sleep(1000);
			assertEquals(1, Communication.CMD_SEM.availablePermits());
		} finally {
			RunningApp.run(() -> RoomView.closeCON());
			Communication.ClosePort();
			RunningApp.reopenSample();
		}
	}

	private static void wheelUp(Shell dialog) {
		Event wheel = new Event();
		// A count of 3 is taken as one step up: the dimmer goes from 50 to 51, and the thermostat
		// from 21.0 to 21.1, which is 211 * 256 + 255 = 54271.
		wheel.count = 3;
		RunningApp.find(dialog, Scale.class, c -> true).notifyListeners(SWT.MouseWheel, wheel);
	}

	@Test
	public void theWheelOverTheScaleChangesTheValueThatTheDialogsReturn() throws Exception {
		RunningApp.start();
		RunningApp.run(() -> {
			RunningApp.onWindow(RunningApp.text("InputDialog2-ButtonOK"), LiveStatesTest::wheelUp);
			// as a click on a dimmer asks for its value
			assertEquals(51, new Dimmer().getParams(50));
			RunningApp.onWindow(RunningApp.text("ThermostatDialog-ButtonSet"), LiveStatesTest::wheelUp);
			// 21.1 degrees: 211 << 8 with 255 in the low byte
			assertEquals("" + (211 * 256 + 255), new Thermostat().getParams2(16, 28, 21));
			RoomView.BlackOut(false);
		});
	}

	@Test
	public void theThermostatDialogStaysOpenWhileItsTextIsNotANumber() throws Exception {
		RunningApp.start();
		String set = RunningApp.text("ThermostatDialog-ButtonSet");
		List<Boolean> open = new ArrayList<>();
		RunningApp.run(() -> {
			RunningApp.onWindow(set, dialog -> {
				// 'abc' replaces 21.0; neither the set button nor return closes the dialog, then
				// 22.5 gives 225 * 256 + 255 = 57855.
				RunningApp.type(dialog, "21.0", "abc");
				RunningApp.find(dialog, Button.class, b -> set.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
				open.add(!dialog.isDisposed());
				Event returnKey = new Event();
				returnKey.keyCode = SWT.CR;
				RunningApp.find(dialog, Text.class, t -> "abc".equals(t.getText())).notifyListeners(SWT.KeyDown, returnKey);
				open.add(!dialog.isDisposed());
				RunningApp.type(dialog, "abc", "22.5");
			});
			assertEquals("" + (225 * 256 + 255), new Thermostat().getParams2(16, 28, 21));
			RoomView.BlackOut(false);
		});
		assertEquals(List.of(true, true), open);
	}
}
