/*
 * Shows a borderless modal exit prompt with three buttons (exit and save, exit without saving,
 * cancel) and returns the choice as SWT.SAVE, SWT.CLOSE or SWT.CANCEL. open builds the widgets in
 * a three-column grid and paints a shadowed frame. It places the shell either centered on the main
 * shell or beside a given point, moved up when it would run past the bottom of the display. It
 * then runs its own event loop until a button listener closes the shell, and re-enables the parent
 * it disabled.
 */
package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;

public class ExitDialog extends Dialog {

	// --- Dialog & Shell ---
	private int value = SWT.CANCEL;
	
	// --- Layout Data ---
	private GridData gridDataFullWidth, gridDataSaveButton, gridDataDiscardButton, gridDataCancelButton;
	
	// --- Layout ---
	private static GridLayout shellLayout;
	
	// --- Colors ---
	private static Color defaultBackground = NexoVision.shell.getBackground();
	
	// --- Graphics ---
	private int arrowOffset = 0;
	/**
	 * Background built on the first paint and reused on every later paint, so it keeps the size
	 * the shell had then.
	 */
	private Image image = null;

	//
	// Constructor
	//
	public ExitDialog(Shell parent) {
		 super(parent);
	}

	//
	// open
	//
	public int open(final Point position) { // returns SWT.CANCEL (Cancel) or SWT.CLOSE (Exit without saving) or SWT.SAVE (Exit and save)

		Shell parent = getParent();		
		final Shell shell = new Shell(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
		if (shell.getParent() != null)
		shell.getParent().setEnabled(false);
		shell.setText(NexoVision.I18N_Dictionary.getString("ExitDialog-Title"));
		
		shell.setBackgroundMode(4);
		
		// The labels span all three columns and the three buttons share one row. The 48 px side
		// margins clear the painted border: 32 px shadow inset + 4 px half offset + 8 px frame
		// strip = 44 px.
		shellLayout = new GridLayout(3, false);		// 3 column
		shellLayout.marginLeft = 48 ;
		shellLayout.marginRight = 48;
		shellLayout.marginTop = 12;
		shellLayout.marginBottom = 12;
		shellLayout.verticalSpacing = 10;
		shell.setLayout(shellLayout);

		shell.addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {		
				if (image == null) {
					// The image takes the shell's size and is first filled from what the paint GC
					// holds at the origin, then drawn over.
					image = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					e.gc.copyArea(image, 0, 0);
					GC gc = new GC(image);
					
					int corners_r = 0;
					int shadow_offset_x = 8;
					int shadow_offset_y = 8;
					int rl_frame_width = 8;
					
					// -- Shadows --
					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					// Eight shadow layers, each inset one more pixel per side and more opaque:
					// alpha 16, 24, … 72. The first spans from x = 32 to width − 32.
					for (int i = 0; i < shadow_offset_x; i++) {		
						gc.setAlpha(16 + i * 8);	
						gc.fillRoundRectangle(32 + i, 0 + i, shell.getSize().x - (64 + i * 2), shell.getSize().y - i * 2, (int)(corners_r * 1.5f), (int)(corners_r * 1.5f));
					}
					// -- Frame --
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					// Frame sits at half the shadow offset: x = 36, y = 4, width W − 72, height H
					// − 8 for a shell of W × H.
					gc.fillRoundRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y, corners_r, corners_r);
					
					// -- Default Background --
					gc.setForeground(defaultBackground);
					gc.setBackground(defaultBackground);
					// Inner fill leaves an 8 px frame-colored strip on the left and right: x = 44,
					// width W − 88.
					gc.fillRectangle(32 + shadow_offset_x / 2 + rl_frame_width, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x) - rl_frame_width * 2, shell.getSize().y - shadow_offset_y);
					
					// -- Frame Lines --
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					// 2 px outline on the same rectangle as the frame fill.
					gc.drawRectangle(32 + shadow_offset_x / 2, 0 + shadow_offset_y / 2, shell.getSize().x - (64 + shadow_offset_x), shell.getSize().y - shadow_offset_y);
					
					gc.setForeground(defaultBackground);
					gc.setBackground(defaultBackground);
					gc.dispose();
				}
				e.gc.drawImage(image, 0, 0);
			}
		});
		
		// The title and question labels use the full-width data; each button gets its own
		// fixed-size data.
		gridDataFullWidth = new GridData();
		gridDataFullWidth.horizontalAlignment = SWT.FILL;
		gridDataFullWidth.grabExcessHorizontalSpace = true;
		gridDataFullWidth.horizontalSpan = 3;
		
		gridDataSaveButton = new GridData();
		gridDataSaveButton.horizontalAlignment = SWT.LEFT;
		gridDataSaveButton.widthHint = 140;
		gridDataSaveButton.heightHint = 32;		
		
		gridDataDiscardButton = new GridData();
		gridDataDiscardButton.horizontalAlignment = SWT.LEFT;
		gridDataDiscardButton.widthHint = 140;
		gridDataDiscardButton.heightHint = 32;
			
		gridDataCancelButton = new GridData();
		gridDataCancelButton.horizontalAlignment = SWT.RIGHT;
		gridDataCancelButton.widthHint = 100;
		gridDataCancelButton.heightHint = 32;

		Label labelTitle = new Label(shell, SWT.NONE);
		labelTitle.setFont(NexoVision.getFont(10, SWT.BOLD));
		labelTitle.setLayoutData(gridDataFullWidth);
		labelTitle.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		labelTitle.setText(NexoVision.I18N_Dictionary.getString("ExitDialog-Title"));
		
		Label labelQuestion = new Label(shell, SWT.NONE);
		labelQuestion.setLayoutData(gridDataFullWidth);
		labelQuestion.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		labelQuestion.setText(NexoVision.I18N_Dictionary.getString("ExitDialog-Question"));
		
		Button buttonExitSave = new Button(shell, SWT.PUSH);
		buttonExitSave.setText(NexoVision.I18N_Dictionary.getString("ExitDialog-ButtonExitSave"));
		buttonExitSave.setLayoutData(gridDataSaveButton);
		
		// -- Exit Without Saving Button --
		Button buttonExitDiscard = new Button(shell, SWT.PUSH);
		buttonExitDiscard.setText(NexoVision.I18N_Dictionary.getString("ExitDialog-ButtonExitDiscard"));
		buttonExitDiscard.setLayoutData(gridDataDiscardButton);
		
		Button buttonCancel = new Button(shell, SWT.PUSH);
		buttonCancel.setText(NexoVision.I18N_Dictionary.getString("ExitDialog-ButtonCancel"));
		buttonCancel.setLayoutData(gridDataCancelButton);
		
		// --- Listeners ---
		buttonExitSave.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				// Each listener stores its choice before closing, so the event loop in open ends
				// with that value.
				value = SWT.SAVE;
				shell.close();
			}
		});
		buttonExitDiscard.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				value = SWT.CLOSE;
				shell.close();
			}
		});
		buttonCancel.addListener(SWT.Selection, new Listener() {
			@Override
			public void handleEvent(Event event) {
				value = SWT.CANCEL;
				shell.close();
			}
		});
		
		shell.addShellListener(new ShellListener() {
			
			@Override
			public void shellIconified(ShellEvent arg0) {
			}

			@Override
			public void shellDeiconified(ShellEvent arg0) {
			}

			@Override
			public void shellDeactivated(ShellEvent arg0) {
			}

			@Override
			public void shellClosed(ShellEvent arg0) {
			// shell.close() from the buttons also sends this event, so the parent is enabled again
			// on every close path.
			if (shell.getParent() != null)
			shell.getParent().setEnabled(true);
			if (shell.getParent() == NexoVision.getShell())
				;
			}
			
			@Override
			public void shellActivated(ShellEvent arg0) {

			}
		});

		// Packing first gives the shell its preferred size, which the positioning below reads from
		// its bounds.
		shell.pack();
		
		// Position the dialog in the center of the shell
		if (position == null)
		{
			// Example: main shell 1000 px wide at x = 100 with a 400 px dialog gives x = (1000 −
			// 400) / 2 + 100 = 400.
			shell.setLocation(
					(NexoVision.getShell().getBounds().width - shell.getBounds().width) / 2 + NexoVision.getShell().getBounds().x,
					(NexoVision.getShell().getBounds().height - shell.getBounds().height) / 2 + NexoVision.getShell().getBounds().y);
		}
		else
		{	
			// Must the dialog be displayed at the position left from the mouse position?
			if (position.x + shell.getBounds().width > NexoVision.display.getBounds().width)
			{
				// Reached when the dialog would pass the right edge of the display, so it is
				// placed 80 px to the left of the point instead.
				if (position.y + shell.getBounds().height > NexoVision.display.getBounds().height) // Dialog opens on top
				{
					// Overflow past the display bottom plus 20. Example: display 800 high, y =
					// 700, dialog 200 high gives 700 + 200 − 800 + 20 = 120.
					arrowOffset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					// Determine arrowOffset such that arrow points to the button.
					if (arrowOffset + 32 + 20 + 8 > shell.getBounds().height) // Shell will be to small to point to the button.
					{
						// Raises y until arrowOffset + 60 fits within the dialog height. Example:
						// height 100, y = 780, display 800 gives arrowOffset 100; 160 > 100, so y
						// becomes 720 and arrowOffset 40.
						position.y -= (arrowOffset + 32 + 20 + 8 - shell.getBounds().height);
						arrowOffset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;					
					}
					// The y term reduces to display height − dialog height − 20, so the bottom
					// ends 20 px above the display bottom whatever y was.
					shell.setLocation(position.x - 80 - shell.getBounds().width, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
				}
				else 																						// Dialog opens elsewhere
				{
					arrowOffset = 0;
					// Fits vertically: top edge at the point's y, right edge 80 px left of the
					// point.
					shell.setLocation(position.x - 80 - shell.getBounds().width, position.y);
				}
				shell.update();	
			}
			else // Dialog opens at the right side of the clicked point
			{
				if (position.y + shell.getBounds().height > NexoVision.display.getBounds().height) // Dialog opens on top
				{
					// Same vertical correction as above; here the dialog keeps the point's x as
					// its left edge.
					arrowOffset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					// Determine arrowOffset such that arrow points to the button.
					if (arrowOffset + 32 + 20 + 8 > shell.getBounds().height) // Shell will be to small to point to the button.
					{
						position.y -= (arrowOffset + 32 + 20 + 8 - shell.getBounds().height);
						arrowOffset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;					
					}
					// As above, the top lands at display height − dialog height − 20.
					shell.setLocation(position.x, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
				}
				else // Dialog opens at the right side of the clicked point
				{
					arrowOffset = 0;
					shell.setLocation(position.x, position.y);
				}
				shell.update();
			}
		}
		
		// Blocks the caller, dispatching events until a listener closes and disposes the shell.
		shell.open();
		Display display = Display.getCurrent();
		
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch()) {
				display.sleep();
			}
		}
		
		return value; // Value signalizes which button was pressed
	}
}
