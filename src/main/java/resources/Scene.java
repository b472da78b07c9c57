/*
 * A switch that stands for a scene: it holds an ordered list of action strings and shows the
 * default switch image, and its file-dialog filter matches names containing scen.
 */
package resources;

import gui.NexoVision;

import java.util.ArrayList;

public class Scene extends Switch {

	ArrayList<String> actions = new ArrayList<String>();  // Lista akcji sceny

	public Scene() {
		super();
		SourceType = NexoVision.I18N_Dictionary.getString("Scene-SourceType");
		Images.add(getDefaultImage());  // Dodawanie domyślnego obrazka
		filterFileNames = new String[]{"*scen*"};
		filterNames = new String[]{NexoVision.I18N_Dictionary.getString("Scene-filterNames-ItemScene")};
	}

	public int getActionsCount() { return actions.size(); }

	public void clearActions() { actions.clear(); }
	public ArrayList<String> getActions() { return actions; }
	public void setActions(ArrayList<String> a) { actions = a; }
	public void addAction(String a) { actions.add(a); }
	public String getAction(int id) { return actions.get(id); }
	
	/**
	 * Ignores the update text and always redraws the widget with image index 0.
	 */
	public void update(String updInfo, boolean force) {
		widget.update(0);
	}
}
