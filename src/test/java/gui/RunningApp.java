package gui;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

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
}
