package demo;

/**
 * 
 * Klasa to reprezentacja zasłony/rolety/żaluzji dla uproszczonego demo
 */
public class dBlind extends dStateSwitch {

    public dBlind() {
        // There are three actions and states, "1", "2" and "0", with the same strings for both.
        Actions = new String[]{"1", "2", "0"};
        States = new String[]{"1", "2", "0"};
    }

}
