/*
 * Gives game screens a common abstract base over the MIDP Canvas.
 */
import javax.microedition.lcdui.Canvas;

abstract class BaseCanvas extends Canvas {
    BaseCanvas() {
    }
}
