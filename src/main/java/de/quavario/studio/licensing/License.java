package de.quavario.studio.licensing;

import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Date;

/**
 * Represents the data contained within a license file.
 * This class is Serializable to be easily read/written to a file or data stream.
 */
public class License implements Serializable {
    /**
     * Changing this value makes licenses saved by older builds fail to deserialize from
     * preferences or key files.
     */
    private static final long serialVersionUID = 1L;

    private final String licensee; // e.g., a user's email address
    private final Date expirationDate; // The date after which the license is invalid

    /**
     * Constructs a new License object.
     * @param licensee The name or email of the user the license is issued to.
     * @param expirationDate The date when the license expires.
     */
    public License(String licensee, Date expirationDate) {
        this.licensee = licensee;
        this.expirationDate = expirationDate;
    }

    /**
     * @return The name or email of the user the license is issued to.
     */
    public String getLicensee() {
        return licensee;
    }

    /**
     * @return The expiration date of the license.
     */
    public Date getExpirationDate() {
        return expirationDate;
    }

    /**
     * Serializes the essential license data into a byte array.
     * This is the data that will be signed and then verified.
     * @return A byte array representing the signable data.
     */
    public byte[] getSignableData() {
        // We create a consistent string representation of the data to be signed.
        String data = licensee + "|" + expirationDate.getTime();
        // A null expiration date throws NullPointerException on this line before any signature is
        // checked.
        return data.getBytes(StandardCharsets.UTF_8);
    }
}
