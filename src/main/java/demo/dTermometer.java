package demo;

/**
 *
 * Klasa sensora temperatury
 */
public class dTermometer extends dStateSwitch {
    private Float temp = 20.3f;
    private Float cosinus = 0.0f;

    public dTermometer() {
        States = new String[1];
        States[0] = "...";
    }

    /**
     * Dla demo - emulacja cyklicznej zmiennej temperatury
     *
     * @return String wartość temperatury
     */
    public String get() {
        // It steps slowly, about 629 calls for each full cycle.
        cosinus += 0.01f;
        if(cosinus > 2*Math.PI) cosinus = 0.0f;

        temp = (float)(20.3f+10.0*Math.cos(cosinus));

        // The cosine keeps the temperature between 10.3 and 30.3, so the clamps never act, and the
        // low clamp would give -20 rather than -30.
        if(temp < -30.0f)
            temp = -20.0f;
        else if(temp > 50.0f)
            temp = 50.0f;

        // The value is returned in tenths of a degree, so 20.3 becomes 203.
        return ""+((int)(10*temp));
    }
}
