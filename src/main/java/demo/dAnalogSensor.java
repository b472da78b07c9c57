package demo;

/**
 *
 * Klasa sensora analogowego
 */
public class dAnalogSensor extends dStateSwitch {
    /**
     * val starts at 50 and stays inside 30 to 70, since the cosine swing is 20 around 50.
     */
    private int val = 50;
    private Float cosinus = 0.0f;

    public dAnalogSensor() {
        States = new String[1];
        States[0] = "...";
    }

    /**
     * Dla demo - emulacja zmiennego napięcia sensora
     *
     * @return String wartość napięcia
     */
    public String get() {
        // The phase steps 0.1 per call and wraps after 2π, about 63 calls per cycle.
        cosinus += 0.1f;
        if(cosinus > 2*Math.PI) cosinus = 0.0f;

        val = (int)(50.0+20.0*Math.cos(cosinus));

        if(val < 0)
            val = 0;
        else if(val > 100)
            val = 100;

        return ""+val;
    }

}
