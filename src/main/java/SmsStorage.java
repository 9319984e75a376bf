/*
 * Stores one byte array in record 1 of an RMS record store per name and reads it back whole as a
 * stream; saveByte and readByte wrap a single byte. setConfig holds the port and text that sendSms
 * later sends over a message connection. Every call opens and closes its own store, so no store
 * stays open between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.rms.RecordStore;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Records kept in RMS, one record store per name whose first record holds the bytes, and the text
 * message that a purchase sends to the port now set.
 */
public final class SmsStorage {
    private static String port = null;
    private static String command = null;

    public static final void saveRecord(String name, byte[] data) {
        try {
            // Opening with create set makes a missing store, and the first record added to a new,
            // empty store gets ID 1, the record later saves overwrite. Failures are only printed.
            RecordStore store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Null when nothing is stored under the name.
     */
    public static final DataInputStream openRecord(String name) {
        try {
            // Opening without create throws for a missing store, which the catch turns into null.
            // getRecord returns a copy, so the stream still works after the store is closed.
            RecordStore store = RecordStore.openRecordStore(name, false);
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    public static final void saveByte(String name, byte value) {
        saveRecord(name, new byte[] {value});
    }

    public static final byte readByte(String name) {
        DataInputStream inputStream = openRecord(name);
        if (inputStream == null) {
            // A missing store, an empty record and a stored 0 all read as 0.
            return 0;
        }
        try {
            return inputStream.readByte();
        } catch (IOException e) {
            return 0;
        }
    }

    public static final void deleteRecord(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final void setConfig(String port, String command) {
        SmsStorage.port = port;
        SmsStorage.command = command;
    }

    public static final boolean matchesPort(String text) {
        // False while no port is set, since equals on null is false.
        return text.equals(port);
    }

    public static final boolean matchesCommand(String text) {
        return text.equals(command);
    }

    /**
     * 0 when sent, 2 when the user or the platform refuses it, 1 for any other failure.
     */
    public static final int sendSms() {
        MessageConnection connection = null;
        try {
            // SecurityException is caught before Exception, which would otherwise turn it into
            // code 1. The finally closes the connection on every path, the successful return
            // included.
            connection = (MessageConnection) Connector.open("sms://" + port);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(command);
            connection.send(message);
            return 0;
        } catch (SecurityException e) {
            return 2;
        } catch (Exception e) {
            e.printStackTrace();
            return 1;
        } finally {
            if (connection != null) {
                try {
                    connection.close();
                } catch (IOException e) {
                }
            }
        }
    }
}
