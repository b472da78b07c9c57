package gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Display;

/**
 * Dresses the toolbar's connect button in its disconnected state, as CloseConnection leaves it,
 * and registers the listener that connects and disconnects.
 */
class ConnectControls {

	ConnectControls(StyledButton button, GridData layoutData) {
		button.setText(NexoVision.I18N_Dictionary.getString("NexoVision-ButtonConnect"));
		button.setLayoutData(layoutData);
		button.setImage(new Image(Display.getCurrent(), "images/Ikonki_api/rozlacz.png"), 0);
		button.setFont(NexoVision.getFont(10, SWT.NORMAL));
		// The button starts inactive, which is the disconnected look the class comment names. The
		// listener is attached last, once the button is fully dressed.
		button.setActive(false);
		button.addMouseListener(new ConnectListener(this));
	}
}
