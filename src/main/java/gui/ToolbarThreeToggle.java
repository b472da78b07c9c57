/*
 * Slides the bottom toolbar Toolbar3 in or out at the right edge of the room view. It uses the
 * same two-frame, 100 ms background animation as the other toggles, driven by
 * NexoVision.visibleToolbar3.
 */
package gui;

import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;

class ToolbarThreeToggle implements MouseListener{
	public void mouseUp(MouseEvent arg0){
	}

	public void mouseDown(MouseEvent arg0){
		// Toolbar3 is raised above the first toolbar so it is drawn on top where they overlap.
		NexoVision.Toolbar3.moveAbove(NexoVision.Toolbar);

		final int x = RoomView.getComposite().toDisplay(0,0).x+RoomView.getComposite().getBounds().width-NexoVision.composite.toDisplay(0,0).x;
		final int y = RoomView.getComposite().toDisplay(0,0).y-NexoVision.composite.toDisplay(0,0).y;
		// The toolbar stays 56 px tall at y = h-56, where h is the main composite's height minus
		// 4. For a height of 604, its top is at 548.
		final int h = NexoVision.composite.getBounds().height-4;

		if (NexoVision.visibleToolbar3)
		{
			// Hiding goes from x-240 to x-27 with a step of 106 and clears the flag after the last
			// frame. Showing reverses this with a step of -106 and sets the flag first.
			final int start = x-240;
			final int end  = x-27;
			final int step = (end-start)/2;
			new Thread(){
				public void run(){
					for (int steps = 0;steps<2;steps++){
						final int st = steps;
						NexoVision.display.asyncExec(new Runnable(){
							public void run(){
								NexoVision.Toolbar3.setBounds(start+st*step, h-56, 240, 56);
							}
						});
						try {sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
					}
					NexoVision.display.asyncExec(new Runnable(){

						public void run() {
							NexoVision.Toolbar3.setBounds(end, h-56, 240, 56);
							NexoVision.visibleToolbar3 = false;
						}
						
					});
				}
			}.start();
		}
		else
		{
			final int start = x-27;
			final int end = x-240;
			final int step = (end - start)/2;
			new Thread(){
				public void run(){
					NexoVision.visibleToolbar3=true;
					for (int steps = 0;steps<2;steps++){
						final int st = steps;
						NexoVision.display.asyncExec(new Runnable(){
							public void run(){
								NexoVision.Toolbar3.setBounds(start+st*step, h-56, 240, 56);
							}
						});
						try {sleep(100);} catch (InterruptedException e) {e.printStackTrace();}
					}
					NexoVision.display.asyncExec(new Runnable(){
						public void run(){
							NexoVision.Toolbar3.setBounds(end, h-56, 240, 56);
						}
					});

				}
			}.start();
		}
		NexoVision.Toolbar3.redraw();
	}

	public void mouseDoubleClick(MouseEvent arg0){}
}
