/*
 * Slides the left-hand toolbar Toolbar2 in or out at the room view's left edge. A background
 * thread moves it in two frames 100 ms apart, then to its final x. NexoVision.visibleToolbar2
 * chooses the direction: hiding clears it after the last frame, and showing sets it before the
 * first.
 */
package gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

class ToolbarTwoToggle implements MouseListener
{
    public void mouseUp(MouseEvent arg0)
    {
    }

    public void mouseDown(MouseEvent arg0)
    {
        NexoVision.Toolbar2.moveAbove(RoomView.grp);
        // x and y are the top-left corner of the room view's composite relative to
        // NexoVision.composite, and h is its full height. The toolbar gets y+1 and h-2 so it sits
        // inside that area.
        final int x = RoomView.getComposite().toDisplay(0,0).x
                -NexoVision.composite.toDisplay(0,0).x;
        final int y = RoomView.getComposite().toDisplay(0,0).y-NexoVision.composite.toDisplay(0,0).y;
        final int h = RoomView.getComposite().getBounds().height;

        if (NexoVision.visibleToolbar2)
        {
            // Hiding slides left from x to x-213, keeping 27 px of the 240 px width visible. The
            // step is -213/2, truncated to -106, so for x=100 the frames are 100 and -6, then
            // -113.
            final int start = x;
            final int end = x-240+27;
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
                                NexoVision.Toolbar2.setBounds(start+st*step, y+1, 240, h-2);
                            }
                        });
                        try {sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
                    }
                    NexoVision.display.asyncExec(new Runnable()
                    {
                        public void run()
                        {
                            NexoVision.Toolbar2.setBounds(end, y+1, 240, h-2);
                            NexoVision.visibleToolbar2 = false;
                        }
                    });
                }
            }.start();
        }
        else
        {

            // Showing starts at x-267, 54 px further left than the hidden position, and steps by
            // 267/2 = 133. For x=100 the frames are -167 and -34, then 100.
            final int start = x-240-27;
            final int end = x;
            final int step = (end - start)/2;
            new Thread()
            {

                public void run()
                {
                    NexoVision.visibleToolbar2=true;
                    for (int steps = 0;steps<2;steps++)
                    {
                        final int st = steps;
                        NexoVision.display.asyncExec(new Runnable()
                        {
                            public void run()
                            {
                                NexoVision.Toolbar2.setBounds(start+st*step, y+1, 240, h-2);
                            }
                        });
                        try {sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
                    }
                    NexoVision.display.asyncExec(new Runnable()
                    {
                        public void run()
                        {
                            NexoVision.Toolbar2.setBounds(end, y+1, 240, h-2);
                        }
                    });
                }
            }.start();
        }
        // The redraw happens before any queued frame runs, since the frames are applied later on
        // the display thread.
        NexoVision.Toolbar2.redraw();
    }

    public void mouseDoubleClick(MouseEvent arg0) {}
}
