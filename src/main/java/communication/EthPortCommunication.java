/*
 * Keeps one TCP connection in static state. OpenPort connects to ActDest, given as "host" or
 * "host:port" with port 1024 by default, within a 3 s connect timeout. It sets a 3 s read timeout
 * for localhost (16 s otherwise) and opens streams that encode with Cp1251 for the "ru" language
 * and Cp1250 otherwise. send writes text or raw bytes, and both read methods return one received
 * chunk, RC4-decrypted on request. A read timeout sets Communication.isSocketTimedout, and other
 * socket errors schedule NexoVision.CloseConnection on the UI thread.
 */
package communication;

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
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import misc.JCrypto;
import misc.Logger;

public class EthPortCommunication{
	/**
	 * Three address slots; SetupIP ignores null or empty addresses and indexes outside 0..2.
	 */
	public static String[] dest = {"---","---","---"};
	public static String[] pass = {"","",""};
	public static String ActDest = "";
	public static String ActPass = "1024";
	
	protected static Socket sock;
	
	//I/O streams
	public static DataInputStream is;
	public static PrintStream os;
	protected static char[] response;
	
	public EthPortCommunication() 
			throws  IOException, NoSuchPortException, 
				PortInUseException, UnsupportedCommOperationException {
	}
    public static boolean isConnected() {
    	if (sock != null)
			return sock.isConnected();
		else
			return false;
	}
	public static void SetupIP(String d, int no) {
		if (d != null && !d.isEmpty() && no >= 0 && no <dest.length)
			dest[no] = d;
	}
	/**
	 * A null address keeps the previous one, while a null password becomes an empty string.
	 */
	public static void SetupActIPandPass(String d, String p) {
		if (d != null)
			ActDest = d;
		if (p != null)
			ActPass = p;
		else
			ActPass = "";
	}
	
	public static String lastIP = null;
	public static String lastPass = null;
	public static boolean OpenPort(){
		System.out.println("ETH.OpenPort()");
		
		try {
			// get remote stuff
			String[] destParts = ActDest.split(":");
			if (destParts.length <1) return false;
			InetAddress destAddr;
			try {
				destAddr = InetAddress.getByName(destParts[0]);
				int destPort;
				if (destParts.length > 1 && destParts[1].length() >0 && destParts[1].matches("[0-9]+"))
					destPort = Integer.parseInt(destParts[1]);
				else {
					// default port
					destPort = 1024;
				}
				sock = new Socket();
				
				// Timeout, refusal, unknown host and other I/O failures during connect all return
				// false instead of throwing.
				sock.connect(new InetSocketAddress(destAddr,destPort),3000);
			} catch (SocketTimeoutException e) {
				return false;
			} catch (ConnectException e) {
				return false;
			} catch (UnknownHostException e) {
				if (sock!=null)
					sock.close();
				return false;
			} catch (IOException e) {
				return false;
			}
			
			// \Q…\E quotes the host literally, and ":*[0-9]*" allows an optional port, so
			// "localhost:1024" gets the 3 s read timeout and any other host gets 16 s.
			if (ActDest.matches("\\Qlocalhost\\E:*[0-9]*") 
			|| ActDest.matches("\\Q127.0.0.1\\E:*[0-9]*")) {
				sock.setSoTimeout(3000);
			} else {
				sock.setSoTimeout(16000);
			}
		
	
			// I/O Streams
			try {
				is = new DataInputStream(sock.getInputStream());
			} catch (IOException e) {
				System.err.println("Can't open input stream: write-only");
				is = null;
			}
			// The same charset choice as in read, so text round-trips in one encoding.
			if (NexoVision.I18N_Language.equals("ru"))
				os = new PrintStream(sock.getOutputStream(), true, "Cp1251");
			else
				os = new PrintStream(sock.getOutputStream(), true, "Cp1250");
			
			return true;
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}
	public static void send(String s) throws IOException {
		Logger.addExtLOG(s);
		if (os != null)
			os.print(s);
		os.flush();
	}
	/**
	 * Bytes go out unchanged (already encrypted by the caller), and only "[bytes]" is logged.
	 */
	public static void send(byte[] b) throws IOException {
		Logger.addExtLOG("[bytes]");
		if (os != null)
			os.write(b);
		os.flush();
	}
	/**
	 * One read of at most 254 bytes. End of stream (-1) returns null. Otherwise a zero is placed
	 * after the data, the j bytes are decrypted in place when use_ussl is set, and the result is
	 * decoded and cut at the first zero. E.g. a 10-byte reply gets resp[10] = 0, bytes 0..9 are
	 * decrypted, and the string is cut at index 10 unless a decrypted byte is zero earlier.
	 */
	public static String read(boolean use_ussl) throws IOException {
		if (is != null) {
			byte[] resp = new byte[255];
			String ret = new String();
			int j = 0;
			Logger.addExtLOG("READ");
			try {
				// leave room for the terminating zero
				j = is.read(resp, 0, resp.length - 1);
				if (j < 0) {
					return null;
				} else {
					resp[j] = 0;
					if (use_ussl) {
						JCrypto.rc4(JCrypto.rc4_key, resp, j);
					}
					if (NexoVision.I18N_Language.equals("ru"))
						ret = new String(resp, "Cp1251");
					else
						ret = new String(resp, "Cp1250");
					ret = ret.substring(0, ret.indexOf(0)); 
					Logger.addExtLOG(ret);
					// A successful read clears the timeout flag that a previous timeout set.
					Communication.isSocketTimedout = false;
					return ret;
				}
			} catch (SocketTimeoutException se) {
				Communication.isSocketTimedout = true;
				System.out.println("SO_TIMEOUT: read()");
				Logger.addExtLOG("SO_TIMEOUT: read()");
				return null;
			} catch (SocketException se) {
				System.out.println("SO_EXCEPTION: read()");
				Logger.addExtLOG("SO_EXCEPTION: read()");
				// Closing is queued on the display thread rather than run here; this call still
				// returns null at once.
				NexoVision.display.asyncExec(new Runnable() {
		              public void run() {
						NexoVision.CloseConnection();
		              }
				});
				return null;
			}
		}
		
		return null;

	}
	/**
	 * Fills the caller's buffer, returns the byte count and leaves the decrypted bytes plus a zero
	 * terminator there. Timeouts return -1 without setting Communication.isSocketTimedout.
	 */
	public static int read(byte[] resp, boolean use_ussl) throws IOException {
		if (is != null) {
			int j = 0;
			Logger.addExtLOG("READ");
			try {
				// leave room for the terminating zero
				j = is.read(resp, 0, resp.length - 1);
				if (j < 0) {
					return -1;
				}
				resp[j] = 0;
				if (use_ussl) {
					JCrypto.rc4(JCrypto.rc4_key, resp, j);
				}
				String ret = new String();
				if (NexoVision.I18N_Language.equals("ru"))
					ret = new String(resp, "Cp1251");
				else
					ret = new String(resp, "Cp1250");
				// The decoded string is built only for the log.
				ret = ret.substring(0, ret.indexOf(0));
				Logger.addExtLOG(ret);
				return j;
			} catch (SocketTimeoutException se) {
				System.out.println("SO_TIMEOUT: read()");
				Logger.addExtLOG("SO_TIMEOUT: read()");
			} catch (SocketException se) {
				System.out.println("SO_EXCEPTION: read()");
				Logger.addExtLOG("SO_EXCEPTION: read()");
				NexoVision.display.asyncExec(new Runnable() {
		              public void run() {
		              	NexoVision.CloseConnection();
		              }
				});
			}
		}
		return -1;

	}
	
	public static void ClosePort() 
			throws  IOException, NoSuchPortException, 
					PortInUseException, UnsupportedCommOperationException 
	{
		// Nulling sock makes isConnected false; the stream fields keep their closed streams until
		// the next OpenPort replaces them.
		if (sock != null) {
			sock.close();
			sock = null;
		}
		is.close();
		os.close();
		System.out.println("ETH.ClosePort()");
	}
}
