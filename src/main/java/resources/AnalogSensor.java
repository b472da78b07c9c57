/*
 * Read-only sensor with one placeholder state and no actions; an update shows any purely numeric
 * reading as its info text.
 */
package resources;

import gui.NexoVision;

public class AnalogSensor extends StateSwitch {
	public AnalogSensor() {
		States = new String[] { "..." };
		SourceType = NexoVision.I18N_Dictionary
				.getString("AnalogSensor-SourceType");
		Images.add("images/icons/czujka-2.png");

		filterFileNames = new String[] { "*czuj*_on", "*automatyka*_on" };
		filterNames = new String[] { NexoVision.I18N_Dictionary
				.getString("AnalogSensor-filterNames-ItemSensor"),
				NexoVision.I18N_Dictionary
						.getString("AnalogSensor-filterNames-ItemAutomatic") };
	}

	@Override
	public void update(String updInfo, boolean force) {
		// Null or non-numeric input keeps the previous info, yet the widget is still redrawn from
		// the last state.
		if (updInfo != null) {
			if (updInfo.matches("[0-9]+")) {
				setInfo(updInfo);
			}
		}
		widget.update(getLastState(0) - 1);
	}
}
