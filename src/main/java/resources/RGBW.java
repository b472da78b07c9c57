/*
 * Models a light as a two-state switch whose commands and status carry a packed color word.
 * Actions turn it on or off; with a positive index, a color dialog opens and the chosen color is
 * packed into a numeric parameter. update decodes the packed status it receives, paints the widget
 * in that color, and records on or off together with the value that recreates it.
 */
package resources;

import gui.NexoVision;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.ColorDialog;
import org.eclipse.swt.widgets.Display;

public class RGBW extends StateSwitch{
	
	public RGBW(){
		Actions = new String[]{"1 0", "0 0", ""}; //NON-NLS-1$ //NON-NLS-2$ //NON-NLS-3$
	    States = new String[]{"1 0", "0 0"}; //NON-NLS-1$ //NON-NLS-2$
	    StateNames = new String[]{NexoVision.I18N_Dictionary.getString("RGBW-StateNames-On"), NexoVision.I18N_Dictionary.getString("RGBW-StateNames-Off")}; //NON-NLS-1$ //NON-NLS-2$
	    SourceType = NexoVision.I18N_Dictionary.getString("RGBW-SourceType"); //NON-NLS-1$
	    
	    Images.add("images/icons/swiatlo-1.png"); //NON-NLS-1$
	    Images.add("images/icons/swiatlo-2.png"); //NON-NLS-1$
	    
	    setLastState(1, "0"); //NON-NLS-1$
	    
	    filterFileNames = new String[]{"*rgb*_on"}; //NON-NLS-1$
	    filterNames = new String[]{NexoVision.I18N_Dictionary.getString("RGBW-filterNames-ItemRGBW")}; //NON-NLS-1$
	    
	    fileSufixes.put("on", new String[]{"on", "off"}); //NON-NLS-1$ //NON-NLS-2$
	}
	
	@Override
    public String getApropriateAction(int index){
		if (index > 0){
			return getAction(3);
		} else {
			switch (LastState[0]){
				case 1: 
					return getAction(2);
				case 2: 
					return getAction(1);
				default:
					return ""; //NON-NLS-1$
			}
		}
	}
	
	public RGB getParams(String title, String prompt){
		ColorDialog cd = new ColorDialog(NexoVision.shell);
		cd.setText(title);
		cd.setRGB(new RGB (255, 255, 255));
		RGB newColor = cd.open();
		return newColor;
	}
	
	public String getParams2(){
		ColorDialog cd = new ColorDialog(NexoVision.shell, SWT.NONE);
		cd.setText(NexoVision.I18N_Dictionary.getString("RGBWDialog-ColorDialog-Title")); //NON-NLS-1$
		cd.setRGB(new RGB (255, 255, 255));
		RGB color = cd.open();
		if (color != null){ // jesli wybrano kolor
			int op = 7;
			int on_off = 0;
			int last_state = getLastState(0);
			if (last_state == 1){ on_off = 1; }
			else if (last_state == 2){ on_off = 0; }
			// Each channel is scaled to 6 bits (0..63), and bit 6 carries on or off, taken from
			// the last state. White while on gives 63+64 = 127 per channel, so param1 = 7 +
			// (127<<8) + (127<<16) + (127<<24) = 2139062023.
			int r = color.red / 4 + (on_off << 6);
			int g = color.green / 4 + (on_off << 6);
			int b = color.blue / 4 + (on_off << 6);
			int param1 = (op << 0) + (r << 8) + (g << 16) + (b << 24);
			int param2 = 0;
			return new String(param1 + " " + param2); //NON-NLS-1$
		} else return null;
	}
	
	@Override
	public String getAdvancedActionParams(int index){
		if (index > 0) // wlasne sterowanie
			return getParams2(); // dialog do ustawiania wlasnego koloru
		else // sterowanie domyslne
			return ""; //NON-NLS-1$
	}
	
	@Override
	public String getActionCommand(int index){
		String aap = getAdvancedActionParams(index); // pobierz parametr
		if (aap == null) return null;
		// Parameters are appended right after the action with no separator added here; a cancelled
		// color dialog makes aap null, and no command is built.
		return new String("system C '" + getSource() + "' " + getApropriateAction(index) + aap + "\0"); //NON-NLS-1$ //NON-NLS-2$ //NON-NLS-3$ //NON-NLS-4$ //NON-NLS-5$ //NON-NLS-6$
	}
	
	@Override
	public void update (String updInfo, boolean force){
		if (updInfo != null){
			if (updInfo.matches("[0-9]*")){ //NON-NLS-1$
				int packed = Integer.parseInt(updInfo);
				// The status word holds red, green and blue one byte lower than param1, without
				// the op byte; bit 6 set in any byte marks the light as on.
				int r = (packed>>0)&0x3f; // mask: 00000000000000000000000000111111
				int g = (packed>>8)&0x3f; // mask: 00000000000000000000000000111111
				int b = (packed>>16)&0x3f; // mask: 00000000000000000000000000111111
				int st = (packed)&0x40404040; // mask: 01000000010000000100000001000000
				getWidget().set_image_bg_color(new Color (Display.getCurrent(),r*4,g*4,b*4));
				// Shifting left by 8 and adding op 7 rebuilds the outgoing word. For example,
				// packed 8355711 (127 in each of the three low bytes) gives color 252,252,252,
				// state 1 and value "2139062023 0".
				if (st > 0) setLastState(1, (((packed<<8)+7) + " " + 0)); //NON-NLS-1$
				else setLastState(2, (((packed<<8)+7) + " " + 0)); //NON-NLS-1$
			} else setInfo(null);
		}
		// Redraws only when entry 0 differs from entry 1 in state or value, or when forced; states
		// 1 and 2 map to widget indices 0 and 1.
		if (getLastState(0) != getLastState(1) || getLastStateValue(0) != getLastStateValue(1) || force) { // aktualizuj znacznik stanu, jezeli stan sie zmienil
			widget.update(getLastState(0) - 1);
    	}
	}
	
	@Override
	public String getUpdateCommand(){
		return new String("system C '" + getSource() + "' ?\0"); //NON-NLS-1$ //NON-NLS-2$ //NON-NLS-3$
	}
	
	@Override
	public String getReconstructionCommand(){
	  return new String("system C '" + getId() + "' " + getLastStateValue(0) + "\0"); //NON-NLS-1$ //NON-NLS-2$ //NON-NLS-3$ //NON-NLS-4$
	}
}
