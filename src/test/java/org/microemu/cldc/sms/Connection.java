package org.microemu.cldc.sms;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Test-only "sms" connection for MicroEmulator. It refuses, as the emulator without one does,
 * unless the system property test.sms.accept is "true"; then each message sent is appended to the
 * property test.sms.sent as "address text;".
 */
public class Connection implements ConnectionImplementation {
    public javax.microedition.io.Connection openConnection(final String name, int mode, boolean timeouts) throws IOException {
        if (!"true".equals(System.getProperty("test.sms.accept"))) {
            throw new ConnectionNotFoundException("connection [sms] class not found");
        }
        return new MessageConnection() {
            public Message newMessage(String type) {
                return new Text();
            }

            public void send(Message message) {
                System.setProperty("test.sms.sent", System.getProperty("test.sms.sent", "") + name + " " + ((Text) message).text + ";");
            }

            public void close() {
            }
        };
    }

    static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
