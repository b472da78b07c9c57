/*
 * Saves and restores the whole home model as XML. write walks Home's groups, rooms, switches and
 * polygons in order and emits nested elements through a SAX ContentHandler backed by an
 * XMLSerializer. read runs a SAX parse with this class as the handler: startElement creates the
 * object for each opening tag and records the enclosing context in parent, characters collects
 * text in tempVal, and endElement hands that text to the object the context selects and attaches
 * finished switches, rooms and groups to their owners. The static t-fields hold the objects being
 * built or walked, and every instance and write share them. load ties this together: it clears the
 * shown project, parses the file, then picks and opens a room.
 */
package misc;

import gui.HomeView;
import gui.NexoVision;
import gui.RoomView;
import gui.SwitchWidget;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.MessageBox;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import resources.AnalogOutput;
import resources.AnalogSensor;
import resources.Blind;
import resources.Dimmer;
import resources.Group;
import resources.Home;
import resources.Logic;
import resources.Output;
import resources.Partition;
import resources.Polygon;
import resources.RGBW;
import resources.Room;
import resources.Scene;
import resources.Sensor;
import resources.StateSwitch;
import resources.Switch;
import resources.Termometer;
import resources.Thermostat;

public class XMLProject extends DefaultHandler{

	/*
	 * Class for loading/saving XML project files
	 */

	private static String FileName;
	private static boolean opened = false;
	/**
	 * Objects currently under construction by the parser or being walked by write; being static,
	 * they keep their last values between parses and saves.
	 */
	private static Group tGroup;
	private static Room tRoom;
	private static AnalogOutput tAnalogOutput;
	private static Output tOutput;
	private static Blind tBlind;
	private static Partition tPartition;
	private static Sensor tSensor;
	private static AnalogSensor tAnalogSensor;
	private static Termometer tTermometer;
	private static Thermostat tThermostat;
	private static Logic tLogic;
	private static RGBW tRGBW;
	private static Dimmer tDimmer;
	private static Scene tScene;
	private static Switch tSwitch;
	private static Polygon tPolygon;
	
	/**
	 * Text of the element being parsed, reset at every start and end tag and grown by characters,
	 * because SAX may deliver one element's text in several chunks.
	 */
	private String tempVal;
	
	//to maintain context
	private ParEN parent;

	private enum ParEN{
		SETTINGS,
		HOME,
		GROUP,
		ROOM,
		SWITCH,
		ACTIONS,
		POLYGON;
	}
	
	/**
	 * A null or empty path is stored but no file is created. If file creation fails, the stack
	 * trace is printed, a localized error box is shown, and FileName still holds the new path.
	 */
	public static void setFile(String f){
		//sets new XML file reference
		FileName = f;
		if(FileName!=null&&!FileName.equals("")&&!new File(FileName).exists()){
			//if file does not exist create it
			try {
				// Creating the empty file matters because write only writes to a file that already
				// exists.
				new File(FileName).createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				MessageBox messageBox = new MessageBox(NexoVision.shell, SWT.ICON_ERROR);
				messageBox.setText(NexoVision.I18N_Dictionary.getString("XMLProject-MessageBoxIOExErr-Title"));
				messageBox.setMessage(NexoVision.I18N_Dictionary.getString("XMLProject-MessageBoxIOExErr-Info"));
				messageBox.open();
			}
		}
	}
	
	public static String getFile(){
		//returns the XML file reference
		return FileName;
	}
	
	public static void setOpened(boolean o){
		opened = o;
	}
	
	/**
	 * Closes the shown project: the scene widget, the room view, the group tabs and Home.
	 */
	public static void clearShown(){
		// The scene widget may not exist, so its switches are cleared and it is disposed only when
		// present.
		if(RoomView.MSW != null){
			RoomView.MSW.clearSwitches();
			RoomView.MSW.dispose();
		}
		RoomView.close();
		HomeView.clear();
		Home.clear();
		// Clearing the current group, room and switch leaves no selection pointing at objects from
		// the previous project.
		Home.setCurrentGroup(null);
		Home.setCurrentRoom(null);
		Home.setCurrentSwitch(null);
	}
	
	/**
	 * Replaces the shown project with the one in the file: clears the window and Home, parses the
	 * file, then shows the group and room that nv_config.xml names, or else the first room.
	 */
	public static void load(String file){
		clearShown();
		// The new instance only drives the parse; the parsed objects reach Home through the static
		// fields and Home.addGroup. Parse errors are only printed, so load carries on with
		// whatever groups were added before the error.
		new XMLProject().read(file);
		Room room = null;
		// The remembered room name is looked up inside the remembered group. If the group or the
		// room is missing from the parsed file, room stays null and the default room is used
		// instead; for example, if the group exists but the room was renamed, get returns null and
		// the fallback applies.
		if(Home.getCurrentGroupName() != null && Home.getGroups().get(Home.getCurrentGroupName()) != null)
			room = Home.getGroups().get(Home.getCurrentGroupName()).getRooms().get(Home.getCurrentRoomName());
		if(room == null)
			room = Home.getDefaultRoom();
		// room is still null only when the default room is also null, and then no group or room is
		// selected.
		if(room != null){
			Home.setCurrentGroup(room.getGroup());
			Home.setCurrentRoom(room);
		}
		// The group view is created only after the current group and room are set, so it can
		// reflect that selection.
		HomeView.create();
		if(Home.getCurrentRoom() != null){
			RoomView.setRoomImage(Home.getCurrentRoom().getImage2(), false);
			RoomView.open(Home.getCurrentRoom());
		}
		else{
			// With no room to open, the default image is shown and the group caption is emptied.
			RoomView.setRoomImage(Room.getDefaultImage2(), false);
			RoomView.getGroupContainer().setText("");
		}
	}
	
	public void read(String file){
		//reads/parses data from an XML file
		if(file!=null){
			FileName = file;
		}
		parseDocument();
	}
	
	/**
	 * Writes only when the target file already exists, and otherwise returns without writing
	 * anything. The element order must match what the parser expects: a Group holds Name and then
	 * Rooms, and a Room holds Name, Image, Switches and Polygons.
	 */
	public void write(String file) throws IOException, SAXException{
		//writes/serializes application data into an XML file 
		System.out.println("write File");
		if(file!=null){
			FileName = file;
		}
		if(FileName!=null&&new File(FileName).exists()){		//if file exists
			// The stream opens the existing file and truncates it before the new content is
			// written.
			FileOutputStream fos = new FileOutputStream(FileName);
			// Selects XML output in UTF-8 with indenting on and one space per nesting level.
			OutputFormat of = new OutputFormat("XML","UTF-8",true);
			of.setIndent(1);
			of.setIndenting(true);
			XMLSerializer serializer = new XMLSerializer(fos,of);
			ContentHandler hd = serializer.asContentHandler();
			hd.startDocument();
			// This attribute set is reused for every element, so it is cleared before each element
			// that should carry none; a missed clear would copy the previous attributes onto the
			// next element.
			AttributesImpl atts = new AttributesImpl();
			hd.startElement("", "", "Home", atts);
			Iterator<Group> itrg = Home.getGroupsInOrder().iterator();
			while(itrg.hasNext()){							//group array iterator iteration
				tGroup = itrg.next();
				atts.clear();
				hd.startElement("", "", "Group", atts);
				Logger.addExtLOG("$ SAVE GROUP");
				hd.startElement("", "", "Name", atts);
				hd.characters(tGroup.getName().toCharArray(), 0, tGroup.getName().length());
				hd.endElement("", "", "Name");
				Iterator<Room> itrr = tGroup.getRoomsInOrder().iterator();
				while(itrr.hasNext()){						//group room array iterator iteration
					tRoom = itrr.next();
					atts.clear();
					hd.startElement("", "", "Room", atts);
					Logger.addExtLOG("$ SAVE ROOM");
					hd.startElement("", "", "Name", atts);		//room name
					hd.characters(tRoom.getName().toCharArray(), 0, tRoom.getName().length());
					hd.endElement("", "", "Name");
					// The fit style is written as text through fitStylesHM, and the parser maps it
					// back through fitStylesRHM.
					atts.addAttribute("", "", "fitStyle", "CDATA", Room.fitStylesHM.get(tRoom.getImageFitStyle()));
					hd.startElement("", "", "Image", atts);			//room image
					String tmp = tRoom.getImage();
					// A path containing the working directory loses that prefix plus one separator
					// character; for example, with user.dir "/home/u/app", "/home/u/app/img/r.png"
					// becomes "img/r.png".
					if(tmp.contains(System.getProperty("user.dir")))tmp = tmp.substring(System.getProperty("user.dir").length()+1);		//convert to relative path
					hd.characters(tmp.toCharArray(), 0, tmp.length());
					hd.endElement("", "", "Image");
					atts.clear();
					hd.startElement("", "", "Switches", atts);
					Iterator<Switch> itrs = tRoom.getSwitches().values().iterator();	
					while(itrs.hasNext()){
						tSwitch = itrs.next();				//room switch array iterator iteration
						atts.clear();
						// stype is the simple class name, which startElement compares
						// case-insensitively against its fixed list of switch types.
						atts.addAttribute("", "", "stype", "CDATA", tSwitch.getClass().getSimpleName());	//class/type
						if(tSwitch instanceof Blind) atts.addAttribute("", "", "invertLogic", "CDATA", Boolean.toString(((Blind) tSwitch).isLogicInverted()));	//if switch is blind
						hd.startElement("", "", "Switch", atts);
						atts.clear();
						Logger.addExtLOG("$ SAVE SWITCH");
						// Images comes before Name because the parser clears the switch's images
						// when Images opens, so only the images listed here stay on the loaded
						// switch.
						hd.startElement("", "", "Images", atts);
						Iterator<String> itri = tSwitch.getImages().iterator();
						while(itri.hasNext()){
							Logger.addExtLOG("$ SAVE IMAGE");
							tmp = itri.next();
							if(tmp.contains(System.getProperty("user.dir")))tmp = tmp.substring(System.getProperty("user.dir").length()+1);		//convert to relative path
							hd.startElement("", "", "Image", atts);
							hd.characters(tmp.toCharArray(), 0, tmp.length());
							hd.endElement("", "", "Image");
						}
						hd.endElement("", "", "Images");
						hd.startElement("", "", "Name", atts);			//switch name
						hd.characters(tSwitch.getName().toCharArray(), 0, tSwitch.getName().length());
						hd.endElement("", "", "Name");
						// State switches store their id as Source. A Thermostat also stores Min
						// and Max as Float.toString text, which endElement reads back with
						// Float.parseFloat.
						if(StateSwitch.class.isInstance(tSwitch)){		//state switch source
							hd.startElement("", "", "Source", atts);
							hd.characters(((StateSwitch)tSwitch).getId().toCharArray(), 0, ((StateSwitch)tSwitch).getId().length());
							hd.endElement("", "", "Source");
							if(Thermostat.class.isInstance(tSwitch)){	//thermostat min/max values
								hd.startElement("", "", "Min", atts);
								hd.characters(Float.toString(((Thermostat)tSwitch).getMin()).toCharArray(), 0, Float.toString(((Thermostat)tSwitch).getMin()).length());
								hd.endElement("", "", "Min");
								hd.startElement("", "", "Max", atts);
								hd.characters(Float.toString(((Thermostat)tSwitch).getMax()).toCharArray(), 0, Float.toString(((Thermostat)tSwitch).getMax()).length());
								hd.endElement("", "", "Max");
							}
						}else{
							// Scene and Logic both write Action elements. The parser tells them
							// apart by context: Action inside Actions goes to a Scene, and a bare
							// Action goes to a Logic.
							if(Scene.class.isInstance(tSwitch)){		//scene actions
								hd.startElement("", "", "Actions", atts);
								Iterator<String> itra = ((Scene)tSwitch).getActions().iterator();
								while(itra.hasNext()){
									String action = itra.next();		//scene action array iterator iteration
									hd.startElement("", "", "Action", atts);
									hd.characters(action.toCharArray(), 0, action.length());
									hd.endElement("", "", "Action");
								}
								hd.endElement("", "", "Actions");
							}else if(Logic.class.isInstance(tSwitch)){	//logic switch events and actions
								hd.startElement("", "", "Event", atts);
								hd.characters(((Logic)tSwitch).getEvent().toCharArray(), 0, ((Logic)tSwitch).getEvent().length());
								hd.endElement("", "", "Event");
								hd.startElement("", "", "Reaction", atts);
								hd.characters(((Logic)tSwitch).getReaction().toCharArray(), 0, ((Logic)tSwitch).getReaction().length());
								hd.endElement("", "", "Reaction");
								hd.startElement("", "", "Action", atts);
								hd.characters(((Logic)tSwitch).getAction().toCharArray(), 0, ((Logic)tSwitch).getAction().length());
								hd.endElement("", "", "Action");
							}
						}			
						hd.startElement("", "", "Position", atts);			//switch position
						// For example, a relative position of (120, 45) is written as "120x45",
						// and endElement splits it on "x".
						hd.characters(new String(tSwitch.getRelativePosition().x+"x"+tSwitch.getRelativePosition().y).toCharArray(), 0, 
								new String(tSwitch.getRelativePosition().x+"x"+tSwitch.getRelativePosition().y).length());		//position format "XxY"
						hd.endElement("", "", "Position");
						
						atts.clear();
						// Appearance has no content; icon size and the icon name flag travel only
						// as attributes.
						atts.addAttribute("", "", "iconsize", "CDATA", ""+tSwitch.getIconSize());
						atts.addAttribute("", "", "iconname", "CDATA", Boolean.toString(tSwitch.getIconNameUEn()));
						hd.startElement("", "", "Appearance", atts);		//appearance stuff
						hd.endElement("", "", "Appearance");
						atts.clear();
						
						hd.endElement("", "", "Switch");	//end of switch
					}
					hd.endElement("", "", "Switches");	//end of switches element
					atts.clear();
					hd.startElement("", "", "Polygons", atts);	//start of room polygons array
					Iterator<Polygon> itrp = tRoom.getPolygons().iterator();
					while(itrp.hasNext()){
						tPolygon = itrp.next();
						atts.clear();
						hd.startElement("", "", "Polygon", atts);
						atts.clear();
						hd.startElement("", "", "Name", atts);			//polygon name
						hd.characters(tPolygon.getName().toCharArray(), 0, tPolygon.getName().length());
						hd.endElement("", "", "Name");
						hd.startElement("", "", "Link", atts);			//polygon link
						hd.characters(tPolygon.getLink().toCharArray(), 0, tPolygon.getLink().length());
						hd.endElement("", "", "Link");
						hd.startElement("", "", "NormalColor", atts);			//polygon normal color
						hd.characters(tPolygon.getNormalColorString().toCharArray(), 0, tPolygon.getNormalColorString().length());
						hd.endElement("", "", "NormalColor");
						hd.startElement("", "", "HoverColor", atts);			//polygon hover color
						hd.characters(tPolygon.getHoverColorString().toCharArray(), 0, tPolygon.getHoverColorString().length());
						hd.endElement("", "", "HoverColor");
						hd.startElement("", "", "Points", atts);				//polygon points array in format "x,y,x,y,x,y"
						// Each point adds ",x,y" and substring(1) drops the leading comma, so
						// points (1,2) and (3,4) give ",1,2,3,4" and then "1,2,3,4". substring(1)
						// needs at least one point in the list.
						String parray = "";
						Iterator<Point> itrpp = tPolygon.getListOfPoints().iterator();
						while(itrpp.hasNext()){	//polygon points array iterator iteration
							Point p = itrpp.next();
							parray += "," + p.x;
							parray += "," + p.y;
						}
						hd.characters(parray.substring(1).toCharArray(), 0, parray.substring(1).toCharArray().length);
						hd.endElement("", "", "Points");	//end of points array
						hd.endElement("", "", "Polygon");	//end of polygon
					}
					hd.endElement("", "", "Polygons");	//end of polygons array
					hd.endElement("", "", "Room");		//end of group room
				}
				hd.endElement("", "", "Group");		//end of group
			}
			hd.endElement("", "", "Home");		//end of whole home aplication data
			hd.endDocument();
			fos.close();
		}
	}
	
	private void parseDocument(){
		
		// The two features stop the parser from resolving external general and parameter entities,
		// so the parser does not load entity content from outside the file.
		SAXParserFactory spf = SAXParserFactory.newInstance();
		
		try {
			//do not resolve external entities
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			SAXParser sp = spf.newSAXParser();
			// Errors of any of the three kinds are printed and swallowed, and objects already
			// attached to Home stay there.
			sp.parse(FileName, this);
			
		}catch(SAXException se) {
	        se.printStackTrace();
	    }catch(ParserConfigurationException pce) {
	        pce.printStackTrace();
	    }catch (IOException ie) {
	        ie.printStackTrace();
	    }
	}
	
	@Override
	public void startElement(String uri, String localName,
			String qName, Attributes attributes) throws SAXException {
		
		tempVal = "";		//reset element value
		
		if(qName.equalsIgnoreCase("Home")){
			parent = ParEN.HOME;
		}
		else if(qName.equalsIgnoreCase("Group")){
			parent = ParEN.GROUP;
			// The group gets its name when its Name element ends and joins Home only when Group
			// ends.
			tGroup = new Group();
		}
		else if(qName.equalsIgnoreCase("Room")){
			parent = ParEN.ROOM;
			// The room is built with the current group, but it is added to that group only at its
			// end tag, after its name, image, switches and polygons are set.
			tRoom = new Room(tGroup);
		}
		else if(qName.equalsIgnoreCase("Switch")){
			parent = ParEN.SWITCH;
			// stype selects the concrete switch class, matched case-insensitively; each new switch
			// is also stored in tSwitch so the later elements can fill it in.
			if(attributes.getValue("stype").equalsIgnoreCase("AnalogOutput")){
				tAnalogOutput = new AnalogOutput();
				tSwitch = tAnalogOutput;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("Output")){
				tOutput = new Output();
				tSwitch = tOutput;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("Blind")){
				tBlind = new Blind();
				tSwitch = tBlind;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("Partition")){
				tPartition = new Partition();
				tSwitch = tPartition;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("Sensor")){
				tSensor = new Sensor();
				tSwitch = tSensor;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("AnalogSensor")){
				tAnalogSensor = new AnalogSensor();
				tSwitch = tAnalogSensor;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("Termometer")){
				tTermometer = new Termometer();
				tSwitch = tTermometer;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("Thermostat")){
				tThermostat = new Thermostat();
				tSwitch = tThermostat;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("Logic")){
				tLogic = new Logic();
				tSwitch = tLogic;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("RGBW")){
				tRGBW = new RGBW();
				tSwitch = tRGBW;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("Dimmer")){
				tDimmer = new Dimmer();
				tSwitch = tDimmer;
			}
			else if(attributes.getValue("stype").equalsIgnoreCase("Scene")){
				tScene = new Scene();
				tSwitch = tScene;
			}
			// The flag is applied only to a Blind and only when invertLogic reads "true" in any
			// letter case, so this branch can only set inverted logic on.
			if(tSwitch!=null&&tSwitch instanceof Blind&&attributes.getValue("invertLogic")!=null&&attributes.getValue("invertLogic").toLowerCase().matches("true"))	((Blind) tSwitch).setInvertedLogic(Boolean.parseBoolean(attributes.getValue("invertLogic")));	//blind inverted logic
		}
		else if(qName.equalsIgnoreCase("Image")){
			switch(parent){
				case ROOM:
					// Only a room image carries fitStyle. A missing or empty value leaves the
					// room's current fit style in place.
					if(attributes.getValue("fitStyle")!=null&&!attributes.getValue("fitStyle").matches(""))	tRoom.setImageFitStyle(Room.fitStylesRHM.get(attributes.getValue("fitStyle")));	//room fitStyle
					break;
				default:
					break;

			}
		}else if(qName.equalsIgnoreCase("Images")){
			// Clearing first makes the Image elements that follow replace the switch's images
			// rather than add to them.
			tSwitch.clearImages();
		}else if(qName.equalsIgnoreCase("Appearance")){
			// The icon size is accepted only when it is all digits and below the number of icon
			// sizes; with three sizes, "2" is accepted and "3" is ignored.
			if(attributes.getValue("iconsize")!=null&&attributes.getValue("iconsize").matches("[0-9]*")&&Integer.parseInt(attributes.getValue("iconsize")) < SwitchWidget.getIconSizesCount())	tSwitch.setIconSize(Integer.parseInt(attributes.getValue("iconsize")));		//switch icon size
			if(attributes.getValue("iconname")!=null&&!attributes.getValue("iconname").matches(""))	tSwitch.setIconNameUEn(Boolean.parseBoolean(attributes.getValue("iconname")));	//switch icon name flag
		}else if(qName.equalsIgnoreCase("Actions")){
			// In ACTIONS context each Action ends up on the Scene; the Actions end tag restores
			// SWITCH.
			parent = ParEN.ACTIONS;
		}else if(qName.equalsIgnoreCase("Polygon")){
			parent = ParEN.POLYGON;
			tPolygon = new Polygon();
			// The polygon joins the room at once, and its name, link, colors and points are filled
			// in as their elements end.
			tRoom.addPolygon(tPolygon);
		}
	} 
	
	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		// Chunks are concatenated because one text node can arrive over several calls.
		tempVal = tempVal + new String(ch, start, length);	//append element value chars to local variable
	} 
	
	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException {
		if(qName.equalsIgnoreCase("Group")){
			// The group is added at its end tag, so its name and rooms are already set when Home
			// receives it.
			Home.addGroup(tGroup);
		}
		else if(qName.equalsIgnoreCase("Room")){
			tGroup.addRoom(tRoom);
		}
		else if(qName.equalsIgnoreCase("Min")){
			// Min and Max are applied only in switch context and only to a Thermostat, and empty
			// text is ignored.
			switch(parent){
				case SWITCH:
					if(Thermostat.class.isInstance(tSwitch) && tempVal!=null && !tempVal.matches(""))	((Thermostat)tSwitch).setMin(Float.parseFloat(tempVal));	//set thermostat min
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("Max")){
			switch(parent){
				case SWITCH:
					if(Thermostat.class.isInstance(tSwitch) && tempVal!=null && !tempVal.matches(""))	((Thermostat)tSwitch).setMax(Float.parseFloat(tempVal));	//set thermostat max
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("Name")){
			// The same Name tag serves groups, rooms, switches and polygons; parent tells which
			// object gets the text.
			switch(parent){
				case GROUP:
					tGroup.setName(tempVal);
					break;
				case ROOM:
					tRoom.setName(tempVal);
					break;
				case SWITCH:
					tSwitch.setName(tempVal);
					break;
				case POLYGON:
					tPolygon.setName(tempVal);
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("Image")){
			// A room has one image, which is replaced, while a switch collects every Image inside
			// its Images element.
			switch(parent){
				case ROOM:
					tRoom.setImage(tempVal);
					break;
				case SWITCH:
					tSwitch.addImage(tempVal);
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("Switches")){
			//nothing to do at the end of the switches element
		}
		else if(qName.equalsIgnoreCase("Switch")){
			// The widget loads its images only here, after all Image elements have been added, and
			// then the finished switch joins the room.
			tSwitch.getWidget().loadImages();
			tRoom.addSwitch(tSwitch);
		}
		else if(qName.equalsIgnoreCase("Source")){
			switch(parent){
				case SWITCH:
					((StateSwitch) tSwitch).setSource(tempVal);
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("Event")){
			switch(parent){
				case SWITCH:
					((Logic) tSwitch).setEvent(tempVal);
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("Reaction")){
			switch(parent){
				case SWITCH:
					((Logic) tSwitch).setReaction(tempVal);
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("Action")){
			// Action has two meanings: in SWITCH context it is a Logic's action, and inside
			// Actions it adds one step to a Scene.
			switch(parent){
				case SWITCH:
					((Logic) tSwitch).setAction(tempVal);
					break;
				case ACTIONS:
					((Scene) tSwitch).addAction(tempVal);
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("Position")){
			switch(parent){
				case SWITCH:
					// Text such as "120x45" is split on "x" into x = 120 and y = 45.
					tSwitch.setPositionRelatively(new Point(Integer.parseInt(tempVal.split("x")[0]), Integer.parseInt(tempVal.split("x")[1])));
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("Actions")){
			// Returning to SWITCH lets the Position and Appearance that follow Actions still reach
			// the scene.
			parent = ParEN.SWITCH;
		}
		else if(qName.equalsIgnoreCase("Link")){
			switch(parent){
				case POLYGON:
					tPolygon.setLink(tempVal);
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("Points")){
			switch(parent){
				case POLYGON:
					tPolygon.setPointsFromString(tempVal);
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("NormalColor")){
			switch(parent){
				case POLYGON:
					tPolygon.setNormalColorFromString(tempVal);
					break;
				default:
					break;
			}
		}
		else if(qName.equalsIgnoreCase("HoverColor")){
			switch(parent){
				case POLYGON:
					tPolygon.setHoverColorFromString(tempVal);
					break;
				default:
					break;
			}
		}
		
		// Clearing here keeps whitespace between tags from being added to the next element's text.
		tempVal = "";
	}
 
}
