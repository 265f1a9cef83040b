// Part of the licence IC card stand-in: the Robolectric shadow of IsoDep that hands each command to
// the LicenceCard that gave the last tag.
package stubs.devices;

import android.nfc.tech.IsoDep;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowIsoDep;

import java.io.IOException;

@Implements(IsoDep.class)
public class LicenceCardIsoDep extends ShadowIsoDep {
    @Implementation
    @Override
    protected byte[] transceive(byte[] command) throws IOException {
        // Answers whether or not connect() was called, unlike Android's IsoDep, which throws
        // IllegalStateException while the tag is not connected.
        return LicenceCard.current.transceive(command);
    }
}
