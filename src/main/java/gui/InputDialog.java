/*
 * Shows a borderless, application-modal dialog that asks for one line of masked text and returns
 * it, or null on Cancel, blocking in its own event loop until the shell is disposed. open builds
 * the widgets, then either centers the shell over NexoVision.getShell() or places it beside a
 * screen point with a balloon arrow aimed at that point. That placement sets the fields right and
 * arrow_offset, which the paint listener reads when it renders the frame. The frame is drawn once
 * into the cached image img, reused on later paints and disposed after the loop ends. The parent
 * shell is disabled while the dialog is open and re-enabled when it closes.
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
import org.eclipse.swt.graphics.Path;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class InputDialog extends Dialog
{
	/**
	 * Result handed back by open: set to the text on OK and to null on Cancel; it starts null.
	 */
	String value;
	private GridData gd;
	private GridData gd2;
	private GridData gd3;

	/**
	 * Static, so every instance shares it; open replaces it on each call.
	 */
	private static GridLayout sh_gl;
	/**
	 * Read once, when the class is loaded, from NexoVision.shell; it fills the content area inside
	 * the gray side strips.
	 */
	private static Color default_bkg = NexoVision.shell.getBackground();
	/**
	 * True when the arrow sits on the shell's left edge, pointing left; open sets it false when
	 * the dialog would pass the display's right edge and is flipped to the left of the point.
	 */
	private boolean right = true;
	/**
	 * Downward shift in pixels of the arrow within the shell; 0 unless the shell was raised to
	 * stay on screen.
	 */
	private int arrow_offset = 0;
	/**
	 * Frame rendering cached by the first paint; later paints only copy it to the shell.
	 */
	private Image img = null;
	
	public InputDialog(Shell parent)
	{
		super(parent);
	}
	
	/***
	 * Opens a modal input dialog with a title and a prompt label.
	 * 
	 * @param title
	 * @param prompt
	 * @param position screen point the balloon arrow points to, or null to center the dialog
	 * @return entered text, or null when cancelled
	 ***/
	public String open(final String title, String prompt, Point position)
	{
		Shell parent = getParent();
		// NO_TRIM removes the native title bar and border, so all chrome comes from the paint
		// listener; NO_BACKGROUND keeps SWT from clearing the area before painting.
		final Shell shell = new Shell(parent, SWT.NO_TRIM | SWT.APPLICATION_MODAL | SWT.NO_BACKGROUND);
		
		// Disabled by hand as well as through APPLICATION_MODAL; the OK, Cancel and close handlers
		// below re-enable it.
		if(shell.getParent() != null) shell.getParent().setEnabled(false);
		
		shell.setText(title);
		// 4 is none of SWT's named modes, but like any mode other than SWT.INHERIT_NONE and
		// SWT.INHERIT_DEFAULT it acts as SWT.INHERIT_FORCE: child widgets take the shell
		// background unless given their own.
		shell.setBackgroundMode(4);

		sh_gl = new GridLayout(2, false);
		// The 48-pixel side margins keep the widgets clear of the 32-pixel arrow zone, the 4-pixel
		// shadow inset and the 8-pixel gray strip on each side (32+4+8=44).
		sh_gl.marginLeft = 48;
		sh_gl.marginRight = 48;
		sh_gl.marginTop = 12;
		sh_gl.marginBottom = 12;
		shell.setLayout(sh_gl);
		
		shell.addPaintListener(new PaintListener()
		{ 
			public void paintControl(PaintEvent e) 
			{ 
				// Built only on the first paint, from the shell size at that moment; by then the
				// placement code below has already run.
				if(img == null)
				{
					img = new Image(Display.getCurrent(), shell.getSize().x, shell.getSize().y);
					// Copies what the shell area currently shows into the image, so the
					// translucent shadow layers drawn next blend over it rather than over a blank
					// image.
					e.gc.copyArea(img, 0, 0);
					
					GC gc = new GC(img);
		  		  
					int corners_r = 0;
					int shadow_offset_x = 8;
					int shadow_offset_y = 8;
					int rl_frame_width = 8;
		  		  
		  		  // ################################### Draw Window Shadow Effect
					gc.setAntialias(SWT.ON);
					gc.setForeground(new Color(Display.getCurrent(), 30, 30, 30));
					gc.setBackground(new Color(Display.getCurrent(), 30, 30, 30));
					// Eight nested rounded rectangles, each inset one more pixel per side, with
					// alpha 16, 24 and so on up to 72; where they overlap they darken toward the
					// center, giving a soft edge. The 32-pixel inset on left and right leaves room
					// for the arrow.
					for(int i=0; i<shadow_offset_x; i++)
					{
						gc.setAlpha(16 + (i * 8));
						if(right) gc.fillRoundRectangle(32 + (i), 0 + (i), shell.getSize().x-(64 + (i*2)), shell.getSize().y-(i*2), (int)(corners_r*1.5f), (int)(corners_r*1.5f));
						else gc.fillRoundRectangle(32 + (i), 0 + (i), shell.getSize().x-(64 + (i*2)), shell.getSize().y-(i*2), (int)(corners_r*1.5f), (int)(corners_r*1.5f));
					}
		  		  
		  		  
		  		  // ######################### Draw Shadow of the Balloon Arrow
					if(position != null)
					{
						// Same layering for the arrow: each pass shrinks the triangle by one pixel
						// toward its base and raises the alpha.
						for(int i=0; i<shadow_offset_x; i++)
						{
							Path pth = new Path(Display.getCurrent());
						  		
							if(right)
							{
								// With right set, the tip is at x=i+2 and the base at x=34-i,
								// spanning y 20+i to 52-i, all shifted down by arrow_offset.
								pth.moveTo(i + 2, 36 + arrow_offset);
								pth.lineTo(32 - i + 2, 20 + i + arrow_offset);
								pth.lineTo(32 - i + 2, 52 - i + arrow_offset);
							} else
							{
								pth.moveTo(shell.getBounds().width - i - 2, 36 + arrow_offset);
								pth.lineTo(shell.getBounds().width - (i + 32) - 2, 20 + i + arrow_offset);
								pth.lineTo(shell.getBounds().width - (i + 32) - 2, 52 - i + arrow_offset);
							}
			  				
							pth.close();
						  		
							gc.setAlpha(16 + (i * 8));
							gc.fillPath(pth);
						}
					}
		  		  
		  		 
		  		  
		  		  //##################################  Draw Gray Window Body
					gc.setAntialias(SWT.ON);
					gc.setAlpha(255);
					
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					// The body sits half the shadow offset inside the shadow area: x=36, y=4,
					// width the shell width minus 72, height the shell height minus 8.
					if(right)gc.fillRoundRectangle(32 + (shadow_offset_x/2), 0 + (shadow_offset_y/2), shell.getSize().x-(64 + (shadow_offset_x)), shell.getSize().y-(shadow_offset_y), corners_r, corners_r);
					else gc.fillRoundRectangle(32+(shadow_offset_x/2), 0 + (shadow_offset_y/2), shell.getSize().x-(64 + shadow_offset_x), shell.getSize().y-shadow_offset_y, corners_r, corners_r);
		  		  
		  		  
					//######################################### Draw Content Frame of the Window
		  		  
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					// The content area is the body minus 8 pixels on each side, so the body shows
					// only as two gray strips at left and right.
					if(right)gc.fillRectangle(32 + (shadow_offset_x/2) + rl_frame_width, 0 + (shadow_offset_y/2), shell.getSize().x-(64 + (shadow_offset_x)) - rl_frame_width*2, shell.getSize().y-(shadow_offset_y));
					else gc.fillRectangle(32+(shadow_offset_x/2) + rl_frame_width, 0 + (shadow_offset_y/2), shell.getSize().x-(64 + shadow_offset_x) - rl_frame_width*2, shell.getSize().y-shadow_offset_y);
		  		  
		  		  
		  		  
					//################################################## Draw Border, then Balloon Arrow when a position is specified
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
					gc.setLineWidth(2);
					gc.drawRectangle(32 + (shadow_offset_x/2), 0 + (shadow_offset_y/2), shell.getSize().x-(64 + (shadow_offset_x)), shell.getSize().y-(shadow_offset_y));
					
					gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
					
					if(position != null)
					{
						final Path pth = new Path(Display.getCurrent());
						if(right)
						{
							// Solid arrow: tip at (6, 36+arrow_offset), base at x=38 from y 20 to
							// 52, so its base overlaps the body edge at x=36.
							pth.moveTo(6, 36 + arrow_offset);
							pth.lineTo(38, 20 + arrow_offset);
							pth.lineTo(38, 52 + arrow_offset);
						}
						else
						{
							pth.moveTo(shell.getBounds().width - 4 - 2, 36 + arrow_offset);
							pth.lineTo(shell.getBounds().width - 32 - 4 - 2, 20 + arrow_offset);
							pth.lineTo(shell.getBounds().width - 32 - 4 - 2, 52 + arrow_offset);
						}
						
						pth.close();
						
						gc.fillPath(pth);
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
						gc.drawPath(pth);
							
						gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
						// A 4-pixel gray strip over the border where the arrow joins, so the
						// border line does not cut the arrow off from the body; in the flipped
						// case it covers the right-hand border at the shell width minus 41.
						if(right)gc.fillRectangle(32 + (shadow_offset_x/2) + 1, 0 + (shadow_offset_y/2) + 1, 4, shell.getSize().y-(shadow_offset_y)-2);
						else gc.fillRectangle(shell.getSize().x-(32+(shadow_offset_x/2))-5, 0 + (shadow_offset_y/2) + 1, 4, shell.getSize().y-(shadow_offset_y)-2);
					}
		        
					//############################## Cleanup  
					gc.setForeground(default_bkg);
					gc.setBackground(default_bkg);
					gc.dispose(); 
				}
			  // Every paint, the first included, ends by copying the cached image onto the shell.
			  e.gc.drawImage(img, 0, 0);
		  }
		});

		gd = new GridData();
		gd.horizontalAlignment = GridData.FILL;
		gd.grabExcessHorizontalSpace = true;

		gd2 = new GridData();
		gd2.horizontalAlignment = SWT.LEFT;
		gd2.widthHint = 100;
		gd2.heightHint = 32;

		gd3 = new GridData();
		gd3.horizontalAlignment = SWT.RIGHT;
		gd3.widthHint = 100;
		gd3.heightHint = 32;
		
		final GridData gd4 = new GridData();
		gd4.horizontalAlignment = GridData.FILL;
		gd4.grabExcessHorizontalSpace = true;
		gd4.verticalAlignment = SWT.TOP;
		gd4.grabExcessVerticalSpace = false;
		gd4.horizontalSpan = 2;

		final GridLayout comp_gl = new GridLayout();
		comp_gl.numColumns = 2;
		comp_gl.marginBottom = 0;
		comp_gl.marginTop = 0;
		comp_gl.marginLeft = 0;
		comp_gl.marginRight = 0;
		comp_gl.marginHeight = 0;
		comp_gl.marginWidth = 0;
		
		Composite comp = new Composite(shell, SWT.NONE);
		comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		comp.setLayoutData(gd4);
		comp.setLayout(comp_gl);
		
		final GridData gd0 = new GridData();
		gd0.horizontalAlignment = GridData.FILL;
		gd0.grabExcessHorizontalSpace = true;
		gd0.horizontalSpan = 2;
		
		Label L_title = new Label(comp, SWT.NONE);
		L_title.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		L_title.setFont(NexoVision.getFont(10, SWT.BOLD));
		L_title.setText(title);
		L_title.setLayoutData(gd0);

		final GridData gd5 = new GridData();
		gd5.horizontalAlignment = GridData.FILL;
		gd5.grabExcessHorizontalSpace = true;
		gd5.verticalAlignment = SWT.TOP;
		gd5.grabExcessVerticalSpace = false;
		gd5.horizontalSpan = 2;

		final GridLayout grp_gl = new GridLayout();
		grp_gl.numColumns = 2; 
		
		Group grp = new Group(comp, 1);
		grp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		grp.setLayoutData(gd5);
		grp.setLayout(grp_gl);
		
		// create a label
		Label label = new Label(grp, SWT.NONE);
		label.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
		label.setText(prompt + ":");

		// create text field
		final Text text = new Text(grp, SWT.BORDER | SWT.SINGLE);
		text.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
		text.setLayoutData(gd);
		// Each typed character is shown as '*'.
		text.setEchoChar('*');

		// create button
		final Button buttonOK = new Button(comp, SWT.PUSH);
		buttonOK.setText(NexoVision.I18N_Dictionary.getString("InputDialog-ButtonOK"));
		buttonOK.setLayoutData(gd2);

		final Button buttonCancel = new Button(comp, SWT.PUSH);
		buttonCancel.setText(NexoVision.I18N_Dictionary.getString("InputDialog-ButtonCancel"));
		buttonCancel.setLayoutData(gd3);

		// process events
		text.addListener(SWT.Modify, new Listener() {
			public void handleEvent(Event event) {
				try
				{
					buttonOK.setEnabled(true);
				} catch (Exception e)
				{
					buttonOK.setEnabled(false);
				}
			}
		});

		buttonOK.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The text is read before close, because closing disposes the shell and its
				// widgets.
				value = text.getText();
				if(shell.getParent() != null) shell.getParent().setEnabled(true);
				shell.close();
			}
		});

		buttonCancel.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				value = null;
				if(shell.getParent() != null) shell.getParent().setEnabled(true);
				shell.close();
			}
		});

		// Fires the Modify listener once, leaving OK enabled.
		text.setText("");
		
		shell.addShellListener(new ShellListener()
		{

			@Override
			public void shellActivated(ShellEvent arg0) {
			}

			@Override
			public void shellClosed(ShellEvent arg0) {
				// Also runs for OK and Cancel, because Shell.close raises the close event, so the
				// parent may be re-enabled twice, which changes nothing further.
				if(shell.getParent() != null) shell.getParent().setEnabled(true);
				// The follow-up call is made only when the parent is NexoVision.getShell();
				// asyncExec defers it until the event loop next runs, after this close completes.
				if(shell.getParent() != NexoVision.getShell()) return;
				
				NexoVision.display.asyncExec(new Runnable()
		    	{
		    		@Override
		    		public void run()
		    		{
		    			RoomView.BlackOut(false);
		    		}
		    	});
			}

			@Override
			public void shellDeactivated(ShellEvent arg0) {
			}

			@Override
			public void shellDeiconified(ShellEvent arg0) {
			}

			@Override
			public void shellIconified(ShellEvent arg0) {
			}
			
		});

		// The shell is sized before placement, since all the position math uses the packed bounds.
		shell.pack();
		
		// Centered on NexoVision.getShell(): a 1000-wide parent at x=100 and a 400-wide dialog
		// give x=(1000-400)/2+100=400.
		if(position == null) shell.setLocation((NexoVision.getShell().getBounds().width - shell.getBounds().width)/2 + NexoVision.getShell().getBounds().x, (NexoVision.getShell().getBounds().height - shell.getBounds().height)/2 + NexoVision.getShell().getBounds().y);
		else
		{
			// Flip case: the dialog goes to the left of the point, at position.x-80-width, and the
			// arrow is drawn on its right edge.
			if(position.x + shell.getBounds().width > NexoVision.display.getBounds().width)
			{
				if(position.y + shell.getBounds().height > NexoVision.display.getBounds().height)
				{
					// Bottom overflow: the shell is raised by the overflow plus 20 and the arrow
					// moved down by the same amount, so on screen the arrow tip stays at
					// position.y+36.
					arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					// Keeps the arrow base (52+offset) plus 8 pixels inside the shell. With a
					// display 1000 high, a shell 150 high and position.y 950: offset=120 and
					// 180>150, so position.y drops by 30 to 920, offset becomes 90, and the shell
					// spans y 830 to 980.
					if(arrow_offset + 32 + 20 + 8 > shell.getBounds().height)
					{
						// This changes the caller's Point, since position is not copied.
						position.y -= (arrow_offset + 32 + 20 + 8) - shell.getBounds().height;
						arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					}
					// The y expression equals arrow_offset as just computed, so the shell top is
					// position.y minus arrow_offset.
					shell.setLocation(position.x - 80 - shell.getBounds().width, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
				}
				else
				{
					arrow_offset = 0;
					shell.setLocation(position.x - 80 - shell.getBounds().width, position.y);
				}
				right = false;
				shell.update();
			}
			else
			{
				// Same vertical handling as above, for a dialog to the right of the point with the
				// arrow on its left edge.
				if(position.y + shell.getBounds().height > NexoVision.display.getBounds().height)
				{
					arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					if(arrow_offset + 32 + 20 + 8 > shell.getBounds().height)
					{
						position.y -= (arrow_offset + 32 + 20 + 8) - shell.getBounds().height;
						arrow_offset = position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20;
					}
					shell.setLocation(position.x, position.y - (position.y + shell.getBounds().height - NexoVision.display.getBounds().height + 20));
				}
				else
				{
					arrow_offset = 0;
					shell.setLocation(position.x, position.y);
				}
				
				right = true;
				shell.update();
			}
		}
		
		// Enter pressed in the text field triggers OK.
		shell.setDefaultButton(buttonOK);
		
		shell.open();

		// run the event loop until the dialog is closed
		while (!shell.isDisposed()) 
		{
			// Blocks the caller here, dispatching events, until OK, Cancel or another close
			// disposes the shell.
			if (!Display.getCurrent().readAndDispatch())
				Display.getCurrent().sleep();
		}
		// The cached balloon image is no longer needed once the shell is gone.
		if(img != null) { img.dispose(); img = null; }
		return value;
	}
}
