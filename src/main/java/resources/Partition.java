package resources;

import gui.NexoVision;
import gui.PartitionDialog;
import gui.RoomView;

/**
 * Partition is a two-state switch (armed/disarmed) whose commands carry numeric parameters that
 * the user supplies through dialogs.
 */
public class Partition extends StateSwitch {

	public Partition(){
		Actions = new String[]{"1", "0"};
		States = new String[]{"1", "0"};
		StateNames = new String[]{NexoVision.I18N_Dictionary.getString("Partition-StateNames-Armed"), NexoVision.I18N_Dictionary.getString("Partition-StateNames-Disarmed")};
		SourceType = NexoVision.I18N_Dictionary.getString("Partition-SourceType");
		
		Images.add("images/icons/klodka-1.png"); //NON-NLS-1$
	    Images.add("images/icons/klodka-2.png"); //NON-NLS-1$
	    
	    filterFileNames = new String[]{"*partycj*_arm"};
	    filterNames = new String[]{NexoVision.I18N_Dictionary.getString("Partition-filterNames-ItemPartition")};
	    
	    fileSufixes.put("arm", new String[]{"arm", "disarm"});
	}
	
	@Override
    public String getApropriateAction(int index){
		// LastState[0] holds 1 or 2, and the command sent is the opposite one, so armed sends
		// action 2 and disarmed sends action 1. Any other state gives the placeholder "---".
		switch (LastState[0]){
			case 1: 
				return getAction(2);
			case 2: 
				return getAction(1);
			default:
				return "---"; //NON-NLS-1$
		}
	}
	
	public String getParams2(){
		PartitionDialog dialog = new PartitionDialog(NexoVision.shell);
		RoomView.BlackOut(true);
		return dialog.open(RoomView.LastClickSwitchPosition);
	}
	
	@Override
	public String getAdvancedActionParams(int index){
		// An index above zero opens the custom partition dialog. Zero or below asks for a single
		// numeric value.
		if (index > 0) // wlasne sterowanie
			return getParams2(); // dialog do ustawiania wlasnych parametrow partycji
		else // sterowanie domyslne
			return widget.getParams(NexoVision.I18N_Dictionary.getString("Partition-InputNumericDialog-Title"), NexoVision.I18N_Dictionary.getString("Partition-InputNumericDialog-Prompt"));
	}

	@Override
	public String getActionCommand(int index){
		// Custom control asks for two parameter sets in turn. Cancelling either dialog returns
		// null, and then no command is built.
		if (index > 0){ // wlasne sterowanie
			String aap = getAdvancedActionParams(1); // pobierz pierwsza czesc parametrow
			if (aap == null) return null;
			String aap2 = getAdvancedActionParams(0); // pobierz druga czesc parametrow
			if (aap2 == null) return null;
			aap2 = " " + aap2; //NON-NLS-1$
			// The command ends with "\0" because a NUL terminates it. The custom path sends the
			// dialog output in place of an action name.
			return new String("system C '" + getSource() + "' " + aap + " " + aap2 + "\0"); //NON-NLS-1$ //NON-NLS-2$ //NON-NLS-3$ //NON-NLS-4$ //NON-NLS-5$
		} else { // domyslne sterowanie
			String aap = getAdvancedActionParams(0); // pobierz parametr
			if (aap == null) return null;
			aap = " " + aap; //NON-NLS-1$
			return new String("system C '" + getSource() + "' " + getApropriateAction(index) + " " + aap + "\0"); //NON-NLS-1$ //NON-NLS-2$ //NON-NLS-3$ //NON-NLS-4$ //NON-NLS-5$ //NON-NLS-6$
		}
	}

	@Override
	public String getReconstructionCommand(){
	  // This rebuilds the last state from getId() rather than getSource(). Note that it opens the
	  // numeric prompt dialog again; cancelling it gives an empty command, as for a switch with
	  // nothing to rebuild.
	  String aap = getAdvancedActionParams(0); // pobierz parametr
	  if (aap == null) return ""; //NON-NLS-1$
	  return new String("system C '" + getId() + "' " + getAction(getLastState(0)) + " " + aap + "\0"); //NON-NLS-1$ //NON-NLS-2$ //NON-NLS-3$ //NON-NLS-4$ //NON-NLS-5$
	}
}
