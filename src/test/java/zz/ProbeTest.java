package zz;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ProbeTest {
  @Test public void p() throws Exception {
    System.err.println("PROVIDER " + javax.crypto.Cipher.getInstance("DESede/CBC/NoPadding").getProvider() + " " + java.util.Arrays.toString(java.security.Security.getProviders()));
  }
}
