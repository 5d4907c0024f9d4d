package iaik.security.smime;

import java.util.Hashtable;
import java.util.Map;

/**
 * Class to configure SMime for all instances of SMime related
 * classes.
 *
 * SMimeParameters.useNewContentTypes(boolean) enables the usage of new content
 * types ie. pkcs7-mime, etc. instead of x-pkcs7-mime. This property is set to
 * false by default, ie. the old content types are used.
 *
 * SMimeParameters.setCanonicalizer(Canonicalizer) defines the Canonicalizer
 * that is used when creating and verifying signatures of SMIME files.
 * The DefaultCanonicalizer is used by default.
 */
public class SMimeParameters {
    static boolean newContentTypes = false;
    static String pkcs7MimeType = "x-pkcs7-mime";
    static String pkcs7SignatureType = "application/x-pkcs7-signature";
    static String pkcs10Type = "x-pkcs10";
    static Canonicalizer canonicalizer = new DefaultCanonicalizer();
    /**
     * Keyed by the Thread object itself; Hashtable synchronizes the individual calls.
     */
    private static final Map threadCanonicalizers =
        new Hashtable();


    /** Constructor for non-instantiation. */
    SMimeParameters() {}

    /** Defines the usage of new content types e.g. pkcs7-mime, etc.
     * instead of x-pkcs7-mime.
     *
     * @param newCts true if the new content types are to be used, false otherweise.
     *
     */
    public static void useNewContentTypes(boolean newCts) {
        newContentTypes = newCts;
        // All three type strings switch together and must stay consistent; this is a global
        // setting affecting every thread and every later message.
        if (newCts) {
            pkcs7MimeType = "pkcs7-mime";
            pkcs7SignatureType = "application/pkcs7-signature";
            pkcs10Type = "pkcs10";
        } else {
            pkcs7MimeType = "x-pkcs7-mime";
            pkcs7SignatureType = "application/x-pkcs7-signature";
            pkcs10Type = "x-pkcs10";
        }
    }

    /**
     * Returns true if the new content types are to be used during creation and
     * verification of smime files.
     *
     * @return true if and only if new content types are used, false otherwise.
     */
    public static boolean getNewContentTypes() {
        return newContentTypes;
    }

    /**
     * Sets the default canonicalizer to be used when a signature of a smime
     * file is created or verified if no thread specific canonicalizer was
     * registered.
     * For additional information see {@link SMimeParameters#registerCanonicalizer(Canonicalizer)}.
     *
     * @param c A canicalizer instance to be used as default canonicalizer
     * for future signature generations or verifications.
     */
    public static void setCanonicalizer(Canonicalizer c) {
        // Null is ignored, so the default canonicalizer is never null and getCanonicalizer always
        // returns a usable instance.
        if (c != null)
            canonicalizer = c;
    }

    /**
     * registers a new canonicalizer to be used when a signature is created or
     * verified in the same thread. This overwrites the default canonicalizer
     * defined in {@link SMimeParameters#setCanonicalizer(Canonicalizer)}.
     * Other threads will not be influenced by that new canonicalizer
     *
     * @param c The canonicalizer to be used for signature generation or
     * verification in the current thread.
     */
    public static void registerCanonicalizer(Canonicalizer c) {
        if (c == null)
            return;
        // Hashtable rejects null values, hence the early return. The entry keeps the Thread
        // referenced until deregisterCanonicalizer runs on that same thread.
        threadCanonicalizers.put(Thread.currentThread(), c);
    }

    /**
     * Deregisters a previously registered canonicalizer in the current thread.
     * After this a default canonicalizer is used in the same thread.
     */
    public static void deregisterCanonicalizer() {
        threadCanonicalizers.remove(Thread.currentThread());
    }

    /**
     * Returns the canonicalizer to be used when a signature is created or verified
     * in the current thread. If no thread specific canonicalizer was
     * registered the default canonicalizer defined in
     * {@link SMimeParameters#setCanonicalizer(Canonicalizer)} is used.
     *
     * @return A canonicalizer. The default canonicalizer defined by
     * {@link SMimeParameters#setCanonicalizer(Canonicalizer)} or a thread
     * specific canonicalizer defined in
     * {@link SMimeParameters#registerCanonicalizer(Canonicalizer)}.
     */
    static Canonicalizer getCanonicalizer() {
        // A thread-specific canonicalizer wins over the global default.
        Object c = threadCanonicalizers.get(Thread.currentThread());
        if (c == null)
            return canonicalizer;
        return (Canonicalizer)c;
    }
}
