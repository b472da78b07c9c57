package demo;

import java.util.Random;

/**
 * 
 * Klasa sensora dwustanowego
 */
public class dSensor extends dStateSwitch {
    private int act_state = 0;

    public dSensor() {
        States = new String[2];
        States[0] = "102";
        States[1] = "101";
    }

    /**
     * Metoda emulująca zmianę stanu (2) sensora w cylku losowym
     *
     * @return String losowo wybrany stan sensora
     */
    public String get() {
        // The result is 0 or 1, each with equal chance, and it picks "102" or "101".
        act_state = new Random().nextInt(20) % 2;

        return States[act_state];
    }
}
