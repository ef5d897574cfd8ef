/*
 * Binder stub holding a certificate whose constructor bytes must be exactly 25 long; their hash is
 * computed once. Transaction 1 replies with the subclass's certificate bytes wrapped in a b2.a_2
 * binder, transaction 2 replies with the stored hash, and other codes are left unhandled. Equality
 * checks the hash first and then the full bytes, which keeps hashCode and equals consistent.
 */
package common.availability;

import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

public abstract class CertificateData extends c2.a_2 implements IInterface {
    public final int hash;

    public CertificateData(byte[] bArr) {
        super("com.google.android.gms.common.internal.ICertData");
        if (bArr.length != 25) {
            throw new IllegalArgumentException();
        }
        // The hash comes from the constructor bytes, not from getCertificateBytes, and it backs
        // both hashCode and transaction 2.
        this.hash = Arrays.hashCode(bArr);
    }

    public static byte[] toIso88591Bytes(String str) {
        try {
            return str.getBytes("ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support ISO-8859-1, so this branch is not expected to run.
            throw new AssertionError(e);
        }
    }

    public abstract byte[] getCertificateBytes();

    @Override
    public final boolean d(int i, Parcel parcel, Parcel parcel2) {
        if (i != 1) {
            if (i != 2) {
                return false;
            }
            parcel2.writeNoException();
            parcel2.writeInt(this.hash);
            return true;
        }
        byte[] certificateBytes = getCertificateBytes();
        b2.a_2 wrapper = new b2.a_2(certificateBytes);
        parcel2.writeNoException();
        parcel2.writeStrongBinder(wrapper);
        return true;
    }

    @Override
    public final boolean equals(Object obj) {
        if (obj != null && (obj instanceof CertificateData)) {
            try {
                // keeps the remote-failure handler below reachable for the compiler
                if (false) {
                    throw (RemoteException) null;
                }
                CertificateData other = (CertificateData) obj;
                // Differing hashes return false without fetching any bytes.
                if (other.hash == this.hash) {
                    byte[] otherBytes = other.getCertificateBytes();
                    byte[] unwrapped = (byte[]) new b2.a_2(otherBytes).c;
                    return Arrays.equals(getCertificateBytes(), unwrapped);
                }
            } catch (RemoteException e) {
                Log.e("GoogleCertificates", "Failed to get Google certificates from remote", e);
            }
        }
        return false;
    }

    @Override
    public final int hashCode() {
        return this.hash;
    }
}
