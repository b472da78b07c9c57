/*
 * Base for switches with fixed state and action strings, which subclass constructors assign.
 * update matches incoming text against the states and records the hit in a two-slot history, index
 * 0 current and 1 previous, that subclasses read to choose toggle actions.
 */
package demo;

/**
 * 
 * Klasa żródłowa przełączników o zdefiniowanych stanach
 */
public class dStateSwitch extends dSwitch {
    protected String Source;
    protected String Actions[];
    protected String States[];
    protected int LastState[] = new int[2];
    protected String LastStateValue[] = new String[2];

    public dStateSwitch() {
        // Called twice so both history slots start at 0, meaning no state yet.
        setLastState(0);
        setLastState(1);
    }

    public void setSource(String source) {
        this.Source = source;
    }

    protected String getSource() {
        return this.Source;
    }

    public String getAction(int index) {
        // Indices are 1-based; anything outside 1..length returns "---".
        if((index > 0) && (index <= Actions.length))
            return Actions[index - 1];
        else
            return "---";
    }

    public String getState(int index) {
        if((index > 0) && (index <= States.length))
            return States[index - 1];
        else
            return "---";
    }

    public int countActions() {
        return Actions.length;
    }

    public int countStates() {
        return States.length;
    }

    public void applyState(int state) {
        // Repeating the current state leaves the history unchanged, so slot 1 keeps the last
        // different state.
        if(state != getLastState(0)) {
            setLastState(state);
        }

    }

    public void setLastState(int state) {
        LastState[1] = LastState[0];
        LastState[0] = state;
    }

    public void setLastState(int state, String value) {
        LastState[1] = LastState[0];
        LastState[0] = state;
        LastStateValue[1] = LastStateValue[0];
        LastStateValue[0] = value;
    }

    public int getLastState(int index) {
        return LastState[index];
    }

    public String getLastStateValue(int index) {
        return LastStateValue[index];
    }

    @Override
    public String getId() {
        return getSource();
    }

    /**
     * Metoda uaktualniająca stan obiektu
     * @param updInfo informacja uaktualniająca
     * @param force true wymusza uaktualnieni stanu
     */
    @Override
    public void update(String updInfo, boolean force) {
        if(updInfo != null) {
            for(int i=0;i<States.length;i++) {
                // Each state string is used as a regex prefix and the first match wins, so with
                // states "1","0" the text "10" applies state 1.
                if(updInfo.matches(getState(i + 1)+".*")) {
                    applyState(i + 1);
                    return;
                }
            }
            return;
        }
    }
}
