/*
 * Fetches a URL on its own thread and stores the body, one char per byte, in App.canvas.message.
 * loadCount works as a generation number: reset() bumps it, so an earlier load neither writes the
 * message nor moves the app on. When done it sets nextState to 7 or 17 by mode, or 18 on failure,
 * but only while the app is in state 16.
 */
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public final class ResourceLoader implements Runnable {
  static int loadCount;
  String url;
  public boolean loading;
  int mode;

  public final void run() {
    int startCount = loadCount;
    int result = 18;
    HttpConnection conn = null;
    InputStream in = null;

    try {
      conn = (HttpConnection) Connector.open(url,
          Connector.READ, true);
      int length = (int) conn.getLength();
      in = conn.openInputStream();
      // Reads up to the content length, or 1024 bytes when unknown, doubling the buffer but
      // capping it at limit: 3000 bytes grow 1024, 2048, 3000.
      int limit = length > 0 ? length : 1024;
      byte[] buffer = new byte[limit < 1024 ? limit : 1024];

      int total;
      int n;

      for (total = 0, n = 1; n > 0 && total < limit; ) {
        if (total == buffer.length) {
          byte[] grown = new byte[buffer.length > limit / 2 ? limit
              : buffer.length * 2];
          System.arraycopy(buffer, 0, grown, 0, total);
          buffer = grown;
        }

        if ((n = in.read(buffer, total, buffer.length - total)) > 0) {
          total += n;
        }
      }

      in.close();
      conn.close();

      // Ignore the result if another load was started meanwhile
      if (startCount == loadCount) {
        App.canvas.message = "";

        for (int i = 0; i < total; i++) {
          App.canvas.message += (char) (buffer[i] & 0xff);
        }

        result = mode == 0 ? 7 : 17;
      }
    } catch (Exception ex) {
      try {
        conn.close();
        in.close();
      } catch (Exception closeEx) {
      }
    }

    if (startCount == loadCount && App.canvas.state == 16) {
      App.canvas.nextState = result;
    }

    loading = false;
  }

  public final void reset() {
    loadCount++;
    mode = 0;
  }

  public final void load(String url) {
    this.url = url;
    loading = true;
    new Thread(this).start();
  }
}
