// Stand-in for the device's "AndroidKeyStore": a key store kept in memory, empty at the start, under
// a security provider of that name. It holds entries as they are given and hands them back; what the
// plug-ins never ask of it is unsupported.
package device;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

public class AndroidKeyStoreProvider extends Provider
{
    /** One store for the whole device: every KeyStore.getInstance("AndroidKeyStore") sees the same entries. */
    private static final Map<String, KeyStore.Entry> ENTRIES = Collections.synchronizedMap(new HashMap<>());

    public AndroidKeyStoreProvider()
    {
        super("AndroidKeyStore", "1.0", "In-memory stand-in for the device's key store");
        put("KeyStore.AndroidKeyStore", Store.class.getName());
    }

    public static class Store extends KeyStoreSpi
    {
        /**
         * Both arguments are ignored here, while the device's AndroidKeyStore throws
         * IllegalArgumentException when given a stream or a password.
         */
        @Override
        public void engineLoad(InputStream stream, char[] password)
        {
            // The device's store needs no loading.
        }

        @Override
        public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protParam)
        {
            return ENTRIES.get(alias);
        }

        @Override
        public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protParam)
        {
            ENTRIES.put(alias, entry);
        }

        /**
         * From here every operation throws UnsupportedOperationException, whereas the device's
         * store answers containsAlias, deleteEntry, aliases, size, getKey and the certificate
         * lookups.
         */
        @Override
        public boolean engineContainsAlias(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public void engineDeleteEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public Enumeration<String> engineAliases() { throw new UnsupportedOperationException(); }

        @Override
        public int engineSize() { throw new UnsupportedOperationException(); }

        @Override
        public Key engineGetKey(String alias, char[] password) { throw new UnsupportedOperationException(); }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public Certificate engineGetCertificate(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }

        @Override
        public boolean engineIsKeyEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public boolean engineIsCertificateEntry(String alias) { throw new UnsupportedOperationException(); }

        @Override
        public String engineGetCertificateAlias(Certificate cert) { throw new UnsupportedOperationException(); }

        @Override
        public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
    }
}
