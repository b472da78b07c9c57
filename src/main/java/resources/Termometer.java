/*
 * Single-state reading switch: update parses a numeric reply as tenths of a degree, e.g. -55
 * becomes -5.5 st.C, formatted in the default locale. A non-numeric reply keeps the last reading,
 * and the state is never changed here.
 */
package resources;

import gui.NexoVision;

public class Termometer extends StateSwitch {

	public Termometer() {
		super();
		
		States = new String[] {"..."};
		SourceType = NexoVision.I18N_Dictionary.getString("Termometer-SourceType");
		Images.add("images/icons/termometr-1.png");
		filterFileNames = new String[]{"*termometr*"};
		filterNames = new String[]{NexoVision.I18N_Dictionary.getString("Termometer-filterNames-ItemTermometer")};
	}
	
	public void update(String updInfo, boolean force) {
		if ((updInfo != null) && (updInfo.matches("(\\-)?[0-9]+"))) {
			setInfo(String.format("%.1f", Float.parseFloat(updInfo) / 10f) + " st.C");
		}
		widget.update(getLastState(0)-1);
	}
}
