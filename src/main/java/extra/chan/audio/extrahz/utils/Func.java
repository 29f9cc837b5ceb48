/*
 * Static helpers: caching the package version name, measuring text views against the screen size,
 * converting between bytes and uppercase hex, listing IPv4-style addresses and testing a
 * byte-array prefix. The only state is version, which stays an empty string until init succeeds.
 */
package extra.chan.audio.extrahz.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.view.View;

import androidx.appcompat.widget.AppCompatTextView;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

public class Func {
    private static final String TAG = "Func";
    public static String version = "";


    public static void init(Context context) {
        try {
            // Failures are printed and leave version unchanged.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = packageInfo.versionName;
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Width is unconstrained and height is at most the screen height. The call re-measures the
     * view, replacing its current measured size.
     */
    public static int getTextViewW(AppCompatTextView textView){
        // Measure the AppCompatTextView to get its width
        textView.measure(View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED), View.MeasureSpec.makeMeasureSpec(ResolutionHandler.getViewPortH(),View.MeasureSpec.AT_MOST));
        int finalWidth=textView.getMeasuredWidth();
        return finalWidth;
    }
    /**
     * Height is unconstrained and width is at most the screen width, so long text wraps
     * within that width.
     */
    public static int getTextViewH(AppCompatTextView textView){
        // Measure the AppCompatTextView to get its height
        textView.measure(View.MeasureSpec.makeMeasureSpec(ResolutionHandler.getViewPortW(),View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(0,View.MeasureSpec.UNSPECIFIED));
        int finalHeight = textView.getMeasuredHeight();
        return finalHeight;
    }
    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();
    public static String bytesToHex(byte[] bytes) {
        // Each byte becomes two uppercase digits, high nibble first. Masking with 0xFF turns byte
        // -1 into 255, giving FF, and 0x3A gives 3A.
        char[] hexChars = new char[bytes.length*2];
        for ( int j = 0; j < bytes.length; j++ ) {
            int v = bytes[j] & 0xFF;
            hexChars[j*2] = hexArray[v >>> 4];
            hexChars[j*2 + 1] = hexArray[v & 0x0F];
        }
        return new String(hexChars);
    }
    public static byte[] hexToByte(String hexString) {
         int len = hexString.length();
         // The output length is len/2, so an odd trailing character is dropped: 0A1 yields the
         // single byte 0x0A. Character.digit does not throw on non-hex characters.
         byte[] bytes = new byte[len / 2];
         for (int ii = 0; ii + 1 < len && ii / 2 < bytes.length; ii += 2) {
              bytes[ii / 2] = (byte) ((Character.digit(hexString.charAt(ii), 16) << 4)
                                     + Character.digit(hexString.charAt(ii + 1), 16));
         }
         return bytes;
    }
    public static String byteToHex(byte byteMember) {
        char[] hexChars = new char[2];
        // Gives the same two-digit form as bytesToHex for a single byte, so 0x05 gives 05.
        int v = byteMember & 0xFF;
        hexChars[0] = hexArray[v >>> 4];
        hexChars[1] = hexArray[v & 0x0F];
        return new String(hexChars);
    }

    public static ArrayList<String> getIpList() {
        ArrayList<String> rt = new ArrayList<>();
        try {
            for (Iterator<NetworkInterface> iterator = Collections.list(NetworkInterface.getNetworkInterfaces()).iterator(); iterator.hasNext();) {
                NetworkInterface memberInterface = iterator.next();
                for (Iterator<InetAddress> enumIpAddr = Collections.list(memberInterface.getInetAddresses()).iterator(); enumIpAddr.hasNext();) {
                    InetAddress inetAddress = enumIpAddr.next();
                    if (!inetAddress.isLoopbackAddress()) {
                        String host_address = inetAddress.getHostAddress();
                        if(!host_address.contentEquals("0.0.0.0")) {
                            String[] host_address_split = host_address.split("\\.");
                            if(host_address_split.length == 4) {
                                rt.add(host_address);
                            }
                        }
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return rt;
    }
    /**
     * True only when bytes is strictly longer than start_bytes and every byte of start_bytes
     * matches the start of bytes. So {1,2,3} starts with {1,2}, {1,2} does not start with {1,2},
     * and an empty prefix always gives false.
     */
    public static boolean isStartWith(byte[] bytes, byte[] start_bytes) {
        int count = 0;
        if(bytes.length > start_bytes.length) {
            for (int ii = 0; ii < start_bytes.length; ii++) {
                if (start_bytes[ii] == bytes[ii]) count++;
            }
        }
        return (count>0 && count == start_bytes.length);
    }
}
