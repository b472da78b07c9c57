/*
 * Switch that runs a logic command instead of controlling a device: its id is the Event text and
 * its command is "system L" followed by the Action text. Getters turn unset fields into empty
 * strings, so commands never contain "null".
 */
package resources;

import gui.NexoVision;

public class Logic extends Switch {
	private String Event;
	private String Action;
	private String Reaction;

	public Logic() {
		SourceType = NexoVision.I18N_Dictionary.getString("Logic-SourceType");
		Images.add(Switch.getDefaultImage());

		filterFileNames = new String[] { "*logik*", "*automatyka*_on",
				"*multimedia*_on" };
		filterNames = new String[] { NexoVision.I18N_Dictionary
				.getString("Logic-filterNames-ItemLogic"),
				NexoVision.I18N_Dictionary
						.getString("Logic-filterNames-ItemAutomatic"),
				NexoVision.I18N_Dictionary
						.getString("Logic-filterNames-ItemMultimedia") };
	}

	public void setEvent(String event) {
		Event = event;
	}

	public void setAction(String action) {
		Action = action;
	}

	public void setReaction(String reaction) {
		Reaction = reaction;
	}

	public String getEvent() {
		if (Event == null)
			return "";
		return Event;
	}

	public String getAction() {
		if (Action == null)
			return "";
		return Action;
	}

	public String getReaction() {
		if (Reaction == null)
			return "";
		return Reaction;
	}

	@Override
	public String getId() {
		return getEvent();
	}

	@Override
	public String getActionCommand(int level) {
		return new String("system L " + getAction() + "\0");
	}

	@Override
	public void update(String updInfo, boolean force) {
		// The reply is ignored, and the single image, index 0, is always drawn.
		widget.update(0);
	}

	@Override
	public String getReconstructionCommand() {
		// Reconstruction resends the same logic command used for a click.
		return getActionCommand(0);
	}
}
