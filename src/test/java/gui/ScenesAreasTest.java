/*
 * Drives the scene widget, linked areas and several dialogs of the running program by sending
 * mouse events straight to the room view's composite and by queuing button presses for windows
 * about to open. Scenes are made by dragging a switch into the scene widget and naming them. They
 * are checked for their stored actions and, with a StandIn unit connected, for what they send.
 * Other tests check painting and that images, fonts and colours are disposed, reading private
 * fields by reflection. After each test any open scene widget is cancelled and the sample shown
 * again, since every test shares one running program.
 */
package gui;

import static gui.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import communication.Communication;
import communication.StandIn;

import java.util.ArrayList;
import java.util.List;

import misc.InPolygon;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import resources.Home;
import resources.Partition;
import resources.Polygon;
import resources.Scene;
import resources.Switch;
import java.lang.reflect.Field;

public class ScenesAreasTest {

	@BeforeClass
	public static void start() throws InterruptedException {
		RunningApp.start();
	}

	@After
	public void showTheSampleAgain() throws InterruptedException {
		// An open scene widget is cancelled first, so it does not carry into the next test across
		// the sample reload.
		RunningApp.run(() -> {
			if (RoomView.MSW != null) {
				RoomView.MSW.B_Cancel.notifyListeners(SWT.Selection, new Event());
			}
		});
		RunningApp.reopenSample();
	}

	/**
	 * Sends the event straight to the room view's composite, so coordinates are in that
	 * composite's space and no real pointer moves; listeners run at once, so the caller must be on
	 * the display thread.
	 */
	private static void mouse(int type, int button, Point at) {
		Event e = new Event();
		e.button = button;
		e.x = at.x;
		e.y = at.y;
		RoomView.getComposite().notifyListeners(type, e);
	}

	/**
	 * Halves round down: (10, 20, 31, 41) gives (25, 40).
	 */
	private static Point centre(Rectangle r) {
		return new Point(r.x + r.width / 2, r.y + r.height / 2);
	}

	/**
	 * Fires the add scene item and lets the widget finish opening, after which RoomView.MSW holds
	 * it.
	 */
	private static void openSceneWidget() throws InterruptedException {
		RunningApp.run(() -> NexoVision.addsceneItem.notifyListeners(SWT.Selection, new Event()));
		RunningApp.settle();
	}

	@Test
	public void aSwitchDroppedInTheSceneWidgetMakesASceneThatIsSentWhenConnected() throws Exception {
		openSceneWidget();
		RunningApp.run(() -> {
			Switch light = Home.getCurrentRoom().getSwitches().get("Światło");
			// Queued before the drag, so the On button of the output dialog is pressed when it
			// shows; the scene's action below ends with state 1.
			RunningApp.onWindow(text("OutputDialog-ButtonOn"), null);
			// Press on the light, move over the scene widget and release there, the drag a user
			// makes.
			mouse(SWT.MouseDown, 1, centre(light.getWidget().getCanvas().getBounds()));
			mouse(SWT.MouseMove, 1, centre(RoomView.MSW.getCanvas().getBounds()));
			mouse(SWT.MouseUp, 1, centre(RoomView.MSW.getCanvas().getBounds()));
		});
		RunningApp.settle();
		RunningApp.run(() -> {
			assertEquals(1, RoomView.MSW.getSwitches().size());
			// The name dialog's empty text field gets Wieczór before its Add button is pressed.
			RunningApp.onWindow(text("ManageSwitchWindow-ButtonAdd"), w -> RunningApp.type(w, "", "Wieczór"));
			RoomView.MSW.B_CreateScene.notifyListeners(SWT.Selection, new Event());
		});
		RunningApp.settle();
		Scene scene = RunningApp.get(() -> (Scene) Home.getCurrentRoom().getSwitches().get("Wieczór"));
		assertEquals(List.of("system C 'swiatlo_kuchnia' 1"), scene.getActions());
		assertNull(RoomView.MSW);

		// The unit starts with password 1234 and the light at 0; try-with-resources closes it, and
		// finally closes the port even when an assert fails.
		try (StandIn unit = new StandIn("--password", "1234", "swiatlo_kuchnia=0")) {
			assertTrue(unit.connect(false, "1234"));
			assertTrue(Communication.CheckConnection());
			// A release on the scene's widget runs the scene, after which the unit reports the
			// light at 1.
			RunningApp.run(() -> mouse(SWT.MouseUp, 1, centre(scene.getWidget().getCanvas().getBounds())));
			assertEquals("CMD OK", StandIn.ask("system C 'swiatlo_kuchnia'?"));
			assertEquals("~00000000:swiatlo_kuchnia 1", StandIn.ask("get"));
		} finally {
			Communication.ClosePort();
		}
	}

	@Test
	public void theSceneWidgetStaysOnTopOfTheSwitchesAfterARoomChange() throws InterruptedException {
		openSceneWidget();
		RunningApp.run(() -> RoomView.change(Home.getCurrentRoom()));
		RunningApp.settle();
		RunningApp.run(() -> {
			Rectangle light = Home.getCurrentRoom().getSwitches().get("Światło").getWidget().getCanvas().getBounds();
			// The widget's corner goes 10 pixels up and left of the light's corner, so the widget
			// covers the light's centre.
			RoomView.MSW.setLocation(light.x - 10, light.y - 10);
			mouse(SWT.MouseDown, 1, centre(light));
			assertNull("the press takes the scene widget, not the switch under it", Home.getCurrentSwitch());
			mouse(SWT.MouseUp, 1, centre(light));
		});
	}

	@Test
	public void aClickInAnAreaLeadsToItsLinkedRoom() throws InterruptedException {
		ArrayList<Point> square = new ArrayList<>(List.of(new Point(100, 100), new Point(300, 100), new Point(300, 300),
			new Point(100, 300)));
		// In the 200 by 200 square, (200, 200) is inside and (350, 200) lies right of the edge at
		// x = 300.
		assertTrue(InPolygon.check(new Point(200, 200), square));
		assertFalse(InPolygon.check(new Point(350, 200), square));
		RunningApp.run(() -> {
			assertEquals("Kuchnia", Home.getCurrentRoom().getName());
			Polygon toTheLivingRoom = Home.getCurrentRoom().getPolygons().get(0);
			Point c = toTheLivingRoom.getCenter();
			// The area's centre is mapped to the room view's coordinates before the release is
			// sent there.
			mouse(SWT.MouseUp, 1, RoomView.transformPoligonXYCoordinates(c.x, c.y));
		});
		RunningApp.settle();
		assertEquals("Salon", RunningApp.get(() -> Home.getCurrentRoom().getName()));
	}

	@Test
	public void theAboutWindowShowsTheProgramAndCloses() throws InterruptedException {
		List<String> shown = new ArrayList<>();
		// The Close button's fill callback records the label holding 5.8.20, so a single entry
		// shows the window appeared, showed the text and was closed.
		RunningApp.run(() -> {
			RunningApp.onWindow(text("AboutWindow-ButtonClose"), w -> shown.add(RunningApp.find(w, Label.class,
				l -> l.getText().contains("5.8.20")).getText()));
			RoomView.BlackOut(true);
			new AboutWindow(NexoVision.shell);
		});
		assertEquals(1, shown.size());
	}

	@Test
	public void aPartitionWhoseCodeIsNotGivenPutsNoNullInTheScene() throws InterruptedException {
		RunningApp.run(() -> {
			// A selected partition with a source, so the scene window asks for its code; that
			// dialog is cancelled, yet the scene must still hold one action without the text null.
			Partition alarm = new Partition();
			alarm.setSource("alarm_parter");
			alarm.setName("Alarm");
			Home.getCurrentRoom().addSwitch(alarm);
			alarm.getWidget().setSelection(true);
			// the scene window asks for the partition's code, and the user cancels
			RunningApp.onWindow(text("InputNumericDialog-ButtonCancel"), null);
			new ManageSwitchWindow(new Scene(), false, null);
			RunningApp.onWindow(text("ManageSwitchWindow-ButtonAdd"), w -> RunningApp.type(w, "", "Noc"));
		});
		RunningApp.settle();
		Scene scene = RunningApp.get(() -> (Scene) Home.getCurrentRoom().getSwitches().get("Noc"));
		assertEquals(1, scene.getActions().size());
		assertFalse(scene.getActions().get(0), scene.getActions().get(0).contains("null"));
	}

	@Test
	public void theSceneWidgetFreesItsImagesAndFontWhenCancelled() throws Exception {
		// Counts images, paths and fonts made by ManageSceneWidget or its inner classes that were
		// collected without disposal after opening and cancelling the widget.
		assertEquals(0, RunningApp.undisposed("gui.ManageSceneWidget", () -> {
			openSceneWidget();
			RunningApp.run(() -> RoomView.MSW.B_Cancel.notifyListeners(SWT.Selection, new Event()));
		}));
	}

	private static Object field(Object owner, String name) throws ReflectiveOperationException {
		// getDeclaredField sees only fields declared in the object's own class, not inherited
		// ones.
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f.get(owner);
	}

	@Test
	public void aSwitchIconInTheSceneWidgetPaintsAndIsReleasedWhenTakenOut() throws Exception {
		openSceneWidget();
		Switch light = RunningApp.get(() -> Home.getCurrentRoom().getSwitches().get("Światło"));
		RunningApp.run(() -> {
			RunningApp.onWindow(text("OutputDialog-ButtonOn"), null);
			mouse(SWT.MouseDown, 1, centre(light.getWidget().getCanvas().getBounds()));
			mouse(SWT.MouseMove, 1, centre(RoomView.MSW.getCanvas().getBounds()));
			mouse(SWT.MouseUp, 1, centre(RoomView.MSW.getCanvas().getBounds()));
		});
		RunningApp.settle();
		SceneSwitchWidget icon = RunningApp.get(() -> RoomView.MSW.getSceneSwitchWidgets().get(0));
		RunningApp.run(() -> assertTrue(StartTest.paintsLeavingTheGC(icon.getCanvas())));
		// The image and colour are taken while the icon lives, so their disposal can be checked
		// once the switch is removed.
		Image shadow = (Image) field(icon, "shadow");
		Color selection = (Color) field(icon, "selectionColor");
		RunningApp.run(() -> RoomView.MSW.remSwitch(light));
		RunningApp.settle();
		RunningApp.run(() -> {
			assertTrue(icon.getCanvas().isDisposed());
			assertTrue(shadow.isDisposed());
			assertTrue(selection.isDisposed());
		});
	}

	@Test
	public void thePolygonTutorialPaintsItsSlideAndReleasesItsImagesWhenCancelled() throws Exception {
		// A one-element array, because the timer lambda cannot assign a local variable.
		boolean[] painted = { false };
		PolygonTutorialWindow tutorial = RunningApp.get(() -> {
			// The checks and the Cancel press are queued on a timer before the window is made,
			// because the assert right after get relies on the constructor returning only once the
			// window is closed.
			NexoVision.display.timerExec(1500, () -> {
				for (Shell s : NexoVision.display.getShells()) {
					Button cancel = RunningApp.find(s, Button.class, b -> text("PolygonTutorialWindow-ButtonCancel").equals(b.getText()));
					if (cancel != null) {
						Canvas slide = RunningApp.find(s, Canvas.class, c -> true);
						painted[0] = StartTest.paintsLeavingTheGC(s) && StartTest.paintsLeavingTheGC(slide);
						cancel.notifyListeners(SWT.Selection, new Event());
					}
				}
			});
			RoomView.BlackOut(true);
			return new PolygonTutorialWindow(NexoVision.shell);
		});
		assertTrue(painted[0]);
		RunningApp.settle();
		// The tutorial's current slide and background images, read after it closed, must both be
		// disposed.
		Image slide = (Image) field(tutorial, "curr_img");
		Image background = (Image) field(tutorial, "img");
		RunningApp.run(() -> {
			assertTrue(slide.isDisposed());
			assertTrue(background.isDisposed());
		});
	}
}
