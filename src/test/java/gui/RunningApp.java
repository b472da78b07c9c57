package gui;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Predicate;

import misc.XMLProject;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.graphics.Resource;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

import resources.Home;

/**
 * Starts the program once per test JVM the way a user does, through NexoVision.main, and runs
 * test code on its display thread. SWT on GTK allows one Display, so every test shares this one.
 * The window is never closed: closing it ends main with System.exit.
 */
public final class RunningApp {

	/**
	 * Set on the first start and never cleared, so the program runs once per JVM.
	 */
	private static Thread main;

	private RunningApp() {
	}

	/** Starts the program if needed and waits until the start has loaded its project. */
	public static synchronized void start() throws InterruptedException {
		if (main == null) {
			main = new Thread(() -> NexoVision.main(new String[0]), "NexoVision.main");
			// A daemon, so the test JVM can end while main's event loop still runs.
			main.setDaemon(true);
			main.start();
			// Waits at most 60 000 ms for the start to show a room. On timeout it goes on, and the
			// tests fail on their own asserts.
			long end = System.currentTimeMillis() + 60000;
			while (Home.getCurrentRoom() == null && System.currentTimeMillis() < end) {
				Thread.sleep(100);
			}
			settle();
		}
	}

	/** Lets the display thread work off what it has queued. */
	public static void settle() throws InterruptedException {
		// Five rounds of 100 ms, each ending with an empty syncExec, which returns only after the
		// display thread has run what was queued before it.
		for (int i = 0; i < 5; i++) {
			Thread.sleep(100);
			run(() -> { });
		}
	}

	/** Runs r on the display thread; what it throws is thrown here, not in the program's loop. */
	public static void run(Runnable r) {
		AtomicReference<Throwable> error = new AtomicReference<>();
		NexoVision.display.syncExec(() -> {
			try {
				r.run();
			} catch (Throwable t) {
				error.set(t);
			}
		});
		// Errors, failed assertions among them, are rethrown unchanged. Anything else is wrapped.
		if (error.get() instanceof Error) {
			throw (Error) error.get();
		}
		if (error.get() != null) {
			throw new AssertionError(error.get());
		}
	}

	/**
	 * Calls c on the display thread and returns its value. An exception from c becomes an
	 * AssertionError.
	 */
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

	/** The program's text for this key in the current language. */
	public static String text(String key) {
		return NexoVision.I18N_Dictionary.getString(key);
	}

	/** Shows the sample project again, as the start does. */
	public static void reopenSample() throws InterruptedException {
		run(() -> XMLProject.load("setup/schemat.xml"));
		settle();
	}

	/** A file dialog that answers with this path, as if the user had picked it. */
	public static FileDialog choosing(String path, int style) {
		return new FileDialog(NexoVision.shell, style) {
			// SWT refuses subclasses of its widgets unless checkSubclass is overridden.
			@Override
			protected void checkSubclass() {
			}

			@Override
			public String open() {
				// A null path stands for a cancelled dialog.
				return path;
			}
		};
	}

	/**
	 * Presses the button with this text as soon as a window shows it. Called on the display
	 * thread before the window opens; the window's own event loop runs the press.
	 */
	public static void pressWhenShown(String text) {
		onWindow(text, null);
	}

	/** As pressWhenShown, after fill has set the window's fields as a user would. */
	public static void onWindow(String text, Consumer<Shell> fill) {
		onWindow(text, fill, 100);
	}

	private static void onWindow(String text, Consumer<Shell> fill, int triesLeft) {
		// The windows are searched again on each try because the wanted one may not be open yet.
		for (Shell shell : NexoVision.display.getShells()) {
			// Disabled buttons are passed over, so a button that is shown but not ready is tried
			// again later.
			Button button = find(shell, Button.class, b -> text.equals(b.getText()) && b.isEnabled());
			if (button != null) {
				if (fill != null) {
					fill.accept(shell);
				}
				button.notifyListeners(SWT.Selection, new Event());
				return;
			}
		}
		// Retries every 100 ms, at most 100 times (about 10 s), then gives up without an error.
		if (triesLeft > 0) {
			NexoVision.display.timerExec(100, () -> onWindow(text, fill, triesLeft - 1));
		}
	}

	/** The first visible control of this kind in the window that passes the test. */
	public static <T extends Control> T find(Composite parent, Class<T> kind, Predicate<T> test) {
		for (Control c : parent.getChildren()) {
			// Hidden controls are never matched, but their children are still searched, depth
			// first.
			if (kind.isInstance(c) && c.isVisible() && test.test(kind.cast(c))) {
				return kind.cast(c);
			}
			if (c instanceof Composite) {
				T found = find((Composite) c, kind, test);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Types into the window's text field that now holds this value. */
	public static void type(Shell shell, String now, String value) {
		// Throws NullPointerException when no visible field holds now.
		find(shell, Text.class, t -> now.equals(t.getText())).setText(value);
	}

	/**
	 * Answers the next native yes/no message box of this window with Yes, as a user does with the
	 * mouse: the box is centred on the window, its Yes button right of the middle, near the bottom.
	 * Called on the display thread before the box opens.
	 */
	public static void answerYes(Shell window) {
		Rectangle b = window.getBounds();
		// For a window at (0,0) sized 800x600 this gives (475,335).
		int x = b.x + b.width / 2 + 75;
		int y = b.y + b.height / 2 + 35;
		// The first move comes 800 ms out to give the box time to open. The second move, the press
		// and the release follow 100 ms apart.
		post(800, SWT.MouseMove, 0, x - 5, y - 5);
		post(900, SWT.MouseMove, 0, x, y);
		post(1000, SWT.MouseDown, 0, 0, 0);
		post(1100, SWT.MouseUp, 0, 0, 0);
	}

	/** Closes the next native message box of this window with Return, the pointer over it. */
	public static void answerReturn(Shell window) {
		Rectangle b = window.getBounds();
		post(800, SWT.MouseMove, 0, b.x + b.width / 2, b.y + b.height / 2);
		post(900, SWT.KeyDown, SWT.CR, 0, 0);
		post(1000, SWT.KeyUp, SWT.CR, 0, 0);
	}

	private static void post(int delay, int type, int key, int x, int y) {
		Event e = new Event();
		e.type = type;
		e.keyCode = key;
		// Key events carry the character as well. Only Tab and Return are mapped, and other keys
		// get 0.
		e.character = key == SWT.TAB ? '\t' : key == SWT.CR ? '\r' : 0;
		e.button = type == SWT.MouseDown || type == SWT.MouseUp ? 1 : 0;
		e.x = x;
		e.y = y;
		// Display.post injects an operating system event, which reaches whatever window is under
		// the pointer or has focus.
		NexoVision.display.timerExec(delay, () -> NexoVision.display.post(e));
	}

	/** Test steps that may wait or throw. */
	public interface Steps {
		void run() throws Exception;
	}

	/**
	 * How many images, paths and fonts that code of this class made while steps ran were then
	 * collected without being disposed. Colours hold no native handle in this SWT and are not
	 * counted.
	 */
	public static int undisposed(String className, Steps steps) throws Exception {
		// Synchronized because the handler may be called off the test thread.
		List<String> makers = Collections.synchronizedList(new ArrayList<>());
		Resource.setNonDisposeHandler(made -> {
			for (StackTraceElement at : made.getStackTrace()) {
				// The first frame outside SWT is taken as the code that made the resource.
				if (!at.getClassName().startsWith("org.eclipse.swt.")) {
					makers.add(at.getClassName());
					return;
				}
			}
		});
		try {
			steps.run();
			settle();
			// Twenty collections 100 ms apart give the collector time to report resources that are
			// no longer reachable.
			for (int i = 0; i < 20; i++) {
				System.gc();
				Thread.sleep(100);
			}
		} finally {
			// Reset even on failure, so later tests are not counted.
			Resource.setNonDisposeHandler(null);
		}
		// Nested and anonymous classes (Name$...) count as the class itself.
		return (int) makers.stream().filter(c -> c.equals(className) || c.startsWith(className + "$")).count();
	}
}
