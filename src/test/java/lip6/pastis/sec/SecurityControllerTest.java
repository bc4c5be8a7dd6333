/*
 * Tests SecurityController through its static helpers and one controller built once for the whole
 * class. The signature spec and both configuration singletons are global. So every test that
 * changes them restores the previous value in a finally block; otherwise later tests would run
 * with another algorithm, seed or home directory. Printed statistics are checked by capturing
 * standard output.
 */
package lip6.pastis.sec;

import static org.junit.Assert.*;
import static lip6.pastis.sec.SecurityController.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.crypto.SecretKey;

import lip6.pastis.misc.PastisConfiguration;
import lip6.util.pastry.LocalNode;
import lip6.util.pastry.PastryConfiguration;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class SecurityControllerTest
{
    private static final String SPEC = "DSA:1024:SHA1";
    /**
     * Shared by all tests; it is built only after SPEC is set, since the spec is a static setting.
     */
    private static SecurityController controller;

    /**
     * Gives keyPairCache an empty directory to act as user.home; the directory is discarded after
     * each test.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @BeforeClass
    public static void createController()
    {
	assertTrue(setSignatureSpecification(SPEC));
	controller = new SecurityController();
    }

    /**
     * Runs printStats(index) with System.out swapped for a buffer and returns what was printed.
     * The finally restores the real stream even when printing throws.
     */
    private static String stats(int index)
    {
	PrintStream out = System.out;
	ByteArrayOutputStream bytes = new ByteArrayOutputStream();
	System.setOut(new PrintStream(bytes));
	try {
	    controller.printStats(index);
	} finally {
	    System.setOut(out);
	}
	return(bytes.toString());
    }

    @Test
    public void signatureSpecification()
    {
	KeyPair pair = controller.generateKeyPair();
	try {
	    // A spec whose second part is not a number is rejected. The empty spec is accepted and
	    // turns signing off: sign yields null and an empty signature verifies.
	    assertFalse(setSignatureSpecification("DSA:abc"));
	    assertTrue(setSignatureSpecification(""));
	    assertNull(sign("block", pair.getPrivate()));
	    assertTrue(verify("block", new byte[0], pair.getPublic()));
	    assertFalse(setSignatureSpecification("DSA")); // no digest
	} finally {
	    // Restores SPEC for the shared controller even when an assertion above fails.
	    assertTrue(setSignatureSpecification(SPEC));
	}
    }

    @Test
    public void signAndVerify()
    {
	byte[] signature = controller.sign("block");
	assertTrue(verify("block", signature, controller.getClientKey()));
	// Changing one character of the data, or using another public key, must each make verification
	// fail.
	assertFalse(verify("blocks", signature, controller.getClientKey()));
	assertFalse(verify("block", signature,
			   controller.generateKeyPair().getPublic()));
    }

    @Test
    public void hashes()
    {
	byte[] h = hash(new Authinfo(1, 2));
	// 20 bytes is the SHA-1 digest length named in SPEC. Equal objects hash alike, and swapping
	// the two numbers changes the hash.
	assertEquals(20, h.length);
	assertArrayEquals(h, hash(new Authinfo(1, 2)));
	assertFalse(Arrays.equals(h, hash(new Authinfo(2, 1))));
    }

    @Test
    public void keyPairsDiffer()
    {
	// Relies on PublicKey equality: five draws must give five distinct keys in the set.
	Set<PublicKey> keys = new HashSet<PublicKey>();
	for(int i = 0; i < 5; i++)
	    keys.add(controller.generateKeyPair().getPublic());
	assertEquals(5, keys.size());
    }

    @Test
    public void keyWrapping()
    {
	KeyPair pair = controller.generateKeyPair();
	SecretKey secret = controller.generateSecretKey();
	EncryptedPrivateKey wrapped =
	    controller.encryptKey(pair.getPrivate(), secret);
	assertEquals(0, compareKeys(pair.getPrivate(),
				    controller.decryptKey(wrapped, secret)));
	assertEquals(0, compareKeys(pair.getPrivate(),
				    controller.systemDecryptKey(controller.systemEncryptKey(pair.getPrivate()))));
	// Unwrapping with a different secret key is expected to fail with AssertionError rather than
	// return a wrong key.
	assertThrows(AssertionError.class, () ->
		     controller.decryptKey(wrapped, controller.generateSecretKey()));
	try {
	    // Repeats the system round trip with an RSA spec on a new controller, because a controller
	    // is built after the spec is set.
	    assertTrue(setSignatureSpecification("RSA:1024:SHA256"));
	    SecurityController rsa = new SecurityController();
	    PrivateKey key = rsa.generateKeyPair().getPrivate();
	    assertEquals(0, compareKeys(key, rsa.systemDecryptKey(rsa.systemEncryptKey(key))));
	} finally {
	    assertTrue(setSignatureSpecification(SPEC));
	}
    }

    @Test
    public void blockCertificates()
    {
	PublicKey user = controller.getClientKey();
	PublicKey block = controller.generateKeyPair().getPublic();
	BlockCertificate certificate =
	    new BlockCertificate(user, block, controller);
	assertTrue(certificate.verify(user));
	// The signature is checked against the key passed to verify, so the block's own key does not
	// validate it.
	assertFalse(certificate.verify(block));
	assertFalse(certificate.expired());
	// An expiry time one millisecond in the past counts as expired, while -1 is treated as not
	// expired. The three-argument form is not expired when just made.
	assertTrue(new BlockCertificate(user, block,
					LocalNode.currentTimeMillis() - 1,
					controller).expired());
	assertFalse(new BlockCertificate(user, block, -1, controller).expired());
    }

    @Test
    public void deterministicMode()
    {
	PastisConfiguration configuration = PastisConfiguration.getInstance();
	long seed = configuration.randomSeed;
	try {
	    // With PastisConfiguration seed 42, two controllers draw the same client key; with -1,
	    // they draw different ones.
	    configuration.randomSeed = 42;
	    assertEquals(0, compareKeys(new SecurityController().getClientKey(),
					new SecurityController().getClientKey()));
	    configuration.randomSeed = -1;
	    assertNotEquals(0, compareKeys(new SecurityController().getClientKey(),
					   new SecurityController().getClientKey()));
	} finally {
	    configuration.randomSeed = seed;
	}
    }

    @Test
    public void keyPairCache()
    {
	PastryConfiguration configuration = PastryConfiguration.getInstance();
	long seed = configuration.randomSeed;
	String home = System.getProperty("user.home");
	try {
	    // This uses the pastry seed, not the pastis one. With seed 7 and user.home pointed at the
	    // temporary folder, the first key pair is stored in .pastis.DSA.7.keypairs, and a second
	    // controller gets the same first public key back.
	    configuration.randomSeed = 7;
	    System.setProperty("user.home", folder.getRoot().getPath());
	    PublicKey first = new SecurityController().generateKeyPair().getPublic();
	    assertTrue(new File(folder.getRoot(), ".pastis.DSA.7.keypairs").exists());
	    assertEquals(0, compareKeys(first,
					new SecurityController().generateKeyPair().getPublic()));
	} finally {
	    configuration.randomSeed = seed;
	    System.setProperty("user.home", home);
	}
    }

    @Test
    public void statistics()
    {
	assertTrue(setSignatureSpecification(SPEC)); // fresh figures
	verify("block", controller.sign("block"), controller.getClientKey());
	controller.generateKeyPair();
	controller.generateKeyPair();
	// One sign, one verify and two key generations since the spec was set again.
	String counts = "key generations: 2, signatures: 1, verifications: 1";
	assertTrue(stats(0).contains(counts));
	// After resetStats, index 1 still reports the figures just taken, and index 0 starts again
	// from zero, CPU times included.
	controller.resetStats();
	assertTrue(stats(1).contains(counts));
	assertTrue(stats(0).contains("key generations: 0, signatures: 0, verifications: 0"));
	assertTrue(stats(0).contains("key generations CPU: 0ms, signature CPU: 0ms, verification CPU: 0ms"));
    }

    @Test
    public void keyComparisonAndDisplay()
    {
	PublicKey a = controller.getClientKey();
	PublicKey b = controller.generateKeyPair().getPublic();
	assertEquals(0, compareKeys(a, a));
	assertNotEquals(0, compareKeys(a, b));
	// compareKeys is antisymmetric in sign. stringValue prints two uppercase hex digits per byte,
	// last byte first: {1, 0xff, 10} gives 0A FF 01.
	assertEquals(-Integer.signum(compareKeys(a, b)),
		     Integer.signum(compareKeys(b, a)));
	assertEquals("0AFF01", stringValue(new byte[] {1, (byte)0xff, 10}));
    }
}
