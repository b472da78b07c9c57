/*
 * Shows a framed tutorial window that plays a short slideshow of numbered images, then lets the
 * user start drawing a polygon, place a polygon shape, replay the slides or cancel. The parent is
 * disabled when the window opens and re-enabled when it closes. The window background is painted
 * once into a cached image, and a background thread swaps the slide image and asks the UI thread
 * to redraw the canvas. The constructor runs its own event loop, so it returns only after the
 * window is disposed.
 */
package gui;

import java.io.File;

import misc.XMLConfig;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class PolygonTutorialWindow {
  /**
   * Static, so every instance shares and overwrites the same layout object.
   */
  private static GridLayout sh_gl;
  private GridData gd, gd1, gd2, gd3;
  /**
   * Read once, when the class loads, from the main shell; it fills the inner area of the frame.
   */
  private static Color default_bkg =  NexoVision.shell.getBackground();
  /**
   * Cached frame and shadow for the whole window; it is built on the first paint and reused by
   * every later paint.
   */
  private Image img = null;
  /**
   * Slide currently shown; the slideshow thread replaces it and the canvas paint listener reads
   * it.
   */
  private Image curr_img = null;
  private Canvas slideCanvas;
  /**
   * Format pattern whose %d is filled with slide numbers 1 to 10.
   */
  private String curr_img_name = "images/Ikonki_api/dodawanie obszaru w NV_%d.png";
  private Thread slideshow;
  private Button Brepeat;
  private Button BdontShow;
  private Boolean BlackOut = true;
  
  public PolygonTutorialWindow (Shell parent){
    
    // The window has no title bar, and the parent stays disabled until shellClosed re-enables it.
    final Shell shell = new Shell(parent,SWT.NO_TRIM | SWT.NO_BACKGROUND);
    shell.getParent().setEnabled(false);
    shell.setBackgroundMode(4);

    BlackOut = true;

    sh_gl = new GridLayout(3, false);
    sh_gl.marginLeft = 38;
    sh_gl.marginRight = 38;
    sh_gl.marginTop = 6;
    sh_gl.marginBottom = 12;
    sh_gl.marginHeight = 0;
    sh_gl.marginWidth = 0;
    sh_gl.verticalSpacing = 8;
    sh_gl.horizontalSpacing = 16;
    shell.setLayout(sh_gl);

    shell.addPaintListener(new PaintListener(){
      public void paintControl(final PaintEvent e){
        if (img == null){
          img = new Image (
            Display.getCurrent(),
            shell.getSize().x,
            shell.getSize().y
          );
          // The screen content under the window is copied in first, so the translucent shadow
          // strokes blend over it.
          e.gc.copyArea(img, 0, 0);
          GC gc = new GC (img);
          int corners_r = 0;
          int shadow_offset_x = 8;
          int shadow_offset_y = 8;
          int rl_frame_width = 8;
          gc.setAntialias(SWT.ON);
          gc.setForeground(new Color(Display.getCurrent(),30,30,30));
          gc.setBackground(new Color(Display.getCurrent(),30,30,30));
          // Eight passes with alpha 16, 24 … 72, each inset one more pixel; i=3 gives a rectangle
          // at x=35, y=3, width size.x-70, height size.y-6, which darkens toward the middle.
          for (int i=0; i<shadow_offset_x; i++) {
            gc.setAlpha(16+i*8);
            gc.fillRoundRectangle(
              32+i,
              0+i,
              shell.getSize().x-(64+i*2),
              shell.getSize().y-(i*2),
              (int) (corners_r*1.5f),
              (int) (corners_r*1.5f)
            );
          }
          gc.setAntialias(SWT.ON);
          gc.setAlpha(255);
          gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
          gc.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
          // Gray panel at x=36, y=4, width size.x-72, height size.y-8, leaving a 4-pixel shadow
          // rim.
          gc.fillRoundRectangle(
            32+shadow_offset_x/2,
            0+shadow_offset_y/2,
            shell.getSize().x-(64+shadow_offset_x),
            shell.getSize().y-shadow_offset_y,
            corners_r,
            corners_r
          );
          gc.setForeground(default_bkg);
          gc.setBackground(default_bkg);
          // Inset 8 pixels from each side of the gray panel (x=44, width size.x-88), so only
          // 8-pixel gray strips remain on the left and right.
          gc.fillRectangle(
            32+shadow_offset_x/2+rl_frame_width,
            0+shadow_offset_y/2,
            shell.getSize().x-(64+shadow_offset_x)-rl_frame_width*2,
            shell.getSize().y-shadow_offset_y
          );
          gc.setForeground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_LINES));
          gc.setLineWidth(2);
          gc.drawRectangle(
            32+shadow_offset_x/2,
            0+shadow_offset_y/2,
            shell.getSize().x-(64+shadow_offset_x),
            shell.getSize().y-shadow_offset_y
          );
          gc.setForeground(default_bkg);
          gc.setBackground(default_bkg);
          gc.dispose();
        }
        // Every paint, including the first, just copies the cached frame.
        e.gc.drawImage(img, 0, 0);
      }
    });
    // The slide canvas spans all three layout columns at a fixed 700 by 495.
    gd = new GridData();
    gd.horizontalAlignment = SWT.CENTER;
    gd.verticalAlignment = SWT.CENTER;
    gd.widthHint = 700;
    gd.heightHint = 495;
    gd.horizontalSpan = 3;

    // gd1 pushes its control to the right and gd3 to the left, so the buttons using gd2 end up
    // between them.
    gd1 = new GridData();
    gd1.horizontalAlignment = SWT.RIGHT;
    gd1.grabExcessHorizontalSpace = true;
    gd1.widthHint = 160;
    gd1.heightHint = 32;
    
    gd2 = new GridData();
    gd2.horizontalAlignment = SWT.CENTER;
    gd2.grabExcessHorizontalSpace = false;
    gd2.widthHint = 100;
    gd2.heightHint = 32;
    
    gd3 = new GridData();
    gd3.horizontalAlignment = SWT.LEFT;
    gd3.grabExcessHorizontalSpace = true;
    gd3.widthHint = 100;
    gd3.heightHint = 32;
    
    // Slide 1 is loaded before the thread starts, so the canvas can paint at once.
    curr_img = new Image(Display.getCurrent(), String.format(curr_img_name,1));
    slideCanvas = new Canvas(shell, SWT.NO_BACKGROUND);
    slideCanvas.setBackgroundMode(4);
    slideCanvas.setLayoutData(gd);
    slideCanvas.addPaintListener(new PaintListener(){
      public void paintControl(final PaintEvent e){
        e.gc.setAntialias(SWT.ON);
        e.gc.setInterpolation(SWT.HIGH);
        // The whole slide is scaled to the canvas bounds, whatever its pixel size.
        e.gc.drawImage(curr_img, 
          0,
          0,
          curr_img.getBounds().width,
          curr_img.getBounds().height,
          0,
          0,
          slideCanvas.getBounds().width,
          slideCanvas.getBounds().height
          );
      }
    });
    
    slideshow = new Thread() {
      public void run() {
        // The first pass reloads slide 1 after its delay, then moves through the remaining
        // numbers.
        for(int i=1; i<=10; i++){
          if (slideCanvas.isDisposed()) return;
          // A missing slide number is skipped without any delay.
          if (new File(String.format(curr_img_name,i)).exists()){
            try {
             // Each of slides 1 to 7 is held 800 ms, and each of 8 to 10 is held 3000 ms before it
             // replaces the previous one.
             if (i<=7) sleep(800); else sleep(3000);
            } catch (InterruptedException e) {
             e.printStackTrace();
            }
            final Image old = curr_img;
            curr_img = new Image(Display.getCurrent(), String.format(curr_img_name,i));
            // The replaced slide is released on the UI thread, after any paint that used it; a
            // slide loaded after the window closed is released at once.
            NexoVision.display.asyncExec(new Runnable(){
              public void run(){
                old.dispose();
                if (slideCanvas !=  null && !slideCanvas.isDisposed()) slideCanvas.redraw(); else curr_img.dispose();
              }
            });
          }
        }
        // Replay is enabled only once the whole sequence has run.
        NexoVision.display.asyncExec(new Runnable(){
          public void run(){
            if (Brepeat !=  null && !Brepeat.isDisposed()) Brepeat.setEnabled(true);
          }
        });
      }
    };
    slideshow.start();
    
    GridData comp_gd = new GridData();
    comp_gd.horizontalAlignment = SWT.FILL;
    comp_gd.grabExcessHorizontalSpace = true;
    comp_gd.horizontalSpan = 3;
    GridLayout comp_gl = new GridLayout();
    comp_gl.numColumns = 5;
    comp_gl.marginLeft = 0;
    comp_gl.marginRight = 0;
    comp_gl.marginTop = 0;
    comp_gl.marginBottom = 0;
    comp_gl.marginHeight = 0;
    comp_gl.marginWidth = 0;
    comp_gl.verticalSpacing = 0;
    comp_gl.horizontalSpacing = 16;
    Composite comp = new Composite(shell, SWT.NONE);
    comp.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_BKG_GRAY));
    comp.setLayoutData(comp_gd);
    comp.setLayout(comp_gl);
    
    BdontShow = new Button(comp, SWT.CHECK);
    BdontShow.setText(NexoVision.I18N_Dictionary.getString("PolygonTutorialWindow-ButtonDontShow"));
    BdontShow.setLayoutData(gd1);
    // The checkbox mirrors the config flag directly: checked sets ShowTutorial4Polygon to true.
    BdontShow.setSelection(XMLConfig.ShowTutorial4Polygon);
    BdontShow.addSelectionListener(new SelectionListener(){
      public void widgetSelected (SelectionEvent e){
        XMLConfig.ShowTutorial4Polygon = BdontShow.getSelection();
      }
      public void widgetDefaultSelected (SelectionEvent e){}
    });
    // Hidden, yet it is still laid out and keeps its listener.
    BdontShow.setVisible(false);

    Brepeat = new Button(comp, SWT.PUSH);
    Brepeat.setLayoutData(gd2);
    // Stays disabled until the first slideshow thread re-enables it.
    Brepeat.setEnabled(false);
    Brepeat.setText(NexoVision.I18N_Dictionary.getString("PolygonTutorialWindow-ButtonRepeat"));
    Brepeat.addSelectionListener(new SelectionListener(){
      public void widgetSelected (SelectionEvent arg0){
        // Disabled before the new thread starts, so the button cannot launch a second run until
        // this one finishes.
        Brepeat.setEnabled(false);
        slideshow = new Thread() {
          public void run() {
            for(int i=1; i<=10; i++){
              if (slideCanvas.isDisposed()) return;
              if (new File(String.format(curr_img_name,i)).exists()){
                try {
                 if (i<=7) sleep(800); else sleep(3000);
                } catch (InterruptedException e) {
                 e.printStackTrace();
                }
                final Image old = curr_img;
                // Same swap and deferred release as the first run.
                curr_img = new Image(Display.getCurrent(), String.format(curr_img_name,i));
                NexoVision.display.asyncExec(new Runnable(){
                  public void run(){
                    old.dispose();
                    if (slideCanvas !=  null && !slideCanvas.isDisposed()) slideCanvas.redraw(); else curr_img.dispose();
                  }
                });
              }
            }
            NexoVision.display.asyncExec(new Runnable(){
              public void run(){
                if (Brepeat !=  null && !Brepeat.isDisposed()) Brepeat.setEnabled(true);
              }
            });
          }
        };
        slideshow.start();
      }
      public void widgetDefaultSelected(SelectionEvent arg0){}
    });

    Button Bcreate = new Button(comp, SWT.PUSH);
    Bcreate.setLayoutData(gd2);
    Bcreate.setText(NexoVision.I18N_Dictionary.getString("PolygonTutorialWindow-ButtonCreatePolygon"));
    Bcreate.addSelectionListener(new SelectionListener(){
      public void widgetSelected (SelectionEvent arg0){
        // Turns polygon drawing on, so RoomView can take points after this window closes.
        NexoVision.t2_SB_addPolygon.setActive(true);
        RoomView.setDrawingPolygon(true);
        shell.close();
      }
      public void widgetDefaultSelected(SelectionEvent arg0){}
    });

    Button Bshape = new Button(comp, SWT.PUSH);
    Bshape.setLayoutData(gd2);
    Bshape.setText(NexoVision.I18N_Dictionary.getString("PolygonTutorialWindow-ButtonCreatePolygonWithShape"));
    Bshape.addSelectionListener(new SelectionListener(){
      public void widgetSelected (SelectionEvent arg0){
        NexoVision.t2_SB_addPolygon.setActive(true);
        // Selects shape placement instead of free drawing.
        RoomView.setPositionPolygonShape(true);
        shell.close();
      }
      public void widgetDefaultSelected(SelectionEvent arg0){}
    });

    Button Bcancel = new Button(comp, SWT.PUSH);
    Bcancel.setLayoutData(gd3);
    Bcancel.setText(NexoVision.I18N_Dictionary.getString("PolygonTutorialWindow-ButtonCancel"));
    Bcancel.addSelectionListener(new SelectionListener(){
      public void widgetSelected (SelectionEvent arg0){
        // Cancel resets both polygon modes and the toolbar button.
        NexoVision.t2_SB_addPolygon.setActive(false);
        RoomView.setDrawingPolygon(false);
        RoomView.setPositionPolygonShape(false);
        // Only an unfinished temporary polygon is cleared; a closed one is kept.
        if (!RoomView.isTempPolygonClosed()){
          RoomView.clearTempPolygon();
          RoomView.getComposite().redraw();
        }
        shell.close();
      }
      public void widgetDefaultSelected(SelectionEvent arg0){}
    });
    
    shell.addShellListener(new ShellListener(){
      public void shellActivated(ShellEvent arg0){}
      public void shellClosed(ShellEvent arg0){
        // Re-enables the parent that the constructor disabled.
        shell.getParent().setEnabled(true);
        // The slide and the cached background are released with the window.
        curr_img.dispose();
        if (img != null) img.dispose();
        // BlackOut is set true in the constructor and not changed here, so closing schedules
        // RoomView.BlackOut(false) on the UI thread.
        if(BlackOut){
          NexoVision.display.asyncExec(new Runnable(){
            public void run(){
              RoomView.BlackOut(false);
            }
          });
        }
      }
      public void shellDeactivated(ShellEvent arg0){}
      public void shellDeiconified(ShellEvent arg0){}
      public void shellIconified(ShellEvent arg0){}
    });
    
    // The window is sized from its layout first, because centering needs its final bounds.
    shell.pack();
    // Centers on the main shell: with the main shell 1200 wide at x=100 and this window 776 wide
    // (700 plus 38 and 38 margins), x = (1200-776)/2+100 = 312.
    shell.setLocation(
      (NexoVision.getShell().getBounds().width-shell.getBounds().width)/2+NexoVision.getShell().getBounds().x,
      (NexoVision.getShell().getBounds().height-shell.getBounds().height)/2+NexoVision.getShell().getBounds().y
    );
    shell.open();  
    // The nested loop keeps dispatching events, so the caller is blocked until the window is
    // disposed.
    while (!shell.isDisposed())
      if (!Display.getCurrent().readAndDispatch()) Display.getCurrent().sleep();
  }
}
