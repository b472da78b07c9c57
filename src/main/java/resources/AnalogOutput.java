/*
 * Drives a dimmable output whose device value packs an on flag in the low byte and a 0–255
 * brightness above it. A plain click toggles between the two states; an advanced click asks for a
 * percentage, packs it and appends it to the command. Status replies are unpacked the same way
 * into a percentage info text, the stored state and the dialog's next starting value.
 */
package resources;

import gui.InputDialog2;
import gui.NexoVision;
import gui.RoomView;

public class AnalogOutput extends StateSwitch {
	int curr_bri = 0;		//Stores current brightness
	protected float value;

	public AnalogOutput() {
		value = 0;
		Actions = new String[] { "1", "0", "" };
		States = new String[] { "1", "0" };
		StateNames = new String[] {
				NexoVision.I18N_Dictionary
						.getString("AnalogOutput-StateNames-On"),
				NexoVision.I18N_Dictionary
						.getString("AnalogOutput-StateNames-Off") };
		SourceType = NexoVision.I18N_Dictionary
				.getString("AnalogOutput-SourceType");
		Images.add("images/icons/swiatlo-1.png");
		Images.add("images/icons/swiatlo-2.png");

		// Last state is off
		setLastState(1, "0");

		filterFileNames = new String[] { "*sciemniacz*_on" };
		filterNames = new String[] { NexoVision.I18N_Dictionary
				.getString("AnalogOutput-filterNames-ItemAnalogOutput") };

		fileSufixes.put("on", new String[] { "on", "off" });
	}

	@Override
	public String getApropriateAction(int level) {
		// At level 0 the action toggles: last state 1 gives action 2, last state 2 gives action 1,
		// and any other state gives an empty action. Levels above 0 always use action 3, with the
		// packed value appended after it.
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
						.getString("AnalogOutput-InputDialog2-Title"),
						NexoVision.I18N_Dictionary
								.getString("AnalogOutput-InputDialog2-Prompt"),
						0.0F, 100.0F, 1.0F, value, 1, 10,
						RoomView.LastClickSwitchPosition, false);
		// The dialog asks for 0 to 100 in steps of 1, starting at the given value. The answer is
		// truncated to an int, and a null answer becomes -1.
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
				// Example for 50 percent: round(127.5) = 128, shifted left 8 gives 32768, plus
				// flag 3 gives 32771. A negative percent yields null, and getActionCommand then
				// returns null.
				int on_off = 0x3;

				int param1 = (on_off & 3)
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
				// Reverses the packing: 32771 gives low byte 3, which sets state 1, and 128 * 100
				// / 255 rounds to 50 percent.
				int on_off = ((packed) & 0xFF);
				int bri = (int) Math.round(((packed) >> 8) * 100.0 / 255.0);
				curr_bri = bri;
				setInfo(bri + "%");
				value=bri;
				if (on_off > 0) {
					setLastState(1, packed + "");
				} else {
					setLastState(2, packed + "");
				}
			}
			// There is no brightness information in updInfo so reset it
			else {
				setInfo(null);
			}
		}
		// The widget is redrawn on every call, even when updInfo is null or not numeric.
		widget.update(getLastState(0) - 1);
	}

	@Override
	public String getUpdateCommand() {
		return new String("system C '" + getSource() + "' ?\0");
	}

	@Override
	public String getReconstructionCommand() {
		// The value sent is the stored packed string, addressed by id rather than by source.
		return new String("system C '" + getId() + "' " + getLastStateValue(0)
				+ "\0");
	}
}
