package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import communication.Communication;
import communication.StandIn;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Event;
import org.junit.Test;

import resources.Home;
import resources.Output;

/** Connected to the stand-in: the room's sync thread shows states, a click operates a switch. */
public class LiveStatesTest {

	private static int lightState() {
		return RunningApp.get(() -> ((Output) Home.getCurrentRoom().getSwitches().get("Światło")).getLastState(0));
	}

	private static void waitForLight(int state) throws InterruptedException {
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
				RoomView.getComposite().notifyListeners(SWT.MouseUp, click);
			});
			waitForLight(2);
			assertEquals("off after the click", 2, lightState());
		} finally {
			RunningApp.run(() -> RoomView.closeCON());
			Communication.ClosePort();
		}
	}
}
