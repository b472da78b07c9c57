/*
 * Drives a dimmer whose device value packs an on flag in bit 0 and a 0–255 brightness from bit 8
 * up. A plain click toggles on and off from the last state; an advanced click asks for a
 * percentage, packs it and appends it to the command. Status replies are unpacked into a
 * percentage info text, the stored state and the next dialog start value.
 */
package resources;

import gui.InputDialog2;
import gui.NexoVision;
import gui.RoomView;

public class Dimmer extends StateSwitch {
	int curr_bri = 0; // Stores current brightness
	protected float value;

	public Dimmer() {
		value = 0;
		Actions = new String[] { "65281", "0", "" };
		States = new String[] { "1", "0" };
		StateNames = new String[] {
				NexoVision.I18N_Dictionary.getString("Dimmer-StateNames-On"),
				NexoVision.I18N_Dictionary.getString("Dimmer-StateNames-Off") };
		SourceType = NexoVision.I18N_Dictionary.getString("Dimmer-SourceType");
		Images.add("images/icons/swiatlo-1.png");
		Images.add("images/icons/swiatlo-2.png");

		// Last state is off
		setLastState(1, "0");

		filterFileNames = new String[] { "*sciemniacz*_on" };
		filterNames = new String[] { NexoVision.I18N_Dictionary
				.getString("Dimmer-filterNames-ItemDimmer") };

		fileSufixes.put("on", new String[] { "on", "off" });
	}

	@Override
	public String getApropriateAction(int level) {
		// At level 0 the action toggles between states 1 and 2, and any other state gives an empty
		// action. Levels above 0 use action 3, followed by the packed value.
		if (level > 0)
			return getAction(3);
		else
			switch (LastState[0]) {
			case 1:
				return getAction(2);
			case 2:
				return getAction(1);
			default:
				return "";
			}
	}

	public int getParams(float value) {
		InputDialog2 dialog = new InputDialog2(NexoVision.shell);
		RoomView.BlackOut(true);
		String answer = dialog
				.open(NexoVision.I18N_Dictionary
						.getString("Dimmer-InputDialog2-Title"),
						NexoVision.I18N_Dictionary
								.getString("Dimmer-InputDialog2-Prompt"), 0.0F,
						100.0F, 1.0F, value, 1, 10, RoomView.LastClickSwitchPosition,
						false);
		// Cancelling the dialog gives a null answer, returned as -1; otherwise the answer is
		// truncated to an int.
		if (answer != null)
			return (int) Float.parseFloat(answer);
		else
			return -1;
	}

	@Override
	public String getAdvancedActionParams(int level) {
		if (level > 0) {
			int percent = getParams(value);
			if (percent < 0)
				return null;
			else {
				int on_off = 0x01;

				// Only bit 0 carries the flag, so 50 percent packs as 128 << 8 plus 1 = 32769.
				int param1 = (on_off & 1)
						+ ((int) Math.round(percent * 255.0 / 100) << 8);

				return "" + param1;
			}
		}
		return "";
	}

	@Override
	public String getActionCommand(int level) {
		String aap = getAdvancedActionParams(level);
		if (aap == null)
			return null;
		else
			return new String("system C '" + getSource() + "' "
					+ getApropriateAction(level) + aap + "\0");
	}

	@Override
	public void update(String updInfo, boolean force) {
		if (updInfo != null) {
			if (updInfo.matches("[0-9]+")) {
				int packed = Integer.parseInt(updInfo);
				// Only bit 0 decides the state: 32770 has it clear, so it sets state 2 even though
				// its brightness reads 50 percent.
				int on_off = (packed) & 1;
				int bri = (int) Math.round(((packed) >> 8) * 100.0 / 255.0);
				curr_bri = bri;
				setInfo(bri + "%");
				value = bri;
				if (on_off > 0) {
					setLastState(1, packed + "");
				} else {
					setLastState(2, packed + "");
				}
			}
			// There is no brightness information in updInfo so reset it
			else {
				// The state is left unchanged; only the percentage text is cleared.
				setInfo(null);
			}
		}
		widget.update(getLastState(0) - 1);
	}

	@Override
	public String getUpdateCommand() {
		return new String("system C '" + getSource() + "' ?\0");
	}

	@Override
	public String getReconstructionCommand() {
		// Resends the stored packed value, addressed by id rather than by source.
		return new String("system C '" + getId() + "' " + getLastStateValue(0)
				+ "\0");
	}
}
