package demo;

/**
 * 
 * Klasa to reprezentacji wyjścia dla uproszczonego demo
 *
 */
public class dOutput extends dStateSwitch {

    public dOutput() {
        // There are two actions and states, "1" on and "0" off.
        Actions = new String[]{"1", "0"};
        States = new String[]{"1", "0"};
    }

}
