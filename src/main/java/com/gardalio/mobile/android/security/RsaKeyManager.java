/*
 * Keeps the device RSA key pair used to sign Pin service requests and to publish the public key.
 * generateKeyPair creates a pair only when the private or public key is missing from the database.
 * It stores both keys as Base64 text, plus an XML RSAKeyValue form of the public key, and caches
 * the key objects. Later calls load lazily: sign parses the private key when it is not in memory,
 * and getPublicKeyXml parses both keys to rebuild the XML when it is not cached. All three values
 * live under DataType.OTHER with fixed names.
 */
package com.gardalio.mobile.android.security;

import android.util.Base64;

import com.gardalio.mobile.android.bizdata.DataType;
import com.gardalio.mobile.android.database.BinaryDataObject;
import com.gardalio.mobile.android.database.DataObject;
import com.gardalio.mobile.android.database.DatabaseAccessObject;
import com.gardalio.mobile.android.interfaces.DatabaseAccessInterface;
import com.gardalio.mobile.android.interfaces.RsaKeyProvider;

import java.io.StringWriter;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class RsaKeyManager implements RsaKeyProvider {

    private KeyPairGenerator keyPairGenerator;
    private KeyPair keyPair;
    private PrivateKey privateKey;
    private PublicKey publicKey ;
    /**
     * XML form of the public key. It is filled by generateKeyPair or by the first getPublicKeyXml
     * call. The copy stored under dotNetKeyDbKeyName is never read back by this class.
     */
    private String dotNetKeyXml;
    private Signature signature;

    /**
     * Database names for the three stored values. Changing them loses access to keys already saved
     * on the device.
     */
    private final String privateKeyDbKeyName="RsaPrivateKeyDbKey";
    private final String publicKeyDbKeyName="RsaPublicKeyDbKey";
    private final String dotNetKeyDbKeyName="RsaDotNetDbKey";

    public RsaKeyManager(){
        try {
            signature = Signature.getInstance("SHA1withRSA");
        } catch (NoSuchAlgorithmException e){
            System.out.println(""+e.getMessage());
        }
    }

    /**
     * Does nothing when both stored keys exist, so an existing pair survives restarts and repeated
     * calls. numBits matters only when a new pair is generated. A missing XML entry alone does not
     * trigger generation.
     */
    @Override
    public void generateKeyPair(int numBits) {

        boolean hasValidKeyStore = true;

        DatabaseAccessInterface<DataObject> da = DatabaseAccessObject.getInstance();
        BinaryDataObject privKey = da.getDataObject(DataType.OTHER, privateKeyDbKeyName, BinaryDataObject.class);
        BinaryDataObject pubKey = da.getDataObject(DataType.OTHER, publicKeyDbKeyName, BinaryDataObject.class);
        // Both halves must be present. If either is missing, a full regeneration replaces the
        // other one as well.
        if(privKey !=null && pubKey !=null ) {
            hasValidKeyStore = true;
        }else{
            hasValidKeyStore = false;
        }

        if( !hasValidKeyStore ) {
            try {
                System.out.println("Generating Keys");
                keyPairGenerator = KeyPairGenerator.getInstance("RSA");
                keyPairGenerator.initialize(numBits);
                keyPair = keyPairGenerator.genKeyPair();
                privateKey = keyPair.getPrivate();
                publicKey = keyPair.getPublic();

                // getEncoded yields PKCS#8 bytes for the private key and X.509 bytes for the
                // public key. These are the formats parsePrivateKey and parseKeyPair decode.
                byte[] privateKeyBytes = privateKey.getEncoded();
                byte[] publicKeyBytes = publicKey.getEncoded();

                // Remove the old Key-Pair
                removeStoredKeys();

                // === Base64 encode and store the key-pair
                String b64PrivateKeyBytes = Base64Util.encode( privateKeyBytes, Base64.NO_WRAP);
                String b64PublicKeyBytes = Base64Util.encode(publicKeyBytes, Base64.NO_WRAP);

                // Keys are stored as the bytes of their Base64 text, so loading them takes new
                // String followed by a Base64 decode.
                storeKey( b64PrivateKeyBytes.getBytes(), privateKeyDbKeyName );

                storeKey( b64PublicKeyBytes.getBytes(), publicKeyDbKeyName );

                // === Generate .Net Key
                dotNetKeyXml = toRsaXmlString( (RSAPublicKey) publicKey);


                storeKey( dotNetKeyXml.getBytes(), dotNetKeyDbKeyName);

            } catch (NoSuchAlgorithmException e){
                System.out.println("No such algorithm. Please check the JDK version." + e.getCause());
            } catch (ParserConfigurationException e) {
                // XML failures happen after the Base64 keys are stored, so they leave the pair in
                // place but without the XML entry.
                System.out.println(e);
            } catch (TransformerException e) {
                System.out.println(e);
            }

        }
    }

    /**
     * Returns the cached XML, or builds it from the stored pair on first use. If building fails,
     * the field stays null, the method returns null, and the next call tries again.
     */
    @Override
    public String getPublicKeyXml() {
        // Build the .Net xml from the stored key pair when it is not cached yet
        if( dotNetKeyXml == null ) {
            parseKeyPair();
            try {
                dotNetKeyXml = toRsaXmlString( (RSAPublicKey) publicKey);
            } catch (ParserConfigurationException e) {
                e.printStackTrace();
            } catch (TransformerException e) {
                e.printStackTrace();
            }
        }

        return dotNetKeyXml;
    }

    /**
     * Returns the SHA1withRSA signature in Base64 without line wraps, or null on any failure. The
     * private key is loaded from storage only while the field is null. A new Signature object is
     * created on every call.
     */
    @Override
    public String sign(byte[] plainText) {
        String encodeSignature=null;

        if(privateKey==null){
            parsePrivateKey(); //privatekey instance variable gets set from this call
        }

        try {
            Signature signature = Signature.getInstance("SHA1withRSA");
            signature.initSign(privateKey);
            signature.update(plainText);
            byte[] sigBytes = signature.sign();

            encodeSignature = Base64Util.encode(sigBytes, Base64.NO_WRAP);

            // An empty encoding is treated like a failure and falls through to return null.
            if(encodeSignature!=null && encodeSignature.length() > 0 ){
                return(encodeSignature);
            }
        } catch (java.security.NoSuchAlgorithmException e){
            System.out.println(e);
        } catch (InvalidKeyException e){
            System.out.println("Invalid Key file.Please check the key file path" + e.getCause());
        } catch (SignatureException e) {
            System.out.println(e);
        } catch (Exception e){
            return null;
        }

        return null;
    }

    /**
     * Removes each of the three entries only if it currently exists.
     */
    public void removeStoredKeys() {
        DatabaseAccessInterface<DataObject> da = DatabaseAccessObject.getInstance();
        BinaryDataObject privKey = da.getDataObject( DataType.OTHER, privateKeyDbKeyName, BinaryDataObject.class);
        BinaryDataObject pubKey = da.getDataObject( DataType.OTHER, publicKeyDbKeyName, BinaryDataObject.class);
        BinaryDataObject dotNetKey = da.getDataObject( DataType.OTHER, dotNetKeyDbKeyName, BinaryDataObject.class);

        if( privKey != null ) {
            da.removeDataObject(DataType.OTHER, privateKeyDbKeyName);
        }
        if( pubKey != null ) {
            da.removeDataObject(DataType.OTHER, publicKeyDbKeyName);
        }
        if( dotNetKey != null ) {
            da.removeDataObject(DataType.OTHER, dotNetKeyDbKeyName);
        }
    }

    //region Private helpers
    private Document buildRsaKeyXml( RSAPublicKey k
    ) throws ParserConfigurationException {

        // Builds an RSAKeyValue element with Base64 Modulus and Exponent children, the form
        // requestCreatePin sends as PublicKey.
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        DocumentBuilder db = dbf.newDocumentBuilder();
        Document returnDoc = db.newDocument();

        String byteStr;
        byte[] byteVal;

        // You should build this xml string:
        //        <RSAKeyValue>
        //        <Modulus>...</Modulus>
        //        <Exponent>...</Exponent>
        //        </RSAKeyValue>
        Element keyValue = returnDoc.createElement("RSAKeyValue");
        returnDoc.appendChild(keyValue);
        Element elemModulus = returnDoc.createElement("Modulus");
        keyValue.appendChild(elemModulus);


        // [0] Remove front padding if present
        byteVal = k.getModulus().toByteArray();
        // toByteArray adds a 0 sign byte when the top bit is set. A 2048-bit modulus therefore
        // comes out as 257 bytes and is reduced to 256 here.
        byteVal = stripLeadingZeros(byteVal);

        byteStr = Base64Util.encode( byteVal, Base64.NO_WRAP);
        elemModulus.appendChild(returnDoc.createTextNode(byteStr));
        Element elemExponent = returnDoc.createElement("Exponent");
        keyValue.appendChild(elemExponent);
        // The exponent keeps its toByteArray form. For example, 65537 is the three bytes 01 00 01,
        // which encode as "AQAB".
        byteVal = k.getPublicExponent().toByteArray();
        byteStr = Base64Util.encode(byteVal, Base64.NO_WRAP);
        elemExponent.appendChild(returnDoc.createTextNode(byteStr));

        return returnDoc;
    }

    private String toRsaXmlString( RSAPublicKey k
    ) throws ParserConfigurationException, TransformerException {

        Document doc = buildRsaKeyXml( k );

        // XML String Output
        Transformer t = TransformerFactory.newInstance().newTransformer();
        // Omitting the XML declaration leaves just the RSAKeyValue element, ready to embed in a
        // JSON string.
        t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter sw = new StringWriter();
        t.transform(new DOMSource( doc ), new StreamResult(sw));

        return sw.getBuffer().toString();
    }

    /**
     * Example: {0, 0, 5, 0} sets lastZero to 1, so two leading zeros are dropped and the result is
     * {5, 0}. Only leading zeros are removed. An all-zero input gives an empty array.
     */
    private byte[] stripLeadingZeros(byte[] bytes){
        int lastZero = -1;

        for( int i = 0; i < bytes.length; i++ ){
            if( bytes[i] == 0 )
                lastZero = i; // Keep updating the leading zero's length until there are no leading zeros
            else
                break;
        }

        int numLeadingZeros = lastZero + 1;
        byte[] result = new byte[bytes.length - numLeadingZeros];
        System.arraycopy(bytes, numLeadingZeros, result, 0, result.length);

        return result;
    }

    private boolean storeKey( byte[] data, String keyString ) {

        Date modDate = new Date();
        // Each entry is stamped with the current time. The insert result is returned, though
        // callers in this class ignore it.
        BinaryDataObject keyBdo = new BinaryDataObject(data, modDate);

        return DatabaseAccessObject.getInstance().insertDataObject(DataType.OTHER, keyString, keyBdo);
    }

    private byte[] loadKey( String keyString ) {
        // Fetch the stored binary data object
        BinaryDataObject keyBdo = DatabaseAccessObject.getInstance().getDataObject(DataType.OTHER, keyString, BinaryDataObject.class);
        // Returns null when nothing is stored under that name.
        return (keyBdo != null)? keyBdo.getContent() : null;
    }

    private byte[] loadPrivateKeyBytes() {
        return loadKey(privateKeyDbKeyName);
    }

    private byte[] loadPublicKeyBytes() {
        return loadKey(publicKeyDbKeyName);
    }


    /**
     * Decodes the stored Base64 text as a PKCS#8 private key and assigns it to privateKey. On a
     * spec or algorithm error it only prints, leaving privateKey unchanged.
     */
    private void parsePrivateKey(){
        try{
            byte[] privateKeyBytes = Base64Util.decode(new String(loadPrivateKeyBytes()), Base64.NO_WRAP);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);

            privateKey = keyFactory.generatePrivate(privateKeySpec);

        }  catch (java.security.spec.InvalidKeySpecException e){
            System.out.println("Invalid Key Specs. Not valid Key files." + e.getCause());
        } catch (java.security.NoSuchAlgorithmException e){
            System.out.println("There is no such algorithm. Please check the JDK ver." + e.getCause());
        }
    }


    /**
     * Loads both halves, decoding the public key with an X.509 spec. privateKey is assigned before
     * publicKey, so if the public key fails to parse, the private key has still been refreshed.
     */
    private void parseKeyPair(){
        try{
            byte[] privateKeyBytes = Base64Util.decode(new String(loadPrivateKeyBytes()), Base64.NO_WRAP);
            byte[] publicKeyBytes = Base64Util.decode(new String(loadPublicKeyBytes()), Base64.NO_WRAP);

            KeyFactory keyFactory = KeyFactory.getInstance("RSA");

            PKCS8EncodedKeySpec privateKeySpec = new PKCS8EncodedKeySpec(privateKeyBytes);
            X509EncodedKeySpec publicKeySpec = new X509EncodedKeySpec(publicKeyBytes);

            privateKey = keyFactory.generatePrivate(privateKeySpec);
            publicKey = keyFactory.generatePublic(publicKeySpec);

        }  catch (java.security.spec.InvalidKeySpecException e){
            System.out.println("Invalid Key Specs. Not valid Key files." + e.getCause());
        } catch (java.security.NoSuchAlgorithmException e){
            System.out.println("There is no such algorithm. Please check the JDK ver." + e.getCause());
        }
    }



    //endregion


}
