// Stand-in for microemu-jsr-120's sms:// connection, whose open() returns nothing. MicroEmulator's
// ConnectorImpl loads org.microemu.cldc.<protocol>.Connection by name; this class comes first on the
// class path and plays the phone's SMS service: every text message sent is recorded with its
// recipient in SENT, and appended to the file named by the system property "sms.log" when set.
package org.microemu.cldc.sms;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation {

    /** One message that was sent: the recipient's address (e.g. "sms://+15550100") and the text. */
    public static final class Sent {
        public final String address;
        public final String text;

        Sent(String address, String text) {
            this.address = address;
            this.text = text;
        }

        public String toString() {
            return address + "\t" + text;
        }
    }

    /** Every message sent so far, oldest first. */
    public static final List<Sent> SENT = Collections.synchronizedList(new ArrayList<Sent>());

    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
        return new SmsConnection(name);
    }

    /** A client connection to one recipient, as "sms://+digits" opens it. */
    static final class SmsConnection implements MessageConnection {
        private final String url;
        private boolean closed;

        SmsConnection(String url) {
            this.url = url;
        }

        public Message newMessage(String type) {
            return newMessage(type, url);
        }

        public Message newMessage(String type, String address) {
            if (!TEXT_MESSAGE.equals(type)) {
                throw new IllegalArgumentException("only text messages: " + type);
            }
            return new SmsText(address);
        }

        public int numberOfSegments(Message msg) {
            String text = msg instanceof TextMessage ? ((TextMessage) msg).getPayloadText() : null;
            int len = text == null ? 0 : text.length();
            return len <= 160 ? 1 : (len + 152) / 153;
        }

        public Message receive() throws IOException {
            throw new IOException("client connection: nothing to receive");
        }

        public void send(Message msg) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            if (!(msg instanceof TextMessage)) {
                throw new IllegalArgumentException("only text messages");
            }
            String address = msg.getAddress() != null ? msg.getAddress() : url;
            Sent sent = new Sent(address, ((TextMessage) msg).getPayloadText());
            SENT.add(sent);
            String log = System.getProperty("sms.log");
            if (log != null) {
                Writer w = new OutputStreamWriter(new FileOutputStream(log, true), "UTF-8");
                try {
                    w.write(sent.address + "\t" + String.valueOf(sent.text).replace("\\", "\\\\").replace("\n", "\\n") + "\n");
                } finally {
                    w.close();
                }
            }
        }

        public void setMessageListener(MessageListener l) throws IOException {
            throw new IOException("client connection: no listener");
        }

        public void close() {
            closed = true;
        }
    }

    /** A text message; its address defaults to the connection's. */
    static final class SmsText implements TextMessage {
        private String address;
        private String text;

        SmsText(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
