/**
 * Notified when a numeric character reference names one of the handset pictograms in the
 * private-use area.
 */
final class PrivateUseCharGuard {

    /** Set once such a pictogram has been seen. */
    protected static boolean seen;

    protected static void onPrivateUseChar() {
        seen = true;
    }
}
