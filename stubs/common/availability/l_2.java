// Stand-in for Play services' certificate holder (obfuscated name): the whole certificate, keyed by its first 25 bytes.
package common.availability;

import java.util.Arrays;

public final class l_2 extends CertificateData {
    private final byte[] bytes;

    public l_2(byte[] bytes) {
        super(Arrays.copyOfRange(bytes, 0, 25));
        this.bytes = bytes;
    }

    @Override
    public byte[] getCertificateBytes() {
        return bytes;
    }
}
