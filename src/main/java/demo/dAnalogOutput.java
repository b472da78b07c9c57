/*
 * Models a dimmable analog output: update decodes a numeric packet into a brightness percentage
 * and an on or off state, and getApropriateAction picks the command that toggles it from the last
 * applied state.
 */
package demo;

/**
 * 
 * Klasa to reprezentacja analogowego wyjścia dla uproszczonego demo
 *
 */
public class dAnalogOutput extends dStateSwitch {
    int curr_bri = 0;
    protected float value = 0;

    public dAnalogOutput() {
        Actions = new String[]{"1", "0", ""};
        States = new String[]{"1", "0"};
        // After the base constructor this leaves the current state at 1 (on) with value "0", so
        // the first call to getApropriateAction(0) returns "0".
        setLastState(1, "0");
    }

    public String getApropriateAction(int level) {
        if(level > 0)
            return getAction(3);
        else {
            switch(LastState[0]) {
                case 1: return getAction(2);
                case 2: return getAction(1);
            }
        }
        return "";
    }

    /**
     * Metoda uaktualniająca stan obiektu
     * @param updInfo informacja uaktualniająca
     * @param force true wymusza uaktualnieni stanu
     */
    @Override
    public void update(String updInfo, boolean force) {
        if(updInfo != null) {
            if(updInfo.matches("[0-9]+")) {
                int packed = Integer.parseInt(updInfo);
                int on_off = packed & 0x01; //0 - off, 1 - on
                // Bits from 8 up carry brightness on a 0-255 scale, e.g. 32769 (0x8001) gives on
                // and round(128*100/255) = 50%.
                int bri = (int)Math.round((packed>>8)*100.0/255.0);
                curr_bri = bri;
                setInfo(bri+"%");
                value = bri;

                if(on_off > 0)
                    applyState(1); // on
                else
                    applyState(2); //off
            }
            else
                setInfo(null);
        }
    }
}
