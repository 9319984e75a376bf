// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: only the members
// that SmsStorage.sendSms calls. The phone supplies the real API; MicroEmulator has no "sms"
// connection, so Connector.open fails there and no message is ever sent.
package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

public interface MessageConnection extends Connection {
    String TEXT_MESSAGE = "text";

    Message newMessage(String type);

    void send(Message message) throws IOException;
}
