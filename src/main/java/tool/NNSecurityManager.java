/*
 * Manages this program's TLS material: a vendor trust store file that holds peer certificates
 * keyed by server or vendor id, and a per-machine keystore that holds a self-signed key pair under
 * a password derived from hardware details and the site id. init must run first, because it sets
 * the static paths that every other method reads, registers providers, rebuilds a missing vendor
 * trust store from a cacerts file, installs a hostname verifier that falls back to the vendor
 * store, and migrates the keystore's key password. getNNKeyStore loads the keystore, or generates
 * a fresh one when loading fails; key managers, the VSE certificate and its fingerprint are built
 * from its result. Vendor trust store updates are written through saveKeyStore, which also mirrors
 * them to an optional debug-mode path.
 */
package tool;

import alarms.alarmCorrelation.CorrelationHandler;

import com.weltetra.system.SystemInfo;
import com.weltetra.system.SystemInfoFactory;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import logger.Logger;

import management.ConfigurationParameters;

import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

public class NNSecurityManager
{
    /**
     * Read once at class load from the security.debug system property; any value other than "true"
     * (in any letter case) leaves it false.
     */
    private static boolean DEBUG = new Boolean(System.getProperty("security.debug","false")).booleanValue(); 

    /**
     * Path of the running JRE's own cacerts file, read only by getPetrusTrustStore.
     */
    private static final String c_CA_PUBLIC_FILE_PATH = System.getProperty("java.home")
							     + File.separator + "lib"
							     + File.separator + "security"
							     + File.separator + "cacerts";

    private static final String c_CA_FILE_NAME = "cacerts";
    private static final String c_NN_CA_FILE_NAME = "vendorscert";

    /**
     * Set by init and joined directly to file names, so it must end with a separator, e.g.
     * "/conf/" + "keystore" gives "/conf/keystore".
     */
    private static String _securityPath = null;
    private static String _nnPath = null;
    /**
     * Stays null unless init received a debug path; when set, saveKeyStore(store, password) writes
     * each vendor trust store update there as well.
     */
    private static String _nnPathDebugMode = null;
    private static String _defaultPath = null;
    private static final String c_CA_KEY_STORE_PASSWORD = "changeit";
    private static final String c_NN_KEY_STORE_PASSWORD = "NN_KEYSTORE_PASSWORD_PLACEHOLDER";

    /**
     * When true, init seeds a missing vendor trust store from the JRE cacerts rather than the
     * cacerts in the configuration folder.
     */
    private static boolean _isUpgrade = false;
    private static final String c_PETRUS_VERSION_PREFIX = "2.4";

	private static final String KEYSTORE_FILE_NAME = "keystore";
	/**
	 * Used directly as an instance by key generation, whereas certificate signing names the
	 * provider "BC" and so depends on the registration that init performs.
	 */
	private static final Provider PROVIDER = new BouncyCastleProvider();
	private static final String HASH_ALGORITHM = "MD5";
	private static final String KEY_ALGORITHM = "RSA";
	private static final int KEY_SIZE = 1024;
	private static final String SIGNATURE_ALGORITHM = "MD5WithRSA";
	/**
	 * Both the subject DN and the alias append the site id, e.g. site id 17 gives subject
	 * "CN=VSE17" and alias "VSE17".
	 */
	private static final String DN_PREFIX = "CN=VSE";
	private static final String CERTIFICATE_ALIAS_PREFIX = "VSE";
    
    /**
	 * Gets the vendors TrustStore.
	 */
	public static KeyStore getNNTrustStore() throws Exception
	{
	  // The file is read again on every call and nothing is cached, so calls made before init fail
	  // here because _nnPath is still null.
	  char[] password = c_NN_KEY_STORE_PASSWORD.toCharArray();
	  FileInputStream cacerts = new FileInputStream(_nnPath);
	  KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
	
	  store.load(cacerts,password);
	  cacerts.close();
	  return store;
	}
	
	/**
	 * gets the nn keyStore.
	 */
	public static KeyStore getNNKeyStore(){
		
		// Stays null when both loading and creating fail; that null is what callers receive
		// instead of an exception.
		KeyStore keystore = null;
		try{
			// Locks the same class monitor as the static synchronized methods, so keystore
			// creation cannot overlap with itself or with vendor store imports and deletions.
			synchronized(NNSecurityManager.class){
				
				// try to load an existing keystore
				try{
					
					keystore = loadNNKeyStore();

					return keystore;
				}
				catch(Exception e){
					
					// Any load failure, including a wrong password after the machine details or
					// site id change, leads to a new key pair that overwrites the keystore file.
					Logger.SYSTEM("failed to load keystore: " + e + " " + e.getMessage());

					// create a new keystore
					createVSEKeyStore(_securityPath + KEYSTORE_FILE_NAME);
					
				}
				
			} // of synchronized
			
			// success create new keystore
			CorrelationHandler.getInstance().handleSystemAlarm(2228290, true, new HashMap<String, String>(0));
			// Reached only when createVSEKeyStore returned normally; an exception from it skips
			// the alarm and this message and goes straight to the outer catch.
			Logger.SYSTEM("New VSE Keystore was created.");
			
			// try to load again the new keystore
			keystore =loadNNKeyStore();
		}
		catch(Exception e){
			// Failures in creation, in the alarm or in the reload all end here, and the method
			// then returns null.
			Logger.SYSTEM("failed to create/load keystore: " + e + " " + e.getMessage());
		}

		return keystore;
	}
    
	/**
	 * loads the keystore.
	 */
	private static KeyStore loadNNKeyStore() throws Exception
	{
		// The stream is closed in finally even when load throws; a failed close is only logged, so
		// it is load's exception that propagates.
		FileInputStream fileInStream = null; 
		KeyStore store = null;
		try{
			
			fileInStream = new FileInputStream(_securityPath + KEYSTORE_FILE_NAME);

			store = KeyStore.getInstance(KeyStore.getDefaultType());

			// The keystore's integrity password is the derived machine password, so a keystore
			// file whose machine details differ from the current ones will not load.
			store.load(fileInStream, getMachinePassword().toCharArray());
		}
		finally{
			try{
				if(fileInStream != null){
					fileInStream.close();
				}
			}
			catch(IOException e){
				Logger.WARNING("failed to close input stream", e);
			}
		}
		
		return store;
	}
	
	/**
	 * Gets the Default TrustStore from the security path.
	 */
	private static KeyStore getDefaultTrustStore() throws Exception
	{
	  // Reads the cacerts in the configuration folder; init uses it to seed the vendor trust
	  // store, and loadSpecificCertificateStore uses it as a base.
	  char[] password = c_CA_KEY_STORE_PASSWORD.toCharArray();
	  FileInputStream cacerts = new FileInputStream(_defaultPath);
	  KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
	
	  store.load(cacerts,password);
	  cacerts.close();
	  return store;
	
	}
	
	/**
	 * Gets the Default TrustStore of the JRE (used on upgrade).
	 */
	private static KeyStore getPetrusTrustStore() throws Exception
	{
	  char[] password = c_CA_KEY_STORE_PASSWORD.toCharArray();
	  FileInputStream cacerts = new FileInputStream(c_CA_PUBLIC_FILE_PATH);
	  KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
	
	  store.load(cacerts,password);
	  cacerts.close();
	  return store;
	}

	/**
	 * Gets the TrustManagers taken from the TrustStore.
	 */
	public static TrustManager[] getTrustManagers(KeyStore store) throws Exception
	{
	  // Names both the SunX509 algorithm and the SunJSSE provider explicitly, so this throws when
	  // that provider is not available.
	  TrustManagerFactory tmf = TrustManagerFactory.getInstance("SunX509","SunJSSE");
	
	  tmf.init(store);
	
	  return tmf.getTrustManagers();
	}

	/**
	 * Gets the KeyManagers taken from the KeyStore.
	 */
	public static KeyManager[] getKeystoreManagers() throws Exception
	{
		// May create a new keystore as a side effect; a null result means it could neither load
		// nor create one, and that null is passed on to the caller.
		KeyStore keystore = getNNKeyStore();
		if ( keystore == null )
		{
			return null;
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");

		// The store password is also used as the key password, which works because
		// createVSEKeyStore and keystorePatch1 protect the private key entry with that same
		// machine password.
		kmf.init(keystore, getMachinePassword().toCharArray());

		return kmf.getKeyManagers();
	}
	
	/**
	 * Imports the given certificate into the the given destination TrustStore.
	 */
	public static void importCertificate(String serverId, byte[] buff,String originalTrustStore, String destTrustStore) throws Exception
	{
	  // Reads from originalTrustStore and writes to destTrustStore without involving _nnPath or
	  // the debug copy; both may be the same path, because the input is closed before the output
	  // is opened.
	  X509Certificate cert = null;
	  char[] password = c_NN_KEY_STORE_PASSWORD.toCharArray();
	  FileInputStream cacerts = new FileInputStream(originalTrustStore);
	  KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
	  store.load(cacerts,password);
	  cacerts.close();
	
	  ByteArrayInputStream stream = new ByteArrayInputStream(buff);
	  CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
	  // The certificate is parsed before the store is changed, so invalid bytes throw here and no
	  // file gets written.
	  cert= (X509Certificate)certFactory.generateCertificate(stream);
	
	  // Deleting first lets any existing entry under this alias be replaced, since
	  // setCertificateEntry refuses an alias that already holds a non-certificate entry.
	  store.deleteEntry(serverId);
	  store.setCertificateEntry(serverId,cert);
	  FileOutputStream s = new FileOutputStream(destTrustStore);
	  store.store(s,c_NN_KEY_STORE_PASSWORD.toCharArray());
	  s.close();
	}
	
	/**
	 * Imports the given certificate into the vendors TrustStore.
	 */
	public static synchronized X509Certificate importCertificate(String serverId, byte[] buff) throws Exception
	{
	  // The lock on the class keeps this read-modify-write from interleaving with
	  // deleteCertificate, where one update would otherwise overwrite the other's change.
	  X509Certificate cert = null;
	  KeyStore store = null;
	  
	  store = getNNTrustStore();
	
	  ByteArrayInputStream stream = new ByteArrayInputStream(buff);
	  CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
	  cert= (X509Certificate)certFactory.generateCertificate(stream);
	
	  store.deleteEntry(serverId);
	  store.setCertificateEntry(serverId,cert);
	  // Writes to _nnPath, and also to the debug-mode copy when one is configured.
	  saveKeyStore(store, c_NN_KEY_STORE_PASSWORD);
	
	  return cert;
	}

	/**
	 * delete the certificate entry from the store.
	 */
	public static synchronized void deleteCertificate(String serverId)
	{
	  KeyStore store = null;
	  // Every Throwable is logged and swallowed, so callers cannot tell whether the alias was
	  // actually removed.
	  try
	  {
	    store = getNNTrustStore();
	    store.deleteEntry(serverId);
	    saveKeyStore(store, c_NN_KEY_STORE_PASSWORD);
	    Logger.LOG("Certification: alias " + serverId + " was deleted successfully.");
	  }
	  catch (Throwable e)
	  {
	    Logger.ERROR("Problem in import certificate", e);
	  }
	}
	
	/**
	 * Loads the default TrustStore with the given vendor certificate added.
	 */
	public static KeyStore loadSpecificCertificateStore(String vendorId) throws Exception
	{
	  // The combined store exists only in memory; nothing is saved. If vendorId is absent from the
	  // vendor store, the plain default store is returned.
	  KeyStore nnStore = getNNTrustStore();
	  KeyStore defaultStore = getDefaultTrustStore();
	  X509Certificate cert = (X509Certificate)nnStore.getCertificate(vendorId);
	  if ( cert != null )
	  {
	  	defaultStore.setCertificateEntry(vendorId, cert);
	  }
	  
	  return defaultStore;
	}
	
	/**
	 * returns the vendor certificate from the keystore for the given vendor id.
	 */
	public static X509Certificate getVendorCertificate(String vendorId) throws Exception
	{
		KeyStore nnStore = getNNTrustStore();
		// Returns null when no entry has this alias.
		return (X509Certificate)nnStore.getCertificate(vendorId);
	}
	
	/**
	 * get the VSE certificate from the keystore.
	 */
	public static byte[] getVSECertificate() throws Exception
	{
	  KeyStore nnKeyStore = getNNKeyStore();
	  // The alias is built from the site id as it is at call time.
	  X509Certificate cert = (X509Certificate) nnKeyStore.getCertificate(getCertificateAlias());
	  
	  return cert.getEncoded();
	}

	/**
	 * Initializes the trust store paths, the security providers and the default hostname verifier.
	 */
	public static void init(String dataConfigurationPath, String dataConfPathForDebugMode) throws Exception
	{

		// These paths must be set before anything below, because saveKeyStore and getNNTrustStore
		// read them.
		_securityPath = dataConfigurationPath;
		_nnPath = _securityPath + c_NN_CA_FILE_NAME;
		_defaultPath = _securityPath + c_CA_FILE_NAME;

		if ( dataConfPathForDebugMode != null )
		{
			_nnPathDebugMode = dataConfPathForDebugMode + c_NN_CA_FILE_NAME;
	    }

	  // Points the JVM-wide trust store property at the vendor trust store; it only affects
	  // default SSL contexts that are initialised after this point.
	  System.setProperty("javax.net.ssl.trustStore",_nnPath);

	  // Security.addProvider ignores a provider whose name is already installed, so calling init
	  // again does not add duplicates.
	  Security.addProvider(new com.sun.net.ssl.internal.ssl.Provider());
	  Security.addProvider(new org.bouncycastle.jce.provider.BouncyCastleProvider());
	  if ( HandleFiles.isExists(_nnPath) == false ) // failsafe in if security file was deleted...
	  {
		KeyStore defaultKeyStore = null;
		if (_isUpgrade)
		{
		  defaultKeyStore = getPetrusTrustStore();
		}
		else
		{
		  defaultKeyStore = getDefaultTrustStore();	
		}

	    // Saves the seed store under the vendor store password, which also writes the debug-mode
	    // copy when one is set.
	    saveKeyStore(defaultKeyStore, c_NN_KEY_STORE_PASSWORD);
	    // Checks that the file really exists after a save that returned normally; a save that
	    // threw has already propagated its exception.
	    if ( HandleFiles.isExists(_nnPath) == false )
	    {
	      Exception e = new Exception();
	  	  Logger.ERROR("Could not Create the default KeyStore file", e);
	  	  throw e;
	    }
	  }

	  // the hostname check falls back to the vendor certificates of the vendors TrustStore ...
	  final HostnameVerifier defaultVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
	  // The wrapped verifier is the default in force when init runs; a host is accepted if that
	  // verifier accepts it, or otherwise if the peer's certificate is in the vendor store,
	  // whatever the hostname.
	  HostnameVerifier hv = new HostnameVerifier()
	    {

		  public boolean verify(String urlHostName, SSLSession session)
		  {
		    if ( defaultVerifier != null && defaultVerifier.verify(urlHostName, session) )
		    {
		      return true;
		    }
		    // Loads the vendor trust store from disk each time the default verifier rejects a
		    // host.
		    return isVendorCertificate(session);
		  }

	    };

	  HttpsURLConnection.setDefaultHostnameVerifier(hv);

	  // Runs on every init, but it only changes the file when the keystore still opens with the
	  // version 1 password.
	  keystorePatch1();
	}

	/**
	 * Checks whether the peer certificate of the session is stored in the vendors TrustStore.
	 */
	private static boolean isVendorCertificate(SSLSession session)
	{
	  try
	  {
	    Certificate[] peer = session.getPeerCertificates();
	    // peer[0] is the peer's own certificate, and getCertificateAlias finds an entry that
	    // matches it; any exception, such as an unverified peer, gives false.
	    return peer != null && peer.length > 0 && getNNTrustStore().getCertificateAlias(peer[0]) != null;
	  }
	  catch (Exception e)
	  {
	    return false;
	  }
	}

	/**
	 * Applies patch 1 for the keystore (put private key password to be like the keystore password).
	 */
 	private static void keystorePatch1() {

 		FileInputStream fileIn = null;
 		FileOutputStream fileOut = null;
 		KeyStore keyStore = null;

 		String keyStoreFileNameFQ = _securityPath + KEYSTORE_FILE_NAME;

 		File f = new File(keyStoreFileNameFQ);
 		// With no keystore file there is nothing to migrate; getNNKeyStore will later create one
 		// under the current password.
 		if (!f.exists()) {

 			// do nothing
 			return;
 		}

 		try {

 			fileIn = new FileInputStream(keyStoreFileNameFQ);
 			keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
 			// Succeeds only for a keystore that is still protected by the version 1 password; once
 			// the patch has been applied this load fails and the method returns.
 			keyStore.load(fileIn, getMachinePasswordVer1().toCharArray());

 			Logger.SYSTEM("Keystore patch 1 is applicable.");
 		}
 		catch(Exception e) {

 			// do nothing, patch wasn't applied
 			Logger.LOG("Keystore patch 1 seems to not be applicable. " + e.toString());

 			return;
 		}
 		finally {

 			// close keystore
 			if (fileIn != null) {

 				try {

					fileIn.close();
				}
 				catch (Exception e) {

 					Logger.ERROR("failed to close keystore input stream", e);
				}
 			}
 		}

 		try {

			// set the private key password to be like the keystore password
	 		char[] machinePassword = getMachinePassword().toCharArray();
			String certificateAlias = getCertificateAlias();
			// If no entry exists for the current site alias, getKey returns null and the entry
			// constructor throws; the catch below then leaves the file unchanged, since fileOut
			// has not been opened yet.
			PrivateKey key = (PrivateKey)keyStore.getKey(certificateAlias, getMachinePasswordVer1().toCharArray()); // get with v1 password.
			Certificate[] certificateChain = keyStore.getCertificateChain(certificateAlias);

			KeyStore.PrivateKeyEntry entry = new KeyStore.PrivateKeyEntry(key, certificateChain);
    	    keyStore.setEntry(certificateAlias, entry, new KeyStore.PasswordProtection(machinePassword));

    	    // store keystore
    	    fileOut = new FileOutputStream(keyStoreFileNameFQ);
    	    // Rewrites the file under the current password, so the version 1 load above fails on
    	    // later runs and the patch is not repeated.
    	    keyStore.store(fileOut, machinePassword);

 			Logger.SYSTEM("Keystore patch 1 applied.");
		}
 		catch (Exception e) {

 			Logger.ERROR("Failed to apply Keystore patch 1.", e);
 		}
 		finally {

 			// close keystore
 			if (fileOut != null) {

 				try {

					fileOut.close();
				}
 				catch (Exception e) {

 					Logger.ERROR("Failed to close keystore output stream", e);
				}
 			}
 		}
	}

	/**
	 * Saves the given keystore
	 */
	private static void saveKeyStore(String path, KeyStore store, String password) throws Exception
	{
	  // FileOutputStream truncates the existing file, so the keystore fully replaces what was
	  // there.
	  FileOutputStream s = new FileOutputStream(path);
	  store.store(s,password.toCharArray());
	  s.close();
	}

	/**
	 * Saves the given keystore
	 */
	private static void saveKeyStore(KeyStore store, String password) throws Exception
	{
		// Each vendor trust store write is duplicated to the debug-mode path when init configured
		// one.
		saveKeyStore(_nnPath, store, password);

		if ( _nnPathDebugMode != null )
		{
			saveKeyStore(_nnPathDebugMode, store, password);
		}
	}

	/**
	 * Returns the vendor trust store path, which stays null until init has run.
	 */
	public static String getNNKeyStorePath()
	{
		return _nnPath;
	}

	/**
	 * returns the VSE certificate alias.
	 */
	private static String getCertificateAlias()
	{
		// Reads the site id on every call; a null site id yields "VSEnull" through string
		// concatenation.
		return CERTIFICATE_ALIAS_PREFIX + ConfigurationParameters.getInstance().getSiteID();
	}

	/**
	 * returns the fingerprint of the VSE certificate.
	 */
	public static String getVSECertificateFigerprint() throws NoSuchAlgorithmException, Exception
	{
		// SHA-1 of the DER encoding, shown as colon-separated hex pairs; its 20 bytes give 40 hex
		// digits and 19 colons, and bytes 0x0A,0xFF alone would give "0a:ff".
		byte[] cert = getVSECertificate();
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(cert);
		byte[] certDigest = md.digest();

		return getHexaDecimalFormat(certDigest, ":");
	}

	/**
	 * create a new keystore file for VSE. (a new certificate and private key is generated).
	 */
	private static synchronized void createVSEKeyStore(String keystoreFileName) throws Exception{

		// generate a key pair
		KeyPairGenerator keyGenerator = KeyPairGenerator.getInstance(KEY_ALGORITHM, PROVIDER);
		// Generates an RSA key pair through the BouncyCastle instance, stores a one-year
		// self-signed certificate for it under the site alias, and protects both the entry and the
		// file with the machine password.
		keyGenerator.initialize(KEY_SIZE);

		KeyPair keyPair = keyGenerator.generateKeyPair();
		PublicKey publicKey = keyPair.getPublic();
		PrivateKey privateKey = keyPair.getPrivate();

		// create keystore
		KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
		String machinePassword = getMachinePassword();
		// Loading a null stream starts an empty in-memory keystore, which is filled below.
		keyStore.load(null, machinePassword.toCharArray());

		// generate self signed certificate
        String vseId = ConfigurationParameters.getInstance().getSiteID();

		// A chain of length one is enough because the certificate is self-signed.
		X509Certificate chain[] = new X509Certificate[1];
		X509V3CertificateGenerator certGenerator = new X509V3CertificateGenerator();
        // Used as both subject and issuer, which is what makes the certificate self-signed.
        X500Principal subjectName = new X500Principal(DN_PREFIX + vseId);

        byte[] serno = new byte[8];    
        SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
        random.setSeed(new Date().getTime());
        random.nextBytes(serno);

        // BigInteger reads the 8 bytes as signed, so a first byte of 0x80 or above gives a
        // negative value; abs makes the serial positive.
        certGenerator.setSerialNumber((new BigInteger(serno)).abs());

        GregorianCalendar calendarDate = new GregorianCalendar();

        certGenerator.setIssuerDN(subjectName);
        certGenerator.setNotBefore(calendarDate.getTime());
        // Validity runs from now to the same moment one year later.
        calendarDate.add(Calendar.YEAR, 1);
        certGenerator.setNotAfter(calendarDate.getTime());
        certGenerator.setSubjectDN(subjectName);
        certGenerator.setPublicKey(publicKey);
        certGenerator.setSignatureAlgorithm(SIGNATURE_ALGORITHM);

        certGenerator.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(keyPair.getPublic()));

        // Signing names the "BC" provider, so it needs the BouncyCastle registration done in init.
        chain[0] = certGenerator.generate(privateKey, "BC");

		// create & set a new entry in the keystore
		keyStore.setEntry(getCertificateAlias(), new KeyStore.PrivateKeyEntry(privateKey, chain), new KeyStore.PasswordProtection(machinePassword.toCharArray()));

		// save the keystore file
		saveKeyStore(keystoreFileName, keyStore, machinePassword);
	}

	/**
	 * returns the machine password.
	 */
	private static String getMachinePassword() throws Exception{

		String machinePassword = null;

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(getMachineInfoString().getBytes());

		// Lowercase hex of a 20-byte SHA-1 digest, giving 40 characters; getBytes uses the
		// platform default charset, so non-ASCII machine details could hash differently under
		// another default encoding.
		machinePassword = getHexaDecimalFormat(md.digest(), null);

		// Only reports that the password was computed; the value itself is never printed.
		if(DEBUG) System.out.println(new Date() + "GMP: computed");
		
		return machinePassword;
	}
	
	/**
	 * returns the machine password (version 1).
	 */
	private static String getMachinePasswordVer1() throws Exception{

		String machinePassword = null;

		MessageDigest md = MessageDigest.getInstance("SHA-1");
		md.update(getMachineInfoStringVer1().getBytes());

		// Same derivation as getMachinePassword but over the version 1 info string; it is read
		// only by keystorePatch1.
		machinePassword = getHexaDecimalFormat(md.digest(), null);

		if(DEBUG) System.out.println(new Date() + "GMP(v1): computed");
		
		return machinePassword;
	}
	
	/**
	 * returns the machine info string. this string if used to generate the machine password for the keystore.
	 */
	private static String getMachineInfoString(){

		// machine info string
		StringBuilder sisInfoStr = new StringBuilder();

		// get system info utility
		SystemInfo systemInfo = SystemInfoFactory.getSystemInfo();

		// general key info
		if (systemInfo.getDisplayPNPId() != null) {

			// Values are appended with no separator and in a fixed order; reordering them changes
			// the password, after which getNNKeyStore fails to load and replaces the keystore.
			sisInfoStr.append(systemInfo.getDisplayPNPId());
		}
		else {

			// A null value is skipped and only logged, so the password is still derived from the
			// remaining values.
			Logger.SYSTEM("1. machine param found to be null");
		}

		// general key info
		if (systemInfo.getVolumeSerialNumber() != null) {

			sisInfoStr.append(systemInfo.getVolumeSerialNumber());
		}
		else {

			Logger.SYSTEM("2. machine param found to be null");
		}

		// machine arch
		if (systemInfo.getOsArch() != null) {

			sisInfoStr.append(systemInfo.getOsArch());
		}
		else {

			Logger.SYSTEM("3. machine param found to be null");
		}

		// OS Name
		if (systemInfo.getOsName() != null) {

			sisInfoStr.append(systemInfo.getOsName());
		}
		else {

			Logger.SYSTEM("4. machine param found to be null");
		}

		// system manufacturer
		if (systemInfo.getSystemManufacturer() != null) {

			sisInfoStr.append(systemInfo.getSystemManufacturer());
		}
		else {

			Logger.SYSTEM("5. machine param found to be null");
		}

		// system model
		if (systemInfo.getSystemModel() != null) {

			sisInfoStr.append(systemInfo.getSystemModel());
		}
		else {

			Logger.SYSTEM("6. machine param found to be null");
		}

		// site id
		if (ConfigurationParameters.getInstance().getSiteID() != null)
		{
			// Including the site id means that changing it changes the machine password as well as
			// the alias.
			sisInfoStr.append(ConfigurationParameters.getInstance().getSiteID());
		}
		else {

			Logger.SYSTEM("7. machine param found to be null");
		}

		// Only the length is logged, never the content.
		if(DEBUG) System.out.println(new Date() + "GMIS: length " + sisInfoStr.length());
		
		return sisInfoStr.toString();
	}
	
	/**
	 * get the machine info string using info that was used in V1 machine password generation.
	 * (includes BiosVersion, HAL and MAC info).
	 */
	private static String getMachineInfoStringVer1(){

		// machine info string
		StringBuilder sisInfoStr = new StringBuilder();

		// get system info utility
		SystemInfo systemInfo = SystemInfoFactory.getSystemInfo();

		// BIOS version
		if (systemInfo.getBiosVersion() != null) {

			// Version 1 adds the BIOS version, the HAL and the MAC address; this order must stay
			// unchanged for keystorePatch1 to open keystores from before the migration.
			sisInfoStr.append(systemInfo.getBiosVersion());
		}
		else {

			Logger.SYSTEM("1. machine param found to be null");
		}

		// general key info
		if (systemInfo.getDisplayPNPId() != null) {

			sisInfoStr.append(systemInfo.getDisplayPNPId());
		}
		else {

			Logger.SYSTEM("2. machine param found to be null");
		}

		// general key info
		if (systemInfo.getVolumeSerialNumber() != null) {

			sisInfoStr.append(systemInfo.getVolumeSerialNumber());
		}
		else {

			Logger.SYSTEM("3. machine param found to be null");
		}

		// hal level
		if (systemInfo.getHardwareAbstractionLayer() != null) {

			sisInfoStr.append(systemInfo.getHardwareAbstractionLayer());
		}
		else {

			Logger.SYSTEM("4. machine param found to be null");
		}

		// MAC address
		if (systemInfo.getMac() != null) {

			sisInfoStr.append(systemInfo.getMac());
		}
		else {

			Logger.SYSTEM("5. machine param found to be null");
		}

		// machine arch
		if (systemInfo.getOsArch() != null) {

			sisInfoStr.append(systemInfo.getOsArch());
		}
		else {

			Logger.SYSTEM("6. machine param found to be null");
		}

		// OS Name
		if (systemInfo.getOsName() != null) {

			sisInfoStr.append(systemInfo.getOsName());
		}
		else {

			Logger.SYSTEM("7. machine param found to be null");
		}

		// system manufacturer
		if (systemInfo.getSystemManufacturer() != null) {

			sisInfoStr.append(systemInfo.getSystemManufacturer());
		}
		else {

			Logger.SYSTEM("8. machine param found to be null");
		}

		// system model
		if (systemInfo.getSystemModel() != null) {

			sisInfoStr.append(systemInfo.getSystemModel());
		}
		else {

			Logger.SYSTEM("9. machine param found to be null");
		}

		// site id
		if (ConfigurationParameters.getInstance().getSiteID() != null)
		{
			sisInfoStr.append(ConfigurationParameters.getInstance().getSiteID());
		}
		else {

			Logger.SYSTEM("10. machine param found to be null");
		}

		// Reports only the length of the version 1 string.
		if(DEBUG) System.out.println(new Date() + "GMIS(v1): length " + sisInfoStr.length());
		
		return sisInfoStr.toString();
	}
	
	/**
	 * get the hexadecimal representatio of the given byte array using the given delimiter.
	 */
	public static String getHexaDecimalFormat(byte digest[], String byteDelimiter) throws NoSuchAlgorithmException, Exception{

		StringBuilder sb = new StringBuilder();
		int value;
		String str;

		for(int i = 0; i < digest.length; i++) {

			// Masking turns the signed byte into 0 to 255, e.g. -1 becomes 255, which is "ff".
			value = digest[i] & 0x000000FF;

			str = Integer.toHexString(value);

			// Pads single digits so that each byte takes two characters, e.g. 10 gives "a" and
			// then "0a".
			if(str.length() == 1) str = '0' + str ;

			sb.append(str);

			// The delimiter goes only between bytes and never after the last one; a null delimiter
			// gives plain hex, and an empty array gives "".
			if ( (byteDelimiter != null) && (i < (digest.length-1)) ){

				sb.append(byteDelimiter);
			}
		}

		return sb.toString();
	}
}
