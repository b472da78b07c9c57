package demo;

/**
 * 
 * Klasa to reprezentacja analogowego wyjścia RGBW dla uproszczonego demo
 *
 */
public class dRGBW extends dStateSwitch {
    public dRGBW() {
        Actions = new String[]{"1 0", "0 0", ""};
        States = new String[]{"1 0", "0 0"};
        // The constructor shifts state 1 into the previous slot and records 2 with the value "0".
        setLastState(2, "0");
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
                //6 bits per channel (R, G, B), 0x40 bits carry the state
                int r = packed & 0x3F;
                int g = (packed>>8) & 0x3F;
                int b = (packed>>16) & 0x3F;
                // Any 0x40 bit in the four bytes means on; if the top byte's 0x40 is set, st is
                // still positive because bit 31 stays clear.
                int st = (packed) & 0x40404040;
                setInfo(new String("RGB("+4*r+","+4*g+","+4*b+")"));
                if(st>0) {
                    applyState(1);
                }else {
                    applyState(2);
                }
            }
            else
                setInfo(null);
        }
    }

}
