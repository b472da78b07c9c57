/*
 * Shows one group as a tab: a ScrollRoomsView in the shared tab folder, labeled with the group
 * name; dispose removes both.
 */
package gui;

import resources.Group;

public class GroupWidget {
	private Group iGroup;
	
	private ScrollRoomsView srv = null;
	
	public GroupWidget(Group group) {
		iGroup = group;
		// HomeView must be constructed first, since its static widget is the parent here.
		srv = new ScrollRoomsView(HomeView.widget.getContentContainer(), iGroup);
		HomeView.widget.addItem(srv.getContainer(), iGroup.getName());
		srv.update();
	}
	
	public ScrollRoomsView getSRV() {
		return srv;
	}
	
	public void update() {
		
	}
	
	public void dispose() {
		HomeView.widget.removeItem(srv.getContainer());
		srv.dispose();
	}
}
