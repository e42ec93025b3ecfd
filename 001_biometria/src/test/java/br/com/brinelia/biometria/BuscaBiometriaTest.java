/*
 * Checks that buscaBiometria, given a map from codes to stored templates, gives the code of the
 * template that matches a fresh capture, and null when no template matches.
 */
package br.com.brinelia.biometria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.LinkedHashMap;
import java.util.Map;

import org.junit.Test;

public class BuscaBiometriaTest extends AppletComLeitor {
	@Test
	public void achaOCodigoDaBiometriaCapturada() throws Exception {
		carregar();
		Map<Integer, String> mapa = new LinkedHashMap<Integer, String>();
		mapa.put(1, template("A"));
		mapa.put(2, template("B"));

		// getBiometria captures whatever dedo wrote last, so finger B matches code 2 and finger C
		// matches no entry.
		dedo("B");
		assertEquals(Integer.valueOf(2), applet.buscaBiometria(mapa, applet.getBiometria()));
		dedo("C");
		assertNull(applet.buscaBiometria(mapa, applet.getBiometria()));
	}
}
