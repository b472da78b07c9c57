package demo;

/**
 * 
 * Klasa to reprezentacja analogowego wyościa DALI (dimmer)
 * dla uproszczonego demo
 *
 */
public class dDimmer extends dStateSwitch {
    int curr_bri = 0;
    protected float value = 0;

    /**
     * 65281 is 0xFF01, full brightness in the high byte with the on bit set.
     */
    public dDimmer() {
        Actions = new String[]{"65281", "0", ""};
        States = new String[]{"65281", "0"};
        setLastState(1, "0");
    }

    /**
     * A positive level gives the empty action 3; otherwise the action is the opposite of the last
     * state.
     */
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
                // For example 32513, that is 0x7F01, gives 127 and on, so round(49.8) is 50%.
                int packed = Integer.parseInt(updInfo); //0xff-bri
                int on_off = packed & 0x01; //0 - off, 1 - on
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
