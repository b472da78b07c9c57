/*
 * Drives the running program's File actions end to end on its display thread: new, open, save as,
 * and exit with or without saving. Each test checks the model in Home, the widgets in HomeView and
 * the bytes written to disk. Each test either swaps in a file dialog that answers with a prepared
 * path, or queues presses for dialogs that are about to open, and then fires the menu item or the
 * shell's Close event itself. All tests share one program started once, so after each test the
 * sample project is reopened. One test launches a second JVM to check that the next start reopens
 * the last saved file.
 */
package gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import misc.Logger;
import misc.XMLConfig;
import misc.XMLProject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Event;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import resources.AnalogOutput;
import resources.AnalogSensor;
import resources.Blind;
import resources.Dimmer;
import resources.Group;
import resources.Home;
import resources.Logic;
import resources.Output;
import resources.Partition;
import resources.Polygon;
import resources.RGBW;
import resources.Room;
import resources.Scene;
import resources.Sensor;
import resources.StateSwitch;
import resources.Switch;
import resources.Termometer;
import resources.Thermostat;

public class ProjectFilesTest {

	/**
	 * Starts the program once for the class; RunningApp.start does nothing when the program
	 * already runs, so test classes in the same JVM share one window.
	 */
	@BeforeClass
	public static void start() throws InterruptedException {
		RunningApp.start();
	}

	/**
	 * Tests replace, clear or re-point the project, so the sample is loaded again after each one;
	 * without it the order of tests would change what each test starts from.
	 */
	@After
	public void showTheSampleAgain() throws InterruptedException {
		RunningApp.reopenSample();
	}

	/**
	 * Each call makes a fresh temporary directory, so tests never share a file even when they pass
	 * the same name; the file itself is not created here.
	 */
	private static String tempFile(String name) throws Exception {
		return Files.createTempDirectory("nv").resolve(name).toString();
	}

	/** Shows a project made of one group as the Home menu would leave it. */
	private static void show(Group group) {
		// The room view is closed and HomeView and Home emptied before the group is added, so the
		// group becomes the whole shown project. The first room in order becomes current and is
		// opened, so the group must already hold at least one room or get(0) throws.
		RoomView.close();
		HomeView.clear();
		Home.clear();
		Home.addGroup(group);
		Home.setCurrentGroup(group);
		Home.setCurrentRoom(group.getRoomsInOrder().get(0));
		HomeView.create();
		RoomView.open(Home.getCurrentRoom());
	}

	/**
	 * Replaces the program's save dialog with one that returns path, then fires Save As as a menu
	 * click would. notifyListeners runs the handler at once, so callers must already be on the
	 * display thread.
	 */
	private static void saveAs(String path) {
		NexoVision.FileSaveDialog = RunningApp.choosing(path, SWT.SAVE);
		NexoVision.saveasxmlItem.notifyListeners(SWT.Selection, new Event());
	}

	@Test
	public void newLeavesAnEmptyEditableProjectAndSavesTheOldOne() throws Exception {
		String file = tempFile("old.xml");
		RunningApp.run(() -> {
			XMLProject.load("setup/schemat.xml");
			// Points the loaded sample at a temporary file, so saving the old project during New
			// writes there and the check at the end can read it.
			XMLProject.setFile(file);
			// Queues the mouse events that click Yes on the message box New opens; this must
			// happen before the item fires, because the box blocks this thread until it is
			// answered.
			RunningApp.answerYes(NexoVision.shell);
			NexoVision.newxmlItem.notifyListeners(SWT.Selection, new Event());
		});
		// Lets the display thread work off what New queued before the state is checked.
		RunningApp.settle();
		RunningApp.run(() -> {
			assertTrue(Home.getGroupsInOrder().isEmpty());
			assertNull(Home.getCurrentRoom());
			assertNull(XMLProject.getFile());
			assertNull(HomeView.getGroupWidgetByName("Parter"));
			// After New, the items and the view button that add content stay enabled, so the empty
			// project can be edited.
			assertTrue(NexoVision.newxmlItem.isEnabled() && NexoVision.loadxmlItem.isEnabled());
			assertTrue(NexoVision.addgroupItem.isEnabled() && NexoVision.addroomItem.isEnabled());
			assertTrue(NexoVision.t2_SB_addView.isEnabled());
		});
		// The sample's room Salon in the file shows the old project was written before it was
		// cleared.
		assertTrue(new String(Files.readAllBytes(Paths.get(file)), "UTF-8").contains("<Name>Salon</Name>"));
	}

	@Test
	public void openReplacesTheShownProject() throws Exception {
		String file = tempFile("other.xml");
		// A minimal project of one group and one room with empty switch and polygon lists, written
		// as UTF-8 so the non-ASCII names survive.
		Files.write(Paths.get(file), ("<Home><Group><Name>Piwnica</Name><Room><Name>Kotłownia</Name>"
			+ "<Image fitStyle=\"fit_both\">images/Rooms/kuchnia.jpg</Image><Switches/><Polygons/></Room></Group></Home>")
			.getBytes("UTF-8"));
		RunningApp.run(() -> {
			NexoVision.FileLoadDialog = RunningApp.choosing(file, SWT.OPEN);
			NexoVision.loadxmlItem.notifyListeners(SWT.Selection, new Event());
		});
		RunningApp.settle();
		RunningApp.run(() -> {
			assertEquals(1, Home.getGroupsInOrder().size());
			assertEquals("Kotłownia", Home.getCurrentRoom().getName());
			// The test expects the attribute fit_both to load as fit style 3.
			assertEquals(3, Home.getCurrentRoom().getImageFitStyle());
			// The sample's group widget is gone, so opening replaces the shown project rather than
			// adding to it.
			assertNull(HomeView.getGroupWidgetByName("Parter"));
			assertTrue(HomeView.getGroupWidgetByName("Piwnica") != null);
		});
	}

	@Test
	public void aCancelledOpenKeepsTheProjectsFile() throws Exception {
		String file = tempFile("kept.xml");
		RunningApp.run(() -> {
			XMLProject.setFile(file);
			// A dialog answering null acts as the user pressing Cancel, after which the project's
			// file must stay as set.
			NexoVision.FileLoadDialog = RunningApp.choosing(null, SWT.OPEN);
			NexoVision.loadxmlItem.notifyListeners(SWT.Selection, new Event());
			assertEquals(file, XMLProject.getFile());
		});
	}

	@Test
	public void aFileThatFailsToParseLeavesAnEmptyUsableWindow() throws Exception {
		String file = tempFile("broken.xml");
		// The document breaks off inside an element, so parsing fails.
		Files.write(Paths.get(file), "<Home><Group><Name>Pół".getBytes("UTF-8"));
		RunningApp.run(() -> XMLProject.load(file));
		RunningApp.settle();
		RunningApp.run(() -> {
			// After the failed load the model is empty, yet the lines below show the window still
			// takes a new group and draws its widget.
			assertTrue(Home.getGroupsInOrder().isEmpty());
			assertNull(Home.getCurrentRoom());
			Group group = new Group();
			group.setName("Nowa");
			Home.addGroup(group);
			HomeView.create();
			assertTrue(HomeView.getGroupWidgetByName("Nowa") != null);
		});
	}

	@Test
	public void saveAsAndReopenKeepEveryKindOfSwitchASceneAndAPolygon() throws Exception {
		String file = tempFile("all.xml");
		RunningApp.run(() -> {
			Group group = new Group();
			group.setName("Piętro");
			Room room = new Room(group);
			room.setName("Gabinet");
			room.setImage("images/Rooms/salon.jpg");
			room.setImageFitStyle(2);
			// One switch of each kind, in the order of the kinds array below, so index i names
			// both the switch s<i> and its expected class.
			Switch[] all = {new Output(), new AnalogOutput(), new Blind(), new Partition(), new Sensor(), new AnalogSensor(),
				new Termometer(), new Thermostat(), new Logic(), new RGBW(), new Dimmer(), new Scene()};
			for (int i = 0; i < all.length; i++) {
				all[i].setName("s" + i);
				// Values vary with i, so a value swapped between switches fails the check: s3 sits
				// at (15, 75), with icon size 3 % 4 = 3 and the icon name flag false because 3 is
				// odd.
				all[i].setPositionRelatively(new Point(5 * i, 90 - 5 * i));
				all[i].setIconSize(i % 4);
				all[i].setIconNameUEn(i % 2 == 0);
				// Only StateSwitch kinds take a source; after the reload it is read back through
				// getId.
				if (all[i] instanceof StateSwitch) {
					((StateSwitch) all[i]).setSource("id_" + i);
				}
				room.addSwitch(all[i]);
			}
			((Blind) all[2]).setInvertedLogic(true);
			((Thermostat) all[7]).setMin(12.5f);
			((Thermostat) all[7]).setMax(27.0f);
			((Logic) all[8]).setEvent("zdarzenie");
			((Logic) all[8]).setReaction("Alarm!");
			((Logic) all[8]).setAction("akcja");
			((Scene) all[11]).addAction("system C 'id_0' 1");
			((Scene) all[11]).addAction("system C 'id_2' 2");
			Polygon polygon = new Polygon();
			polygon.setName("Drzwi");
			polygon.setLink("Salon");
			// The colour and point strings are expected back unchanged, and the three coordinate
			// pairs as three points in order.
			polygon.setNormalColorFromString("10,20,30:40");
			polygon.setHoverColorFromString("50,60,70:80");
			polygon.setPointsFromString("100,100,300,100,300,400");
			room.addPolygon(polygon);
			group.addRoom(room);
			// show makes this group the whole project, so Save As writes only it, and the load
			// replaces these objects with ones rebuilt from the file.
			show(group);
			saveAs(file);
			XMLProject.load(file);
		});
		RunningApp.settle();
		RunningApp.run(() -> {
			Room room = Home.getCurrentRoom();
			assertEquals("Piętro", Home.getCurrentGroup().getName());
			assertEquals("Gabinet", room.getName());
			assertEquals("images/Rooms/salon.jpg", room.getImage());
			assertEquals(2, room.getImageFitStyle());
			String[] kinds = {"Output", "AnalogOutput", "Blind", "Partition", "Sensor", "AnalogSensor",
				"Termometer", "Thermostat", "Logic", "RGBW", "Dimmer", "Scene"};
			// An equal count shows no switch was lost or doubled.
			assertEquals(kinds.length, room.getSwitches().size());
			for (int i = 0; i < kinds.length; i++) {
				Switch s = room.getSwitches().get("s" + i);
				// The class's simple name must match, so each kind is rebuilt as itself and not as
				// another kind.
				assertEquals(kinds[i], s.getClass().getSimpleName());
				assertEquals(new Point(5 * i, 90 - 5 * i), s.getRelativePosition());
				assertEquals(i % 4, s.getIconSize());
				assertEquals(i % 2 == 0, s.getIconNameUEn());
				if (s instanceof StateSwitch) {
					assertEquals("id_" + i, s.getId());
				}
			}
			assertTrue(((Blind) room.getSwitches().get("s2")).isLogicInverted());
			assertEquals(12.5f, ((Thermostat) room.getSwitches().get("s7")).getMin(), 0);
			assertEquals(27.0f, ((Thermostat) room.getSwitches().get("s7")).getMax(), 0);
			Logic logic = (Logic) room.getSwitches().get("s8");
			assertEquals("zdarzenie", logic.getEvent());
			assertEquals("Alarm!", logic.getReaction());
			assertEquals("akcja", logic.getAction());
			// The reloaded Logic is also found in the room's logic map under its event.
			assertEquals(logic, room.getLogics().get("zdarzenie"));
			assertEquals(List.of("system C 'id_0' 1", "system C 'id_2' 2"), ((Scene) room.getSwitches().get("s11")).getActions());
			Polygon polygon = room.getPolygons().get(0);
			assertEquals("Drzwi", polygon.getName());
			assertEquals("Salon", polygon.getLink());
			assertEquals("10,20,30:40", polygon.getNormalColorString());
			assertEquals("50,60,70:80", polygon.getHoverColorString());
			assertEquals(List.of(new Point(100, 100), new Point(300, 100), new Point(300, 400)), polygon.getListOfPoints());
		});
	}

	@Test
	public void saveAsOutsideTheWorkingDirectoryThenExitAndTheNextStartReopensIt() throws Exception {
		String file = tempFile("dom.xml");
		RunningApp.run(() -> {
			Group group = new Group();
			group.setName("Strych");
			Room room = new Room(group);
			room.setName("Pracownia");
			room.setImage("images/Rooms/kuchnia.jpg");
			group.addRoom(room);
			show(group);
			saveAs(file);
			// Save As makes the chosen file the project's file.
			assertEquals(file, XMLProject.getFile());
			// Exit without saving, through the window's close and its exit dialog, with the log on
			// and the service log off
			try {
				// Old log files are removed, so the checks after the exit see only what this exit
				// writes.
				Files.deleteIfExists(Paths.get("log0.txt"));
				Files.deleteIfExists(Paths.get("extlog0.txt"));
			} catch (Exception e) {
				throw new AssertionError(e);
			}
			Logger.setLogEnabled(true);
			Logger.setExtLogEnabled(false);
			// Queued before the close: the discard button is pressed from inside the exit dialog's
			// own event loop.
			RunningApp.pressWhenShown(NexoVision.I18N_Dictionary.getString("ExitDialog-ButtonExitDiscard"));
			Event close = new Event();
			close.doit = false;
			// notifyListeners only runs the Close listeners, so the shell stays open; the decision
			// is read from doit, which starts false and must come back true after discard.
			NexoVision.shell.notifyListeners(SWT.Close, close);
			assertTrue(close.doit);
		});
		// Logging is turned off again for later tests once the exit has written log0.txt.
		Logger.setLogEnabled(false);
		assertTrue(Files.exists(Paths.get("log0.txt")));
		assertFalse(Files.exists(Paths.get("extlog0.txt")));
		// nv_config.xml in the working directory must name the saved file by its full path; the
		// config text serves as the failure message.
		String config = new String(Files.readAllBytes(Paths.get("nv_config.xml")), "UTF-8");
		assertTrue(config, config.contains("<File>" + file + "</File>"));

		// the next start, in a working directory of its own holding that nv_config.xml
		Path dir = Files.createTempDirectory("nvstart");
		// Files.walk lists each directory before its contents, so copying in walk order creates
		// every folder before the files placed in it.
		try (Stream<Path> images = Files.walk(Paths.get("images"))) {
			for (Path p : (Iterable<Path>) images::iterator) {
				Files.copy(p, dir.resolve(p.toString()));
			}
		}
		Files.write(dir.resolve("nv_config.xml"), config.getBytes("UTF-8"));
		// The same Java installation and class path as this test, with NexoVision as the main
		// class.
		List<String> cmd = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
			System.getProperty("java.class.path"), "gui.NexoVision"));
		// Error output is merged into standard output, so one reader sees every line the program
		// prints.
		Process next = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
		try (BufferedReader out = new BufferedReader(new InputStreamReader(next.getInputStream()))) {
			boolean opened = false;
			// Stops at the first line that reports the saved room being opened, or when the output
			// ends.
			for (String line; !opened && (line = out.readLine()) != null; ) {
				opened = line.equals("RoomView.open(Pracownia)");
			}
			assertTrue("the next start opened the saved project", opened);
		} finally {
			// The second program is killed whether or not the line came.
			next.destroyForcibly();
		}
	}

	@Test
	public void exitWithSaveWritesTheShownProjectToItsFile() throws Exception {
		String file = tempFile("zapis.xml");
		RunningApp.run(() -> {
			// With the sample shown, its file is pointed at a temporary path; the sample's room
			// Kuchnia in that file proves that exit with save wrote the shown project.
			XMLProject.setFile(file);
			RunningApp.pressWhenShown(NexoVision.I18N_Dictionary.getString("ExitDialog-ButtonExitSave"));
			NexoVision.shell.notifyListeners(SWT.Close, new Event());
		});
		String saved = new String(Files.readAllBytes(Paths.get(file)), "UTF-8");
		assertTrue(saved, saved.contains("<Name>Kuchnia</Name>"));
	}

	@Test
	public void openFromAnotherFolderKeepsThatFolderForTheNextStart() throws Exception {
		String file = tempFile("inny.xml");
		Files.copy(Paths.get("setup/schemat.xml"), Paths.get(file));
		RunningApp.run(() -> {
			NexoVision.FileLoadDialog = RunningApp.choosing(file, SWT.OPEN);
			NexoVision.loadxmlItem.notifyListeners(SWT.Selection, new Event());
			// the folder and name the start joins to reopen the last project
			assertEquals(new File(file).getParent(), XMLConfig.getProjectDirectory());
			// For a file a/b/inny.xml the directory is a/b, and joining it with the bare name
			// inny.xml must give the full path back.
			assertEquals(file, XMLConfig.getProjectDirectory() + "/" + NexoVision.get_file_name_only(XMLProject.getFile()));
		});
	}

	@Test
	public void exitWithSaveThatCannotWriteTheFileKeepsTheWindowOpen() throws Exception {
		// A directory passed as the project file, so the save fails.
		String notAFile = Files.createTempDirectory("nv").toString();
		RunningApp.run(() -> {
			XMLProject.setFile(notAFile);
			RunningApp.pressWhenShown(NexoVision.I18N_Dictionary.getString("ExitDialog-ButtonExitSave"));
			Event close = new Event();
			// doit starts true and must be turned false after the failed save, keeping the window
			// open, and Blackout must be off again.
			close.doit = true;
			NexoVision.shell.notifyListeners(SWT.Close, close);
			assertFalse(close.doit);
			assertFalse(RoomView.Blackout);
		});
	}
}
