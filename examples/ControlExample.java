import com.galnelor.air.video.common.control.RemoteManagerControl;
import com.galnelor.air.video.common.control.RemoteManagerState;
import com.galnelor.air.video.common.control.ServerControl;
import com.galnelor.air.video.common.password.PasswordDigest;

/**
 * What a native desktop app does in the JVM it embeds: it drives the server through ServerControl
 * and RemoteManagerControl, whose two native callbacks it implements (controlexample.c).
 * Usage: ControlExample CONFIG_FOLDER ENCODER_PATH PORT; the server runs until Enter or end of input.
 */
public class ControlExample
{
    /** How many update callbacks the app got. */
    private static native int updates();

    /** The app's last connectionTestEnded: -1 before any, else 1 or 0. */
    private static native int connectionTestResult();

    public static void main(String[] args) throws Exception
    {
        System.loadLibrary("controlexample");

        ServerControl.init(args[0]);
        ServerControl.setDefaultPort(Integer.parseInt(args[2]));
        ServerControl.setConverterFFMpegPath(args[1]);
        // the app hands over a digest, not the password
        ServerControl.setPasswordDigest(PasswordDigest.getSHA1("secret"));
        int port = ServerControl.startServer();
        ServerControl.initialized();
        System.out.println("Server running on port " + port + ": " + ServerControl.serverRunning());

        RemoteManagerControl.init(true, false);
        RemoteManagerState state = null;
        for (int i = 0; i < 100 && (state == null || state.getServerPin() == null); i++)
        {
            Thread.sleep(100);
            state = updates() > 0 ? RemoteManagerControl.getState() : null;
        }
        System.out.println("PIN " + state.getServerPin() + ", remote status: " + state.getMessage().trim());
        RemoteManagerControl.testConnection();
        for (int i = 0; i < 100 && connectionTestResult() < 0; i++)
        {
            Thread.sleep(100);
        }

        System.out.println("Conversion queue: " + ServerControl.getConverterQueueAsJSON());
        ServerControl.setDefaultCharset("UTF-8");
        ServerControl.setFontFamilyName(ServerControl.getAvailableFontFamilyNames().get(0));
        ServerControl.setFontSize(120);
        ServerControl.setPreferredLanguages(new String[]{"en", "de"});
        System.out.println("Subtitle font: " + ServerControl.getFontFamilyName());
        System.out.println("Remote log:\n" + ServerControl.getLog("remote"));
        ServerControl.clearLog("remote");

        System.out.println("Press Enter to stop");
        System.in.read();
        ServerControl.stopServer();
        // the server stops on a thread of its own
        for (int i = 0; i < 100 && ServerControl.serverRunning(); i++)
        {
            Thread.sleep(100);
        }
        System.out.println("Server running: " + ServerControl.serverRunning());
        ServerControl.quit();
    }
}
