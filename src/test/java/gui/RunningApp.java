package gui;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

import misc.XMLProject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;

import resources.Home;

/**
 * Starts the program once per test JVM the way a user does, through NexoVision.main, and runs
 * test code on its display thread. SWT on GTK allows one Display, so every test shares this one.
 * The window is never closed: closing it ends main with System.exit.
 */
public final class RunningApp {

	private static Thread main;

	private RunningApp() {
	}

	/** Starts the program if needed and waits until the start has loaded its project. */
	public static synchronized void start() throws InterruptedException {
		if (main == null) {
			main = new Thread(() -> NexoVision.main(new String[0]), "NexoVision.main");
			main.setDaemon(true);
			main.start();
			long end = System.currentTimeMillis() + 60000;
			while (Home.getCurrentRoom() == null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			settle();
		}
	}

	/** Lets the display thread work off what it has queued. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			run(() -> { });
		}
	}

	public static void run(Runnable r) {
		NexoVision.display.syncExec(r);
	}

	public static <T> T get(Callable<T> c) {
		AtomicReference<T> value = new AtomicReference<>();
		AtomicReference<Exception> error = new AtomicReference<>();
		run(() -> {
			try {
				value.set(c.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
		return value.get();
	}

	/** Shows the sample project again, as the start does. */
	public static void reopenSample() throws InterruptedException {
		run(() -> XMLProject.load("setup/schemat.xml"));
		settle();
	}

	/** A file dialog that answers with this path, as if the user had picked it. */
	public static FileDialog choosing(String path, int style) {
		return new FileDialog(NexoVision.shell, style) {
			@Override
			protected void checkSubclass() {
			}

			@Override
			public String open() {
				return path;
			}
		};
	}

	/**
	 * Presses the button with this text as soon as a window shows it. Called on the display
	 * thread before the window opens; the window's own event loop runs the press.
	 */
	public static void pressWhenShown(String text) {
		pressWhenShown(text, 100);
	}

	private static void pressWhenShown(String text, int triesLeft) {
		for (Shell shell : NexoVision.display.getShells()) {
			Button button = find(shell, text);
			if (button != null) {
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		if (triesLeft > 0) {
			NexoVision.display.timerExec(100, () -> pressWhenShown(text, triesLeft - 1));
		}
	}

	private static Button find(Composite parent, String text) {
		for (Control c : parent.getChildren()) {
			if (c instanceof Button && text.equals(((Button) c).getText()) && c.isVisible()) {
				return (Button) c;
			}
			if (c instanceof Composite) {
				Button b = find((Composite) c, text);
				if (b != null) {
					return b;
				}
			}
		}
		return null;
	}

	/**
	 * Answers the next native yes/no message box with Yes, as a user does with the keyboard: a
	 * click gives the box the focus, Tab moves from No to Yes, Return presses it. Called on the
	 * display thread before the box opens.
	 */
	public static void answerYes() {
		Rectangle b = NexoVision.shell.getBounds();
		post(800, SWT.MouseMove, 0, b.x + b.width / 2, b.y + b.height / 2 - 30);
		post(1000, SWT.MouseDown, 0, 0, 0);
		post(1050, SWT.MouseUp, 0, 0, 0);
		post(1300, SWT.KeyDown, SWT.TAB, 0, 0);
		post(1350, SWT.KeyUp, SWT.TAB, 0, 0);
		post(1600, SWT.KeyDown, SWT.CR, 0, 0);
		post(1650, SWT.KeyUp, SWT.CR, 0, 0);
	}

	private static void post(int delay, int type, int key, int x, int y) {
		Event e = new Event();
		e.type = type;
		e.keyCode = key;
		e.character = key == SWT.TAB ? '\t' : key == SWT.CR ? '\r' : 0;
		e.button = type == SWT.MouseDown || type == SWT.MouseUp ? 1 : 0;
		e.x = x;
		e.y = y;
		NexoVision.display.timerExec(delay, () -> NexoVision.display.post(e));
	}
}
