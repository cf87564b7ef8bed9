import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.io.Connection;
import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.InputConnection;

// Manages the full game unlock state and the trial use count. The state is
// read from and written to a record of the store (GameCanvas.loadRecord /
// GameCanvas.saveRecord). The HTTP endpoint replies with a plain number:
//   "0"     - no trial uses left (STATE_EXPIRED)
//   "1".."3" - trial uses left (STATE_ACTIVE)
//   ""      - empty reply (STATE_ERROR)
public final class UnlockManager {

    // URL to fetch from.
    private static String serverUrl;

    // Buffer holding the HTTP response body.
    private static StringBuffer response;

    // Current state - one of STATE_INITIAL, STATE_ACTIVE, STATE_ERROR,
    // STATE_EXPIRED.
    public static int state;

    public static int STATE_INITIAL = 1;// not yet answered

    public static int STATE_ACTIVE = 2;// trial uses left

    private static int STATE_ERROR = 3;// request or reply failed

    public static int STATE_EXPIRED = 4;// no trial uses left

    // True when the full game has been unlocked. Persisted through the store.
    public static boolean unlocked;

    // Sets the server URL and reads the saved state from the store.
    public static void initialize(String url) {
        unlocked = false;
        serverUrl = url;
        state = STATE_INITIAL;
        try {
            byte[] data = GameCanvas.loadRecord("glu-micro-transaction");
            ByteArrayInputStream bis = new ByteArrayInputStream(data);
            DataInputStream ds = new DataInputStream(bis);
            unlocked = ds.readBoolean();
            Settings.progressLevel = ds.readByte();
            new StringBuffer().append("unlockCheck ").append(unlocked).toString();
            ds.close();
            bis.close();
        } catch (Exception ex) {
        }
    }

    // Connects to the server and loads the use count. Also updates the number
    // of trial uses and saves it.

    public static void fetchRemoteState() {
        HttpConnection con = null;
        InputStream is = null;
        int rc;
        response = null;
        state = STATE_INITIAL;
        try {
            // sending HTTP GET request
            con = (HttpConnection) Connector.open(serverUrl);
            con.setRequestMethod(HttpConnection.GET);
            con.setRequestProperty("User-Agent", "Profile/MIDP-1.0 Confirguration/CLDC-1.0");
            // retrieve the response from server
            if ((rc = con.getResponseCode()) == HttpConnection.HTTP_OK) {
                response = new StringBuffer();
                int ch;
                is = ((InputConnection) con).openDataInputStream();
                while ((ch = is.read()) != -1) {
                    response.append((char) ch);
                }
                System.out.println(response);
                if (response.length() > 0) {
                    int count = Integer.parseInt(response.toString());
                    if ((count > 0) && (count <= 3)) {
                        // save the use count and mark state ACTIVE
                        state = STATE_ACTIVE;
                        Settings.progressLevel = count + 1;
                    } else if (count == 0) {
                        // Trial Count Exhausted
                        state = STATE_EXPIRED;
                    }
                    unlocked = false;
                    saveState();
                } else {
                    // empty reply
                    state = STATE_ERROR;
                }
            } else {
                System.out.println("Error in opening HTTP Connection. Error#" + rc);
                state = STATE_ERROR;
            }
            if (is != null) {
                // Close the input stream
                is.close();
            }
            if (con != null) {
                // Close the connection
                ((Connection) con).close();
            }
        } catch (Exception e) {
            System.out.println("Failed " + e.getMessage());
            state = STATE_ERROR;
        }
    }

    // Serializes the current state (unlock flag + trial count) into the
    // store.

    private static void saveState() {
        try {
            ByteArrayOutputStream bos;
            bos = new ByteArrayOutputStream();
            DataOutputStream ds = new DataOutputStream(bos);
            ds.writeBoolean(unlocked);
            ds.writeByte((byte) Settings.progressLevel);
            GameCanvas.saveRecord("glu-micro-transaction", bos.toByteArray());
            ds.close();
            bos.close();
        } catch (Exception e) {
        }
    }

    // Marks the product as fully unlocked and persists it.

    public static void unlock() {
        unlocked = true;
        saveState();
    }

}
