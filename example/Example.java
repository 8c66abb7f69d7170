/*
 * Drives a CryptoProcessor end to end through a small subclass whose seal and open hand on to
 * encrypt and decrypt. Every WMSAlgorithm seals a greeting for one RSA key holder, and each
 * message is turned into a string and parsed back before it is opened. A second pass seals once
 * with no holder, wraps the message in a group for alice and bob, and re-keys it for each member
 * through transform. PrintingStats prints a line for every stats call.
 */
import com.zoho.wms.security.common.stats.WMSSecurityStats;
import com.zoho.wms.security.common.util.AlgorithmType.WMSAlgorithm;
import com.zoho.wms.security.common.util.CryptoProcessor;
import com.zoho.wms.security.common.util.WMSSecureGroupMsg;
import com.zoho.wms.security.common.util.WMSSecureMessage;
import com.zoho.wms.security.common.util.WMSSecurityConstants;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Hashtable;
import java.util.List;

/** A caller's program: seals, carries, re-keys and opens messages with the library. */
public class Example {

    /**
     * Prints only the method, algorithm and status of each stats call, ignoring lengths and
     * timing.
     */
    static class PrintingStats extends WMSSecurityStats {
        public void addProcessStats(String remoteCluster, String method, String algorithm, String status, long payLoadLength, long encPayloadLength, long timeTaken) {
            System.out.println("  stats: process " + method + " " + algorithm + " " + status);
        }
        public void addErrorStats(String method, String errorCode, String msg) {
            System.out.println("  stats: error " + method + " " + errorCode);
        }
        public void addApiServerProcessStats(String api, String cluster, String dc, String method, String algorithm, String status, long payLoadLength, long encPayloadLength, long timeTaken) {
            System.out.println("  stats: api server " + method + " " + algorithm + " " + status);
        }
    }

    static class Processor extends CryptoProcessor {
        Processor(String cluster, String dc) {
            super(cluster, dc, new PrintingStats());
        }
        WMSSecureMessage seal(String text, String entityID, WMSAlgorithm algorithm, PublicKey publicKey, Hashtable<String, Object> headers) throws Exception {
            // The headers travel inside the sealed message, and the 1 is passed through unchanged.
            return encrypt(text, entityID, algorithm, 1, publicKey, headers);
        }
        String open(WMSSecureMessage wsm, String entityID, PrivateKey privateKey) throws Exception {
            return decrypt(wsm, entityID, privateKey);
        }
    }

    public static void main(String[] args) throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair holder = generator.generateKeyPair();
        Processor processor = new Processor("cluster-1", "dc-1");
        Hashtable<String, Object> headers = new Hashtable<>();
        headers.put(WMSSecurityConstants.Headers.PRD, "example");

        for (WMSAlgorithm algorithm : WMSAlgorithm.values()) {
            WMSSecureMessage sealed = processor.seal("Hello, " + algorithm, "user-42", algorithm, holder.getPublic(), headers);
            // Rebuilding from toString stands for sending the message as text, so open works on
            // the parsed copy and not on the sealed object.
            WMSSecureMessage carried = new WMSSecureMessage(sealed.toString());
            System.out.println(algorithm + " (header " + WMSSecurityConstants.Headers.PRD + "=" + carried.getHeader(WMSSecurityConstants.Headers.PRD) + "): "
                    + processor.open(carried, "user-42", holder.getPrivate()));
        }

        KeyPair alice = generator.generateKeyPair();
        KeyPair bob = generator.generateKeyPair();
        // No public key and no entity ID are given here, because the group decides later who may
        // read the message.
        WMSSecureMessage sealed = processor.seal("Hello, group", null, WMSAlgorithm.PAYLOAD_ALONE_ENCRYPTION, null, null);
        // The group is also sent through its string form before use.
        WMSSecureGroupMsg group = new WMSSecureGroupMsg(new WMSSecureGroupMsg(sealed, List.of("alice", "bob")).toString());
        // transform gives a copy keyed to the member's public key, which only her private key
        // opens; the tests show that a name missing from the list is refused with WMS_SEC_208.
        WMSSecureMessage forAlice = processor.transform(group, "alice", alice.getPublic());
        System.out.println("alice: " + processor.open(forAlice, "alice", alice.getPrivate()));
        WMSSecureMessage forBob = processor.transform(group, "bob", bob.getPublic());
        System.out.println("bob: " + processor.open(forBob, "bob", bob.getPrivate()));
    }
}
