/*
 * Exercises the GUI's editing side on the running app: groups, rooms and switches are added,
 * renamed, moved and removed through the same menu items, toolbar buttons and manage windows a
 * user works with. Work that touches widgets runs on the SWT thread through RunningApp.run or get.
 * A window's answers are queued with onWindow or answerYes before the action that opens it, so
 * they are ready when the window appears. RunningApp.settle waits for queued UI work, and some
 * tests also sleep 2.5 s before settling. After each test the sample is reopened, so every test
 * starts from the group Parter holding the rooms Kuchnia and Salon.
 */
package gui;

import static gui.RunningApp.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import misc.XMLProject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import resources.Group;
import resources.Home;
import resources.Logic;
import resources.Room;
import resources.Switch;
import resources.Thermostat;

public class EditingTest {

	/**
	 * The app is started once for the whole class; the shell and the project it shows are shared
	 * by all the tests.
	 */
	@BeforeClass
	public static void start() throws InterruptedException {
		RunningApp.start();
	}

	@After
	public void showTheSampleAgain() throws InterruptedException {
		// Reopening the sample after every test undoes that test's edits, so the tests do not
		// depend on their order.
		RunningApp.reopenSample();
	}

	private static Room room(String name) {
		// The sample has one group, Parter, as the first test shows when one added group makes the
		// count 2.
		return Home.getGroups().get("Parter").getRooms().get(name);
	}

	@Test
	public void aGroupIsAddedRenamedAndTheLastOneRemoved() throws InterruptedException {
		RunningApp.run(() -> {
			// type finds the field that holds the first text and sets it to the second; the add
			// window's name field starts empty.
			RunningApp.onWindow(text("ManageGroupWindow-ButtonAdd"), w -> RunningApp.type(w, "", "Piętro"));
			NexoVision.addgroupItem.notifyListeners(SWT.Selection, new Event());
			assertEquals(2, Home.getGroupsInOrder().size());
			assertNotNull(HomeView.getGroupWidgetByName("Piętro"));

			// The save window shows the current name, Piętro, which is replaced; the count stays
			// at 2, so a rename adds no group.
			RunningApp.onWindow(text("ManageGroupWindow-ButtonSave"), w -> RunningApp.type(w, "Piętro", "Poddasze"));
			NexoVision.editgroupItem.notifyListeners(SWT.Selection, new Event());
			assertEquals(2, Home.getGroupsInOrder().size());
			assertNull(Home.getGroups().get("Piętro"));
			assertNotNull(Home.getGroups().get("Poddasze"));
			assertNotNull(HomeView.getGroupWidgetByName("Poddasze"));
		});
		// Two passes remove the two groups one at a time, and after each pass the count is checked
		// against left, first 1 and then 0.
		for (int left = 1; left >= 0; left--) {
			RunningApp.run(() -> {
				RunningApp.answerYes(NexoVision.shell);
				NexoVision.remgroupItem.notifyListeners(SWT.Selection, new Event());
			});
			RunningApp.settle();
			assertEquals(left, (int) RunningApp.get(() -> Home.getGroupsInOrder().size()));
		}
		RunningApp.run(() -> {
			assertNull(Home.getCurrentGroup());
			assertNull(Home.getCurrentRoom());
		});
		// a click in the room view with no room open, where the last room had an area
		AtomicReference<Object> clicked = new AtomicReference<>();
		// The click runs through asyncExec and records either 'done' or the Throwable it raised,
		// so the assertion after settle reports any failure that the click caused.
		NexoVision.display.asyncExec(() -> {
			try {
				Point area = RoomView.transformPoligonXYCoordinates(250, 725);
				Event click = new Event();
				click.button = 1;
				click.x = area.x;
				click.y = area.y;
				// Both MouseDown and MouseUp are sent, as a real click gives both.
				RoomView.getComposite().notifyListeners(SWT.MouseDown, click);
				RoomView.getComposite().notifyListeners(SWT.MouseUp, click);
				clicked.set("done");
			} catch (Throwable t) {
				clicked.set(t);
			}
		});
		RunningApp.settle();
		assertEquals("done", clicked.get());
	}

	@Test
	public void aRoomIsRenamedMovedInOrderOpenedFromTheHomeViewAndRemoved() throws InterruptedException {
		// The rooms are fetched before the edit so that identity can be checked after the rename,
		// when the name lookup changes.
		Room kitchen = RunningApp.get(() -> room("Kuchnia"));
		Room salon = RunningApp.get(() -> room("Salon"));
		RunningApp.run(() -> {
			RunningApp.onWindow(text("ManageRoomWindow-ButtonSave"), w -> {
				RunningApp.type(w, "Kuchnia", "Jadalnia");
				// The order combo is found by its option for placing the room before Salon;
				// choosing it makes the renamed room first in order, as checked below.
				Combo order = RunningApp.find(w, Combo.class, c -> c.indexOf(text("ManageRoomWindow-LabelOrder-OptionBefore") + "Salon") >= 0);
				order.select(order.indexOf(text("ManageRoomWindow-LabelOrder-OptionBefore") + "Salon"));
				// The fit combo is the only one with four items; index 3 is chosen and its
				// Selection listeners are fired, so the window reacts as it does to a user's
				// choice.
				Combo fit = RunningApp.find(w, Combo.class, c -> c.getItemCount() == 4);
				fit.select(3);
				fit.notifyListeners(SWT.Selection, new Event());
				RunningApp.answerYes(w); // and remove the room's areas
			});
			new ManageRoomWindow(NexoVision.shell, kitchen, null);
		});
		// The sleep and settle give the edited window time to finish before the state is read.
		Thread.sleep(2500);
		RunningApp.settle();
		RunningApp.run(() -> {
			Group group = Home.getGroups().get("Parter");
			assertEquals(2, group.getRooms().size());
			assertEquals(kitchen, group.getRooms().get("Jadalnia"));
			assertNull(group.getRooms().get("Kuchnia"));
			// The rename kept the same Room object under the new key, and the chosen order option
			// put it first.
			assertEquals(kitchen, group.getRoomsInOrder().get(0));
			assertEquals(3, kitchen.getImageFitStyle());
			assertTrue(kitchen.getPolygons().isEmpty());
			// the other room's thumbnail opens it
			HomeView.getGroupWidgetByName("Parter").getSRV().roomTiles.get("Salon").notifyListeners(SWT.MouseUp, new Event());
		});
		RunningApp.settle();
		RunningApp.run(() -> {
			assertEquals("Salon", Home.getCurrentRoom().getName());
			// The yes is queued for the confirmation on the main shell that removing the current
			// room, Salon, asks for.
			RunningApp.answerYes(NexoVision.shell);
			NexoVision.remroomItem.notifyListeners(SWT.Selection, new Event());
		});
		RunningApp.settle();
		RunningApp.run(() -> {
			assertEquals(1, Home.getGroups().get("Parter").getRoomsInOrder().size());
			// Removing the shown room leaves the kitchen, which is the only one left, as the
			// current room.
			assertEquals(kitchen, Home.getCurrentRoom());
			// the removed room's switches leave the room view, the shown room's are there
			for (Switch s : salon.getSwitches().values()) {
				assertFalse(s.getName(), s.getWidget().getCanvas().isVisible());
			}
			for (Switch s : kitchen.getSwitches().values()) {
				assertTrue(s.getName(), s.getWidget().getCanvas().isVisible());
			}
		});
	}

	@Test
	public void aRoomMovedToAnotherGroupWithAPositionOfItsOldGroupBecomesTheNewGroupsLastRoom() throws InterruptedException {
		Room kitchen = RunningApp.get(() -> room("Kuchnia"));
		Room salon = RunningApp.get(() -> room("Salon"));
		RunningApp.run(() -> {
			RunningApp.onWindow(text("ManageGroupWindow-ButtonAdd"), w -> RunningApp.type(w, "", "Piętro"));
			NexoVision.addgroupItem.notifyListeners(SWT.Selection, new Event());
			RunningApp.onWindow(text("ManageRoomWindow-ButtonSave"), w -> {
				// Salon is placed before Kuchnia, a position in its old group; because it moves to
				// Piętro, which holds no Kuchnia, it becomes Piętro's only and so last room.
				String beforeKitchen = text("ManageRoomWindow-LabelOrder-OptionBefore") + "Kuchnia";
				Combo order = RunningApp.find(w, Combo.class, c -> c.indexOf(beforeKitchen) >= 0);
				order.select(order.indexOf(beforeKitchen));
				Combo group = RunningApp.find(w, Combo.class, c -> c.indexOf("Piętro") >= 0);
				group.select(group.indexOf("Piętro"));
				RunningApp.answerYes(w);
			});
			new ManageRoomWindow(NexoVision.shell, salon, null);
		});
		Thread.sleep(2500);
		RunningApp.settle();
		RunningApp.run(() -> {
			assertEquals(List.of(salon), Home.getGroups().get("Piętro").getRoomsInOrder());
			assertEquals(List.of(kitchen), Home.getGroups().get("Parter").getRoomsInOrder());
		});
	}

	@Test
	public void eachOfTheElevenKindsIsAddedFromTheEditingToolbar() throws InterruptedException {
		// The buttons and the expected class names are in the same order, so index i pairs a
		// button with the class its add creates.
		StyledButton[] kinds = {NexoVision.t2_SB_swOutput, NexoVision.t2_SB_swAnalogOutput, NexoVision.t2_SB_swBlind,
			NexoVision.t2_SB_swPartition, NexoVision.t2_SB_swSensor, NexoVision.t2_SB_swAnalogSensor,
			NexoVision.t2_SB_swTermometer, NexoVision.t2_SB_swThermostat, NexoVision.t2_SB_swLogic,
			NexoVision.t2_SB_swRGBW, NexoVision.t2_SB_swDimmer};
		String[] classes = {"Output", "AnalogOutput", "Blind", "Partition", "Sensor", "AnalogSensor", "Termometer",
			"Thermostat", "Logic", "RGBW", "Dimmer"};
		int before = RunningApp.get(() -> Home.getCurrentRoom().getSwitches().size());
		for (int i = 0; i < kinds.length; i++) {
			// n is an effectively final copy of i for use in the lambdas.
			int n = i;
			RunningApp.run(() -> {
				RunningApp.onWindow(text("ManageSwitchWindow-ButtonAdd"), w -> {
					// Each new switch gets a distinct name and source, 'nowy i' and 'zrodlo_i', so
					// it can be found and checked below.
					RunningApp.type(w, "", "nowy " + n);
					RunningApp.type(w, "", "zrodlo_" + n);
					if (n == 7) { // the thermostat's range
						RunningApp.type(w, "", "16");
						RunningApp.type(w, "", "28");
					}
				});
				// The toolbar buttons are StyledButtons that listen for mouse events, so MouseUp
				// is sent rather than Selection.
				kinds[n].notifyListeners(SWT.MouseUp, new Event());
			});
			RunningApp.settle();
		}
		RunningApp.run(() -> {
			assertEquals(before + kinds.length, Home.getCurrentRoom().getSwitches().size());
			for (int i = 0; i < kinds.length; i++) {
				Switch s = Home.getCurrentRoom().getSwitches().get("nowy " + i);
				assertEquals(classes[i], s.getClass().getSimpleName());
				// A Logic keeps its source as its event; every other kind keeps it as its id.
				assertEquals("zrodlo_" + i, s instanceof Logic ? ((Logic) s).getEvent() : s.getId());
			}
		});
	}

	@Test
	public void aRenamedSwitchOrLogicEventIsKeptOnceAndAnotherIsDeleted() throws InterruptedException {
		RunningApp.run(() -> {
			// The logic is added straight to the room and then edited in its manage window, where
			// both its name and its event are changed.
			Logic logic = new Logic();
			logic.setName("Dzwonek");
			logic.setEvent("dzwonek");
			Home.getCurrentRoom().addSwitch(logic);
			RunningApp.onWindow(text("ManageSwitchWindow-ButtonSave"), w -> {
				RunningApp.type(w, "Dzwonek", "Gong");
				RunningApp.type(w, "dzwonek", "gong");
			});
			new ManageSwitchWindow(logic, true, new Point(100, 100));
		});
		RunningApp.settle();
		RunningApp.run(() -> {
			Room room = Home.getCurrentRoom();
			// The old name and event are gone from both maps, and the logics map holds the same
			// object under the new event.
			assertNull(room.getSwitches().get("Dzwonek"));
			assertNull(room.getLogics().get("dzwonek"));
			assertEquals("gong", ((Logic) room.getSwitches().get("Gong")).getEvent());
			assertEquals(room.getSwitches().get("Gong"), room.getLogics().get("gong"));
			Switch light = room.getSwitches().get("Światło");
			// A yes is queued for the confirmation that the removal asks for; the check waits
			// until after the sleep and settle below.
			RunningApp.onWindow(text("ManageSwitchWindow-ButtonRemove"), w -> RunningApp.answerYes(w));
			new ManageSwitchWindow(light, true, new Point(100, 100));
		});
		Thread.sleep(2500);
		RunningApp.settle();
		RunningApp.run(() -> assertFalse(Home.getCurrentRoom().getSwitches().containsKey("Światło")));
	}

	@Test
	public void severalSelectedSwitchesAreEditedAtOnce() throws InterruptedException {
		RunningApp.run(() -> {
			Room room = Home.getCurrentRoom();
			for (Switch s : room.getSwitches().values()) {
				// With every switch selected, the multi-switch window applies its change to all of
				// them.
				s.getWidget().setSelection(true);
			}
			// The first combo found is set to index 1, which after the save shows as icon size 0
			// on every switch.
			RunningApp.onWindow(text("ManageMultiSwitchWindow-ButtonSave"), w -> RunningApp.find(w, Combo.class, c -> true).select(1));
			new ManageMultiSwitchWindow(room.getSwitches().values().iterator().next(), true, new Point(100, 100));
		});
		RunningApp.settle();
		RunningApp.run(() -> {
			for (Switch s : Home.getCurrentRoom().getSwitches().values()) {
				assertEquals(0, s.getIconSize());
			}
		});
	}

	@Test
	public void aSwitchIsDraggedToANewPlace() throws InterruptedException {
		RunningApp.run(() -> {
			Switch light = Home.getCurrentRoom().getSwitches().get("Światło");
			Point from = light.getPosition();
			// pressed in the middle of the switch, since its position is the top-left corner
			Point press = new Point(from.x + light.getWidget().getCanvas().getSize().x / 2, from.y + light.getWidget().getCanvas().getSize().y / 2);
			Event e = new Event();
			e.button = 1;
			e.x = press.x;
			e.y = press.y;
			RoomView.getComposite().notifyListeners(SWT.MouseDown, e);
			// The same event is shifted 100 right and 50 down, then used for both MouseMove and
			// MouseUp.
			e.x = press.x + 100;
			e.y = press.y + 50;
			RoomView.getComposite().notifyListeners(SWT.MouseMove, e);
			RoomView.getComposite().notifyListeners(SWT.MouseUp, e);
			// the place is kept in whole percent of the room view
			Point to = light.getPosition();
			// The tolerance is one percent of the view plus one pixel; for an 800-pixel-wide view
			// that is 800 / 100 + 1 = 9 pixels.
			assertEquals(from.x + 100, to.x, RoomView.getComposite().getSize().x / 100 + 1);
			assertEquals(from.y + 50, to.y, RoomView.getComposite().getSize().y / 100 + 1);
		});
	}

	@Test
	public void aSwitchPutAtAPointStaysThereWhenTheRoomIsLaidOutAgain() throws InterruptedException {
		RunningApp.run(() -> {
			Switch light = Home.getCurrentRoom().getSwitches().get("Światło");
			int slack = RoomView.getComposite().getSize().x / 100 + 1;
			Point at = new Point(200, 150);
			// as a new switch is put where the room view was right-clicked
			light.setPosition(at);
			assertEquals(at.x, light.getWidget().getLocation().x, slack);
			assertEquals(at.y, light.getWidget().getLocation().y, slack);
			// updatePosition lays the switch out again from its stored position; both the widget
			// location and the stored position must stay within slack of (200, 150).
			light.updatePosition();
			assertEquals(at.x, light.getWidget().getLocation().x, slack);
			assertEquals(at.y, light.getWidget().getLocation().y, slack);
			assertEquals(at.x, light.getPosition().x, slack);
			assertEquals(at.y, light.getPosition().y, slack);
		});
	}

	@Test
	public void theGroupWindowFreesItsBackgroundWhenClosed() throws Exception {
		// undisposed takes a class name and an action, and the assertion expects 0 after the
		// add-group window is opened and closed.
		assertEquals(0, RunningApp.undisposed("gui.ManageGroupWindow", () -> RunningApp.run(() -> {
			RunningApp.onWindow(text("ManageGroupWindow-ButtonCancel"), w -> w.update());
			NexoVision.addgroupItem.notifyListeners(SWT.Selection, new Event());
		})));
	}

	@Test
	public void switchesFreeTheirImagesAndFontsWhenTheProjectIsShownAgain() throws Exception {
		// the sample's switches as a load makes them, then let go by the next load
		assertEquals(0, RunningApp.undisposed("gui.SwitchWidget", () -> {
			RunningApp.reopenSample();
			RunningApp.reopenSample();
		}));
	}

	@Test
	public void removeViewAndRemoveGroupOnAnEmptyProjectLeaveItEmpty() throws InterruptedException {
		RunningApp.run(() -> XMLProject.clearShown()); // as New leaves it
		// The remove-view and remove-group items are both tried, each with a yes queued, and each
		// must leave no groups and no current room.
		for (MenuItem item : new MenuItem[] {NexoVision.remroomItem, NexoVision.remgroupItem}) {
			RunningApp.run(() -> {
				RunningApp.answerYes(NexoVision.shell);
				item.notifyListeners(SWT.Selection, new Event());
			});
			RunningApp.settle();
			RunningApp.run(() -> {
				assertTrue(Home.getGroupsInOrder().isEmpty());
				assertNull(Home.getCurrentRoom());
			});
		}
	}

	@Test
	public void aBrowseForAnImageThatIsCancelledKeepsTheImagePickedBefore() throws Exception {
		Room kitchen = RunningApp.get(() -> room("Kuchnia"));
		// fileName is private, so it is set through reflection to a path, as an earlier browse
		// would leave it.
		Field picked = ManageRoomWindow.class.getDeclaredField("fileName");
		picked.setAccessible(true);
		RunningApp.run(() -> {
			ManageRoomWindow window = new ManageRoomWindow(NexoVision.shell, kitchen, null);
			try {
				picked.set(window, "images/Rooms/salon.jpg"); // as an earlier browse leaves it
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			}
			// All shells are scanned for the one that holds the browse button, which is the manage
			// room window just opened.
			for (Shell w : NexoVision.display.getShells()) {
				Button browse = RunningApp.find(w, Button.class, b -> text("ManageRoomWindow-ButtonBrowseImage").equals(b.getText()));
				if (browse != null) {
					// the file dialog that the browse opens is cancelled
					for (int type : new int[] {SWT.KeyDown, SWT.KeyUp}) {
						Event escape = new Event();
						escape.type = type;
						escape.keyCode = SWT.ESC;
						escape.character = SWT.ESC;
						// Each ESC event is posted after 1.5 s, so the key events arrive while the
						// file dialog is open.
						NexoVision.display.timerExec(1500, () -> NexoVision.display.post(escape));
					}
					browse.notifyListeners(SWT.Selection, new Event());
					RunningApp.answerYes(w); // and remove the room's areas
					// Saving after the cancelled browse must keep salon.jpg as the room's image.
					RunningApp.find(w, Button.class, b -> text("ManageRoomWindow-ButtonSave").equals(b.getText()))
						.notifyListeners(SWT.Selection, new Event());
				}
			}
		});
		RunningApp.settle();
		assertEquals("images/Rooms/salon.jpg", RunningApp.get(() -> kitchen.getImage()));
	}

	@Test
	public void aThermostatsRangeOfOnlyASignIsRefusedAndAnIconIsChangedFromItsSlotAndBrowsedFor() throws InterruptedException {
		// The shared load dialog is kept and put back in finally, because the test replaces it
		// with RunningApp.choosing's dialog for a fixed icon path.
		FileDialog load = NexoVision.FileLoadDialog;
		try {
			RunningApp.run(() -> {
				Thermostat thermostat = new Thermostat();
				thermostat.setName("Termostat");
				thermostat.setSource("termostat");
				thermostat.setMin(16);
				thermostat.setMax(28);
				Room room = Home.getCurrentRoom();
				room.addSwitch(thermostat);
				new ManageSwitchWindow(thermostat, true, new Point(100, 100));
				String save = text("ManageSwitchWindow-ButtonSave");
				// All shells are scanned for the one with the save button; if several match, the
				// last one wins.
				Shell w = null;
				for (Shell s : NexoVision.display.getShells()) {
					if (RunningApp.find(s, Button.class, b -> save.equals(b.getText())) != null) {
						w = s;
					}
				}
				Button saveButton = RunningApp.find(w, Button.class, b -> save.equals(b.getText()));
				// A maximum of only '-' is typed; with a return answer queued, the save must leave
				// the window open and the maximum at 28.
				RunningApp.type(w, "28.0", "-");
				RunningApp.answerReturn(w);
				saveButton.notifyListeners(SWT.Selection, new Event());
				assertFalse(w.isDisposed());
				assertEquals(thermostat, room.getSwitches().get("Termostat"));
				assertEquals(28, thermostat.getMax(), 0);

				// Once a valid 30 is typed, the icon slot is clicked and browse is pressed, which
				// takes czujka-2.png from the replaced dialog as image 0 before the save closes
				// the window.
				RunningApp.type(w, "-", "30");
				NexoVision.FileLoadDialog = RunningApp.choosing("images/icons/czujka-2.png", SWT.OPEN);
				String slotTip = text("ManageSwitchWindow-ToolTipIcon-Info");
				RunningApp.find(w, Canvas.class, c -> slotTip.equals(c.getToolTipText())).notifyListeners(SWT.MouseUp, new Event());
				// The browse button's text has a space on each side, so the match must include
				// them.
				String browse = " " + text("ManageSwitchWindow-ButtonBrowseImages") + " ";
				RunningApp.find(w, Button.class, b -> browse.equals(b.getText())).notifyListeners(SWT.Selection, new Event());
				saveButton.notifyListeners(SWT.Selection, new Event());
				assertTrue(w.isDisposed());
				assertEquals(30, thermostat.getMax(), 0);
				assertEquals("images/icons/czujka-2.png", thermostat.getImages().get(0));
			});
		} finally {
			NexoVision.FileLoadDialog = load;
		}
	}

	@Test
	public void removingAGroupTabThatIsNotActiveMarksAndShowsTheFirstTab() throws Exception {
		// is_active is private, so reflection reads which tab is marked active.
		Field marked = StyledTab.class.getDeclaredField("is_active");
		marked.setAccessible(true);
		RunningApp.run(() -> {
			Shell window = new Shell(NexoVision.shell);
			try {
				VTabFolder folder = new VTabFolder(window);
				Label parter = new Label(folder.getContentContainer(), SWT.NONE);
				Label pietro = new Label(folder.getContentContainer(), SWT.NONE);
				Label strych = new Label(folder.getContentContainer(), SWT.NONE);
				folder.addItem(parter, "Parter");
				folder.addItem(pietro, "Piętro");
				folder.addItem(strych, "Strych");
				// wasActive ends unmarked while Parter ends marked, so it was a tab other than
				// Parter; removing Piętro moves both the mark and the visible content to the first
				// tab and hides Strych.
				StyledTab wasActive = folder.getActiveTab();
				folder.removeItem(pietro);
				assertEquals("Parter", folder.getActiveTab().getText());
				assertTrue(marked.getBoolean(folder.getActiveTab()));
				assertFalse(marked.getBoolean(wasActive));
				assertTrue(parter.getVisible());
				assertFalse(strych.getVisible());
			} catch (IllegalAccessException e) {
				throw new AssertionError(e);
			} finally {
				// Disposing the scratch shell also disposes the folder and labels inside it.
				window.dispose();
			}
		});
	}

	@Test
	public void anIconSlotFreesTheImageThatEachPaintLoads() throws Exception {
		String cancel = text("ManageSwitchWindow-ButtonCancel");
		// The switch window is opened on the SWT thread and found by scanning the shells for its
		// cancel button; null is returned when none has one.
		Shell window = RunningApp.get(() -> {
			new ManageSwitchWindow(Home.getCurrentRoom().getSwitches().get("Światło"), true, new Point(100, 100));
			for (Shell s : NexoVision.display.getShells()) {
				if (RunningApp.find(s, Button.class, b -> cancel.equals(b.getText())) != null) {
					return s;
				}
			}
			return null;
		});
		try {
			// The whole window is painted first, then the icon slot three times inside undisposed,
			// so an image that each paint loads and never frees would be counted.
			RunningApp.run(() -> assertTrue(StartTest.paintsLeavingTheGC(window)));
			String slotTip = text("ManageSwitchWindow-ToolTipIcon-Info");
			assertEquals(0, RunningApp.undisposed("gui.ManageSwitchWindow", () -> RunningApp.run(() -> {
				Canvas slot = RunningApp.find(window, Canvas.class, c -> slotTip.equals(c.getToolTipText()));
				for (int i = 0; i < 3; i++) {
					assertTrue(StartTest.paintsLeavingTheGC(slot));
				}
			})));
		} finally {
			// Cancel closes the window even when an assertion above has failed.
			RunningApp.run(() -> RunningApp.find(window, Button.class, b -> cancel.equals(b.getText())).notifyListeners(SWT.Selection, new Event()));
		}
	}
}
