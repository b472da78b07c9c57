/*
 * Two-state on/off output. A plain click toggles from the last known state; an advanced click
 * opens an output dialog and sends its answer verbatim instead of a toggle action. It also matches
 * gate, garage and blind icon files, so both "on" and "up" suffixes map to two-state image pairs.
 */
package resources;

import gui.NexoVision;
import gui.OutputDialog;
import gui.RoomView;

public class Output extends StateSwitch {
	public Output() {
		Actions = new String[] { "1", "0" };
		States = new String[] { "1", "0" };
		StateNames = new String[] {
				NexoVision.I18N_Dictionary.getString("Output-StateNames-On"),
				NexoVision.I18N_Dictionary.getString("Output-StateNames-Off") };
		SourceType = NexoVision.I18N_Dictionary
				.getString("Output-SourceType");
		Images.add("images/icons/swiatlo-1.png");
		Images.add("images/icons/swiatlo-2.png");

		filterFileNames = new String[] { "*automatyka*_on", "*lamp*_on",
				"*zarowk*_on", "*swiat*_on", "*multimedia*_on", "*bram*_up",
				"*garaz*_up", "*rolet*_up" };
		filterNames = new String[] {
				NexoVision.I18N_Dictionary
						.getString("Output-filterNames-ItemAutomatic"),
				NexoVision.I18N_Dictionary
						.getString("Output-filterNames-ItemLamp"),
				NexoVision.I18N_Dictionary
						.getString("Output-filterNames-ItemLightBulb"),
				NexoVision.I18N_Dictionary
						.getString("Output-filterNames-ItemLight"),
				NexoVision.I18N_Dictionary
						.getString("Output-filterNames-ItemMultimedia"),
				NexoVision.I18N_Dictionary
						.getString("Blind-filterNames-ItemGate"),
				NexoVision.I18N_Dictionary
						.getString("Blind-filterNames-ItemGarage"),
				NexoVision.I18N_Dictionary
						.getString("Blind-filterNames-ItemBlind") };

		fileSufixes.put("on", new String[] { "on", "off" });
		fileSufixes.put("up", new String[] { "up", "down" });
	}

	@Override
	public String getApropriateAction(int level) {
		// Last state 1 sends action 2 and last state 2 sends action 1. Any other state gives the
		// placeholder "---".
		switch (LastState[0]) {
		case 1:
			return getAction(2);
		case 2:
			return getAction(1);
		default:
			return "---";
		}
	}

	public String getParams2() {
		OutputDialog dialog = new OutputDialog(NexoVision.shell);
		RoomView.BlackOut(true);
		return dialog.open(RoomView.LastClickSwitchPosition);
	}

	@Override
	public String getAdvancedActionParams(int level) {
		if (level > 0) {
			return getParams2();
		} else {
			return "";
		}
	}

	@Override
	public String getActionCommand(int level) {
		String aap = getAdvancedActionParams(level);
		// A null from the dialog cancels the click, and null is returned so no command is built.
		if (aap == null)
			return null;
		else {
			// Above level 0 only the dialog answer is sent; at level 0 the answer is empty and the
			// toggle action supplies the value.
			if (level > 0) {
				return new String("system C '" + getSource() + "' " + aap
						+ "\0");
			} else {
				return new String("system C '" + getSource() + "' "
						+ getApropriateAction(level) + aap + "\0");
			}
		}
	}

	@Override
	public String getReconstructionCommand() {
		// Resends the action whose number equals the last state, for example last state 1 sends
		// action 1, addressed by id.
		return new String("system C '" + getId() + "' "
				+ (getAction(getLastState(0))) + "\0");
	}
}
