/*
 * MIDlet entry point that builds one MainCanvas in its constructor, printing heap figures around
 * that step, then passes the platform's start, pause and destroy calls on to that canvas or to
 * MainCanvas static methods.
 */
import javax.microedition.midlet.MIDlet;

public class GloftRRRA extends MIDlet {
    public static GloftRRRA midlet;
    public static MainCanvas game;

    public GloftRRRA() {
        System.out.println(new StringBuffer().append("System loading .....").append(Runtime.getRuntime().totalMemory()).toString());
        System.gc();
        System.out.println(new StringBuffer().append("++++ cMidlet Object.....").append(Runtime.getRuntime().freeMemory()).toString());
        // Assigned before MainCanvas is constructed, so this reference is already set while that
        // constructor runs.
        midlet = this;
        System.gc();
        System.out.println(new StringBuffer().append("++++ cGame Object .....").append(Runtime.getRuntime().freeMemory()).toString());
        game = new MainCanvas();
        System.out.println(new StringBuffer().append("---- cGame Object .....").append(Runtime.getRuntime().freeMemory()).toString());
        System.out.println(new StringBuffer().append("---- cMidlet Object .....").append(Runtime.getRuntime().freeMemory()).toString());
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void startApp() {
        // The platform can call startApp again after pauseApp, and each call refreshes the same
        // canvas rather than creating another.
        game.refresh();
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void pauseApp() {
        MainCanvas.suspend();
    }

    @Override // javax.microedition.midlet.MIDlet
    public final void destroyApp(boolean unconditional) {
        MainCanvas.shutdown();
        // Runs after shutdown returns and tells the platform this MIDlet is now destroyed.
        notifyDestroyed();
    }
}
