/*
 * Provides signing, hashing and key services. setSignatureSpecification must run first, because it
 * sets the class-wide algorithm, key length, digest, shared Signature, SHA1 digest and statistics
 * arrays, which every instance and every static sign, verify and hash call uses. Each instance
 * creates a client key pair, a buffer of pre-generated key pairs (cached on disk when a seed is
 * fixed), a DES key generator and a system secret key. It uses DES to wrap private keys and unwrap
 * them as PKCS#8 bytes. Signatures cover an object's serialized bytes; when no algorithm is
 * configured, signing returns null and verification accepts everything.
 */
package lip6.pastis.sec;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.DSAPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

import lip6.pastis.misc.ByteArraySerialized;
import lip6.pastis.misc.PastisConfiguration;
import lip6.pastis.misc.Trace;
import lip6.util.StatisticsPrinter;
import lip6.util.pastry.LocalNode;
import lip6.util.pastry.PastryConfiguration;

public final class SecurityController
    implements StatisticsPrinter
{
    /*
     * lower bound for the key buffer: as soon as the buffer drops below this
     * level, then a thread is started to build new key pairs until the
     * buffer reaches MAX_KEY_BUFFER entries
     */
    private static final int LOW_KEY_BUFFER = 1;

    /*
     * maximum value for the key buffer: during heavy key use, an eager node
     * may be consuming keys faster than it can build them, leading to the
     * launch of simultaneous key-building threads. A maximum buffer value
     * prevents the memory from filling up indefinitely.
     */
    private static final int MAX_KEY_BUFFER = 100;

    /**
     * Converts summed nanoTime deltas to milliseconds for printing.
     */
    private static final int NANOS_IN_MILLIS = 1000000;

    private static final PastisConfiguration pastisConfiguration =
	PastisConfiguration.getInstance();
    private static final PastryConfiguration pastryConfiguration =
	PastryConfiguration.getInstance();

    /**
     * These are column indices into each statistics row; STATS_ITEMS is the row width.
     */
    private static final int KEY_GENERATION_COUNT = 0;
    private static final int SIGNATURE_COUNT = 1;
    private static final int VERIFICATION_COUNT = 2;
    private static final int KEY_GENERATION_CPU = 3;
    private static final int SIGNATURE_CPU = 4;
    private static final int VERIFICATION_CPU = 5;
    private static final int STATS_ITEMS = 6;
    /**
     * Labels for statistics rows 0 and 1, selected by printStats(index).
     */
    private static final String[] STATS_STRINGS = {
	"since last reset", "before last reset"};

    /**
     * A null algorithm disables signing: sign returns null and verify returns true.
     */
    private static String signatureAlgorithm = null;
    private static String signatureDigest = null;
    private static int signatureKeyLength = -1;
    /**
     * One Signature serves all instances and is rebuilt by each initializeClass.
     */
    private static Signature signature = null;
    /**
     * Created by the first constructor and reused by later ones.
     */
    private static SecureRandom signRandom = null;
    private static MessageDigest digest = null;
    /**
     * Row 0 counts activity since the last reset; row 1 holds the totals that earlier resets moved
     * out of row 0.
     */
    private static long[][] statistics;

    private KeyPair userkeypair;
    private SecureRandom generateRandom;
    private KeyPairGenerator keypairgen;
    /**
     * A buffer of ready key pairs. preGenerateKeyPairs and addKeyPair's threads fill it and
     * pollKeyPair drains it. It also serves as the lock and as the wait/notify monitor.
     */
    private LinkedList<KeyPair> keypairlist;
    private KeyFactory privkeyfactory;
    private KeyGenerator seckeygen;
    private SecretKey systemkey;
    private Cipher desCipher;

    private final static boolean enabled = true;

    private static void log(String s)
    {
	Trace.i(256, "SecurityController." + s);
    }

    public SecurityController()
    {
	// The algorithm and key length must already be set, because KeyPairGenerator.getInstance
	// throws on a null name, which turns into the RuntimeException below.
	try {
	    // If a seed is specified, deterministic behavior is wanted:
	    // use our own pseudo-random generator instead of SHA1PRNG.

	    if(pastisConfiguration.randomSeed != -1) {
		generateRandom = new DeterministicSecureRandom();
		if(signRandom == null)
		    signRandom = new DeterministicSecureRandom();
	    } else {
		generateRandom = SecureRandom.getInstance("SHA1PRNG");
		if(signRandom == null)
		    signRandom = SecureRandom.getInstance("SHA1PRNG");
	    }

	    keypairgen = KeyPairGenerator.getInstance(signatureAlgorithm);
	    // Key pairs and DES keys both draw from generateRandom.
	    keypairgen.initialize(signatureKeyLength,generateRandom);

	    userkeypair = keypairgen.generateKeyPair();
	    log("Client public key: " +
		stringValue(userkeypair.getPublic()));
	    
	    // This must come after keypairgen is initialized, because the buffer is generated from it.
	    preGenerateKeyPairs();
	    log("constructor: " +
		keypairlist.size() +
		" key pairs pre-generated");

	    // decryptKey uses this to rebuild private keys of the configured algorithm.
	    privkeyfactory = KeyFactory.getInstance(signatureAlgorithm);

	    seckeygen = KeyGenerator.getInstance("DES");
	    seckeygen.init(generateRandom);

	    // desCipher is created together with the system key and is shared by encryptKey and
	    // decryptKey.
	    if(systemkey == null) {
		systemkey = generateSecretKey();
		log("System secret key generated");
		desCipher = Cipher.getInstance("DES");
	    }
	} catch(Exception e) {
	    e.printStackTrace();
	    // Any setup failure is rethrown unchecked, so no partly built controller is returned.
	    throw new RuntimeException("Security controller: " + e);
	}
    }

    private static void initializeClass()
    {
	log("initializeClass: " + signatureAlgorithm + ":" +
	    signatureDigest + ":" + signatureKeyLength);
	try {
	    // The hash always uses SHA1, whatever digest was configured; the Signature name is built
	    // as digest + "with" + algorithm, for example "SHA1withRSA".
	    digest = MessageDigest.getInstance("SHA1");
	    if(signatureAlgorithm != null) {
		String algo = signatureDigest + "with" + signatureAlgorithm;
		signature = Signature.getInstance(algo);
	    }
	} catch(Exception e) {
	    System.err.println("SecurityController: " + e);
	    // A failed lookup leaves signature null, and setSignatureSpecification then reports false.
	    signature = null;
	}
	// Rebuilding the arrays zeroes both statistics rows on every new specification.
	statistics = new long[2][];
	for(int i = 0; i < statistics.length; i++)
	    statistics[i] = new long[STATS_ITEMS];
    }

    public static boolean setSignatureSpecification(String signatureSpecification)
    {
	// For example, "RSA:1024:SHA1" sets algorithm RSA, length 1024 and digest SHA1, while ""
	// disables signing. Fields for tokens that are left out keep their previous values. A null
	// argument or a non-numeric length is caught and returns false.
	try {
	    if(signatureSpecification.equals("")) {
		signatureAlgorithm = null;
		signatureDigest = null;
		signatureKeyLength = -1;
	    } else {
		// format: algorithm[:keyLength[:digest]]
		String[] algoTokens = signatureSpecification.split(":");
		signatureAlgorithm = algoTokens[0];
		if(algoTokens.length >= 2)
		    signatureKeyLength = Integer.parseInt(algoTokens[1]);
		if(algoTokens.length >= 3)
		    signatureDigest = algoTokens[2];
	    }
	    initializeClass();
	    return(signatureAlgorithm == null || signature != null);
	} catch(Exception e) {
	    return(false);
	}
    }

    public PublicKey getClientKey()
    {
	return(userkeypair.getPublic());
    }

    public KeyPair generateKeyPair()
    {
	long beginTime = System.nanoTime();
	statistics[0][KEY_GENERATION_COUNT]++;
	// Because LOW_KEY_BUFFER is 1, a buffer holding 0 or 1 pairs starts a refill thread before one
	// pair is taken; pollKeyPair blocks if the buffer is empty.
	if(keypairlist.size() <= LOW_KEY_BUFFER)
	    addKeyPair();
	KeyPair res = pollKeyPair();
	log("generateKeyPair: [pub:" + stringValue(res.getPublic()) + "]");
	statistics[0][KEY_GENERATION_CPU] += System.nanoTime() - beginTime;
	return(res);
    }

    public SecretKey generateSecretKey()
    {
	SecretKey res = seckeygen.generateKey();
	log("generateSecretKey");
	return(res);
    }

    public PrivateKey decryptKey(EncryptedPrivateKey ekey,
				 SecretKey deskey)
    {
	log("decryptKey:");

	PrivateKey res = null;
	try {	
	    // Reverses encryptKey: the wrapped bytes are DES-decrypted and then parsed as PKCS#8. On
	    // failure the error is logged and null is returned; the assert only fires when assertions
	    // are enabled.
	    desCipher.init(Cipher.DECRYPT_MODE, deskey, generateRandom);
	    byte[] decryptedKey = desCipher.doFinal(ekey.getWrappedKey());
	    PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(decryptedKey);
	    res = privkeyfactory.generatePrivate(spec);
	} catch (GeneralSecurityException e) {
	    log(e.toString());
	    assert false:"security exception";
	}
	return res;
    }

    public PrivateKey systemDecryptKey(EncryptedPrivateKey ekey)
    {
	return(decryptKey(ekey, systemkey));
    }

    public EncryptedPrivateKey encryptKey(PrivateKey data,
					  SecretKey deskey)
    {
	log("encryptKey: ");
	byte[] encryptedKey = null;
	try {
	    desCipher.init(Cipher.ENCRYPT_MODE, deskey, generateRandom);
	    // The encrypted bytes are the key's getEncoded form. If this fails, the returned wrapper
	    // holds null.
	    encryptedKey = desCipher.doFinal(data.getEncoded());
	} catch (GeneralSecurityException e) {
	    log(e.toString());
	    assert false:"security exception";
	}
	return(new EncryptedPrivateKey(encryptedKey));
    }

    public EncryptedPrivateKey systemEncryptKey(PrivateKey data)
    {
	return(encryptKey(data, systemkey));
    }

    public byte[] sign(Serializable s)
    {
	// Signs with this instance's client private key.
	return(sign(s, userkeypair.getPrivate()));
    }

    public static byte[] sign(Serializable s, PrivateKey privateKey)
    {
	log("sign: " + toString(s));

	long beginTime = System.nanoTime();

	// The count rises even when signing is disabled or fails, but CPU time is only added on
	// success.
	statistics[0][SIGNATURE_COUNT]++;

	if(signatureAlgorithm == null)
	    return(null);

	try {
	    // The message is the object's serialized bytes, so signer and verifier must serialize
	    // identical state; BlockCertificate nulls its signature field for this reason.
	    byte[] message = new ByteArraySerialized(s).getBytes();

	    signature.initSign(privateKey, signRandom);
	    signature.update(message);
	    
	    byte[] res = signature.sign();
	    statistics[0][SIGNATURE_CPU] += System.nanoTime() - beginTime;
	    return(res);
	} catch (Exception e) {
	    log("sign: " + e);
	    return(null);
	}
    }

    public static boolean verify(Serializable s,
				 byte[] signatureBytes,
				 PublicKey key)
    {
	log("verify: " + toString(s));

	long beginTime = System.nanoTime();
	// The count rises even when checks are skipped; failures such as a null key or null signature
	// bytes return false.
	statistics[0][VERIFICATION_COUNT]++;
	if(signatureAlgorithm == null)
	    return true;

	try {
	    byte[] message = new ByteArraySerialized(s).getBytes();
	    signature.initVerify(key);
	    signature.update(message);
	    boolean res = signature.verify(signatureBytes);
	    statistics[0][VERIFICATION_CPU] += System.nanoTime() - beginTime;
	    if(!res)
		log("verify: failed");
	    return(res);
	} catch (Exception e) {
	    log("verify: " + e);
	    return(false);
	}
    }

    public static byte[] hash(Serializable s)
    {
	try {
	    // Each call to digest() resets the shared digest for the next call; a serialization
	    // failure returns null.
	    byte[] message = new ByteArraySerialized(s).getBytes();
	    digest.update(message);
	    return(digest.digest());
	} catch (Exception e) {
	    log("digest(): " + e);
	    return(null);
	}
    }

    private KeyPair pollKeyPair()
    {
	synchronized(keypairlist) {
	    try {
		// Waits on the list's monitor until a refill thread adds a pair and calls notify; if the
		// wait is interrupted, null is returned.
		while(keypairlist.isEmpty())
		    keypairlist.wait();
		KeyPair res = keypairlist.poll();
		log("pollKeyPair: removed " + stringValue(res.getPublic()));
		return(res);
	    } catch (Exception e) {
		log("pollKeyPair: " + e);
		return(null);
	    }
	}
    }
	
    private void addKeyPair()
    {
	// Each call starts a new thread. The thread generates pairs outside the lock, adds each one
	// under the lock and wakes one waiter, and stops once the list holds MAX_KEY_BUFFER pairs.
	new Thread(new Runnable() {
		public void run()
		{
		    while(keypairlist.size() < MAX_KEY_BUFFER) {
			final KeyPair keyPair = keypairgen.generateKeyPair();
			synchronized(keypairlist) {
			    keypairlist.add(keyPair);
			    keypairlist.notify();
			}
		    }
		}}).start();
    }

    public void printStats()
    {
	printStats(0);
    }

    public void printStats(int index)
    {
	Trace.p("Signature statistics - " + STATS_STRINGS[index]);
	String s = "  key generations: " +
	    statistics[index][KEY_GENERATION_COUNT];
	s += ", signatures: " + statistics[index][SIGNATURE_COUNT];
	s += ", verifications: " + statistics[index][VERIFICATION_COUNT];
	Trace.p(s);
	// CPU totals are integer-divided down to milliseconds, so 2,500,000 ns prints as 2ms.
	s = "  key generations CPU: " +
	    statistics[index][KEY_GENERATION_CPU]/NANOS_IN_MILLIS + "ms";
	s += ", signature CPU: " +
	    statistics[index][SIGNATURE_CPU]/NANOS_IN_MILLIS + "ms";
	s += ", verification CPU: " +
	    statistics[index][VERIFICATION_CPU]/NANOS_IN_MILLIS + "ms";
	Trace.p(s);
    }

    public void resetStats()
    {
	// Each row-0 counter is added to its row-1 total and then zeroed, so printStats(1) shows
	// everything counted before the last reset.
	statistics[1][KEY_GENERATION_COUNT] +=
	    statistics[0][KEY_GENERATION_COUNT];
	statistics[0][KEY_GENERATION_COUNT] = 0;
	statistics[1][KEY_GENERATION_CPU] += statistics[0][KEY_GENERATION_CPU];
	statistics[0][KEY_GENERATION_CPU] = 0;
	statistics[1][SIGNATURE_COUNT] += statistics[0][SIGNATURE_COUNT];
	statistics[0][SIGNATURE_COUNT] = 0;
	statistics[1][VERIFICATION_COUNT] += statistics[0][VERIFICATION_COUNT];
	statistics[0][VERIFICATION_COUNT] = 0;
	statistics[1][SIGNATURE_CPU] += statistics[0][SIGNATURE_CPU];
	statistics[0][SIGNATURE_CPU] = 0;
	statistics[1][VERIFICATION_CPU] += statistics[0][VERIFICATION_CPU];
	statistics[0][VERIFICATION_CPU] = 0;
    }

    public static int compareKeys(Key key1, Key key2)
    {
	byte[] k1 = key1.getEncoded();
	byte[] k2 = key2.getEncoded();
	int i;

	// Bytes are compared as signed values, and a shorter prefix sorts first: {1,2} against {1,2,3}
	// gives -1, and 0x80 (-128) sorts below 0x7F.
	for(i = 0; i < Math.min(k1.length, k2.length); i++) {
	    if(k1[i] != k2[i])
		return(k1[i] - k2[i]);
	}

	return(k1.length - k2.length);
    }

    /*
     * byte array to hexadecimal representation, last byte first
     */
    public static String stringValue(byte[] data)
    {
	StringBuffer res = new StringBuffer();
	String[] conversion = new String[] {
	    "0", "1", "2", "3", "4", "5", "6", "7",
	    "8", "9", "A", "B", "C", "D", "E", "F"};
	
	// For example, {0x01, 0xAB} gives "AB01"; the & 0xf masks undo the sign extension of negative
	// bytes.
	for (int i = data.length - 1; i >= 0; i--) {
	    res.append(conversion[(data[i] >> 4) & 0xf]);
	    res.append(conversion[data[i] & 0xf]);
	}
	
	return(res.toString());
    }

    public static String stringValue(Key key)
    {
	// Takes a short fingerprint from four bytes each at the start, middle and end of the encoding;
	// a 100-byte key samples bytes 0-3, 50-53 and 96-99.
	byte[] encoded = key.getEncoded();
	byte[] k1 = new byte[4];
	byte[] k2 = new byte[4];
	byte[] k3 = new byte[4];

	System.arraycopy(encoded, 0, k1, 0, 4);
	System.arraycopy(encoded, encoded.length/2, k2, 0, 4);
	System.arraycopy(encoded, encoded.length - 4, k3, 0, 4);

	return(stringValue(k1) + "..." + stringValue(k2) + "..." +
	       stringValue(k3));
    }

    private void preGenerateKeyPairs()
    {
	long seed = LocalNode.getSeed();
	
	// A seed of -1 means no fixed seed, so the key pairs are always generated fresh.
	if(seed == -1) {
	    generateKeyPairList();
	    return;
	}
	
	// with a fixed seed, the key pairs are cached in the home directory
	String dir = System.getProperty("user.home");
	// The name combines the algorithm and the seed, for example ~/.pastis.RSA.42.keypairs, so a
	// cache is only reused when both match.
	String file = dir + "/.pastis." + signatureAlgorithm +
	    "." + seed + ".keypairs";
		
	// A successful load assigns keypairlist; otherwise the list is generated and then written to
	// the file.
	if(loadKeyPairs(file))
	    return;
	
	generateKeyPairList();
	saveKeyPairs(file);
    }

    private void generateKeyPairList()
    {
	keypairlist = new LinkedList<KeyPair>();
	System.err.print("pre-generating key pair list");
	// Only LS3 setups fill the whole buffer up front; other setups start with one pair, so their
	// first generateKeyPair call spawns a refill thread.
	int count = pastryConfiguration.usingLS3 ? MAX_KEY_BUFFER : 1;
	for(int i = 0; i < count; i++)
	    keypairlist.add(keypairgen.generateKeyPair());
	System.err.println(": done");
    }

    @SuppressWarnings("unchecked")
    private boolean loadKeyPairs(String file)
    {
	boolean fileExists = false;
	try(FileInputStream in = new FileInputStream(file);
	    ObjectInputStream fs = new ObjectInputStream(in)) {
	    // This flag is only set once both streams have opened, so a missing file fails silently
	    // while a read or cast error is printed.
	    fileExists = true;

	    System.err.print("loading key pair list from " + file);
	    keypairlist = (LinkedList<KeyPair>)fs.readObject();
	    System.err.println(": done");
	    fs.close();
	    return(true);
	} catch(Exception e) {
	    if(fileExists)
		System.err.println(": " + e);
	    return(false);
	}
    }

    private void saveKeyPairs(String file)
    {
	// Failures are only printed, and the in-memory list stays usable.
	System.err.print("saving key pair list to " + file);
	try(FileOutputStream out = new FileOutputStream(file);
	    ObjectOutputStream fs = new ObjectOutputStream(out)) {
	    fs.writeObject(keypairlist);
	    System.err.println(": done");
	    fs.close();
	} catch(Exception e) {
	    System.err.println(": " + e);
	}
    }

    private static String toString(Serializable o)
    {
	// Keys are logged as short fingerprints, with RSA and DSA public keys labelled by type; any
	// other object is logged through its own toString.
	if(o instanceof RSAPublicKey)
	    return("RSA key " + stringValue((Key)o));

	if(o instanceof DSAPublicKey)
	    return("DSA key " + stringValue((Key)o));

	if(o instanceof Key)
	    return("key " + stringValue((Key)o));

	return(o.toString());
    }
}
