// Faz o papel do navegador: carrega o applet numa janela (init, start) e, ao fechá-la,
// descarrega-o (destroy). Depois, digite as chamadas do script da página, por exemplo:
//   var t = applet.getTemplate()
//   applet.getIsBiometriaValida(t)
//   applet.getMensagemErro(applet.getCodErro())
import br.com.brinelia.biometria.NitgenApplet;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

NitgenApplet applet = new NitgenApplet();
Frame janela = new Frame("NitgenApplet");
janela.add(applet);
applet.init();
applet.start();
janela.pack();
janela.setVisible(true);
janela.addWindowListener(new WindowAdapter() {
    public void windowClosing(WindowEvent e) {
        applet.destroy();
        janela.dispose();
    }
});
