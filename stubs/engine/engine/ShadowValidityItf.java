package engine;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import lb.myapp.SDLActivityExtItf;
import lb.myapp.ValidityItf;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native engine behind lb.myapp.ValidityItf, the validity and expiry check. There
 * is no expiry date ("") unless a test sets one with setDate. checkD ends the session once a set
 * date (yyyy/MM/dd) has passed, or when it cannot be read; resD is not served and leaves the date
 * as it is. checkM can verify nothing here and always ends the session. checkS has nothing to
 * check here and is not served, so the session goes on.
 */
@Implements(value = ValidityItf.class, isInAndroidSdk = false)
public class ShadowValidityItf {

    public static String date = "";
    public static String media;
    public static int check1;
    public static int check2;
    public static String check3;

    // A test's own call: the expiry date, "" for none.
    public static void setDate(String d) {
        date = d;
    }

    public static void reset() {
        date = "";
        media = null;
        check1 = 0;
        check2 = 0;
        check3 = null;
    }

    @Implementation
    protected static String getD() {
        return date;
    }

    @Implementation
    protected static String getCurrentABI() {
        String arch = System.getProperty("os.arch");
        if (arch.equals("amd64") || arch.equals("x86_64")) return "X86-64";
        if (arch.equals("aarch64") || arch.equals("arm64")) return "ARM-64";
        return arch.toUpperCase(Locale.US);
    }

    @Implementation
    protected static void setMI(String m, int c1, int c2, String c3) {
        media = m;
        check1 = c1;
        check2 = c2;
        check3 = c3;
    }

    @Implementation
    protected static void checkD() {
        if (date.length() == 0) return;
        SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd", Locale.US);
        try {
            Date expiry = format.parse(date);
            if (format.format(new Date()).compareTo(format.format(expiry)) <= 0) return;
        } catch (ParseException e) {
        }
        SDLActivityExtItf.exit();
    }

    @Implementation
    protected static void checkM() {
        SDLActivityExtItf.exit();
    }
}
