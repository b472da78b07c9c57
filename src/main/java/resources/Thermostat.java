/*
 * Thermostat switch with states on, off and inactive (1 to 3), whose update reply is one integer
 * packing the state, an active flag and the temperature. At level 0 a click sends an action chosen
 * from the current state. A higher level opens ThermostatDialog for a value between min and max
 * and sends that value instead, starting from the last stored temperature.
 */
package resources;

import gui.NexoVision;
import gui.RoomView;
import gui.ThermostatDialog;

public class Thermostat extends StateSwitch {

	protected float min = 0, max = 0, value = 0;
	
	public Thermostat() {
		super();
		
		Actions = new String[] {"8388353", "8388352", ""};  // Komendy które należy wysłać po kliknięciu
		
		States = new String[] {"jest wlaczony", "jest wylaczony", "jest nieaktywny"};   // Opisy stanów do wyświetlenia w komunikacie/tooltipie
		StateNames = new String[] {NexoVision.I18N_Dictionary.getString("Thermostat-StateNames-On"), NexoVision.I18N_Dictionary.getString("Thermostat-StateNames-Off"), NexoVision.I18N_Dictionary.getString("Thermostat-StateNames-Inactive")};
		SourceType = NexoVision.I18N_Dictionary.getString("Thermostat-SourceType");
		Images.add("images/icons/klimatyzator-1.png");
		Images.add("images/icons/klimatyzator-2.png");
		Images.add("images/icons/klimatyzator-2.png");
		// Starts in state 1 with value 0 so that getAdvancedActionParams can parse a number before
		// any update arrives.
		setLastState(1, "0");
		filterFileNames = new String[]{"*termostat*_on"};
		filterNames = new String[]{NexoVision.I18N_Dictionary.getString("Thermostat-filterNames-ItemThermostat")};
		fileSufixes.put("on", new String[] {"on", "off", "inactive"});
	}

	public void setMin(float min) {
		this.min = min;
	}
	public void setMax(float max) {
		this.max = max;
	}
	
	public float getMin() {
		return min;
	}
	public float getMax() {
		return max;
	}
	
	public void update(String updInfo, boolean force) {
		if (updInfo != null) {
			if (updInfo.matches("(\\-)?[0-9]+")) {
				// Example: 0x00E60101 gives state 1, active 1 and temp 230, so the info is 23.0
				// st.C and the new state is 1 with value 23.0. An active byte of 0 gives state 3
				// whatever the low byte holds.
				int packed = Integer.parseInt(updInfo) ;  
				int state = packed & 0xFF;  // byte 0 - stan
				int activ = ((packed >> 8) & 0xFF);  // Czy jest włączony (byte 1)
				short temp = (short) (((long)packed >> 16) & 0xFFFFL);  // Temperatura zapisana w bajcie 2 i 3
				String temp_str = temp/10f+"";
				setInfo(temp_str.substring(0, (temp_str.lastIndexOf('.')+2))+" st.C");
				if (activ > 0) {
					if (state > 0) {
						setLastState(1, temp_str);
					} else {
						setLastState(2, temp_str);
					}
				} else {
					setLastState(3, temp_str);
				}
			} else {
				setInfo(null);
			}
		}

		if ((getLastState(0) != getLastState(1)) || (getLastStateValue(0) != getLastStateValue(1)) || force) {
			widget.update(getLastState(0)-1);
		}
	}
	
	@Override
	public String getApropriateAction(int level) {
		// At level 0, state 1 or 2 maps to the second action and state 3 to the first; any level
		// above 0 returns the third, empty, action.
		if (level>0) return getAction(3);
		else {
			switch (LastState[0]) {
			case 1: return getAction(2);
			case 2: return getAction(2);
			case 3: return getAction(1);
			default: return "---";
			}
		}
	}
	
	/**
	 * Dims the room view, then opens the dialog at the last clicked switch position with a step of
	 * 0.1.
	 */
	public String getParams2(float min, float max, float value) {
		ThermostatDialog dialog = new ThermostatDialog(NexoVision.shell);
		RoomView.BlackOut(true);
		return dialog.open(min, max, 0.1f, value, 1, 10, RoomView.LastClickSwitchPosition);
	}
	
	@Override
	public String getAdvancedActionParams(int level) {
		if (level>0) return getParams2(min, max, Float.parseFloat(getLastStateValue(0)));
		else return "";
	}
	
	@Override
	public String getUpdateCommand() {
		return new String("system C '" + getSource() + "' ?\0");
	}
	@Override
	public String getActionCommand(int level) {
		// A null from the dialog parameters yields null, so no command string is built.
		if (level>0) {
			String aap = getAdvancedActionParams(level); 
			if (aap == null) return null;
			else return new String("system C '" + getSource() + "' " + aap +"\0");
		} else return new String("system C '" + getSource() + "' " + getApropriateAction(level) +"\0");	
	}
	
	@Override
	public String getReconstructionCommand() {
		// Unlike StateSwitch, the action comes before the quoted id; state 3 is rebuilt with the
		// second action and no value.
		if (getLastState(0) < 3) return new String("system C "+getAction(getLastState(0))+getLastStateValue(0)+" '"+getId()+"'\0");
		else return new String("system C "+getAction(2)+" '"+getId()+"'\0");
	}
	
}
