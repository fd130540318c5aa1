/*
 * Stand-in for the ad service's manager: it shows no ad. At start it hands over to the game, at
 * the end it ends the MIDlet.
 */
import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

public class VservManager {
    static boolean startMainApp;
    MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((Game)midlet).constructorMainApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
