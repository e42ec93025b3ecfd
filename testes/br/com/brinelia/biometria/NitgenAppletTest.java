/*
 * Runs each public call of the applet the way the page would, using helpers inherited from
 * AppletComLeitor, then checks the returned value, the status text and the error code. Each test
 * first picks the reader's finger with dedo(...) or leaves it as is, then calls carregar() to load
 * the applet. Every status checked here starts with TOPO, and an error message is followed by a
 * blank line and INICIAL.
 */
package br.com.brinelia.biometria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** The jobs that both parts share, called as the browser and the page's script call them. */
public class NitgenAppletTest extends AppletComLeitor {
    @Test
    public void carregaComESemLeitor() throws Exception {
        dedo("A");
        carregar();
        assertEquals(TOPO + INICIAL, status());
        assertEquals(0, applet.getCodErro());
        applet.destroy();

        // Once the reader is removed, loading still completes, but it reports code 261 and puts
        // the not-connected warning before INICIAL.
        leitor.delete();
        carregar();
        assertEquals(TOPO + "Atenção: dispositivo biométrico não conectado!\n\n" + INICIAL, status());
        assertEquals(261, applet.getCodErro());
    }

    @Test
    public void cadastraDedo() throws Exception {
        carregar();
        assertTrue(template("A").length() > 0);
        assertEquals(TOPO + "Leitura biométrica realizada com sucesso.\n", status());
    }

    @Test
    public void cadastroSemDedoEsgotaOTempoEOCodigoSeLeUmaVez() throws Exception {
        carregar();
        assertNull(template(""));
        assertEquals(TOPO + "Atenção: erro na captura da digital. Tempo esgotado!\n\n" + INICIAL, status());
        assertEquals(515, applet.getCodErro());
        // Reading the code clears it, so a second read right after returns 0.
        assertEquals(0, applet.getCodErro());
    }

    @Test
    public void capturaODedoQueEstaNoLeitorOuEsgotaOTempo() throws Exception {
        carregar();
        String a = template("A");
        assertEquals(a, applet.getBiometria());
        dedo("B");
        // Each getBiometria call captures again, so changing the finger between calls changes the
        // template.
        assertNotEquals(a, applet.getBiometria());
        // With dedo(""), the capture waits until the timeout, returns null and sets code 515.
        dedo("");
        assertNull(applet.getBiometria());
        assertEquals(TOPO + "Atenção: erro na captura da digital. Tempo esgotado!\n\n" + INICIAL, status());
        assertEquals(515, applet.getCodErro());
    }

    @Test
    public void verificaOMesmoDedoEOutro() throws Exception {
        carregar();
        String a = template("A");
        assertTrue(applet.getIsBiometriaValida(a));
        assertEquals(TOPO + "Biometria Válida!\n", status());
        dedo("B");
        assertFalse(applet.getIsBiometriaValida(a));
        assertEquals(TOPO + "Biometria Inválida!\n", status());
    }

    @Test
    public void verificaTemplateEmBrancoOuQueNaoETemplate() throws Exception {
        dedo("A");
        carregar();
        // A blank template is only reported as invalid; it sets no error status.
        assertFalse(applet.getIsBiometriaValida(" "));
        assertEquals(TOPO + "Biometria Inválida!\n", status());
        assertFalse(applet.getIsBiometriaValida("não é template"));
        // The code for text that is not a template is not fixed here, so the test only checks that
        // it is nonzero and builds the expected generic message from it.
        int codigo = applet.getCodErro();
        assertNotEquals(0, codigo);
        assertEquals(TOPO + "Falha na captura da digital! Erro número " + codigo + ".\n\n" + INICIAL, status());
    }

    @Test
    public void mensagensDeErro() throws Exception {
        carregar();
        assertEquals("Atenção: dispositivo biométrico não conectado!", applet.getMensagemErro(261));
        assertEquals("Operação cancelada pelo usuário!", applet.getMensagemErro(513));
        assertEquals("Atenção: erro na captura da digital. Tempo esgotado!", applet.getMensagemErro(515));
        // Codes 515 and 516 share the timeout text; an unlisted code such as 7 falls back to the
        // generic message with its number.
        assertEquals("Atenção: erro na captura da digital. Tempo esgotado!", applet.getMensagemErro(516));
        assertEquals("Falha na captura da digital! Erro número 7.", applet.getMensagemErro(7));
    }

    @Test
    public void desativaReativaEDescarregaOLeitor() throws Exception {
        dedo("A");
        carregar();
        assertTrue(NitgenApplet.isLeitorAtivado);
        applet.desativarLeitor();
        assertFalse(NitgenApplet.isLeitorAtivado);
        applet.ativarLeitor();
        assertTrue(NitgenApplet.isLeitorAtivado);
        applet.destroy();
        applet = null;
        assertFalse(NitgenApplet.isLeitorAtivado);
        assertEquals(0, NitgenApplet.codErro);
        // bsp is a private static field, so it is read by reflection, and get(null) works because
        // the field is static.
        Field bsp = NitgenApplet.class.getDeclaredField("bsp");
        bsp.setAccessible(true);
        assertNull(bsp.get(null));
    }
}
