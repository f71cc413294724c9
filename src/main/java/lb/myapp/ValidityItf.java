package lb.myapp;

/**
 * Static entry points for the native validity check: the expiry date, the host ABI, the media
 * check data and the checks that may end the session.
 */
public class ValidityItf {

    public static native String getD();

    public static native String getCurrentABI();

    public static native void setMI(String media, int check1, int check2, String check3);

    public static native void resD();

    public static native void checkD();

    public static native void checkS();

    public static native void checkM();

}
