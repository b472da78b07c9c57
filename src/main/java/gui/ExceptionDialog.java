/*
 * Shows an exception's message and stack trace in a read-only, scrollable text box with an OK
 * button, keeping the parent disabled while it is open. open() builds and centres a normal titled
 * window, then runs its own event loop, so it returns only after OK or the window's close control
 * has closed it. The close listener re-enables the parent.
 */
package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.events.ShellListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/** Dialog showing an exception message and its stack trace.
 *
 */
public class ExceptionDialog extends Dialog {
	
	/** Displays the exception text. 
	 */
	public static Text exceptionText;
	
	/** OK button. 
	 */
	private Button buttonOK;
	
	/** Grid for texts and OK button. 
	 */
	private GridData gd, gd2;
	
	/** Parent shell.
	 */
	private Shell parent;
	
	/** This Shell.
	 */
	private Shell shell;
	
	/** Layout of this shell.
	 */
	private static GridLayout sh_gl;
	
	public ExceptionDialog(Shell parentShell) {
		super(parentShell);
	}
	
	/** Open method.
	 * Opens Dialog.
	 * 
	 */
	public void open(String message, String stackTrace) {
		parent = getParent();
        shell = new Shell(parent, SWT.TITLE | SWT.CLOSE | SWT.MIN | SWT.MAX);
        // Re-enabled only in the shellClosed listener, which both OK and the close control
        // trigger.
        shell.getParent().setEnabled(false);
        shell.setText(NexoVision.I18N_Dictionary.getString("ExceptionDialog-Title"));
        sh_gl = new GridLayout(1, false); // one column
        shell.setLayout(sh_gl);
        gd = new GridData(); 
        gd.grabExcessHorizontalSpace = true; gd.heightHint = 160; gd.widthHint = 480;
        gd2 = new GridData(); gd2.grabExcessHorizontalSpace = false; gd2.horizontalAlignment = SWT.CENTER; gd2.widthHint = 100; gd2.heightHint = 32;
        
        exceptionText = new Text(shell, SWT.BORDER | SWT.WRAP | SWT.MULTI | SWT.V_SCROLL | SWT.H_SCROLL);
        exceptionText.setLayoutData(gd);
        exceptionText.setBackground(new Color(Display.getCurrent(), NexoVision.COLOR_WHITE));
        exceptionText.setEditable(false);
        // String concatenation shows a null message or stack trace as the text null.
        exceptionText.setText("Message: " + message + "\n" + stackTrace);
        
        buttonOK = new Button(shell, SWT.PUSH);
        buttonOK.setText(NexoVision.I18N_Dictionary.getString("ExceptionDialog-ButtonOK"));
        buttonOK.setLayoutData(gd2);
        buttonOK.addListener(SWT.Selection, new Listener() {        
            public void handleEvent(Event event) {
            	shell.close();            	
            }
        });
        
        
       
		shell.addShellListener(new ShellListener(){
			public void shellActivated(ShellEvent event){}
			public void shellClosed(ShellEvent event){
				// These checks keep the listener from touching a parent that is missing or already
				// disposed.
				if(shell.getParent() != null) {
					if(!shell.getParent().isDisposed()) {
		    			  shell.getParent().setEnabled(true);
		    		  }
				}
			}
			public void shellDeactivated(ShellEvent event){}
			public void shellDeiconified(ShellEvent event){}
			public void shellIconified(ShellEvent event){}
        });
   
        shell.pack();
        // Centred on the main shell: half the width difference plus the main shell's x, and the
        // same for y with heights.
        shell.setLocation((((NexoVision.getShell().getBounds().width-shell.getBounds().width)/2)+NexoVision.getShell().getBounds().x), (((NexoVision.getShell().getBounds().height-shell.getBounds().height)/2)+NexoVision.getShell().getBounds().y));
        shell.open();   
        
                
       
        // Blocks the caller until the shell is disposed.
        while (!shell.isDisposed()) {
            		if (!Display.getCurrent().readAndDispatch()) Display.getCurrent().sleep();
	        }
	}
	
}
