package de.quavario.studio.licensing;

import java.io.Serializable;

/**
 * A license file: the {@link License} data together with the signature over its
 * {@link License#getSignableData() signable data}. {@link LicenseManager} checks the signature
 * against its embedded public key.
 */
public class SignedLicense implements Serializable {
    /**
     * Changing this value makes licenses saved by older builds fail to deserialize from
     * preferences or key files.
     */
    private static final long serialVersionUID = 1L;

    private final License license;
    private final byte[] signature;

    /**
     * @param license   the license data
     * @param signature the signature over {@code license.getSignableData()}
     */
    public SignedLicense(License license, byte[] signature) {
        this.license = license;
        this.signature = signature;
    }

    /** @return the license data. */
    public License getLicense() {
        return license;
    }

    /** @return the signature over the license's signable data. */
    public byte[] getSignature() {
        return signature;
    }
}
