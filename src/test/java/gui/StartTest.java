package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import communication.Communication;
import communication.EthPortCommunication;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Event;
import org.junit.BeforeClass;
import org.junit.Test;

import resources.Home;
import resources.Room;
import resources.Switch;

public class StartTest {

	@BeforeClass
	public static void start() throws InterruptedException {
		RunningApp.start();
	}

	@Test
	public void theStartShowsTheWindowWithTheSampleProject() {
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
		int open = RunningApp.get(() -> NexoVision.Toolbar.getBounds().x);
		int closed2 = RunningApp.get(() -> NexoVision.Toolbar2.getBounds().x);
		RunningApp.run(() -> NexoVision.Toolbar.getChildren()[0].notifyListeners(SWT.MouseDown, new Event()));
		RunningApp.run(() -> NexoVision.Toolbar2.getChildren()[1].notifyListeners(SWT.MouseDown, new Event()));
		Thread.sleep(600);
		RunningApp.settle();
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
		String ip = EthPortCommunication.lastIP;
		String pass = EthPortCommunication.lastPass;
		try {
			RunningApp.run(() -> {
				Communication.setType(1);
				EthPortCommunication.lastIP = "127.0.0.1:1";
				EthPortCommunication.lastPass = "1234";
				RunningApp.answerYes(NexoVision.shell); // the error box's only button
				NexoVision.B_connect.notifyListeners(SWT.MouseUp, new Event());
			});
			RunningApp.settle();
			assertFalse(RunningApp.get(() -> RoomView.Blackout));
		} finally {
			EthPortCommunication.lastIP = ip;
			EthPortCommunication.lastPass = pass;
		}
	}
}
