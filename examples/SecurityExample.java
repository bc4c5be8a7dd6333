/*
 * Exercises the security controller once from the command line. Each argument, or "pastis" when
 * none is given, is signed with the client key, verified and hashed. A new key pair is then
 * certified, and its private key is wrapped and unwrapped. Finally a permission check is printed
 * and the counters are dumped.
 */
import java.security.KeyPair;
import java.security.PrivateKey;

import javax.crypto.SecretKey;

import lip6.pastis.sec.Authinfo;
import lip6.pastis.sec.BlockCertificate;
import lip6.pastis.sec.PermInfo;
import lip6.pastis.sec.SecurityController;

public class SecurityExample
{
    public static void main(String[] args)
    {
	SecurityController.setSignatureSpecification("DSA:1024:SHA1");
	SecurityController controller = new SecurityController();

	if(args.length == 0)
	    args = new String[] {"pastis"};
	for(String word : args) {
	    byte[] signature = controller.sign(word);
	    System.out.println("\"" + word + "\" verifies: " +
			       SecurityController.verify(word, signature,
							 controller.getClientKey()));
	    System.out.println("  hash: " +
			       SecurityController.stringValue(SecurityController.hash(word)));
	}

	KeyPair block = controller.generateKeyPair();
	BlockCertificate certificate =
	    new BlockCertificate(controller.getClientKey(), block.getPublic(),
				 controller);
	System.out.println(certificate + " verifies: " +
			   certificate.verify(controller.getClientKey()));

	SecretKey secret = controller.generateSecretKey();
	PrivateKey unwrapped =
	    controller.decryptKey(controller.encryptKey(block.getPrivate(),
							secret), secret);
	System.out.println("unwrapped key is the same: " +
			   (SecurityController.compareKeys(unwrapped,
							   block.getPrivate()) == 0));

	// 0640 is octal: owner read and write, group read, others nothing. Under the owner/group/other
	// rule that PermInfoTest checks, this prints true, then false for user 1001, which is outside
	// group 100.
	PermInfo perm = new PermInfo(0640, new Authinfo(1000, 100));
	System.out.println("mode 640, owner may write: " +
			   perm.isWritable(new Authinfo(1000, 100)) +
			   ", other user may read: " +
			   perm.isReadable(new Authinfo(1001, 200)));

	controller.printStats();
    }
}
