/*
 * Holds the Android permission name for recording audio as a string constant.
 */
package extra.chan.audio.extrahz;

public final class Manifest {

    public static final class permission {

        public static final String RECORD_AUDIO = "android.permission.RECORD_AUDIO";
    }
}
