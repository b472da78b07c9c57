package demo;

/**
 * 
 * Klasa to reprezentacja przesłony dla uproszczonego demo
 *
 */
public class dPartition extends dStateSwitch {

    public dPartition() {
        // It has the same two actions and states, "1" and "0".
        Actions = new String[]{"1", "0"};
        States = new String[]{"1", "0"};
    }

}
