/*
 * Checks the two-template form of buscaBiometria: it is true for two templates enrolled from the
 * same finger and false for templates of different fingers.
 */
package br.com.brinelia.biometria;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class BuscaBiometriaTest extends AppletComLeitor {
    @Test
    public void comparaGuardadaECapturada() throws Exception {
        carregar();
        String a = template("A");
        String b = template("B");
        assertTrue(applet.buscaBiometria(a, template("A")));
        assertFalse(applet.buscaBiometria(a, b));
    }
}
