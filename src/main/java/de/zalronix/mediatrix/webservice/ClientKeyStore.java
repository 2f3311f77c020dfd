package de.zalronix.mediatrix.webservice;

import de.zalronix.mediatrix.modules.tools.logger.Log;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

/**
 * 
 * The Clients secret key and it's public part.
 */
class ClientKeyStore {

    /** The key pair. */
    public static KeyPair keyPair = generateKeyPair();
    

    /**
     * Generate key pair.
     * 
     * @return KeyPair
     */
    public static KeyPair generateKeyPair() {

	try {
	    KeyPairGenerator generator = KeyPairGenerator.getInstance("DSA");
	    SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
	    
	    generator.initialize(1024, random);
	    
	    return generator.generateKeyPair();
	    
	} catch (NoSuchAlgorithmException e) {
	    Log.logfatal(e);
	    return null;
	}
    }
}
