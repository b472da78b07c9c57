/*
 * Models a thermostat whose update unpacks a numeric packet into a temperature shown as info and
 * one of three states: on, off or inactive; min and max come from the Min and Max elements read by
 * XMLProject4Demo.
 */
package demo;

/**
 * 
 * Klasa to reprezentacja termpstatu typu Aria dla uproszczonego demo
 */
public class dThermostat extends dStateSwitch {
    protected float min = 0;
    protected float max = 0;
    protected float value = 0;

    public dThermostat() {
        Actions = new String[]{"8388353", "8388352", ""};
        States = new String[]{"jest wlaczony", "jest wylaczony", "jest nieaktywny"};
    }

    public void setMin(float min) {
        this.min = min;
    }

    public void setMax(float max) {
        this.max = max;
    }

    public float getMin() {
        return min;
    }

    public float getMax() {
        return max;
    }

    @Override
    public void update(String updInfo, boolean force) {
        if(updInfo != null) {
            if(updInfo.matches("[0-9]+")) {
                // A digit string beyond int range makes parseInt throw NumberFormatException.
                int packed = Integer.parseInt(updInfo);
                int state = packed & 0xff;
                int activ = (packed>>8) & 0xff; //0 - nieaktywny
                // Byte 0 is on/off, byte 1 activity and the upper 16 bits the temperature; e.g.
                // 1442049 (0x160101) shows "22 st.C" and applies state 1.
                int temp = (packed>>16) & 0xffff; //temperature
                setInfo(""+temp+" st.C");
                if(activ > 0) {
                    // An active thermostat is on (state 1) or off (state 2) by its on/off byte.
                    if(state > 0) {
                        applyState(1); // on
                    }
                    else
                        applyState(2); // off
                }
                else {
                    applyState(3); //nieaktywny
                }
            }
            else
                setInfo(null);
        }
    }
}
