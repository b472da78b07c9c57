/*
 * Named group that holds rooms twice: in a name-keyed TreeMap for lookup and sorted iteration, and
 * in a list that keeps insertion order for display.
 */
package resources;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class Group {
	private String Name;
	private TreeMap<String, Room> RoomsHM;
	private ArrayList<Room> Rooms;
	
	public Group() {
		RoomsHM = new TreeMap<String, Room>();
		Rooms = new ArrayList<Room>();
	}

	public void setName(String name) {
		Name = name;
	}
	public String getName(){
		return Name;
	}
	
	public void addRoom(Room room){
		// Both collections must change together. A duplicate name replaces the map entry, but the
		// list keeps both rooms.
		RoomsHM.put(room.getName(), room);
		Rooms.add(room);
	}
	
	public void addRoomInPos(Room room, int pos){
		RoomsHM.put(room.getName(), room);
		Rooms.add(pos,room);
	}
	
	public void remRoom(Room room){
		RoomsHM.remove(room.getName());
		Rooms.remove(room);
	}
	
	/**
	 * Returns the live map, not a copy, so callers' changes affect this group.
	 */
	public TreeMap<String, Room> getRooms(){
		return RoomsHM;
	}
	
	public ArrayList<Room> getRoomsInOrder(){
		return Rooms;
	}

	@Override
	public String toString() {
		StringBuffer sb = new StringBuffer();
		sb.append("\tGroup: "+getName()+"\n");
		Iterator<Room> itrr = Rooms.iterator();
		while (itrr.hasNext()) {
			Room tRoom = itrr.next();
			sb.append(tRoom.toString());
		}
		return sb.toString();
	}
}
