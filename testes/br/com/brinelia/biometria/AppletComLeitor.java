package br.com.brinelia.biometria;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;

import javax.swing.JTextArea;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * Loads the applet as the browser does, with the reader stand-in reading the file that each test
 * writes, and unloads it after each test. Compiled into each part's own tests.
 */
public abstract class AppletComLeitor {
    static final String TOPO = ".::Leitura Biométrica Nitgen::.\n\n";
    static final String INICIAL = "Clique no botão para iniciar a leitura biométrica.\n";

    @Rule
    public TemporaryFolder pasta = new TemporaryFolder();
    File leitor;
    NitgenApplet applet;

    @Before
    public void colocarLeitor() throws Exception {
        leitor = pasta.newFile("leitor");
        System.setProperty("nitgen.leitor", leitor.getPath());
    }

    @After
    public void descarregar() {
        if (applet != null) {
            applet.destroy();
            applet.getCodErro();
        }
        System.clearProperty("nitgen.leitor");
    }

    void dedo(String dedo) throws Exception {
        Files.write(leitor.toPath(), dedo.getBytes("UTF-8"));
    }

    void carregar() {
        applet = new NitgenApplet();
        applet.init();
        applet.start();
    }

    /** Enrolls the finger and gives its template. */
    String template(String dedo) throws Exception {
        dedo(dedo);
        return applet.getTemplate();
    }

    String status() {
        return achar(applet).getText();
    }

    private static JTextArea achar(Container pai) {
        for (Component filho : pai.getComponents()) {
            JTextArea area = filho instanceof JTextArea ? (JTextArea) filho
                    : filho instanceof Container ? achar((Container) filho) : null;
            if (area != null) {
                return area;
            }
        }
        return null;
    }
}
