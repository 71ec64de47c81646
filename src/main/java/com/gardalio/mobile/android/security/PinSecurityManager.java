/*
 * Gates access behind a recent Pin or fingerprint check and sends requests to the Pin web service.
 * One eagerly created instance records when the last successful authentication happened.
 * isWithinAuthTimeout compares that time with the configured timeout and drops the cached vault
 * key once it lapses. The authenticate methods use the Samsung fingerprint dialog when it is
 * usable: a good scan validates the stored Pin, and any failure falls back to EnterPinActivity.
 * Service requests hash the Pin with MD5, sign the guid with the injected RSA key provider and
 * post compact JSON on a background executor.
 */
package com.gardalio.mobile.android.security;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;

import com.actionbarsherlock.app.SherlockFragment;
import com.samsung.android.sdk.SsdkUnsupportedException;
import com.samsung.android.sdk.pass.Spass;
import com.samsung.android.sdk.pass.SpassFingerprint;
import com.gardalio.mobile.android.R;
import com.gardalio.mobile.android.WSApplication;
import com.gardalio.mobile.android.activity.CreatePinActivity;
import com.gardalio.mobile.android.activity.WSFragmentActivity;
import com.gardalio.mobile.android.backup.BackgroundTask;
import com.gardalio.mobile.android.backup.DeviceUtils;
import com.gardalio.mobile.android.backup.Logger;
import com.gardalio.mobile.android.bizdata.VaultKeyManager;
import com.gardalio.mobile.android.dependencyinjection.Injector;
import com.gardalio.mobile.android.fragments.PinCreateFragment;
import com.gardalio.mobile.android.webservice.ApiResponse;
import com.gardalio.mobile.android.webservice.ServerConfig;
import com.gardalio.mobile.android.webservice.ServiceRequestTask;
import com.gardalio.mobile.android.interfaces.CharsCallback;
import com.gardalio.mobile.android.interfaces.PinLauncher;
import com.gardalio.mobile.android.interfaces.ResultCallback;
import com.gardalio.mobile.android.interfaces.RsaKeyProvider;

import java.math.BigInteger;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * PinSecurityManager singleton handles the Pin based data security, using an RSA 2048 key pair to sign requests.
 * It communicates with Fingerprint API, to validate the fingerprint before presenting the EnterPin screen to the user
 */
public class PinSecurityManager  {

    /**
     * Set only by initFingerprint. It is true when the device has the fingerprint feature and at
     * least one registered finger.
     */
    private boolean fingerprintAvailable;
    private Spass spass;
    /**
     * Created only when the feature is enabled. isFingerprintUsable checks fingerprintAvailable
     * first, so this field is non-null whenever startIdentifyWithDialog is reached.
     */
    private SpassFingerprint fingerprintManager;
    private RsaKeyProvider keyManager;

    /**
     * Holds the elapsedRealtime of the last successful authentication, or Long.MAX_VALUE when
     * there is none. With MAX_VALUE, the difference in isWithinAuthTimeout is negative, so the
     * session always reads as expired.
     */
    private long authTimeMillis;
    /**
     * Built eagerly at class load, so the injector lookup and fingerprint setup run the first time
     * the class is used.
     */
    private static PinSecurityManager instance = new PinSecurityManager();

    //region Singleton Pattern Implementation
    private PinSecurityManager() {
        this.authTimeMillis = Long.MAX_VALUE;
        keyManager = Injector.getInjector().getInstance(RsaKeyProvider.class);


        // SDK and unsupported-device errors are logged and swallowed so the singleton still gets
        // built. fingerprintAvailable then stays false, because initFingerprint clears it before
        // calling the SDK.
        try {
            this.initFingerprint();
        } catch (SsdkUnsupportedException e) {
            Logger.error("Exception: SsdkUnsupportedException " + e.getMessage());
        } catch (UnsupportedOperationException e) {
            Logger.error("Fingerprint Service is not supported in the device : " + e.getMessage());
        }
    }

    public static PinSecurityManager getInstance(){
        return instance;
    }
    //endregion


    public boolean initFingerprint() throws SsdkUnsupportedException{


        //reset all fingerprint related checks
        this.fingerprintAvailable = false;

        // Can be called again to recompute availability. The Spass object is reused, but
        // initialize runs on every call.
        if( this.spass == null )
            this.spass = new Spass();

        this.spass.initialize(WSApplication.getInstance());
        this.fingerprintAvailable = spass.isFeatureEnabled(Spass.DEVICE_FINGERPRINT);

        if(this.fingerprintAvailable){
            fingerprintManager = new SpassFingerprint(WSApplication.getInstance());
            // Availability needs both the device feature and an enrolled finger. Without either,
            // false is returned and the authenticate methods go straight to the Pin screen.
            this.fingerprintAvailable = fingerprintManager.hasRegisteredFinger();
        }

        return this.fingerprintAvailable;
    }

    /**
     * Fingerprint is used only when three conditions hold: the hardware and enrolment allow it,
     * the user enabled it in the app, and SecureKeyStore holds a key. validatePin reads the stored
     * Pin from that store after a successful scan.
     */
    public boolean isFingerprintUsable(){
        return this.fingerprintAvailable &&
                WSApplication.getInstance().isFingerprintEnabled() && SecureKeyStore.hasKey();
    }

    /**
     * True only within the timeout window after the last authentication. Example: a 5-minute
     * timeout is 300000 ms; if authentication happened at 1000000, then at 1200000 the difference
     * is 200000, which is inside the window. At 1400000 the difference is 400000, so the method
     * returns false and clears the cached vault key. A negative difference, caused by the
     * sentinel, also counts as expired.
     */
    public boolean isWithinAuthTimeout(){
        long timeToCheckMillis = SystemClock.elapsedRealtime() - authTimeMillis;

        boolean isAuthenticated;
        if (((timeToCheckMillis >= 0) && (timeToCheckMillis < this.getPinTimeoutMillis()))) {
            isAuthenticated = true;
        }else{
            isAuthenticated = false;
        }

        if( !isAuthenticated ){

            this.clearSession(); // Drop the cached vault key when the Pin expires
        }

        return isAuthenticated;
    }

    /**
     * Returns true only when the network is up and the session is still inside the timeout.
     * Otherwise it returns false and either shows the no-internet dialog or starts authentication.
     * The authentication answer reaches the fragment's onActivityResult with requestCode later, so
     * callers must wait for it instead of proceeding.
     */
    public boolean checkPinForFragment(Fragment f, final int requestCode){

        boolean isAuthenticated = false;
        if(!WSApplication.getInstance().isNetworkAvailable()){
            WSApplication.getInstance().showNoInternetDialog(f.getActivity());
        }
        else{
            if(!this.isWithinAuthTimeout())
                this.authenticateFragment(f, requestCode);
            else
                isAuthenticated = true;
        }

        return isAuthenticated;
    }

    public void authenticateFragment(Fragment f, final int requestCode){

        // The network is checked first because a successful fingerprint scan ends in a GetKey web
        // request.
        if(!WSApplication.getInstance().isNetworkAvailable()){
            WSApplication.getInstance().showNoInternetDialog(f.getActivity());
        }
        else{
            // This launcher serves two roles: the direct path when fingerprint is unusable, and
            // the fallback FragmentPinChallenge runs after a failed scan or failed validation.
            PinLauncher pinLauncher = new FragmentWantPinLauncher(this, f, requestCode);  // Callback

            if (this.isFingerprintUsable())
                fingerprintManager.startIdentifyWithDialog(f.getActivity(), new FragmentPinChallenge(this, f, requestCode, pinLauncher), false);
            else
                pinLauncher.launch();

        }
    }

    /**
     * Activity counterpart of authenticateFragment. Fingerprint outcomes go through
     * WSActivity.handleActivityResult, and the challenge classes cast to WSActivity, so the
     * activity passed in must be one.
     */
    public void authenticateActivity(Activity a, final int requestCode){

        if(!WSApplication.getInstance().isNetworkAvailable()){
            WSApplication.getInstance().showNoInternetDialog(a);
        }
        else{

            PinLauncher pinLauncher = new ActivityWantPinLauncher(this, a, requestCode); // Callback

            if (this.isFingerprintUsable())
                fingerprintManager.startIdentifyWithDialog(a, new ActivityPinChallenge(this, a, requestCode, pinLauncher), false);
            else
                pinLauncher.launch();

        }
    }


    /**
     * Same flow as authenticateFragment, but built from FragmentPinLauncher and
     * FragmentPinVerifier. As written, these launch the same Intent and report results the same
     * way.
     */
    public void reauthenticateFragment(Fragment f, int requestCode){

        if(!WSApplication.getInstance().isNetworkAvailable()){
            WSApplication.getInstance().showNoInternetDialog(f.getActivity());
        }
        else{
            PinLauncher pinLauncher = new FragmentPinLauncher(this, f, requestCode); // Callback

            if (this.isFingerprintUsable())
                fingerprintManager.startIdentifyWithDialog(f.getActivity(), new FragmentPinVerifier(this, f, requestCode, pinLauncher), false);
            else
                pinLauncher.launch();

        }
    }

    /**
     * Pass -1 as intentFlags to start CreatePinActivity with no extra flags; any other value is
     * added to the Intent.
     */
    public void openCreatePin(Activity activity, int intentFlags){
        Intent i = new Intent(WSApplication.getInstance().getApplicationContext(), CreatePinActivity.class);
        if( intentFlags != -1 )
            i.addFlags(intentFlags);
        activity.startActivity(i);

    }

    /**
     * Requires the network. It swaps the given fragment for a PinCreateFragment built from the
     * Pin, under the tag "PinCreateFragmentTag". The swap is animated on phones and plain on
     * tablets. The host activity must be a WSFragmentActivity because of the casts.
     */
    public void createPin(SherlockFragment f, char[] pin) {
        if(!WSApplication.getInstance().isNetworkAvailable()){
            WSApplication.getInstance().showNoInternetDialog(f.getActivity());
        }
        else{
            PinCreateFragment pinCreateFragment = PinCreateFragment.newInstance(true, pin);
            if(!DeviceUtils.isTablet(f.getActivity().getApplicationContext())){
                ((WSFragmentActivity) f.getSherlockActivity()).replaceFragmentAnimated(f, pinCreateFragment, "PinCreateFragmentTag");
            }else{
                ((WSFragmentActivity)f.getSherlockActivity()).replaceFragment(f, pinCreateFragment, "PinCreateFragmentTag");
            }
        }
    }

    public void generateKeyPair(){
        // Delegates to the injected key provider with a 2048-bit key size.
        keyManager.generateKeyPair(2048);
    }

    //region Getters and Delegates
    public void validatePin(Activity a, final CharsCallback listener){

        // Reads the Pin kept in SecureKeyStore under "sec_key_pin" and sends its hash to the
        // GetKey service. KeyStoreResultHandler receives the response along with the same Pin and
        // the caller's listener. The challenge listeners cast the listener's pin argument to
        // char[].
        final WSApplication app = WSApplication.getInstance();
        final String message = app.getString(R.string.validating_pin);
        final char[] pin = SecureKeyStore.loadDecrypted("sec_key_pin");

        // getInstance returns this same singleton, so this is a plain call on the current object.
        PinSecurityManager.getInstance().requestGetKey(
                a, message, app.getTokenGuid(), pin,
                new KeyStoreResultHandler( this, listener, pin ));
    }
    //endregion


    //region Service Requests
    public void requestCreatePin(final Activity a, final String message, final String guid, final char[] pin, final ResultCallback<ApiResponse> callback){

        // Build request URL
        final String URL = ServerConfig.getInstance().resolveUrl( R.string.url_wservice_pin_createpin, true );

        // Expected Client request Body (compact JSON)
        //   {
        //      "Guid": "<guid>",
        //      "PIN": "<pin hash>",
        //      "PublicKey": "<RSAKeyValue><Modulus>...</Modulus><Exponent>...</Exponent></RSAKeyValue>"
        //    }

        final String requestBody = String.format(
                "{\"Guid\":\"%s\",\"PIN\":\"%s\",\"PublicKey\":\"%s\"}",
                guid, hashPin(pin), keyManager.getPublicKeyXml() );

        // String.format inserts the guid, hash and key XML verbatim, without JSON escaping. A null
        // hash or null key XML becomes the text "null".
        postRequest( a, message, requestBody, URL, callback );
    }

    /**
     * Uses the same body shape as requestChangePin, minus the new Pin. The signature covers the
     * guid's bytes in the platform default charset, as returned by keyManager.sign.
     */
    public void requestGetKey(final Activity a, final String message, final String guid, final char[] pin, final ResultCallback<ApiResponse> callback){

        // Build request URL
        final String URL = ServerConfig.getInstance().resolveUrl( R.string.url_wservice_pin_getkey, true );

        // Expected Client request Body (compact JSON)
        //   {
        //      "Guid": "<guid>",
        //      "Sign": "<signature>",
        //      "pin": "<pin hash>"
        //    }

        final String pinHash = hashPin(pin);

        // If sign or hashPin returns null, String.format writes the text "null" into the JSON.
        final String requestBody = String.format(
                "{\"Guid\":\"%s\",\"Sign\":\"%s\",\"pin\":\"%s\"}",
                guid, keyManager.sign(guid.getBytes()), pinHash );

        postRequest( a, message, requestBody, URL, callback );
    }

    /**
     * Both Pins are hashed the same way as in the other requests, and the guid signature matches
     * the one GetKey sends.
     */
    public void requestChangePin(final Activity a, final String message, final String guid, final char[] currentPin, final char[] newPin, final ResultCallback<ApiResponse> callback){

        // Build request URL
        final String URL = ServerConfig.getInstance().resolveUrl( R.string.url_wservice_pin_changepin, true );

        // Expected Client request Body (compact JSON)
        //   {
        //      "Guid": "<guid>",
        //      "Sign": "<signature>",
        //      "OldPIN": "<old pin hash>",
        //      "NewPIN": "<new pin hash>"
        //    }

        final String currentPinHash = hashPin(currentPin);
        final String newPinHash = hashPin(newPin);

        final String requestBody = String.format(
                "{\"Guid\":\"%s\",\"Sign\":\"%s\",\"OldPIN\":\"%s\",\"NewPIN\":\"%s\"}",
                guid, keyManager.sign(guid.getBytes()), currentPinHash, newPinHash );

        postRequest( a, message, requestBody, URL, callback );
    }

    // MD5 hash of the pin as a hex string
    private String hashPin( char[] rawPin){

        // Result is the hex text of the MD5 digest, or null if the MD5 algorithm is unavailable.
        String returnVal = null;
        try {
            MessageDigest md=MessageDigest.getInstance("MD5");

            md.reset();
            md.update( encodePin( rawPin ) );
            byte[] byteData = md.digest();

            // Signum 1 makes the digest read as a positive number, so toString(16) produces no
            // minus sign.
            BigInteger bigInt = new BigInteger(1,byteData);
            String mdStr = bigInt.toString(16);
            Logger.debug("PinHash", "pin hash computed");

            returnVal = mdStr;
        } catch (NoSuchAlgorithmException e) {
            returnVal = null;
        }

        return returnVal;
    }

    private static byte[] encodePin(char[] pin) {
        // Encodes the characters to UTF-8 through a CharBuffer, without building an intermediate
        // String of the Pin. A null Pin gives null.
        return pin == null ? null : Charset.forName("UTF-8").encode(CharBuffer.wrap(pin)).array();
    }
    //endregion

    private void postRequest(Activity a, final String message, final String requestBody, final String URL, final ResultCallback<ApiResponse> callback) {

        // Each request gets its own task, bound to the activity. A null message leaves the loading
        // message unset.
        ServiceRequestTask<ApiResponse> t = new ServiceRequestTask<ApiResponse>(a, ApiResponse.class);
        if( message != null ) {
            t.setLoadingMessage(message);
        }
        t.setRequestBody(requestBody);

        t.setCallback(callback);

        // Runs on the shared BackgroundTask executor, with the URL as the single task parameter.
        // The callback set above receives the ApiResponse.
        t.executeOnExecutor(BackgroundTask.executor, URL);
    }

    /**
     * With true, the current time is stamped and the vault is unlocked with id; saveAuthSession
     * creates the vault first when no vault test data exists. With false, the time is reset to the
     * sentinel and the cached key is cleared immediately.
     */
    public void setAuthenticated( boolean isAuthenticated, String id ) {
        if( isAuthenticated ) {
        	this.authTimeMillis = SystemClock.elapsedRealtime();
        	saveAuthSession( id );
        	
        } else {
        	this.authTimeMillis = Long.MAX_VALUE;
        	this.clearSession();
        }
    }

    /**
     *
     * @return the pincode updated timeout delay in milliseconds.
     */
    private long getPinTimeoutMillis() {
    	int delay = WSApplication.getInstance().getPinTimeoutDelay();
    	// The stored delay is an index into pin_timeout_values, whose entries are minutes. For
    	// example, a value of 15 at that index gives 15 * 60 * 1000 = 900000 ms. An index outside
    	// the array throws ArrayIndexOutOfBoundsException.
    	int delayMins = WSApplication.getInstance().getApplicationContext().getResources().getIntArray(R.array.pin_timeout_values)[ delay ];
        return delayMins * 60 * 1000;
    }

    private void saveAuthSession(String id) {
    	if( !VaultKeyManager.hasVaultTestData() )
    		VaultKeyManager.createVault( id );
        VaultKeyManager.unlock( id );
	}

    public byte[] getSessionData() {
        // Returns whatever key VaultKeyManager has cached. It is cleared by an expired
        // isWithinAuthTimeout check or by setAuthenticated(false).
        return VaultKeyManager.getCachedKey();
    }

    public void expireAuth() {
        // Only resets the timestamp. The cached vault key stays until the next isWithinAuthTimeout
        // call clears it.
        authTimeMillis = Long.MAX_VALUE;
    }

    /**
     * Clears the cached vault key of the session
     */
    private void clearSession() {
        VaultKeyManager.clearCachedKey();
    }
}
