package resources;

import gui.BlindDialog;
import gui.NexoVision;
import gui.RoomView;

/**
 * Blind or gate with states up (1), down (2) and stop (3). With inverted logic, the up and down
 * wire values are swapped in both directions.
 */
public class Blind extends StateSwitch {
	
	boolean invertedLogic;

	public Blind() {
		invertedLogic = false;
		Actions = new String[] { "1", "2", "0" };
		States = new String[] { "1", "2", "0" };
		StateNames = new String[] {
				NexoVision.I18N_Dictionary.getString("Blind-StateNames-Up"),
				NexoVision.I18N_Dictionary.getString("Blind-StateNames-Down"),
				NexoVision.I18N_Dictionary.getString("Blind-StateNames-Stop") };
		SourceType = NexoVision.I18N_Dictionary
				.getString("Blind-SourceType");
		Images.add("images/icons/roleta-gora.png");
		Images.add("images/icons/roleta-dol.png");
		Images.add("images/icons/roleta-stop.png");

		filterFileNames = new String[] { "*rolet*_up", "*bram*_up",
				"*garaz*_up" };
		filterNames = new String[] {
				NexoVision.I18N_Dictionary
						.getString("Blind-filterNames-ItemBlind"),
				NexoVision.I18N_Dictionary
						.getString("Blind-filterNames-ItemGate"),
				NexoVision.I18N_Dictionary
						.getString("Blind-filterNames-ItemGarage") };

		fileSufixes.put("up", new String[] { "up", "down", "stop" });
	}

	/**
	 * Moving blinds are stopped. A stopped blind reverses its previous direction, and after two
	 * stops it goes down. Every chosen action passes through autoInvert so the wire value matches
	 * the wiring.
	 */
	@Override
	public String getApropriateAction(int level) {
		System.out.println("LastState: " + getState(LastState[0]));
		switch (LastState[0]) {
		case 1:
			//if last blind state is up then execute action 3 (stop)
			System.out.println("Action: " + autoInvert(getAction(3)));
			return autoInvert(getAction(3));
		case 2:
			//if last blind state is down then execute action 3 (stop)
			System.out.println("Action: " + autoInvert(getAction(3)));
			return autoInvert(getAction(3));
		case 3:
			switch (LastState[1]) {
			case 1:
				//if previous last blind state was up then go down
				System.out.println("Action: " + autoInvert(getAction(2)));
				return autoInvert(getAction(2));
			case 2:
				//if previous last blind state was down then go up
				System.out.println("Action: " + autoInvert(getAction(1)));
				return autoInvert(getAction(1));
			case 3:
				//if previous two last states were 3 (stop) then go down
				System.out.println("Action: " + autoInvert(getAction(2)));
				return autoInvert(getAction(2));
			}
		// Also reached when state 3 has a previous state other than 1-3.
		default:
			return "---";
		}
	}
	
	public String getParams2(){
		BlindDialog dialog = new BlindDialog(NexoVision.shell);
		RoomView.BlackOut(true);
		return dialog.open(RoomView.LastClickSwitchPosition);
	}

	/**
	 * With a level the dialog supplies the whole parameter. A null result means cancelled and
	 * suppresses the command.
	 */
	@Override
	public String getAdvancedActionParams(int level) {
		if(level > 0){
			return getParams2();
		}
		else{
			return "";
		}
	}

	@Override
	public String getActionCommand(int level) {
		String aap = getAdvancedActionParams(level);
		if(aap == null)
			return null;
		else{
			if(level > 0){
				// The dialog value is sent as is, without the toggle action or autoInvert.
				return new String("system C '" + getSource() + "' " + aap+ "\0");
			}
			else{
				return new String("system C '" + getSource() + "' " + getApropriateAction(level) + aap+ "\0");
			}
		}
			
	}

	@Override
	public String getReconstructionCommand() {
		return new String("system C '" + getId() + "' "
				+ autoInvert((getAction(getLastState(0)))) + "\0");
	}

	/**
	 * Matches by prefix in the order "1", "2", "0". The first hit wins, so anything after the
	 * state digit is ignored. Each state value is inverted first, so inverted blinds map to the
	 * right state.
	 */
	@Override
	public void update(String updInfo, boolean force) {
		if (updInfo != null) {
			//Check for all possible status values
			for (int i = 0; i < States.length; i++) {
				//Check if sorce returned some status otherwise do nothing
				if (updInfo.matches(autoInvert(getState(i + 1)) + ".*")) {
					applyState(i + 1);
					break;
				}
			}
		}
		// If the source was updated and state is different regenerate image,
		// also if image should be forcefully regenerated
		if (getLastState(0) != getLastState(1) || force)
			widget.update(getLastState(0) - 1);
	}

	public void setInvertedLogic(boolean invert){
		invertedLogic = invert;
	}
	
	public boolean isLogicInverted(){
		return invertedLogic;
	}
	
	/**
	 * Only the up and down values (index 0 and 1) are swapped. Stop and any other input pass
	 * through unchanged.
	 */
	public String autoInvert(String input){
		if(isLogicInverted()){
			if(input.equals(Actions[1]))
				return Actions[0];
			if(input.equals(Actions[0]))
				return Actions[1];
			
			if(input.equals(States[1]))
				return States[0];
			if(input.equals(States[0]))
				return States[1];
		}
		
		return input;
	}
}
