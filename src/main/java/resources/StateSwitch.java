/*
 * A switch with 1-based numbered states that tracks a current and a previous state and value, and
 * builds text commands ending in a NUL character. update matches reply text against States to pick
 * the state, then refreshes the widget. The command getters combine the source with the action
 * from getApropriateAction and the parameters from getAdvancedActionParams, which subclasses
 * override.
 */
package resources;

public class StateSwitch extends Switch {

	protected String Source;
	protected String[] Actions;  // Komendy które należy wysłać po kliknięciu
	protected String[] States;   // Opisy stanów do wyświetlenia w komunikacie/tooltipie
	protected String[] StateNames;   // Opisy nazw stanów do wyświetlenia w zakładce ustawień
	protected int[] LastState = new int[2];  // Bieżący [0] i poprzedni [1] stan
	protected String[] LastStateValue = new String[2];  // Bieżąca [0] i poprzednia [1] wartość stanu
	
	public StateSwitch() {
		super();
		LastStateValue[0] = "";
		LastStateValue[1] = "";
		// Called twice so that both the current and the previous state start at 0, which no
		// 1-based getter maps to an entry.
		setLastState(0);
		setLastState(1);
	}
	
	public void setSource(String s) { Source = s; }
	protected String getSource() { return Source; }
	
	// Getery i Countery
	public String getAction(int a) { if ((a>0) && (a<=Actions.length)) return Actions[a-1]; else return "---"; }
	/**
	 * Indices are 1-based like the states themselves; 0 or anything past the end gives ---.
	 */
	public String getState(int s) { if ((s>0) && (s<=States.length)) return States[s-1]; else return "---"; }
	public String getStateName(int s) { if ((StateNames != null) && (s>0) && (s<=StateNames.length)) return StateNames[s-1]; else return "---"; }
	public int countActions() { return Actions.length; }
	public int countStates() { return States.length; }
	
	/**
	 * Shifts the history only on a real change, so repeating the current state keeps the earlier
	 * previous state.
	 */
	public void applyState(int s) {
		if (s != getLastState(0)) {
			setLastState(s);
		}
	}
	
	public void setLastState(int s) {
		LastState[1] = LastState[0];
		LastState[0] = s; 
	}
	public void setLastState(int s, String value) { 
		if (value == null) value = "";
		LastState[1] = LastState[0];
		LastState[0] = s;
		LastStateValue[1] = LastStateValue[0];
		LastStateValue[0] = value;
	}
	
	public int getLastState(int s) { return LastState[s]; }
	public String getLastStateValue(int s) { return LastStateValue[s]; }
	
	public String getApropriateAction(int level) {
		return ""; 
	}
	
	public String getAdvancedActionParams(int level) {
		return "";
	}
	public String getAdvancedActionCommand() {
		return "";
	}
	
	@Override
	public String getActionCommand(int level) {
		return new String("system C '" + getSource() + "' " + getApropriateAction(level) + getAdvancedActionParams(level) +"\0");
	}
	
	@Override
	public String getUpdateCommand() {
		return new String("system C '" + getSource() + "'?\0");
	}
	public String getActionOldCommand(int level) {
		return new String("system command " + getApropriateAction(level) + getAdvancedActionParams(level) + " '"+ getSource() + "'\0");
	}
	public String getUpdateOldCommand() {
		return new String("system command stan '"+ getSource() + "'\0");
	}
	
	public String getId() {
		return getSource();
	}
	
	/**
	 * States are tried in order, and the first whose text, used as a regular expression followed
	 * by .*, matches the start of updInfo wins. The widget gets the 0-based index, e.g. state 2
	 * shows image 1.
	 */
	public void update(String updInfo, boolean force) {
		if (updInfo != null) {
			String state;
			for (int i=0; i<States.length; i++) {
				state = getState(i+1);
				if (updInfo.matches(state+".*")) {
					applyState(i+1);
					break;
				}
			}
		}
		
		if ((getLastState(0) != getLastState(1)) || force) widget.update(getLastState(0)-1);
	}
	
	public String getReconstructionCommand() {
		return new String("system C '"+getId()+"' "+getAction(getLastState(0))+getLastStateValue(0)+"\0");
	}
}
