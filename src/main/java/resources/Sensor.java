/*
 * Two-state switch: StateSwitch.update matches each code in States as a prefix of the reply, so a
 * reply starting with the first code selects state 1 and the first icon, and the second code
 * selects state 2 and the second icon.
 */
package resources;

import gui.NexoVision;

public class Sensor extends StateSwitch {
	
	public Sensor() {
		super();
		
		States = new String[] {"102", "101"};
		SourceType = NexoVision.I18N_Dictionary.getString("Sensor-SourceType");
		StateNames = new String[] {NexoVision.I18N_Dictionary.getString("Sensor-StateNames-Affected"), NexoVision.I18N_Dictionary.getString("Sensor-StateNames-NotAffected")};
		Images.add("images/icons/czujka-3.png");
		Images.add("images/icons/czujka-4.png");
		filterFileNames = new String[]{"*czuj*_on","*automatyka*_on"};
		filterNames = new String[]{NexoVision.I18N_Dictionary.getString("Sensor-filterNames-ItemSensor"),NexoVision.I18N_Dictionary.getString("Sensor-filterNames-ItemAutomatic")};
		fileSufixes.put("on", new String[] {"on","off"});
	}
	
}
