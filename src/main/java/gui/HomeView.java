/*
 * Keeps one GroupWidget per group, keyed by group name, in a static map, and builds or removes
 * them from the home's ordered group list. The constructor must run first, since it creates the
 * map and the tab folder that clear, create and GroupWidget use. clear and create each save the
 * current group and set it again after their loop.
 */
package gui;

import java.util.HashMap;
import java.util.Iterator;

import resources.Group;
import resources.Home;

public class HomeView {

	public static VTabFolder widget;
	private static HashMap<String, GroupWidget> groupWidgets;
	
	public HomeView() {
		groupWidgets = new HashMap<String, GroupWidget>();
		widget = new VTabFolder(NexoVision.Toolbar);
	}
	
	public static void clear() {
		Iterator<Group> itrg = Home.getGroupsInOrder().iterator();
		Group tGroup;
		Group cGroup = Home.getCurrentGroup();
		while (itrg.hasNext()) {
			tGroup = itrg.next();
			groupWidgets.get(tGroup.getName()).dispose();
			groupWidgets.remove(tGroup.getName());
		}
		Home.setCurrentGroup(cGroup);
	}
	
	public static void create() {
		Iterator<Group> itrg = Home.getGroupsInOrder().iterator();
		Group tGroup;
		Group cGroup = Home.getCurrentGroup();
		// Falls back to the first group; with no groups there is no tab to select.
		if (cGroup == null && !Home.getGroupsInOrder().isEmpty())
			cGroup = Home.getGroupsInOrder().get(0);
		while (itrg.hasNext()) {
			tGroup = itrg.next();
			// Groups with the same name share one key, so the later widget replaces the earlier
			// one in the map.
			groupWidgets.put(tGroup.getName(), new GroupWidget(tGroup));
		}
		Home.setCurrentGroup(cGroup);
		if (cGroup != null)
			widget.selectFirstTabByName(cGroup.getName());
		// Lays out again so the newly added tabs appear.
		NexoVision.Toolbar.layout(true, true);
		NexoVision.shell.layout();
	}
	
	public static GroupWidget getGroupWidgetByName(String name) {
		return groupWidgets.get(name);
	}
}
