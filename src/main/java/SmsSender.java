import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Background task to send an SMS message; the result is shown to the user in a dialog
 */
public final class SmsSender implements Runnable {

    /**
     * The sms:// address of the recipient
     */
    private String url = null;
    /**
     * The SMS' message content
     */
    private String message = null;
    /**
     * The canvas to notify the user of the execution result
     */
    private GameCanvas owner = null;

    /**
     * Sole constructor: Instantiates a new SMS sender to send an SMS to the given number using the specified message content
     *
     * @param owner       The GameCanvas to show the result on
     * @param number      The recipient's number; only digits and a leading '+' are used
     * @param message     The message content
     * @param disableGPRS Unused
     */
    public SmsSender(GameCanvas owner, String number, String message, boolean disableGPRS) {
        this.owner = owner;
        StringBuffer sb = new StringBuffer();
        if (number != null) {
            for (int i = 0; i < number.length(); i++) {
                // Keeps digits and a '+' only at the very first position, e.g. "+1 (555) 0100"
                // gives "+15550100"; " +1" loses its '+'.
                if ((Character.isDigit(number.charAt(i))) || ((number.charAt(i) == '+') && (i == 0))) {
                    sb.append(number.charAt(i));
                }
            }
        }
        this.url = "sms://" + sb.toString();
        this.message = message;
    }

    /**
     * Sends the message using the wireless messaging API
     */
    public final void run() {

        boolean success = false;
        String errorMsg = "";
        MessageConnection mc = null;
        TextMessage textMessage;

        try {
            mc = (MessageConnection) Connector.open(this.url);

            textMessage = (TextMessage) mc.newMessage(MessageConnection.TEXT_MESSAGE);
            textMessage.setPayloadText(message);
            mc.send(textMessage);
            if (mc != null) {
                mc.close();
            }

            success = true;
        } catch (Throwable t) {
            errorMsg = t.toString();
            try {
                if (mc != null) {
                    mc.close();
                }
            } catch (Throwable c) {
            }
        }

        // On failure the exception text comes before the failure message; on success errorMsg
        // stays empty.
        String text = errorMsg + (success ? GameCanvas.loadString(93) : GameCanvas.loadString(117));
        owner.showDialog("SMS", text, false, true, false, false, false, true, null, 0);
    }

}
