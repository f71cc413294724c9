/*
 * Native hooks for the emulator, plus one Java helper, getDNS, which reports the DNS server of the
 * active network. The static native methods cover the bximage tool, pausing and resuming, screen
 * toggles, reset, lock-key state, saving state, volume, keypad layout, and reading or writing
 * named parameters by type.
 */
package lb.myapp.lbochs;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.Network;

import java.net.InetAddress;
import java.util.List;

import lb.myapp.JavaInterface;

public class JavaInterfaceLbochs extends JavaInterface {


    /**
     * Runs the native bximage tool with the given arguments and returns its exit code.
     * CommandThread treats 0 as success.
     */
    public static native int bximage(String[] args);

    public static String getDNS() {
        Lbochs lbochs = Lbochs.getInstance();
        String dns = null;
        try {
            ConnectivityManager manager = (ConnectivityManager)lbochs.getSystemService(Context.CONNECTIVITY_SERVICE);
            if(manager != null) {
                Network activeNetwork = manager.getActiveNetwork();
                if(activeNetwork != null && manager.getNetworkInfo(activeNetwork).isConnectedOrConnecting()) {
                    List<InetAddress> dnsServers = manager.getLinkProperties(activeNetwork).getDnsServers();
                    // fall back to a public resolver when the network reports none
                    dns = dnsServers.size() > 0 ? dnsServers.get(0).getHostAddress() : "8.8.8.8";
                }
            }
        } catch(Exception ex) {
            lbochs.toaster.showError(ex.getMessage());
        }
        return dns;
    }


    public static native void handlePause(boolean actuallyPause);

    public static native void handleResume();

    public static native String getFirstCdrom();

    public static native void updateRuntimeOptions();

    public static native void toggleScreen();

    public static native void toggleShowIps();

    public static native void toggleShowIpsPerc();

    public static native boolean mtEnabled();

    /**
     * Parameters are addressed by name, with a getter and setter pair for each type: number,
     * string, boolean and enum index.
     */
    public static native int getParamNum(String name);

    public static native void setParamNum(String name, int value);

    public static native String getParamString(String name);

    public static native void setParamString(String name, String value);

    public static native boolean getParamBool(String name);

    public static native void setParamBool(String name, boolean value);

    public static native int getParamEnum(String name);

    public static native void setParamEnum(String name, int value);

    public static native void reset(boolean kbd);

    public static native boolean getCapsLock();

    public static native boolean getNumLock();

    public static native boolean getScrollLock();

    public static native void sendUserKey();

    public static native void saveSimState(String fileName);

    public static native void setSdlMixerVolume(int volume);

    public static native void setDefaultKeypad(boolean qwerty);
}
