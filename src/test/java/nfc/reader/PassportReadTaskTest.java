package nfc.reader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import jp.or.zaltatro.shinsei.ixsavan.activity.Jsdc050Activity;
import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import stubs.devices.PassportChip;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35, shadows = PassportChip.IsoDepShadow.class)
public class PassportReadTaskTest {
    /**
     * The three MRZ fields that every chip here is built from; the chip derives its BAC key seed
     * from them, so a read succeeds only when the task's inputs repeat them exactly.
     */
    static final String DOCUMENT = "TK1234567", BIRTH = "900115", EXPIRY = "320630";
    // SecurityInfos { PACEInfo { id-PACE-ECDH-GM-3DES-CBC-CBC, version 2, brainpoolP256r1 (13) } }
    static final byte[] CARD_ACCESS = Hex.decode("3114301206 0A 04007F00070202040201 020102 02010D".replace(" ", ""));
    /**
     * Shared by read() and the assertions: read() sets its inputs and reader, and the task fills
     * results, which stay null on every error these tests provoke.
     */
    final ReadRequest request = new ReadRequest();
    /**
     * Filled when a message is sent, not when it runs, so it counts every post whether or not the
     * runnable has run yet.
     */
    final List<Runnable> posted = new ArrayList<>();

    /** Runs the task on the chip's tag; returns the runnable it posted for the activity. */
    Runnable read(PassportChip chip, String documentNumber) throws Exception {
        request.inputs = new CharSequence[]{documentNumber, BIRTH, EXPIRY};
        request.reader = Robolectric.buildActivity(Jsdc050Activity.class,
                new Intent().putExtra("intent_param_key", "user@example.jp")).setup().get();
        // Handler.post and its variants all end in sendMessageAtTime, so overriding it sees every
        // runnable; getCallback() is that runnable, or null for a plain message, which would then
        // fail the type checks below.
        Handler handler = new Handler(getMainLooper()) {
            @Override
            public boolean sendMessageAtTime(Message message, long uptime) {
                posted.add(message.getCallback());
                return super.sendMessageAtTime(message, uptime);
            }
        };
        // get() blocks until the task's background work has finished, so by this point it has
        // already posted its outcome.
        new PassportReadTask(request, chip.tag(), handler).execute().get();
        // Runs the queued runnable on the main looper, so its effect on the activity and the
        // request is in place before the assertions read them.
        shadowOf(getMainLooper()).idle();
        // Exactly one post is required: a success and an error together, or no post at all, fail
        // here.
        assertEquals(1, posted.size());
        return posted.get(0);
    }

    void assertRead(PassportChip chip) throws Exception {
        assertEquals(SuccessRunnable.class, read(chip, DOCUMENT).getClass());
        Map results = request.results;
        // EF.COM holds "0107" and "040000" (see PassportChip); the task reports them split into
        // two-digit groups joined by dots.
        assertEquals("01.07", results.get("LDS_VERSION_NUMBER"));
        assertEquals("04.00.00", results.get("UNICODE_VERSION_NUMBER"));
        // DG1 and DG15 are present; their blank names lead every data-group read to EF.SOD
        assertArrayEquals(new String[]{"", ""}, (String[]) results.get("DATA_GROUPS_PRESENT"));
        // With blank data-group names, the single entry read lands under the key "", and it holds
        // the bytes of EF.SOD.
        assertArrayEquals(chip.sod, (byte[]) results.get(""));
        // the blanks hand EF.SOD to active authentication as the key, and name no certificate type
        assertEquals(false, results.get("ACTIVE_AUTHENTICATION_RESULT"));
        assertEquals(false, results.get("PASSIVE_AUTHENTICATION_RESULT"));
    }

    @Test
    public void readsBacChip() throws Exception {
        assertRead(new PassportChip(DOCUMENT, BIRTH, EXPIRY, null));
    }

    @Test
    public void readsPaceChip() throws Exception {
        PassportChip chip = new PassportChip(DOCUMENT, BIRTH, EXPIRY, CARD_ACCESS);
        assertRead(chip);
        // The chip records the DO80 content of MSE:Set AT; it must equal the object identifier
        // content inside CARD_ACCESS, which shows that the task took the protocol from
        // EF.CardAccess and ran PACE.
        assertArrayEquals(Hex.decode("04007F00070202040201"), chip.protocol);
    }

    @Test
    public void wrongDocumentNumberIsAccessKeyError() throws Exception {
        // A different document number gives another MRZ hash and so other BAC keys. The chip's MAC
        // check on EXTERNAL AUTHENTICATE then fails and it answers 6300, which the task passes on
        // as the message with error code 6.
        ErrorRunnable error = (ErrorRunnable) read(new PassportChip(DOCUMENT, BIRTH, EXPIRY, null), "TK7654321");
        assertEquals(6, error.errorCode);
        assertEquals("6300", error.message);
        assertNull(request.results);
    }

    /** IsoDep over a noisy field: one bit of each secure-messaging answer's MAC arrives flipped. */
    @Implements(IsoDep.class)
    public static class NoisyIsoDep extends PassportChip.IsoDepShadow {
        @Implementation
        @Override
        protected byte[] transceive(byte[] command) throws IOException {
            byte[] answer = super.transceive(command);
            // 0x0C is the class byte of a protected command, so BAC's plain handshake passes
            // untouched and only answers under secure messaging are hit. A protected answer ends
            // with the 8-byte DO8E MAC and then the two status bytes, so length - 3 is the MAC's
            // last byte. For example, in a 16-byte answer holding only DO99, that is byte 13.
            if (command[0] == 0x0C && answer.length > 2) answer[answer.length - 3] ^= 1;
            return answer;
        }
    }

    @Test
    @Config(shadows = NoisyIsoDep.class)
    public void answerWithWrongMacIsExecuteError() throws Exception {
        ErrorRunnable error = (ErrorRunnable) read(new PassportChip(DOCUMENT, BIRTH, EXPIRY, null), DOCUMENT);
        // BAC still succeeds, but the first protected answer fails the task's MAC check; the task
        // reports this as error code 5 and leaves no results.
        assertEquals(5, error.errorCode);
        assertNull(request.results);
    }
}
