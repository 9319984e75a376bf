// Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: the message type
// that MessageConnection hands out and sends.
package javax.wireless.messaging;

public interface Message {
}
