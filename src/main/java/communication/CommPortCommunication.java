/*
 * Keeps one serial connection in static state that every caller shares. GetPortList enumerates the
 * ports into a list and a name-keyed map. SetupPort picks one of them by name. OpenPort opens it
 * at 115200 baud with 8 data bits, odd parity and 1 stop bit, then wraps its streams. send and
 * read move text over those streams, and ClosePort releases the port and forgets the selection.
 * SetupPort must come after GetPortList, because it looks the name up in the map that the listing
 * fills.
 */
package communication;

import gnu.io.CommPort;
import gnu.io.CommPortIdentifier;
import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.SerialPort;
import gnu.io.UnsupportedCommOperationException;

import java.awt.Frame;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import misc.Logger;

public class CommPortCommunication{
	/**
	 * GetPortList fills this map and ClosePort clears it, so SetupPort with a name not listed
	 * since the last clear stores a null identifier.
	 */
	protected static HashMap<String, CommPortIdentifier> map = new HashMap<String, CommPortIdentifier>();
	protected static String selectedPortName;
	protected static CommPortIdentifier selectedPortIdentifier;
	/**
	 * Set together with the selection but not cleared by ClosePort, so it keeps the last chosen
	 * name across closes.
	 */
	public static String defaultPortName;
	
	public CommPortCommunication() 
	throws  IOException, NoSuchPortException, 
		PortInUseException, UnsupportedCommOperationException {
	}
	
	public static boolean TimeoutEn = false;
	static Enumeration<?> portEnum;
	static ArrayList<CommPortIdentifier> pList = new ArrayList<CommPortIdentifier>();
	protected SerialPort ttya;
	protected final int PAD = 5;
	
	public static final int TIMEOUTSECONDS = 30;
	public static final int BAUD = 115200;
	protected static Frame parent;
	
	//I/O streams
	protected static DataInputStream is;
	protected static PrintStream os;
	protected static char[] response;
	
	static CommPortIdentifier thePortID;
	static CommPort thePort;
	static SerialPort myPort;
	
	public static String getSelectedName(){
		return selectedPortName;
	}
	public static CommPortIdentifier getSelectedIdentifier(){
		return selectedPortIdentifier;
	}
    
	/**
	 * Rebuilds the list and the map from scratch on each call; the returned list is the shared
	 * static one, so a later call changes what earlier callers hold.
	 */
	public static ArrayList<CommPortIdentifier> GetPortList(){
        portEnum = CommPortIdentifier.getPortIdentifiers();
        pList.clear();
        map.clear();
        while (portEnum.hasMoreElements()) {
			CommPortIdentifier cpi = (CommPortIdentifier)portEnum.nextElement();
			pList.add(cpi);
			map.put(cpi.getName(), cpi);
        }
    	return pList;
    }
	public static void SetupPort(String portname){
	    selectedPortName = portname;
	    selectedPortIdentifier = map.get(
	        selectedPortName);
	    defaultPortName = portname;
	}
	
	public static void OpenPort() 
			throws  IOException, NoSuchPortException, 
					PortInUseException, UnsupportedCommOperationException 
	{
		// A null selection throws NoSuchPortException inside the body, so the loop never repeats.
		String portName = null;
		
		do {
			portName = getSelectedName();
			System.out.print("PortNAME:("+portName+")");
			if (portName == null) {
				System.out.print("No port selected. Try again.");
				throw new NoSuchPortException();
			}
		} while (portName == null);
		
		thePortID = getSelectedIdentifier();
		System.out.println("Trying to open " +
			thePortID.getName() + "...");
		
		switch (thePortID.getPortType()) {
			case CommPortIdentifier.PORT_SERIAL: {
				// Waits up to TIMEOUTSECONDS*1000 = 30000 ms for a current owner to release the
				// port before failing.
				thePort = thePortID.open("ExampleSys DataComm", 
					TIMEOUTSECONDS*1000);
				myPort = (SerialPort)thePort;
				// Set characteristics
				myPort.setSerialPortParams(BAUD, 
					SerialPort.DATABITS_8, 
					SerialPort.STOPBITS_1, 
					SerialPort.PARITY_ODD);
				// No hardware or software flow control, and RTS and DTR are held low, so the link
				// relies on plain TX/RX lines.
				myPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
				myPort.setRTS(false);
				myPort.setDTR(false);
				// A read waits for a whole reply (up to the read buffer) that has come within
				// 100 ms, not only for its first byte.
				myPort.enableReceiveThreshold(254);
				myPort.enableReceiveTimeout(100);
				// I/O Streams
				try {
					is = new DataInputStream(thePort.getInputStream());
				} catch (IOException e) {
					// Without an input stream, read() returns null while send still writes.
					System.err.println("Can't open input stream: write-only");
					is = null;
				}
				// Autoflush is on, but send also flushes explicitly after each print.
				os = new PrintStream(thePort.getOutputStream(), true);
				break;
			}
			default: throw new IllegalStateException("Unknown port type " + thePortID);
		}
	}
	/**
	 * Relies on thePortID set by an earlier OpenPort; after closing, GetPortList and SetupPort
	 * must run again before the next OpenPort, since the selection and map are cleared.
	 */
	public static void ClosePort() 
			throws  IOException, NoSuchPortException, 
					PortInUseException, UnsupportedCommOperationException 
	{
		
		System.out.println("Trying to close " +
				thePortID.getName() + "...");
			
		switch (thePortID.getPortType()) {
			case CommPortIdentifier.PORT_SERIAL: {
				
				if (thePort != null) thePort.close();
				thePort = null;
				if (is != null) is.close();
				if (os != null) os.close();
				selectedPortName = null;
				selectedPortIdentifier = null;
				map.clear();
				break;
			}
			default: throw new IllegalStateException("Unknown port type " + thePortID);
		}
	}
	
	/**
	 * Every string is logged first; with no output stream it is only logged.
	 */
	public static void send(String s) throws IOException {
		Logger.addExtLOG(s);
		if (os != null) {
			os.print(s);
			os.flush();
		}
	}
	/**
	 * Returns null when there is no input stream; the single read call returns under the receive
	 * threshold and 100 ms timeout set in OpenPort.
	 */
	public static String read() throws IOException {
		if (is != null) {
			byte[] resp = new byte[255];
			int j = 0;
			Logger.addExtLOG("READ");
			try {
				// leave room for the terminating zero
				j = is.read(resp, 0, resp.length - 1);
			} catch (SocketTimeoutException se) {
				System.out.println("SO_TIMEOUT: read()");
				Logger.addExtLOG("SO_TIMEOUT: read()");
			}
			// On SocketTimeoutException j stays 0, so resp[0] becomes 0 and the method returns an
			// empty string.
			resp[j] = 0;
			String ret = new String(resp);
			// Cuts at the first zero, so a zero inside the reply also ends it; e.g. a 4-byte reply
			// "pong" gets resp[4] = 0 and is cut to "pong". new String(resp) decodes with the
			// platform default charset.
			ret = ret.substring(0, ret.indexOf(0)); 
			Logger.addExtLOG(ret);
			return ret;
		}
		return null;

	}
	
    /**
     * Reports whether OpenPort left a port object that ClosePort has not yet nulled; it does not
     * probe the device.
     */
    public static boolean isConnected() {
		if (thePort != null) {
			return true;
		}
		return false;

	}
};
