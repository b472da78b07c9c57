/*
 * Base switch holding a display name, info text and type; its update is a no-op, countStates
 * reports 1 and getId returns an empty string until subclasses override them.
 */
package demo;

/**
 * 
 * Klasa żródłowa przełączników
 */
public class dSwitch {
    protected String Name;
    protected String Info;
    protected String SourceType;
    protected TypeEN Type;

    public static enum TypeEN {
        STATE, EVENT
    }

    /**
     * This numeric ID is set through setID and is separate from the string returned by getId.
     */
    private int ID = 0;

    public dSwitch() {
        Name = "?";
    }

    public void setName(String name) {
        this.Name = name;
    }

    public String getName() {
        return Name;
    }

    public void setInfo(String info) {
        this.Info = info;
    }

    public String getInfo() {
        return Info;
    }

    public void setType(TypeEN type) {
        this.Type = type;
    }

    public TypeEN getType() {
        return Type;
    }

    @Override
    public String toString() {
        // Only the name goes into the tab-indented line.
        String tmp = new String();

        tmp += "\t\t\tSwitch: "+getName()+"\n";

        return tmp;
    }

    public int countStates() {
        return 1;
    }

    public void update(String updInfo, boolean force) {
    }

    public void setID(int id) {
        ID = id;
    }

    public int getID() {
        return ID;
    }

    public String getSourceType() {
        return SourceType;
    }

    public String getId() {
        return "";
    }
}
