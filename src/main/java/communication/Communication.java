/*
 * Chooses between the serial transport (Type 0) and the TCP transport (Type 1) for opening,
 * closing, sending and reading, and runs the session handshake on top. SetupuSSL asks the peer for
 * plain or encrypted mode; if encryption is agreed, it fetches a key frame, sends back the
 * encrypted RC4 key and waits for a password prompt. AuthorizeConnection then sends an MD5 digest
 * of the password, and CheckConnection pings and arms CMD_SEM. send and read encrypt and decrypt
 * only after SetupuSSL has set uSSL. The key exchange and the login digest always go through
 * EthPortCommunication, whatever Type is.
 */
package communication;

import gnu.io.NoSuchPortException;
import gnu.io.PortInUseException;
import gnu.io.UnsupportedCommOperationException;

import gui.NexoVision;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.util.concurrent.Semaphore;

import misc.JCrypto;
import misc.Logger;

public class Communication{
	//I/O streams
	protected static DataInputStream is;
	protected static PrintStream os;
	protected static char[] response;
	
	/**
	 * Any value other than 0 or 1 makes OpenPort, send and isConnected return false and read
	 * return null.
	 */
	private static int Type = 0;
	/**
	 * Outcome of the last SetupuSSL (the peer agreed to encryption), while useuSSL only says which
	 * mode to request.
	 */
	private static boolean uSSL = false;
	private static boolean useuSSL=false;
	
	/**
	 * Created by a successful CheckConnection with exactly one permit.
	 */
	public static Semaphore CMD_SEM;
	
	public static boolean isSocketTimedout = false;
	public static boolean isNegotiated = false;
	public static boolean isAuthorized = false;

	public static boolean OpenPort() 
			throws  IOException, NoSuchPortException, 
					PortInUseException, UnsupportedCommOperationException 
	{
		if (Type == 0) {
			CommPortCommunication.OpenPort();
			return true;
		} else if (Type == 1) {
			return EthPortCommunication.OpenPort();
		}
		return false;
	}
	public static void ClosePort() 
			throws  IOException, NoSuchPortException, 
					PortInUseException, UnsupportedCommOperationException 
	{
		// The session flags are reset before the transport closes, even if closing then throws.
		isNegotiated = false;
		isAuthorized = false;
		if (Type == 0) {
			CommPortCommunication.ClosePort();
		} else if (Type == 1) {
			EthPortCommunication.ClosePort();
		}
	}

    public static boolean isConnected() {
    	if (Type == 0) {
			return CommPortCommunication.isConnected();
		} else if (Type == 1) {
			return EthPortCommunication.isConnected();
		}
		return false;
	}
    
    public static boolean SetupuSSL() {
		String resp = null;
		uSSL = false;
    	// Reads once before sending the request; whatever this returns is discarded.
    	resp = read();
    	if (useuSSL) {
    		if (!send("uSSL\n")) {
    			return false;
    		}
    	} else {
    		// The plain-mode request ends with a newline and a zero character, unlike the uSSL
    		// request.
    		if (!send("plain\n\0")) {
    			return false;
    		}
    	}
		resp = null;
		int i=0;
		// Up to 10 reads, 100 ms apart; unrecognised replies are logged and retried, and null
		// reads are skipped.
		for (i=0; i<10; i++) {
			resp = read();
			if (resp != null) {
				System.out.println(resp.length());
				if (resp.matches(".*uSSL OK.*")) {
					uSSL = true;
					System.out.println("$ USING uSSL");
					Logger.addExtLOG("$ USING uSSL");
					break;
				} else if (resp.matches(".*NO uSSL.*")) {
					System.out.println("$ USING plain text communication");
					Logger.addExtLOG("$ USING plain text communication");
					break;
				} else {
					System.out.println("$ BAD RESP");
					Logger.addExtLOG("$ BAD RESP");
				}
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// i only exceeds 9 when no break happened; e.g. a match on the fourth read breaks with i =
		// 3 and continues the handshake.
		if (i>9) {
			return false;
		} else {
			// if uSSL enabled then exchange RSA pubkey -> rc4
			if (uSSL) {
				
				byte buf[] = new byte[255];
				byte pubKey[] = new byte[255];
				int rlen = 0;
				resp = null;
				boolean keyReceived = false;
				
				// send request - 3 trials
				for (int j=0; j<3; j++) {
					try {
						EthPortCommunication.send("RSA_REQ\n");
					} catch (IOException e) {
						e.printStackTrace();
					}
					// wait for response
					try {
						Thread.sleep(10);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
					// poll up to 10 times, 10ms apart
					for (int k=0; k<10; k++) {
						try {
							rlen = EthPortCommunication.read(buf, false);
						} catch (IOException e) {
							e.printStackTrace();
						}
						// if RSA payload 64bytes + 4 wrappers
						if (rlen >= 68 && (buf[0] == 0x13 && buf[1] == 0x37) && (buf[rlen-2] == 0x13 && buf[rlen-1] == 0x37)) {
							keyReceived = true;
							break;
						} else {
							try {
								Thread.sleep(10);
							} catch (InterruptedException e) {
								e.printStackTrace();
							}
						}
					}
					if (!keyReceived) 
						continue;
					else {
						// received, confirm
						try {
							EthPortCommunication.send("RSA_OK\n");
						} catch (IOException e) {
							e.printStackTrace();
						}
						break;
					}
				}
				// Copies bytes 2 to 65 of the frame, just after the leading marker, as the key.
				for (int s=0; s<64; s++) {
					pubKey[s] = buf[s+2];
				}
				
				
				JCrypto jcr = new JCrypto();
				jcr.generate_rc4();
				// 32 bytes from rsaEnc, then a newline and a zero, give the 34-byte message.
				byte[] out = new byte[34];
				jcr.rsaEnc(pubKey, jcr.rc4_key, 32, out);
				out[32] = 0x0a;
				out[33] = 0;
				
				try {
					EthPortCommunication.send(out);
				} catch (IOException e) {
					e.printStackTrace();
				}
				
				
				// Waits 3 s, then checks once a second for up to 30 s for a reply containing
				// "Password"; read(false) skips RC4 decryption for these replies.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				int j = 0;
				keack:
				for (j=0; j<30; j++) {
					try {
						Thread.sleep(1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					resp = null;					
					try {
						resp = EthPortCommunication.read(false);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if (resp != null && resp.matches(".*Password.*"))
						break keack;
					else {
						System.out.println("ERR: no password request");
					}
				}
				// j only exceeds 29 when no prompt arrived.
				if (j>29) return false;
				else {
					return true;
				}
			}
			return true;
		}
	}
    
    /**
     * Up to 3 pings. After each, up to 3 reads run 10 ms apart. A valid reply must be longer than
     * 10 characters and match "~digits:pong…"; e.g. "~00000000:pong" has 14 characters and passes.
     * An invalid reply skips the remaining reads and sends the next ping, while a null reply just
     * tries the next read.
     */
    public static boolean CheckConnection() {
		String resp = null;
		
		failed:
		for (int j=0; j<3; j++) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if (!send("@00000000:ping\0")) {
				return false;
			}
			
			for (int i=0; i<3; i++) {
				try {
					Thread.sleep(10);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				resp = read();
				if (resp != null) {
					if (resp.length() > 10 && resp.matches("~[0-9]*:pong.*")) {
						// A fresh semaphore with zero permits plus one release leaves exactly one
						// permit available.
						CMD_SEM = new Semaphore(0);
						CMD_SEM.release();
						return true;
					} else {
						System.out.println(resp.length());
						System.out.println("$ NO VALID RESP");
						Logger.addExtLOG("$ NO VALID RESP");
						continue failed;
					}
				} else {
					System.out.println("$ NULL RESP");
					Logger.addExtLOG("$ NULL RESP");
				}
			}
		}
		return false;
	}
	public static boolean AuthorizeConnection(String password) {
		if (password == null) return false;
				
		String resp = null;
		byte[] output = new byte[18];
		
		// The password bytes in the platform charset plus a trailing zero form the digest input,
		// e.g. "abc" becomes 4 bytes.
		byte[] passwordBytes = password.getBytes();
		byte[] pass = new byte[passwordBytes.length+1];
		for (int i=0; i<passwordBytes.length; i++) {
			pass[i] = passwordBytes[i];
		}
		pass[pass.length-1] = 0;
		
		// The 16-byte digest fills output[0..15]; bytes 16 and 17 become a newline and a zero,
		// giving 18 bytes.
		JCrypto.md5(pass, output);
		if (uSSL) {
			JCrypto.rc4(JCrypto.rc4_key, output, 16);
		}
		output[16] = 0x0a;
		output[17] = 0;

		// Up to 2 sends; each is followed by 200 ms and then two reads 100 ms apart. "LOGIN
		// FAILED" returns false at once, while other or null replies lead to the next attempt.
		for (int k=0; k<2; k++) {
			try {
				EthPortCommunication.send(output);
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			try {
				Thread.sleep(200);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			for (int i=0; i<2; i++) {
				try {
					Thread.sleep(100);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				// With Type 1 this read decrypts when uSSL is set, matching the encrypted digest.
				resp = read();
				System.out.println("RES: "+resp);
				if (resp != null) {
					if (resp.matches(".*LOGIN OK.*")) {
						Logger.addExtLOG("$ LOGIN OK");
						return true;
					} else if (resp.matches(".*LOGIN FAILED.*")) {
						System.out.println("$ NO VALID PASSWORD");
						Logger.addExtLOG("$ LOGIN FAILED");
						return false;
					} else {
						
						System.out.println("$ BAD RESP: "+resp);
						Logger.addExtLOG("$ BAD RESP: "+resp);
					}
				} else {
					System.out.println("$ NULL RESP: "+resp);
					Logger.addExtLOG("$ NULL RESP: "+resp);
				}		
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
		}
		return false;
	}
	
    /**
     * The serial path sends text unencrypted whatever uSSL is. The TCP path with uSSL encodes with
     * Cp1251 for the "ru" language (Cp1250 otherwise), RC4-encrypts the bytes in place and sends
     * them raw. Any IOException yields false.
     */
    public static boolean send(String s) {
    	if (Type == 0) {
    		try {
				CommPortCommunication.send(s);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}
			return true;
		} else if (Type == 1) {
			if (uSSL) {
				byte[] tmp = new byte[s.length()];
				tmp = s.getBytes(Charset.forName(NexoVision.I18N_Language.equals("ru") ? "Cp1251" : "Cp1250"));
				Logger.addExtLOG("SEND_ussl["+tmp.length+"]: " + s);
				JCrypto.rc4(JCrypto.rc4_key, tmp, tmp.length);
				try {
					EthPortCommunication.send(tmp);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				Logger.addExtLOG("SEND_plain["+s.length()+"]: " + s);
				try {
					EthPortCommunication.send(s);
					return true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			return false;
		}
		return false;
	}
	/**
	 * Type 1 passes uSSL, so replies are decrypted only once encryption was agreed.
	 */
	public static String read() {
		if (Type == 0) {
			try {
				return CommPortCommunication.read();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		} else if (Type == 1) {
			try {
				return EthPortCommunication.read(uSSL);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}	
	/**
	 * OpenPort, send, read, isConnected and ClosePort all dispatch on this, so it must be set
	 * before opening.
	 */
	public static void setType(int t) {
		Type = t;
	}
	public static int getType() {
		return Type;
	}
	public static boolean isuSSLused() {
		
		return useuSSL;
	}
	/**
	 * Only the next SetupuSSL reads this flag.
	 */
	public static void setuSSLused(boolean u) {
		useuSSL = u;
	}
}
