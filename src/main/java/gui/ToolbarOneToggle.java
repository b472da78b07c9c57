/*
 * Slides the right-hand toolbar in or out over the room view when pressed. A background thread
 * moves its x position in two frames 100 ms apart, then sets the final place.
 * NexoVision.visibleToolbar picks the direction, and every bounds change is posted to the display
 * thread with asyncExec.
 */
package gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

class ToolbarOneToggle implements MouseListener
{
    public void mouseUp(MouseEvent arg0)
    {
    }

    public void mouseDown(MouseEvent arg0)
    {
        NexoVision.Toolbar.moveAbove(RoomView.grp);
        // x is the right edge and y the top of the room view's composite, both relative to
        // NexoVision.composite. The paired -4+4, +4-4 and -8+8 cancel out, so h is the composite's
        // full height.
        final int x = RoomView.getComposite().toDisplay(0,0).x+RoomView.getComposite().getBounds().width-NexoVision.composite.toDisplay(0,0).x-4+4;
        final int y = (RoomView.getComposite().toDisplay(0,0).y-NexoVision.composite.toDisplay(0,0).y) + 4	-4;
        final int h = RoomView.getComposite().getBounds().height-8	+8;

        if (NexoVision.visibleToolbar)
        {
            // Hiding moves from x-240 to x-27, leaving 27 px of the 240 px toolbar showing. The
            // step is 213/2 = 106, so for x=1000 the frames are 760 and 866, then 973. The flag
            // becomes false only after the last frame.
            final int start = x-240;
            final int end = x-27;
            final int step = (end-start)/2;
            new Thread()
            {
                public void run()
                {
                    for (int steps = 0;steps<2;steps++)
                    {
                        final int st = steps;
                        NexoVision.display.asyncExec(new Runnable()
                        {
                            public void run()
                            {
                                NexoVision.Toolbar.setBounds(start+st*step, y+1, 240, h-2);
                            }
                        });
                        try {sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
                    }
                    NexoVision.display.asyncExec(new Runnable()
                    {
                        public void run()
                        {
                            NexoVision.Toolbar.setBounds(end, y+1, 240, h-2);
                            NexoVision.visibleToolbar = false;
                        }
                    });
                }
            }.start();
        }
        else
        {
            // Showing runs the other way: the step is -213/2, which Java truncates to -106. For
            // x=1000 the frames are 973 and 867, then 760. The flag is set true before the first
            // frame.
            final int start = x-27;
            final int end = x-240;
            final int step = (end - start)/2;
            new Thread()
            {
                public void run()
                {
                    NexoVision.visibleToolbar=true;
                    for (int steps = 0;steps<2;steps++)
                    {
                        final int st = steps;
                        NexoVision.display.asyncExec(new Runnable()
                        {
                            public void run()
                            {
                                NexoVision.Toolbar.setBounds(start+st*step, y+1, 240, h-2);
                            }
                        });
                        try {sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
                    }
                    NexoVision.display.asyncExec(new Runnable()
                    {
                        public void run()
                        {
                            NexoVision.Toolbar.setBounds(end, y+1, 240, h-2);
                        }
                    });
                }
            }.start();
        }
        // redraw runs right after the thread starts, so it happens before the queued frames are
        // applied.
        NexoVision.Toolbar.redraw();
    }

    public void mouseDoubleClick(MouseEvent arg0) {}
}
