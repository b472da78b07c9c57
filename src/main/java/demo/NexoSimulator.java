/*
 * Simulates the device side of a line-based TCP control protocol, so the app can run against a
 * local server built from its own project model. OpenPort reads the address set by
 * SetupActIPandPass, binds a listener, copies the project's switches into Switches_HM through
 * loadProjectFromApp, and accepts one client on a background thread that fills the static streams.
 * run() then starts a worker that waits for those streams, performs a greeting and login exchange,
 * and answers each command from the shared switch map until Kill() or a closed client. Replies to
 * state queries are queued and handed out one per "get" command.
 */
package demo;

import communication.Communication;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import gui.NexoVision;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import misc.JCrypto;

import resources.AnalogOutput;
import resources.AnalogSensor;
import resources.Blind;
import resources.Dimmer;
import resources.Group;
import resources.Home;
import resources.Logic;
import resources.Output;
import resources.Partition;
import resources.RGBW;
import resources.Room;
import resources.Sensor;
import resources.Switch;
import resources.Termometer;
import resources.Thermostat;

public class NexoSimulator {
	private static boolean kill = false;
	public static String ActIP = null;
	public static String ActPass = null;

	protected static ServerSocket serversock;
	public static Socket sock;
	public static DataInputStream is;
	public static PrintStream os;
	
	protected static char[] response;
	
	private static HashMap<String, dSwitch> Switches_HM = new HashMap<String, dSwitch>();

	private static boolean running = false;

	/**
	 * A non-empty address replaces ActIP, while an empty or null address keeps the earlier one;
	 * the password falls back to an empty string instead.
	 */
	public static void SetupActIPandPass(String d, String p) {
		if ((d != null) && !d.isEmpty()) ActIP = d;
		if ((p != null) && !p.isEmpty()) ActPass = p;
		else ActPass = "";
	}

	public static boolean OpenPort() throws IOException, NoSuchPortException, PortInUseException, UnsupportedCommOperationException {
		int bindPort;

		System.out.println("DEMO.OpenPort()");
		String[] dest = ActIP.split(":");
		if (dest.length < 1) return false;
		InetAddress bindAddr = InetAddress.getByName(dest[0]);
			bindPort = (dest.length > 1) ? Integer.parseInt(dest[1]) : 1024;
		try {
			serversock = new ServerSocket();
			serversock.bind(new InetSocketAddress(bindAddr, bindPort));
		} catch (SocketTimeoutException e) {
			return false;
		} catch (ConnectException e) {
			return false;
		} catch (UnknownHostException e) {
			return false;
		} catch (IOException e) {
			return false;
		}

		// The map is filled before the accept thread starts, so it is ready before the first
		// client command.
		loadProjectFromApp();
		
		Thread t = new Thread() {
			public void run() {
				try {
					sock = serversock.accept();
			    }  
				catch (IOException e2) {
					e2.printStackTrace();
				}
				try 
				{
			      is = new DataInputStream(sock.getInputStream());
			    } 
				catch (IOException e) 
			    {
			      System.err.println("Can't open input stream: write-only");
			      is = null;
			    }
			    try 
			    {
			    	// Both streams use the Windows code page matching the interface language,
			    	// Cyrillic for "ru" and Central European otherwise; read() decodes with the
			    	// same choice.
			    	if (NexoVision.I18N_Language.equals("ru"))
			    		os = new PrintStream(sock.getOutputStream(), true, "Cp1251");
			    	else os = new PrintStream(sock.getOutputStream(), true, "Cp1250");
			    }
			    catch (IOException e2) 
			    {
			      e2.printStackTrace();
			    }
			}
		  };
		  t.start();
		return true;
	}
	
	/**
	 * getThread() builds a new, unstarted worker on each call, so each run() starts a separate
	 * worker on the shared static streams.
	 */
	public static void run() {
		System.out.println("DEMO.run()");
		getThread().start();		
	}	

	/**
	 * With no client stream yet, both send methods drop the data without any error.
	 */
	public static void send(String s) throws IOException {
		if(os != null) {
			os.print(s);
			os.flush();
		}
	}

	public static void send(byte[] b) throws IOException {
		if(os != null) {
			os.write(b);
			os.flush();
		}
	}

	/**
	 * Reads at most 254 bytes and stores a 0 after them, so the slice up to the first NUL ends at
	 * that terminator. Text after an embedded NUL is dropped, which also strips the "\0" ending a
	 * peer's message. When requested, RC4 decrypts the j received bytes in place before decoding.
	 * It returns null on end of stream, timeout, socket error, or when no stream exists, and only
	 * a timeout sets the shared timeout flag.
	 */
	public static String read(boolean use_ussl) throws IOException {
		if(is != null) {
			byte resp[] = new byte[255];
			int j = 0;
			try {
				j = is.read(resp, 0, resp.length - 1);
				if (j < 0) return null;
				
				resp[j] = 0;
				if(use_ussl)
					JCrypto.rc4(JCrypto.rc4_key, resp, j);

				String ret;
				if(NexoVision.I18N_Language.equals("ru"))
					ret = new String(resp, "Cp1251");
				else ret = new String(resp, "Cp1250");
				
				ret = ret.substring(0,ret.indexOf(0));
				Communication.isSocketTimedout = false;
				return ret;
            }
            catch (SocketTimeoutException se) {
            	Communication.isSocketTimedout = true;
                System.out.println("SO_TIMEOUT: read()");
                return null;
            }
            catch (SocketException se) {
            	System.out.println("SO_EXCEPTION: read()");
            	return null;
            }
		}
		return null;
	}

	/**
	 * Same read, but fills the caller's buffer and returns the byte count, or -1 where the string
	 * version returns null. The caller's array must hold at least one byte, since its last slot is
	 * kept for the 0 terminator.
	 */
	public static int read(byte resp[], boolean use_ussl) throws IOException {
		if(is != null) {
			int j = 0;
			try {
				j = is.read(resp, 0, resp.length - 1);
				if (j < 0) return -1;
				resp[j] = 0;
				
				if(use_ussl)
					JCrypto.rc4(JCrypto.rc4_key, resp, j);
				
				String ret;
				if(NexoVision.I18N_Language.equals("ru"))
					ret = new String(resp, "Cp1251");
				else ret = new String(resp, "Cp1250");
				
				ret = ret.substring(0,ret.indexOf(0));
				return j;
            }
            catch (SocketTimeoutException se) {
                System.out.println("SO_TIMEOUT: read()");
                return -1;
            }
            catch (SocketException se) {
            	System.out.println("SO_EXCEPTION: read()");
            	return -1;
            }
		}
		return -1;
	}
	
	/**
	 * The client socket is closed before the listener. The streams are closed after the socket,
	 * and their references are cleared, so the next run waits for the next client's streams.
	 */
	public static void ClosePort() throws IOException, NoSuchPortException, PortInUseException, UnsupportedCommOperationException {
		if (sock != null) { sock.close(); sock = null; }
		if (serversock != null) { serversock.close(); serversock = null; }
		if (is != null) { is.close(); is = null; }
		if (os != null) { os.close(); os = null; }
		System.out.println("DEMO.ClosePort()");
	}
	
	/**
	 * Only sets the flag; the worker notices it in its wait loop or at the top of its command
	 * loop.
	 */
	public static void Kill() { kill = true; }
	
	/**
	 * Set to true when a worker starts, and back to false only when a worker leaves through the
	 * kill check.
	 */
	public static boolean isRunning() {
		return running;
	}
	
	public static Thread getThread() {
		return new Thread() {
			public void run() {
				String resp = null;
				String mess = null;
				ArrayList<String> buffer = new ArrayList<String>();
				
				running = true;
				kill = false;
				
				// The handshake waits until the accept thread has opened the client's streams, or
				// until Kill().
				while(os == null && !kill) {
					try { Thread.sleep(10); }
					catch (InterruptedException e) { e.printStackTrace(); }
				}
				
				try { send("Welcome to NexoSimulator\0"); }
				catch (IOException e) { e.printStackTrace(); }
				
				// This is the client's first reply, and it is only tested for the text "uSSL".
				try { resp = read(false); }
				catch (IOException e) { e.printStackTrace(); }
				
				// Both branches refuse uSSL, so every later read and send is plain text. A client
				// that has left (null) is refused too, and the loop's next read ends the thread.
				try {
					if(resp != null && resp.matches(".*uSSL.*")) send("NO uSSL\0");
					else send("NO uSSL\0");
				}
				catch (IOException e) { e.printStackTrace(); }				
				
				try {
					// The line read here is discarded; the print that follows still shows the
					// earlier reply held in resp.
					read(false);
					System.out.println("DEMO: read["+resp+"]");
				}
				catch (IOException e) { e.printStackTrace(); }
				
				try {
					// Unlike the greeting and the uSSL refusal, this reply is sent without a
					// trailing NUL.
					send("LOGIN OK");
					System.out.println("DEMO: send[LOGIN OK]");
				}
				catch (IOException e) { e.printStackTrace(); }
				
				// The loop is stopped by kill, checked once per pass, or by a closed client. A read that
				// blocks delays the stop until data arrives or the read times out.
				while(true) {
					System.out.println("KILL? = "+kill);
					if(kill) {
						running = false;
						System.out.println("DEMO: THREAD END");
						return;
					}					

					try { Thread.sleep(10); }
					catch (InterruptedException e) { e.printStackTrace(); }
					try {
						resp = read(false);
						System.out.println("DEMO: read["+resp+"]");
					}
					catch (IOException e) { e.printStackTrace(); }
					// A closed client ends the simulation as a kill does.
					if(resp == null) { kill = true; continue; }
					
//DEMO simulating
					if(resp.matches("@[0-9]*:ping.*")) {
						mess = "~00000000:pong\0";
					}
					else if ((resp.length() > 10) && resp.matches("@[0-9]*:system C .*[?]")) {
						// The switch id lies between the first and last apostrophes, so "@3:system
						// C 'lamp1' ?" gives "lamp1".
						String swid = resp.substring(resp.indexOf("'")+1, resp.lastIndexOf("'"));
						dSwitch sw = Switches_HM.get(swid);
						if(sw != null && dStateSwitch.class.isInstance(sw)) {
							if(dTermometer.class.isInstance(sw)) {
								buffer.add("~00000000:"+swid+" "+((dTermometer)sw).get());								
							}else
							if(dSensor.class.isInstance(sw)) {
								buffer.add("~00000000:"+swid+" "+((dSensor)sw).get());								
							}else
							if(dAnalogSensor.class.isInstance(sw)) {
								buffer.add("~00000000:"+swid+" "+((dAnalogSensor)sw).get());								
							}else							
							if(dDimmer.class.isInstance(sw)) {
								// Numbers below 3 select a named state; higher numbers mean a free
								// value was stored by the set branch below, so that raw value is
								// reported instead.
								int state_nr = ((dStateSwitch)sw).getLastState(0);
								String state = null;
								if(state_nr < 3) state = ((dStateSwitch)sw).getState(state_nr);
								else state = ((dStateSwitch)sw).getLastStateValue(0);
								
								buffer.add("~00000000:"+swid+" "+state);
								System.out.println("DEMO:  dDimmer = ~00000000:"+swid+" "+state);
								
							}else
							if(dAnalogOutput.class.isInstance(sw)) {
								int state_nr = ((dStateSwitch)sw).getLastState(0);
								String state = null;
								if(state_nr < 3) state = ((dStateSwitch)sw).getState(state_nr);
								else state = ((dStateSwitch)sw).getLastStateValue(0);
		
								buffer.add("~00000000:"+swid+" "+state);
								System.out.println("DEMO: dAnalogOutput = ~00000000:"+swid+" "+state);
								
							}else
							if(dRGBW.class.isInstance(sw)) {
								String state = ((dStateSwitch)sw).getLastStateValue(0);
		
								buffer.add("~00000000:"+swid+" "+state);
							}else								
							if(dThermostat.class.isInstance(sw)) {
								// temperature in the upper 16 bits, state flags in the lower bits
								String state = "";
								int temp = 0;
								if(((dStateSwitch)sw).getLastStateValue(0) == null) temp = 0;
								else temp = Integer.parseInt(((dStateSwitch)sw).getLastStateValue(0));
								int lastst = ((dStateSwitch)sw).getLastState(0);
								// For example, temp 21 with last state 1 gives (21 << 16) + 0x0101
								// = 1376256 + 257 = 1376513.
								if(lastst == 1) state = ""+((temp << 16) + 0x0100 + 0x0001);
								else
								if(lastst == 2) state = ""+((temp << 16) + 0x0100 + 0x0000);
								else
								if(lastst == 3) state = ""+((temp << 16) + 0x0000 + 0x0000);
								buffer.add("~00000000:"+swid+" "+state);
								
							}else {
								String state = ((dStateSwitch)sw).getState(((dStateSwitch)sw).getLastState(0));
		
								buffer.add("~00000000:"+swid+" "+state);
								
							}
						}					
						mess = "CMD OK";
					}
					else if ((resp.length() > 10) && resp.matches("@[0-9]*:system C '.*' .*")) {
						String swid = resp.substring(resp.indexOf("'")+1, resp.lastIndexOf("'"));
						dSwitch sw = Switches_HM.get(swid);
						if(sw != null && dStateSwitch.class.isInstance(sw)) {
							// Output and blind loops do not break, so when several actions match,
							// the last one is kept.
							if(dOutput.class.isInstance(sw)) {
								String action = resp.substring(resp.lastIndexOf("'")+2);
								int countActions = ((dOutput)sw).countActions();
								for(int i=1; i<=countActions;i++) {
									if(((dOutput)sw).getAction(i).equals(action))
										((dOutput)sw).setLastState(i);
								}
							}else
							if(dBlind.class.isInstance(sw)) {
								String action = resp.substring(resp.lastIndexOf("'")+2);
								int countActions = ((dBlind)sw).countActions();
								for(int i=1; i<=countActions;i++) {
									if(((dBlind)sw).getAction(i).equals(action))
										((dBlind)sw).setLastState(i);
								}
							}else
							if(dPartition.class.isInstance(sw)) {
								String action = resp.substring(resp.lastIndexOf("'")+2);
								// Only the word before the first space is compared, so "disarm
								// 1234" matches "disarm".
								action = action.substring(0, action.indexOf(" ")); //disarm pass
								int countActions = ((dPartition)sw).countActions();
								for(int i=1; i<=countActions;i++) {
									if(((dPartition)sw).getAction(i).equals(action))
										((dPartition)sw).setLastState(i);
								}
							}
							// This test stands outside the chain above, so it runs after the
							// output, blind and partition checks. An action matching no name is
							// stored as a raw value under the last action number, which is what
							// the query branch later reports for numbers of 3 and up.
							if(dDimmer.class.isInstance(sw)) {
								String action = resp.substring(resp.lastIndexOf("'")+2);
								int countActions = ((dDimmer)sw).countActions();
								int i = 0;
								for(i=1; i<=countActions;i++) {
									if(((dDimmer)sw).getAction(i).equals(action)) {
										((dDimmer)sw).setLastState(i);
										break;
									}else
									if(i==countActions) {
										((dDimmer)sw).setLastState(i,action);
										break;
									}									
								}
							}
							if(dAnalogOutput.class.isInstance(sw)) {
								String action = resp.substring(resp.lastIndexOf("'")+2);
								int countActions = ((dAnalogOutput)sw).countActions();
								int i=0;
								for(i=1; i<=countActions;i++) {
									if(((dAnalogOutput)sw).getAction(i).equals(action)) {
										((dAnalogOutput)sw).setLastState(i);
										break;
									}else
										if(i==countActions) {
											((dAnalogOutput)sw).setLastState(i,action);
											break;
										}									
								}
							}else
							if(dRGBW.class.isInstance(sw)) {
								String action = resp.substring(resp.lastIndexOf("'")+2);
								int countActions = ((dRGBW)sw).countActions();
								int val = 0;
								int i = 0;
								for(i=1; i<=countActions;i++) {
									if(((dRGBW)sw).getAction(i).equals(action)) {
										// Action 1 sets bit 6 in each of the four bytes of the
										// stored value, and action 2 clears the same bits. For
										// example 0 becomes 0x40404040. Any other text stores the
										// number before the first space shifted right by 8, so
										// "65280 x" stores 255.
										val =  Integer.parseInt(((dRGBW)sw).getLastStateValue(0));
										if(i==1) val = val | 0x40404040;
										if(i==2) val = val & 0xbfbfbfbf;
										System.out.println("DEMO: RGBW: setLastState("+i+", "+val+")");										
										((dRGBW)sw).setLastState(i, ""+val);
										break;
									}else //the end set val
									if(i==countActions) {
										((dRGBW)sw).setLastState(i, ""+(Integer.parseInt((action.substring(0, action.indexOf(" ")))) >> 8));
										break;
									}
								}
							}else
							if(dThermostat.class.isInstance(sw)) {
								String action = resp.substring(resp.lastIndexOf("'")+2);
								int countActions = ((dThermostat)sw).countActions();
								for(int i=1; i<=countActions;i++) {
									if(((dThermostat)sw).getAction(i).equals(action)) {
										if(i==1) {
											((dThermostat)sw).setLastState(i); break;
										}else
										if(i==2) ((dThermostat)sw).setLastState(3);
										break;
									}else
									if(i==countActions) {
										// A numeric action packs the temperature above the low
										// byte and a mode in the low byte. For example 5377 gives
										// mode 5377 & 0xff = 1 and temperature 5377 >> 8 = 21, so
										// state 1 is set with "21". Mode 0 maps to state 3, and
										// mode 255 keeps the current state but updates the
										// temperature.
										if (action.matches("[0-9]*")) {
											int state = (Integer.parseInt(action) & 0x00ff);
											int temp = (Integer.parseInt(action) >> 8);
											if(state == 0)		((dThermostat)sw).setLastState(3, ""+temp);
											else
											if(state == 1)		((dThermostat)sw).setLastState(1, ""+temp);
											else
											if(state == 255)	((dThermostat)sw).setLastState(((dThermostat)sw).getLastState(0), ""+temp);
										}
										break;
									}									
								}
							}
						}					
						mess = "CMD OK";
					}
					else if ((resp.length() > 10) && resp.matches("@[0-9]*:get.*")) {
						if(!buffer.isEmpty()) {
							mess = buffer.remove(0);
						}
					}
					else if ((resp.length() > 10) && resp.matches("@[0-9]*:system L .*")) {
						mess = "CMD OK";						
					}
//DEMO simulating end


					try { send(mess); }
					catch (IOException e) { e.printStackTrace(); }
				}
			}
		};
	}

	/**
	 * A switch with an id already in the map replaces the earlier entry.
	 */
	public static void addSwitch(dSwitch sw) {
		Switches_HM.put(sw.getId(), sw);
		System.out.println("DEMO: XML: PUT: "+sw.getId());
	}
	
    public static dSwitch getSwitchById(String id) {
    	return Switches_HM.get(id);
    }
	
	/**
	 * Walks groups, rooms and switches of the project model and creates one simulated switch per
	 * supported type, using the first type test that matches. Unmatched switches are skipped.
	 * Logic switches get the app id as their action, and every other type gets it as its source.
	 * Entries are keyed by the new switch's getId(), so an equal key overwrites an earlier entry.
	 */
	public static void loadProjectFromApp() {
		Iterator<Group> itrg = Home.getGroups().values().iterator();
		while(itrg.hasNext()) {
			Group group = itrg.next();
			Iterator<Room> itrr = group.getRooms().values().iterator();
			while(itrr.hasNext()) {
				Room room = itrr.next();
				Iterator<Switch> itrs = room.getSwitches().values().iterator();
				while(itrs.hasNext()) {					
					Switch appSwitch = itrs.next();
					dSwitch new_switch = null;
					
					if(Output.class.isInstance(appSwitch)) {
						new_switch = new dOutput();
					}else
					if(Blind.class.isInstance(appSwitch)) {
						new_switch = new dBlind();
					}else
					if(Partition.class.isInstance(appSwitch)) {
						new_switch = new dPartition();
					}else
					if(Dimmer.class.isInstance(appSwitch)) {
						new_switch = new dDimmer();
					}else
					if(AnalogOutput.class.isInstance(appSwitch)) {
						new_switch = new dAnalogOutput();
					}else
					if(RGBW.class.isInstance(appSwitch)) {
						new_switch = new dRGBW();
					}else
					if(Sensor.class.isInstance(appSwitch)) {
						new_switch = new dSensor();
					}else
					if(AnalogSensor.class.isInstance(appSwitch)) {
						new_switch = new dAnalogSensor();
					}else					
					if(Termometer.class.isInstance(appSwitch)) {
						new_switch = new dTermometer();
					}else
					if(Thermostat.class.isInstance(appSwitch)) {
						// Thermostats also copy their allowed range from the app switch.
						new_switch = new dThermostat();
						((dThermostat)new_switch).setMin(((Thermostat) appSwitch).getMin());
						((dThermostat)new_switch).setMax(((Thermostat) appSwitch).getMax());
					}else
					if(Logic.class.isInstance(appSwitch)) {
						new_switch = new dLogic();
					}
					
					if(new_switch == null) continue;
					
					if(Logic.class.isInstance(appSwitch)) {
						((dLogic)new_switch).setAction(appSwitch.getId());
					}else
						((dStateSwitch)new_switch).setSource(appSwitch.getId());
					Switches_HM.put(new_switch.getId(), new_switch);
				}
			}
		}
	}
}
