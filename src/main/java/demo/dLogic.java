/*
 * Holds a logic rule read from XML as event, action and reaction strings, identified by its event
 * and turned into a text command.
 */
package demo;

/**
 * 
 * Klasa elementu Logic
 */
public class dLogic extends dSwitch {
    private String Event;
    private String Action;
    private String Reaction;

    public void setEvent(String event) {
        this.Event = event;
    }

    public void setAction(String action) {
        this.Action = action;
    }

    public void setReaction(String reaction) {
        this.Reaction = reaction;
    }

    public String getEvent() {
        return Event;
    }

    public String getAction() {
        return Action;
    }

    public String getReaction() {
        return Reaction;
    }

    @Override
    public String getId() {
        return getEvent();
    }

    public String getActionCommand(int level) {
        // The level argument is not used; the command ends with a NUL character.
        return new String("system logic "+getAction()+"\0");
    }
}
