package demo;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 *
 * Klasa XMLProject4Demo obsugująca odczyt struktury instalacyjnej
 * zdefiniowanej w pliku xml
 *
 */

public class XMLProject4Demo extends DefaultHandler {
    /**
     * The static File and the static per-type switch references are shared by every instance, so
     * two parsers running at once would overwrite each other's state.
     */
    private static String File;
    private static dOutput tOutput;
    private static dBlind tBlind;
    private static dPartition tPartition;
    private static dSensor tSensor;
    private static dAnalogSensor tAnalogSensor;
    private static dTermometer tTermometer;
    private static dThermostat tThermostat;
    private static dLogic tLogic;
    private static dRGBW tRGBW;
    private static dDimmer tDimmer;
    private static dSwitch tSwitch;
    private String tempVal;
    private ParEN parent;

    public static void setFile(String fileName){
        File = fileName;
    }

    public static String getFile(){
        return File;
    }

    /**
     * Inicjalizacja odczytu
     * @param file nazwa pliku do odczytu
     * @return false when the file could not be read or parsed to its end
     */
    public boolean read(String file) {
        if(file != null) {
            File = file;
        }
        // When file is null the path set earlier by setFile or by a previous read is parsed again.
        return parseDocument();
    }

    /**
     * Dla celów rozwojowych
     * @param file
     * @throws IOException
     * @throws SAXException
     */
    public void write(String file) throws IOException, SAXException {
    }

    /**
     * Parsuje strukturę XML do zmiennych wewnętrznych <b>NexoSimulator</b>
     */
    private boolean parseDocument() {

        //get a factory
        SAXParserFactory spf = SAXParserFactory.newInstance();
        // Parse, configuration and I/O errors are printed and read returns false; the switches
        // added before the failure stay registered.
        try {
            //no external entities
            spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            // Both external entity kinds are disabled before the parser is created, because
            // features set afterwards do not apply to it.
            spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

            //get a new instance of parser
            SAXParser sp = spf.newSAXParser();

            //parse the file and also register this class for call backs
            sp.parse(File, this);
            return true;

        }catch(SAXException se) {
            se.printStackTrace();
        }catch(ParserConfigurationException pce) {
            pce.printStackTrace();
        }catch (IOException ie) {
            ie.printStackTrace();
        }
        return false;
    }
    //Event Handlers
    /**
     * Rozpoczęcie parsowania to odpowiedniego znacznika
     * @param uri
     * @param localName
     * @param qName
     * @param attributes
     * @throws SAXException
     */
    @Override
    public void startElement(String uri, String localName, String qName, 
            Attributes attributes) throws SAXException 
    {
        //reset
        tempVal = "";
        // Element names match case-insensitively, and parent records only the most recently opened
        // container, so closing an inner element does not restore the outer one.
        if(qName.equalsIgnoreCase("Home")) {
            parent = ParEN.HOME;
        }
        else if(qName.equalsIgnoreCase("Group")) {
            parent = ParEN.GROUP;
        }
        else if(qName.equalsIgnoreCase("Room")) {
            parent = ParEN.ROOM;
        }
        else if(qName.equalsIgnoreCase("Switch")) {
            parent = ParEN.SWITCH;
            System.out.println("DEMO: XML: start "+attributes.getValue("stype"));
            // A Switch element without an stype attribute throws a NullPointerException here, and
            // an unknown stype leaves tSwitch null, so that switch and its child values are skipped.
            tSwitch = null;
            if(attributes.getValue("stype").equalsIgnoreCase("Output")) {
                //dOutput
                tOutput = new dOutput();
                tSwitch = tOutput;
            }else if(attributes.getValue("stype").equalsIgnoreCase("Blind")) {
                //dBlind
                tBlind = new dBlind();
                tSwitch = tBlind;
            }else if(attributes.getValue("stype").equalsIgnoreCase("Partition")) {
                //dPartition
                tPartition = new dPartition();
                tSwitch = tPartition;
            }else if(attributes.getValue("stype").equalsIgnoreCase("Sensor")) {
                //dSensor
                tSensor = new dSensor();
                tSwitch = tSensor;
            }else if(attributes.getValue("stype").equalsIgnoreCase("AnalogSensor")) {
                //dAnalogSensor
                tAnalogSensor = new dAnalogSensor();
                tSwitch = tAnalogSensor;
            }else if(attributes.getValue("stype").equalsIgnoreCase("Termometer")) {
                //dTermometer
                tTermometer = new dTermometer();
                tSwitch = tTermometer;
            }else if(attributes.getValue("stype").equalsIgnoreCase("Thermostat")) {
                //dThermostat
                tThermostat = new dThermostat();
                tSwitch = tThermostat;
            }else if(attributes.getValue("stype").equalsIgnoreCase("Logic")) {
                //dLogic
                tLogic = new dLogic();
                tSwitch = tLogic;
            }else if(attributes.getValue("stype").equalsIgnoreCase("RGBW")) {
                //tRGBW
                tRGBW = new dRGBW();
                tSwitch = tRGBW;
            }else if(attributes.getValue("stype").equalsIgnoreCase("Dimmer")) {
                //tDimmer
                tDimmer = new dDimmer();
                tSwitch = tDimmer;
            }
        }
    }

    /**
     * Odebranie znaku
     * @param ch
     * @param start
     * @param length
     * @throws SAXException
     */
    @Override
    public void characters(char[] ch, int start, int length) throws SAXException {
        // SAX may deliver one text node in several chunks, so they are appended together and read
        // only in endElement.
        tempVal = tempVal + new String(ch,start,length);
    }

    /**
     * Wychwytuje koniec elementu oraz wpisuje obiekt do zmiennej wewnętrznej <b>NexoSimulator</b>
     * @param uri
     * @param localName
     * @param qName
     * @throws SAXException
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        if(qName.equalsIgnoreCase("Min")) {
            // If a Min element comes before any Home, Group, Room or Switch element, parent is
            // null and the switch throws a NullPointerException.
            switch(parent) {
                case SWITCH:
                    // Min and Max apply only to thermostats, and empty text is skipped because
                    // Float.parseFloat would throw on it.
                    if(dThermostat.class.isInstance(tSwitch))
                        if(tempVal != null && !tempVal.matches(""))
                            ((dThermostat)tSwitch).setMin(Float.parseFloat(tempVal));
                    break;
                default:
            }
        }
        else if(qName.equalsIgnoreCase("Max")) {
            switch(parent) {
                case SWITCH:
                    if(dThermostat.class.isInstance(tSwitch))
                        if(tempVal != null && !tempVal.matches(""))
                            ((dThermostat)tSwitch).setMax(Float.parseFloat(tempVal));
                    break;
                default:
            }
        }
        else if(qName.equalsIgnoreCase("Name")) {
            switch(parent) {
                case SWITCH:
                    if(tSwitch != null) tSwitch.setName(tempVal);
                    break;
                default:
            }
        }
        else if(qName.equalsIgnoreCase("Switches")) {

        }
        else if(qName.equalsIgnoreCase("Switch")) {
            // The switch is registered only when its closing tag is reached, after Name, Source
            // and the other child values have been set.
            if(tSwitch != null) NexoSimulator.addSwitch(tSwitch);
        }
        else if(qName.equalsIgnoreCase("Source")) {
            switch(parent) {
                // Source is cast to dStateSwitch, so a Source inside a Logic switch throws
                // ClassCastException.
                case SWITCH:
                    if(tSwitch != null) ((dStateSwitch)tSwitch).setSource(tempVal);
                    break;
                default:
            }
        }
        else if(qName.equalsIgnoreCase("Event")) {
            switch(parent) {
                // Event, Reaction and Action assume the current switch is a dLogic, and any other
                // type throws ClassCastException.
                case SWITCH:
                    ((dLogic)tSwitch).setEvent(tempVal);
                    break;
                default:
            }
        }
        else if(qName.equalsIgnoreCase("Reaction")) {
            switch(parent) {
                case SWITCH:
                    ((dLogic)tSwitch).setReaction(tempVal);
                    break;
                default:
            }
        }
        else if(qName.equalsIgnoreCase("Action")) {
            switch(parent) {
                case SWITCH:
                    if(tSwitch != null) ((dLogic)tSwitch).setAction(tempVal);
                    break;
                default:
            }
        }
        // The buffer is cleared after each closing tag, so the text of a finished child is not
        // carried into its parent's value.
        tempVal = "";
    }

    private enum ParEN {
        HOME, GROUP, ROOM, SWITCH
    }
}
