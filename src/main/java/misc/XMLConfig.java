/*
 * Saves and restores application settings in nv_config.xml, resolved against the working
 * directory, by moving values between that file and static fields of the communication, project,
 * logging, home and GUI classes. write serialises the current field values as a fixed element tree
 * under a NexoVision root, and read parses the same file with this object as the SAX handler.
 * During parsing, startElement records the enclosing section in parent and clears tempVal,
 * characters appends text to tempVal, and endElement assigns that text to a field chosen by both
 * the element name and the section. The per-parse state lives in instance fields, so one instance
 * should not run two parses at once.
 */
package misc;

import communication.CommPortCommunication;
import communication.Communication;
import communication.EthPortCommunication;

import gui.NexoVision;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;
import org.xml.sax.helpers.DefaultHandler;

import resources.Home;

public class XMLConfig extends DefaultHandler{

	/**
	 * Section the parser is currently inside. Only the eight section tags set it, so each field
	 * element is read relative to the most recent of them.
	 */
	public enum ParEN {
		CONN, SERIAL, ETHERNET, PROJECT, LOGS, APPEARANCE, I18N, TUTORIALS
	}

	/**
	 * These flags are written as true or false and read back through new Boolean, so any text
	 * other than true, in any case, restores false.
	 */
	public static boolean IconNameUen = true;
	public static boolean ShowActivityEn = false;
	public static boolean ShowTutorial4Polygon = true;
	/** Directory of the project file. */
	private static String ProjectDirectory = null;
	/**
	 * Text of the element being parsed. It is reset to empty at every start tag.
	 */
	private String			tempVal;
	/**
	 * Null until the first section tag is seen; a field element matched by endElement before any
	 * section would make the switch on it throw NullPointerException.
	 */
	private ParEN parent;

	/**
	 * Loads the file into the static fields. The error dialogs inside parseDocument may instead
	 * rewrite the file or dispose the main shell.
	 */
	public void read() throws IOException, SAXException {
		parseDocument();

	}

	public static void setProjectDirectory(String dir) {
		ProjectDirectory = dir;
	}

	public static String getProjectDirectory() {
		return ProjectDirectory;
	}

	/**
	 * The directory of the project file named in Project/File, or null when none is named.
	 */
	public String getPLMLastDir() {
		// An unset or empty project file yields null rather than the working directory. For
		// example, File = proj/home.xml gives the absolute path of proj under the working
		// directory.
		if (XMLProject.getFile() == null || XMLProject.getFile().equals("")) {
			return null;
		}
		return new File(XMLProject.getFile()).getAbsoluteFile().getParent();
	}

	public void write() throws IOException, SAXException {
		// Overwrites nv_config.xml at the same relative path that parseDocument reads, producing
		// UTF-8 output indented one space per level.
		FileOutputStream fos = new FileOutputStream("nv_config.xml");
		OutputFormat of = new OutputFormat("XML", "UTF-8", true);
		of.setIndent(1);
		of.setIndenting(true);
		XMLSerializer serializer = new XMLSerializer(fos, of);
		// SAX2.0 ContentHandler.
		ContentHandler hd = serializer.asContentHandler();
		hd.startDocument();
		// A blank Attributes
		AttributesImpl atts = new AttributesImpl();

		// <NexoVision>
		hd.startElement("", "", "NexoVision", atts);

		// <Connection>
		atts.clear();
		// A single AttributesImpl is cleared here and reused for every element, because none of
		// the elements carries attributes.
		hd.startElement("", "", "Connection", atts);

		hd.startElement("", "", "Type", atts);
		// Type is written as a decimal integer so that endElement can restore it with
		// Integer.valueOf.
		hd.characters(Integer.toString(Communication.getType())
				.toCharArray(), 0, Integer
				.toString(Communication.getType()).length());
		hd.endElement("", "", "Type");

		hd.startElement("", "", "USEuSSLen", atts);
		hd.characters(new Boolean(Communication.isuSSLused()).toString().toCharArray(), 0,
				new Boolean(Communication.isuSSLused()).toString().length());
		hd.endElement("", "", "USEuSSLen");

		// Serial and Ethernet are nested inside Connection, and the parser sets parent on each,
		// which is how a Port inside Serial is told apart from a Port inside Ethernet.
		hd.startElement("", "", "Serial", atts);
		
		hd.startElement("", "", "Port", atts);
		// A null value still produces an empty element, and on reading that element becomes the
		// empty string rather than null.
		if (CommPortCommunication.defaultPortName != null) {
			hd.characters(CommPortCommunication.defaultPortName.toCharArray(), 0,
					CommPortCommunication.defaultPortName.length());
		}
		hd.endElement("", "", "Port");

		hd.startElement("", "", "Timeout", atts);
		hd.characters(new Boolean(CommPortCommunication.TimeoutEn).toString().toCharArray(), 0,
				new Boolean(CommPortCommunication.TimeoutEn).toString().length());
		hd.endElement("", "", "Timeout");
		
		hd.endElement("", "", "Serial");

		
		hd.startElement("", "", "Ethernet", atts);
		
		// The last-used address and password come first, then slots 0 to 2 of dest and pass as
		// DestIP/Password, DestIP2/Password2 and DestIP3/Password3. The reader also accepts
		// lastPort, Port, Port2 and Port3 under Ethernet, which this method does not emit.
		hd.startElement("", "", "lastDestIP", atts);
		if (EthPortCommunication.lastIP != null) {
			hd.characters(EthPortCommunication.lastIP.toCharArray(), 0,EthPortCommunication.lastIP.length());
		}
		hd.endElement("", "", "lastDestIP");

		hd.startElement("", "", "lastPass", atts);
		if (EthPortCommunication.lastPass != null) {
			hd.characters(EthPortCommunication.lastPass.toCharArray(), 0,EthPortCommunication.lastPass.length());
		}
		hd.endElement("", "", "lastPass");

		hd.startElement("", "", "DestIP", atts);
		if (EthPortCommunication.dest[0] != null) {
			hd.characters(EthPortCommunication.dest[0].toCharArray(), 0,EthPortCommunication.dest[0].length());
		}
		hd.endElement("", "", "DestIP");

		hd.startElement("", "", "Password", atts);
		if (EthPortCommunication.pass[0] != null) {
			hd.characters(EthPortCommunication.pass[0].toCharArray(), 0,EthPortCommunication.pass[0].length());
		}
		hd.endElement("", "", "Password");

		hd.startElement("", "", "DestIP2", atts);
		if (EthPortCommunication.dest[1] != null) {
			hd.characters(EthPortCommunication.dest[1].toCharArray(), 0,EthPortCommunication.dest[1].length());
		}
		hd.endElement("", "", "DestIP2");

		hd.startElement("", "", "Password2", atts);
		if (EthPortCommunication.pass[1] != null) {
			hd.characters(EthPortCommunication.pass[1].toCharArray(), 0,EthPortCommunication.pass[1].length());
		}
		hd.endElement("", "", "Password2");

		hd.startElement("", "", "DestIP3", atts);
		if (EthPortCommunication.dest[2] != null) {
			hd.characters(EthPortCommunication.dest[2].toCharArray(), 0,EthPortCommunication.dest[2].length());
		}
		hd.endElement("", "", "DestIP3");

		hd.startElement("", "", "Password3", atts);
		if (EthPortCommunication.pass[2] != null) {
			hd.characters(EthPortCommunication.pass[2].toCharArray(), 0,EthPortCommunication.pass[2].length());
		}
		hd.endElement("", "", "Password3");
		
		hd.endElement("", "", "Ethernet");
		
		
		hd.endElement("", "", "Connection");

		// </Connection>

		// <Project>
		hd.startElement("", "", "Project", atts);

		hd.startElement("", "", "File", atts);
		// Either branch yields an empty File element for an empty name, and the reader turns that
		// back into the empty string.
		if ((XMLProject.getFile() != null)&&(XMLProject.getFile() != "")) {
			hd.characters(XMLProject.getFile().toCharArray(), 0,
					XMLProject.getFile().length());
		}
		hd.endElement("", "", "File");

		hd.startElement("", "", "DefaultGroup", atts);
		// Group and room are stored by name only; on reading they go back through
		// Home.setCurrentGroupName and setCurrentRoomName.
		if (Home.getCurrentGroup() != null) {
			hd.characters(Home.getCurrentGroup().getName().toCharArray(), 0,
					Home.getCurrentGroup().getName().length());
		}
		hd.endElement("", "", "DefaultGroup");

		hd.startElement("", "", "DefaultRoom", atts);
		if (Home.getCurrentRoom()!= null) {
			hd.characters(Home.getCurrentRoom().getName().toCharArray(), 0,
					Home.getCurrentRoom().getName().length());
		}
		hd.endElement("", "", "DefaultRoom");

		hd.endElement("", "", "Project");

		// </Project>

		// <Logs>
		hd.startElement("", "", "Logs", atts);

		hd.startElement("", "", "LogEn", atts);
		hd.characters(new Boolean(Logger.isLogEnabled()).toString().toCharArray(), 0,
				new Boolean(Logger.isLogEnabled()).toString().length());
		hd.endElement("", "", "LogEn");

		hd.startElement("", "", "ExtLogEn", atts);
		hd.characters(new Boolean(Logger.isExtLogEnabled()).toString().toCharArray(), 0,
				new Boolean(Logger.isExtLogEnabled()).toString().length());
		hd.endElement("", "", "ExtLogEn");

		hd.endElement("", "", "Logs");

		// </Logs>

		// <Appearance>
		hd.startElement("", "", "Appearance", atts);
		hd.startElement("", "", "IconNameUnderEn", atts);

		hd.characters(new Boolean(IconNameUen).toString().toCharArray(), 0,
				new Boolean(IconNameUen).toString().length());
		hd.endElement("", "", "IconNameUnderEn");
		hd.startElement("", "", "ShowActivityEn", atts);
		hd.characters(new Boolean(ShowActivityEn).toString().toCharArray(), 0,
				new Boolean(ShowActivityEn).toString().length());
		hd.endElement("", "", "ShowActivityEn");

		// </Appearance>
		hd.endElement("", "", "Appearance");

		// <I18N>
		hd.startElement("", "", "I18N", atts);
		hd.startElement("", "", "Language", atts);
		// Language and Country must be non-null here, since toCharArray is called on them
		// directly.
		hd.characters(NexoVision.I18N_Language.toCharArray(), 0,
				NexoVision.I18N_Language.length());
		hd.endElement("", "", "Language");
		hd.startElement("", "", "Country", atts);
		hd.characters(NexoVision.I18N_Country.toCharArray(), 0,
				NexoVision.I18N_Country.length());
		hd.endElement("", "", "Country");
		hd.endElement("", "", "I18N");
		// </I18N>
		
		//<Tutorials>
		hd.startElement("", "", "Tutorials", atts);
		
		hd.startElement("", "", "ShowTut_CreatePolygon", atts);
		hd.characters(new Boolean(ShowTutorial4Polygon).toString().toCharArray(), 0,
				new Boolean(ShowTutorial4Polygon).toString().length());
		hd.endElement("", "", "ShowTut_CreatePolygon");

		hd.endElement("", "", "Tutorials");
		//</Tutorials>
		
		// </NexoVision>
		hd.endElement("", "", "NexoVision");

		// Ending the document completes the serializer output before the stream is closed.
		hd.endDocument();

		fos.close();
	}

	private void parseDocument() throws IOException, SAXException {
		MessageBox messageBox;
		// get a factory
		SAXParserFactory spf = SAXParserFactory.newInstance();
		// do not resolve external entities
		try {
			// Turning off external entities keeps the parser from loading files or URLs named in
			// the config. If a parser rejects either feature, the error is only printed and
			// parsing continues.
			spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (Exception e) {
			e.printStackTrace();
		}
		try {

			// get a new instance of parser
			SAXParser sp = spf.newSAXParser();

			// parse the file and also register this class for call backs
			sp.parse("nv_config.xml", this);

		} catch (SAXException se) {
			// Malformed XML: Yes overwrites the file with the current in-memory settings through
			// write, and No disposes the main shell. In both cases the stack trace is printed
			// after the dialog closes.
			messageBox = new MessageBox(NexoVision.getShell(),
					SWT.ICON_ERROR | SWT.YES | SWT.NO);
			messageBox.setText(NexoVision.I18N_Dictionary
					.getString("XMLConfig-MessageBoxSAXExErrQue-Title"));
			messageBox
					.setMessage(NexoVision.I18N_Dictionary.getString("XMLConfig-MessageBoxSAXExErrQue-Question"));
			int choiceID = messageBox.open();
			switch (choiceID) {
			case SWT.YES:
				write();
				break;
			case SWT.NO:
				NexoVision.getShell().dispose();
			}
			se.printStackTrace();
		} catch (ParserConfigurationException pce) {
			// A parser setup failure is only printed, so all settings keep their current values.
			pce.printStackTrace();
		} catch (IOException ie) {
			// On an I/O failure such as a missing file, Yes creates the file and writes the
			// current settings. createNewFile returns false when the file already exists, in which
			// case an error is shown and the shell is disposed.
			messageBox = new MessageBox(NexoVision.getShell(),
					SWT.ICON_ERROR | SWT.YES | SWT.NO);
			messageBox.setText(NexoVision.I18N_Dictionary
					.getString("XMLConfig-MessageBoxIOExErrQue-Question-Title"));
			messageBox
					.setMessage(NexoVision.I18N_Dictionary.getString("XMLConfig-MessageBoxIOExErrQue-Question"));
			int choiceID = messageBox.open();
			switch (choiceID) {
			case SWT.YES:
				File plik = new File("nv_config.xml");
				if (plik.createNewFile()) {
					write();
				} else {
					messageBox = new MessageBox(NexoVision.getShell(),
							SWT.ICON_ERROR);
					messageBox.setText(NexoVision.I18N_Dictionary
							.getString("XMLConfig-MessageBoxIOExErr-Title"));
					messageBox
							.setMessage(NexoVision.I18N_Dictionary.getString("XMLConfig-MessageBoxIOExErr-Info"));
					messageBox.open();
					NexoVision.getShell().dispose();
				}

				break;
			case SWT.NO:
				NexoVision.getShell().dispose();
			}
			ie.printStackTrace();
		}
	}

	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// Every start tag clears the buffer, so only elements without children keep their text
		// when they close.
		tempVal = "";
		// Names are compared case-insensitively. Any other tag leaves parent unchanged, so a field
		// element takes the most recent section even after that section has closed.
		if (qName.equalsIgnoreCase("Connection")) {
			parent = ParEN.CONN;
		} else if (qName.equalsIgnoreCase("Serial")) {
			parent = ParEN.SERIAL;
		} else if (qName.equalsIgnoreCase("Ethernet")) {
			parent = ParEN.ETHERNET;
		} else if (qName.equalsIgnoreCase("Project")) {
			parent = ParEN.PROJECT;
		} else if (qName.equalsIgnoreCase("Logs")) {
			parent = ParEN.LOGS;
		} else if (qName.equalsIgnoreCase("Appearance")) {
			parent = ParEN.APPEARANCE;
		} else if (qName.equalsIgnoreCase("I18N")) {
			parent = ParEN.I18N;
		} else if (qName.equalsIgnoreCase("Tutorials")) {
			parent = ParEN.TUTORIALS;
		}
	}

	@Override
	public void characters(char[] ch, int start, int length)
			throws SAXException {
		// Appends, since the parser may split one element's text into several calls; startElement
		// starts each element from "".
		tempVal += new String(ch, start, length);

	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Each field is applied only when parent matches its section; the same name under another
		// section is ignored.
		if (qName.equalsIgnoreCase("lastDestIP")) {
			switch (parent) {
			case ETHERNET:
				EthPortCommunication.lastIP = tempVal;
				break;
			}
		}
		if (qName.equalsIgnoreCase("lastPort")) {
			switch (parent) {
			case ETHERNET:
				if ((tempVal != null) && (tempVal.length() > 0)&& (tempVal.matches("[0-9]+"))) {
					EthPortCommunication.lastIP += (":" + tempVal);
				}
				break;
			}
		} else if (qName.equalsIgnoreCase("lastPass")) {
			switch (parent) {
			case ETHERNET:
				EthPortCommunication.lastPass = tempVal;
				break;
			}
		} else if (qName.equalsIgnoreCase("DestIP")) {
			switch (parent) {
			case ETHERNET:
				// SetupIP receives the text and a slot index; slots 0, 1 and 2 correspond to
				// DestIP, DestIP2 and DestIP3.
				EthPortCommunication.SetupIP(tempVal, 0);
				break;
			}
		} else if (qName.equalsIgnoreCase("DestIP2")) {
			switch (parent) {
			case ETHERNET:
				EthPortCommunication.SetupIP(tempVal, 1);
				break;
			}
		} else if (qName.equalsIgnoreCase("DestIP3")) {
			switch (parent) {
			case ETHERNET:
				EthPortCommunication.SetupIP(tempVal, 2);
				break;
			}
		} else if (qName.equalsIgnoreCase("Port")) {
			switch (parent) {
			// Under Serial, the text is the port name and is stored as it stands, including when
			// it is empty.
			case SERIAL:
				CommPortCommunication.defaultPortName = tempVal;
				break;
			case ETHERNET:
				if ((tempVal != null) && (tempVal.length() > 0)&& (tempVal.matches("[0-9]+"))) {
					EthPortCommunication.SetupIP(EthPortCommunication.dest[0]+":"+tempVal,0);
				}
				break;
			}
		} else if (qName.equalsIgnoreCase("Port2")) {
			switch (parent) {
			case ETHERNET:
				if ((tempVal != null) && (tempVal.length() > 0)&& (tempVal.matches("[0-9]+"))) {
					EthPortCommunication.SetupIP(EthPortCommunication.dest[1]+":"+tempVal,1);
				}
				break;
			}
		} else if (qName.equalsIgnoreCase("Port3")) {
			switch (parent) {
			case ETHERNET:
				if ((tempVal != null) && (tempVal.length() > 0)&& (tempVal.matches("[0-9]+"))) {
					EthPortCommunication.SetupIP(EthPortCommunication.dest[2]+":"+tempVal,2);
				}
				break;
			}
		} else if (qName.equalsIgnoreCase("Password")) {
			switch (parent) {
			case ETHERNET:
				// A password is kept only when it is non-empty and all digits; otherwise pass[0]
				// keeps its previous value. The same rule applies to Password2 and Password3.
				if ((tempVal != null) && (tempVal.length() > 0)&& (tempVal.matches("[0-9]+"))) {
					EthPortCommunication.pass[0] = tempVal;
				}
				break;
			}
		} else if (qName.equalsIgnoreCase("Password2")) {
			switch (parent) {
			case ETHERNET:
				if ((tempVal != null) && (tempVal.length() > 0)&& (tempVal.matches("[0-9]+"))) {
					EthPortCommunication.pass[1] = tempVal;
				}
				break;
			}
		} else if (qName.equalsIgnoreCase("Password3")) {
			switch (parent) {
			case ETHERNET:
				if ((tempVal != null) && (tempVal.length() > 0)&& (tempVal.matches("[0-9]+"))) {
					EthPortCommunication.pass[2] = tempVal;
				}
				break;
			}
		} else if (qName.equalsIgnoreCase("Timeout")) {
			switch (parent) {
			case SERIAL:
				// new Boolean(String) is true only for text equal to true ignoring case, so an
				// empty or misspelled value gives false.
				CommPortCommunication.TimeoutEn = new Boolean(tempVal);
				break;
			}
		}else if (qName.equalsIgnoreCase("Type")) {
			switch (parent) {
			case CONN:
				// With no text, tempVal is still the empty literal set in startElement, so this
				// check skips it. A non-numeric value makes Integer.valueOf throw
				// NumberFormatException, which the catch blocks in parseDocument do not handle.
				if ((tempVal != null)&&(tempVal!="")) {
					Communication.setType(Integer.valueOf(tempVal));
				}
				break;
			}
		} else if (qName.equalsIgnoreCase("USEuSSLen")) {
			switch (parent) {
			case CONN:
				Communication.setuSSLused(new Boolean(tempVal));
				break;
			}
		} else if (qName.equalsIgnoreCase("File")) {
			switch (parent) {
			case PROJECT:
				// The name is only stored here; getPLMLastDir later derives the project directory
				// from it.
				XMLProject.setFile(tempVal);
				break;
			}
		} else if (qName.equalsIgnoreCase("DefaultGroup")) {
			switch (parent) {
			case PROJECT:
				Home.setCurrentGroupName(tempVal);
				break;
			}
		} else if (qName.equalsIgnoreCase("DefaultRoom")) {
			switch (parent) {
			case PROJECT:
				Home.setCurrentRoomName(tempVal);
				break;
			}
		} else if (qName.equalsIgnoreCase("LogEn")) {
			switch (parent) {
			case LOGS:
				Logger.setLogEnabled(new Boolean(tempVal));
				break;
			}
		} else if (qName.equalsIgnoreCase("ExtLogEn")) {
			switch (parent) {
			case LOGS:
				Logger.setExtLogEnabled(new Boolean(tempVal));
				break;
			}
		} else if (qName.equalsIgnoreCase("IconNameUnderEn")) {
			switch (parent) {
			case APPEARANCE:
				IconNameUen = new Boolean(tempVal);
				break;
			}
		} else if (qName.equalsIgnoreCase("ShowActivityEn")) {
			switch (parent) {
			case APPEARANCE:
				ShowActivityEn = new Boolean(tempVal);
				break;
			}
		} else if (qName.equalsIgnoreCase("Language")) {
			switch (parent) {
			case I18N:
				// The locale strings are replaced as read; an empty element sets them to the empty
				// string, which write later passes through unchanged.
				NexoVision.I18N_Language = tempVal;
				break;
			}
		} else if (qName.equalsIgnoreCase("Country")) {
			switch (parent) {
			case I18N:
				NexoVision.I18N_Country = tempVal;
				break;
			}
		} else if (qName.equalsIgnoreCase("ShowTut_CreatePolygon")) {
			switch (parent) {
			case TUTORIALS:
				ShowTutorial4Polygon = new Boolean(tempVal);
				break;
			}
		}
	}
}
