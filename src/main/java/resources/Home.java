/*
 * Static registry of every group, kept like Group's rooms in a name-keyed map and an ordered list.
 * It also holds the current group, room, switch and names for the rest of the program to share.
 * clear disposes each switch widget reached through the maps before emptying them.
 */
package resources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class Home {
	private static TreeMap<String, Group> GroupsHM;
	private static ArrayList<Group> Groups;
	private static Group CurrentGroup = null;
	private static Room CurrentRoom = null;
	private static Switch CurrentSwitch = null;
	private static String CurrentGroupName = null;
	private static String CurrentRoomName = null;

	static {
		GroupsHM = new TreeMap<String, Group>();
		Groups = new ArrayList<Group>();
	}

	public static void clear() {
		// Widgets are disposed before the maps are cleared; only entries reachable through the
		// name-keyed maps are visited.
		Iterator<Group> itrg = getGroups().values().iterator();
		while (itrg.hasNext()) {
			Group tGroup = itrg.next();
			Iterator<Room> itrr = tGroup.getRooms().values().iterator();
			while (itrr.hasNext()) {
				Room tRoom = itrr.next();
				Iterator<Switch> itrs = tRoom.getSwitches().values().iterator();
				while (itrs.hasNext()) {
					Switch tSwitch = itrs.next();
					tSwitch.getWidget().dispose();
				}
				tRoom.getSwitches().clear();
			}
			tGroup.getRooms().clear();
		}
		// The group map and group list are both emptied, so later additions start from nothing.
		getGroups().clear();
		getGroupsInOrder().clear();
	}

	public static void addGroup(Group group) {
		GroupsHM.put(group.getName(), group);
		Groups.add(group);
	}

	public static void addGroupInPos(Group group, int pos) {
		GroupsHM.put(group.getName(), group);
		Groups.add(pos, group);
	}

	public static void remGroup(Group group) {
		GroupsHM.remove(group.getName());
		Groups.remove(group);
	}

	public static TreeMap<String, Group> getGroups() {
		return GroupsHM;
	}

	public static ArrayList<Group> getGroupsInOrder() {
		return Groups;
	}

	public static void setCurrentGroup(Group g) {
		CurrentGroup = g;
	}

	public static Group getCurrentGroup() {
		return CurrentGroup;
	}

	public static void setCurrentRoom(Room r) {
		CurrentRoom = r;
	}

	public static Room getCurrentRoom() {
		return CurrentRoom;
	}

	public static void setCurrentSwitch(Switch s) {
		CurrentSwitch = s;
	}

	public static Switch getCurrentSwitch() {
		return CurrentSwitch;
	}

	public static void setCurrentGroupName(String name) {
		CurrentGroupName = name;
	}

	public static String getCurrentGroupName() {
		return CurrentGroupName;
	}

	public static void setCurrentRoomName(String name) {
		CurrentRoomName = name;
	}

	public static String getCurrentRoomName() {
		return CurrentRoomName;
	}

	// Returns first room on the list
	public static Room getDefaultRoom() {
		// Follows TreeMap order, so the result is the alphabetically first room of the
		// alphabetically first group, not the first one shown. It returns null when no group has
		// rooms.
		Iterator<Group> itrg = getGroups().values().iterator();
		while (itrg.hasNext()) {
			Group tGroup = itrg.next();
			Iterator<Room> itrr = tGroup.getRooms().values().iterator();
			while (itrr.hasNext()) {
				Room tRoom = itrr.next();
				return tRoom;
			}
		}
		return null;
	}

	public static String TOString() {
		StringBuffer sb = new StringBuffer();
		sb.append("Home\n");
		Iterator<Group> itrg = getGroupsInOrder().iterator();
		while (itrg.hasNext()) {
			Group tGroup = itrg.next();
			sb.append(tGroup.toString());
		}
		return sb.toString();
	}

	public static Room getRoomByName(String name) {
		Iterator<Group> itrg = getGroupsInOrder().iterator();
		while (itrg.hasNext()) {
			Group tGroup = itrg.next();
			Iterator<Room> itrr = tGroup.getRoomsInOrder().iterator();
			while (itrr.hasNext()) {
				Room tRoom = itrr.next();
				// The name is used as a regular expression that must match the whole room name.
				// The first match in display order wins.
				if (tRoom.getName().matches(name))
					return tRoom;
			}
		}
		return null;
	}

	public static Group getGroupByName(String name) {
		Iterator<Group> itrg = getGroupsInOrder().iterator();
		while (itrg.hasNext()) {
			Group tGroup = itrg.next();
			// As with rooms, the name is treated as a regex and the first group in list order that
			// matches is returned.
			if (tGroup.getName().matches(name))
				return tGroup;
		}
		return null;
	}
}
