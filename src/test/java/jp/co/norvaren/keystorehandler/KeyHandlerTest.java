/*
 * Tests KeyHandler's keys against the in-memory AndroidKeyStore provider and the game's "pqdata"
 * shared preferences. Each test clears KeyHandler's kept context, installs the key store if
 * missing and then starts the game, so the handler sees this test's application. The tests cover
 * four cases: repeated GetKey calls, the RequestKey and GetRequestedKey pair polled across
 * threads, RemoveKey, and reading a key found RSA-encrypted under "pqskey" with the "pqalias" key
 * pair.
 */
package jp.co.norvaren.keystorehandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import jp.co.norvaren.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.Certificate;

import javax.crypto.Cipher;

@RunWith(RobolectricTestRunner.class)
public class KeyHandlerTest
{
    private Context m_Game;

    @Before
    public void setUp() throws Exception
    {
        // KeyHandler keeps the first game's context, which an earlier test's application may be.
        ReflectionHelpers.setStaticField(KeyHandler.class, "s_Context", null);
        // Entries of that key store live in a static map, so an entry set by one test, such as
        // pqalias, stays for the tests run after it.
        Device.installKeyStore();
        m_Game = Device.startGame();
    }

    private SharedPreferences preferences()
    {
        return m_Game.getSharedPreferences("pqdata", Context.MODE_PRIVATE);
    }

    @Test
    public void getKeyGivesTheSameKeyKeptEncrypted() throws Exception
    {
        String key = KeyHandler.GetKey("base");

        // The key is 16 characters and comes back unchanged; pqskey3 also holds a 16-character
        // value.
        assertEquals(16, key.length());
        assertEquals(key, KeyHandler.GetKey("base"));
        assertEquals(16, preferences().getString("pqskey3", "").length());
        // key is the default, so a missing pqskey2 fails here as well: pqskey2 must exist and
        // differ from the key.
        assertNotEquals(key, preferences().getString("pqskey2", key));
    }

    @Test
    public void requestedKeyComesOnceThenEmpty() throws Exception
    {
        String key = KeyHandler.GetKey("base");

        // The answer is polled up to 100 times, 20 ms apart; an empty string means it is not ready
        // yet.
        KeyHandler.RequestKey("base");
        String polled = "";
        for (int frame = 0; frame < 100 && polled.isEmpty(); frame++)
        {
            Thread.sleep(20);
            polled = KeyHandler.GetRequestedKey("base");
        }

        assertEquals(key, polled);
        // A requested key is handed out once; after that the same name gives an empty string
        // again.
        assertEquals("", KeyHandler.GetRequestedKey("base"));
    }

    @Test
    public void removeKeyMakesTheNextKeyNew() throws Exception
    {
        String key = KeyHandler.GetKey("base");

        KeyHandler.RemoveKey();

        // After RemoveKey the next GetKey makes a different key.
        assertNotEquals(key, KeyHandler.GetKey("base"));
    }

    @Test
    public void oldVersionKeyIsMigrated() throws Exception
    {
        // Sets up what GetKey reads under pqskey: an RSA pair under alias pqalias in the key
        // store, and the 16-character key encrypted with the pair's public key using PKCS#1
        // padding, stored in Base64.
        KeyPair pair = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.setEntry("pqalias", new KeyStore.PrivateKeyEntry(pair.getPrivate(), new Certificate[]{certificate(pair.getPublic())}), null);
        Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        cipher.init(Cipher.ENCRYPT_MODE, pair.getPublic());
        preferences().edit().putString("pqskey", Base64.encodeToString(cipher.doFinal("OldVersionKey001".getBytes()), Base64.DEFAULT)).commit();

        assertEquals("OldVersionKey001", KeyHandler.GetKey("base"));
        assertEquals(16, preferences().getString("pqskey3", "").length());
        // With pqskey gone the same key still comes back, so it is read from what the first GetKey
        // stored.
        preferences().edit().remove("pqskey").commit();
        assertEquals("OldVersionKey001", KeyHandler.GetKey("base"));
    }

    /** PrivateKeyEntry only asks the chain for a public key of the same algorithm. */
    private static Certificate certificate(PublicKey publicKey)
    {
        // Both verify methods accept anything, and getEncoded gives only the public key's
        // encoding; the in-memory store just keeps the entry.
        return new Certificate("X.509")
        {
            @Override
            public byte[] getEncoded()
            {
                return publicKey.getEncoded();
            }

            @Override
            public void verify(PublicKey key)
            {
            }

            @Override
            public void verify(PublicKey key, String sigProvider)
            {
            }

            @Override
            public String toString()
            {
                return "test certificate";
            }

            @Override
            public PublicKey getPublicKey()
            {
                return publicKey;
            }
        };
    }
}
