/*
 * Loads the SMS payment settings from the MIDlet's application descriptor as soon as the object is
 * built, decoding encoded values through PropertyDecoder. The smsCode and smsDest fields keep
 * their initial values unless the SmsCode2 or SmsDest2 attribute is present, in which case the
 * decoded text replaces them.
 */
import javax.microedition.midlet.MIDlet;

public final class AppProperties {
    public String smsCode = "SMS_CODE_PLACEHOLDER";
    public String smsDest = "10600000000";
    private int jadNum = 1;

    public AppProperties(MIDlet midlet) {
        loadProperties(midlet);
    }

    private void loadProperties(MIDlet midlet) {
        String value = null;
        if ((value = midlet.getAppProperty("SmsCode1")) != null) {
            PropertyDecoder.decodeProperty(value);
        }
        if ((value = midlet.getAppProperty("SmsCode2")) != null) {
            this.smsCode = PropertyDecoder.decodeProperty(value);
        }
        if ((value = midlet.getAppProperty("SmsDest1")) != null) {
            PropertyDecoder.decodeProperty(value);
        }
        if ((value = midlet.getAppProperty("SmsDest2")) != null) {
            this.smsDest = PropertyDecoder.decodeProperty(value);
        }
        midlet.getAppProperty("Term");
        midlet.getAppProperty("URL");
        String jadNumText = midlet.getAppProperty("JadNum");
        if (jadNumText != null) {
            try {
                // A JadNum that is not an integer leaves jadNum at its initial 1, and zero or
                // negative values are raised to 1, so jadNum stays at least 1.
                this.jadNum = Integer.parseInt(jadNumText);
                if (this.jadNum < 1) {
                    this.jadNum = 1;
                }
            } catch (Exception e) {}
        }
        String status = null;
        if ((status = midlet.getAppProperty("STATUS")) != null) {
            try {
                Integer.parseInt(status);
            } catch (Exception e2) {
                return;
            }
        }
    }
}
