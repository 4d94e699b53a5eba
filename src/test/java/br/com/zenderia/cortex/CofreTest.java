/*
 * Checks that the bridge's segredo command stores, reads and deletes named values in the
 * SharedPreferences file cofre, and that what is stored is not the plain text. A KeyStore provider
 * is registered before the activity opens so that the encryption key can be created.
 */
package br.com.zenderia.cortex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.security.Security;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

/** Job 17: the vault, encrypted with a key kept in the AndroidKeyStore (a stand-in here). */
public class CofreTest extends Pagina {
    /**
     * Security.addProvider returns -1 without adding anything when a provider of the same name is
     * already installed, so repeating it before every test adds it once.
     */
    @Before
    public void instalaOKeyStore() {
        Security.addProvider(new AndroidKeyStoreProvider());
        abre();
    }

    @Test
    public void guardaLeEApaga() throws Exception {
        // Three arguments write the value, and the payload is the JSON text true.
        assertEquals("true", chama(1, "segredo", "token", "abc-123").getString("payload"));
        // The payload is JSON text, so wrapping it in an object decodes the quoted string back to
        // abc-123.
        assertEquals("abc-123", new JSONObject("{\"v\":" + chama(2, "segredo", "token").getString("payload") + "}").getString("v"));
        String guardado = activity.getSharedPreferences("cofre", Context.MODE_PRIVATE).getString("token", null);
        assertNotNull(guardado);
        // The stored entry must exist but must not contain the plain value.
        assertFalse(guardado.contains("abc-123"));
        // A name that was never stored reads back as JSON null.
        assertEquals("null", chama(3, "segredo", "nunca").getString("payload"));
        // Writing JSONObject.NULL removes the entry from the preferences rather than storing a
        // null.
        assertEquals("true", chama(4, "segredo", "token", JSONObject.NULL).getString("payload"));
        assertNull(activity.getSharedPreferences("cofre", Context.MODE_PRIVATE).getString("token", null));
        assertEquals("null", chama(5, "segredo", "token").getString("payload"));
    }
}
