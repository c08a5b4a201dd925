/*
 * Entry point: the constructor creates the single GameCanvas and publishes itself and the canvas
 * through static fields. The first startApp shows the canvas, records the display's colour count,
 * and runs the canvas on a new thread; later startApp calls only request a redraw. destroyApp
 * stops music before notifying destruction.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class RayXPro extends MIDlet{
    public static RayXPro ms_vMidlet = null;
    public static Display ms_vDisplay = null;
    public static GameCanvas ms_vMain;
    private static Thread gameThread;
    private boolean firstStart;

    public RayXPro(){
        this.firstStart = true;
        ms_vMidlet = this;
        ms_vMain = new GameCanvas();
    }

    public void startApp(){
        // startApp runs again after every resume, so this flag keeps the game thread from being
        // started twice.
        if(this.firstStart){
            ms_vDisplay = Display.getDisplay(ms_vMidlet);
            ms_vDisplay.setCurrent(ms_vMain);
            // Read by GlyphFont.tintImage to decide which pixels to recolour.
            GameCanvas.colorCount = ms_vDisplay.numColors();
            gameThread = new Thread(ms_vMain);
            gameThread.start();
            this.firstStart = false;
            return;
        }
        GameCanvas.requestRedraw();
    }

    public void pauseApp(){
    }

    public void destroyApp(boolean unconditional){
        try{
            MusicPlayer.stopPlayback();
            notifyDestroyed();
        }catch(Exception ignored){
        }
    }

    public void exitMIDlet(){
        destroyApp(true);
        notifyDestroyed();
        gameThread = null;
        ms_vMain = null;
    }
}
