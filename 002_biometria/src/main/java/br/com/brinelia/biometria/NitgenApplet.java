/*
 * Applet that drives a fingerprint reader through the NBioBSPJNI SDK and hands fingerprint data
 * back to its caller as text-encoded FIR strings. init builds a Swing status panel on the event
 * thread, creates the SDK object and opens the first enumerated device. getTemplate, getBiometria
 * and getIsBiometriaValida reopen the device themselves when isLeitorAtivado is false. The SDK
 * object, the last error code and the activation flag are static, so every instance in the same
 * class loader shares them. Most SDK calls are followed by isVerificarErroSDK, which stores the
 * error code in codErro; the status text and getCodErro read it from there.
 */
package br.com.brinelia.biometria;

import com.nitgen.SDK.BSP.NBioBSPJNI;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

public class NitgenApplet extends Applet {
    /**
     * Shared SDK handle, created by carregarBiblioteca. Every reader method dereferences it, so it
     * must exist before any of them runs.
     */
    private static NBioBSPJNI bsp;
    /**
     * Last SDK error code, or 0 after a call that succeeded. Each isVerificarErroSDK call
     * overwrites it, and getCodErro clears it.
     */
    static int codErro = 0;
    /**
     * Set only after OpenDevice succeeds and cleared only after CloseDevice succeeds. The capture
     * methods use it to decide whether to call ativarLeitor again.
     */
    static boolean isLeitorAtivado = false;
    String msgTopo = ".::Leitura Biométrica Nitgen::.\n\n";
    String msgInicial = "Clique no botão para iniciar a leitura biométrica.\n";

    private JLabel jLabel1;
    private JPanel jPanel1;
    private JScrollPane jScrollPane1;
    private JTextArea txtStatus;

    @Override
    public void init() {
        try {
            // invokeAndWait runs the setup on the event thread and blocks until it finishes, so
            // txtStatus exists before any later call writes to it.
            EventQueue.invokeAndWait(new Runnable() {
                public void run() {
                    initComponents();
                    // The SDK object must be created before ativarLeitor, because ativarLeitor
                    // calls methods on bsp.
                    carregarBiblioteca();
                    ativarLeitor();
                    // A failed activation does not abort init. The error is only shown, and the
                    // capture methods try to activate again later.
                    if (codErro != 0) {
                        txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
                    } else {
                        txtStatus.setText(msgTopo + msgInicial);
                    }
                }
            });
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Places the "Status" label above a scrollable text area inside a white panel, and lets the
     * panel fill the applet's centre. The text area grows with the panel because of the
     * Short.MAX_VALUE maximum sizes.
     */
    private void initComponents() {
        jPanel1 = new JPanel();
        jScrollPane1 = new JScrollPane();
        txtStatus = new JTextArea();
        jLabel1 = new JLabel();

        setLayout(new BorderLayout());

        jPanel1.setBackground(new Color(255, 255, 255));
        jPanel1.setPreferredSize(new Dimension(500, 226));

        txtStatus.setColumns(20);
        txtStatus.setRows(5);
        jScrollPane1.setViewportView(txtStatus);

        jLabel1.setText("Status");

        GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
        jPanel1.setLayout(jPanel1Layout);
        jPanel1Layout.setHorizontalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                        .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
                                        .addComponent(jLabel1))
                                .addContainerGap())
        );
        jPanel1Layout.setVerticalGroup(
                jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                        .addGroup(jPanel1Layout.createSequentialGroup()
                                .addContainerGap()
                                .addComponent(jLabel1)
                                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                .addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 263, Short.MAX_VALUE)
                                .addContainerGap())
        );

        add(jPanel1, java.awt.BorderLayout.CENTER);
    }

    /**
     * Closes the opened device first, then shows any close error, then closes and disposes the SDK
     * object.
     */
    public void destroy() {
        /* finaliza o objeto de captura da Nitgen */
        desativarLeitor();
        if (codErro != 0) {
            txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
        }
        if (bsp != null) {
            bsp.CloseDevice();
            bsp.dispose();
            // Clearing the static reference makes a later destroy skip this block.
            bsp = null;
        }
    }

    /**
     * Enrolls a finger and returns it as a text FIR. Returns null on any activation or SDK error,
     * with the message already written to the status area.
     */
    public String getTemplate() {
        txtStatus.setText(msgTopo);
        if (!isLeitorAtivado) {
            ativarLeitor();
            if (codErro != 0) {
                txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
                return null;
            }
        }
        // The native handle is disposed on every exit after this point, including both error
        // paths.
        NBioBSPJNI.FIR_HANDLE hSavedFIR = bsp.new FIR_HANDLE();
        bsp.Enroll(hSavedFIR, null);
        if (isVerificarErroSDK()) {
            hSavedFIR.dispose();
            txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
            return null;
        }
        NBioBSPJNI.FIR_TEXTENCODE textSavedFIR = bsp.new FIR_TEXTENCODE();
        // Converts the native handle into a text encoding, so the caller receives a plain String.
        bsp.GetTextFIRFromHandle(hSavedFIR, textSavedFIR);
        if (isVerificarErroSDK()) {
            hSavedFIR.dispose();
            txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
            return null;
        }
        hSavedFIR.dispose();
        hSavedFIR = null;
        txtStatus.setText(msgTopo + "Leitura biométrica realizada com sucesso.\n");
        return textSavedFIR.TextFIR;
    }

    /**
     * Works like getTemplate but uses Capture instead of Enroll. On success it leaves the status
     * showing only the header.
     */
    public String getBiometria() {
        txtStatus.setText(msgTopo);
        if (!isLeitorAtivado) {
            ativarLeitor();
            if (codErro != 0) {
                txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
                return null;
            }
        }

        NBioBSPJNI.FIR_HANDLE hSavedFIR = bsp.new FIR_HANDLE();
        bsp.Capture(hSavedFIR);
        if (isVerificarErroSDK()) {
            hSavedFIR.dispose();
            txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
            return null;
        }
        NBioBSPJNI.FIR_TEXTENCODE textSavedFIR = bsp.new FIR_TEXTENCODE();
        bsp.GetTextFIRFromHandle(hSavedFIR, textSavedFIR);
        if (isVerificarErroSDK()) {
            hSavedFIR.dispose();
            txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
            return null;
        }
        hSavedFIR.dispose();

        return textSavedFIR.TextFIR;
    }

    /**
     * Wraps both text FIRs as input FIRs and passes them to VerifyMatch. Unlike the other public
     * methods, it neither activates the reader, checks isVerificarErroSDK nor updates the status
     * area.
     */
    public boolean buscaBiometria(String biometriaSaved, String biometria) {
        NBioBSPJNI.FIR_TEXTENCODE textCapturedFIR = bsp.new FIR_TEXTENCODE();
        NBioBSPJNI.FIR_TEXTENCODE textSavedFIR = bsp.new FIR_TEXTENCODE();
        NBioBSPJNI.INPUT_FIR capturedFIR = bsp.new INPUT_FIR();
        NBioBSPJNI.INPUT_FIR storedFIR = bsp.new INPUT_FIR();
        NBioBSPJNI.FIR_PAYLOAD payload = bsp.new FIR_PAYLOAD();
        Boolean bResult = new Boolean(false);

        textCapturedFIR.TextFIR = biometria;
        textSavedFIR.TextFIR = biometriaSaved;
        capturedFIR.SetTextFIR(textCapturedFIR);
        storedFIR.SetTextFIR(textSavedFIR);

        bsp.VerifyMatch(capturedFIR,
                storedFIR,
                bResult,
                payload);

        return bResult;
    }

    /**
     * Asks the SDK to verify a live finger against the given text FIR. Returns false on activation
     * error, on blank input or on an SDK error, each with a status message.
     */
    public boolean getIsBiometriaValida(String template1) {
        txtStatus.setText(msgTopo);
        if (!isLeitorAtivado) {
            ativarLeitor();
            if (codErro != 0) {
                txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
                return false;
            }
        }

        // A null, empty or whitespace-only template such as "  " is rejected before the SDK is
        // called.
        if ((template1 == null) || (template1.trim().equals(""))) {
            txtStatus.setText(msgTopo + "Biometria Inválida!\n");
            return false;
        }

        NBioBSPJNI.FIR_TEXTENCODE textSavedFIR = bsp.new FIR_TEXTENCODE();
        NBioBSPJNI.INPUT_FIR inputFIR = bsp.new INPUT_FIR();
        NBioBSPJNI.FIR_PAYLOAD payload = bsp.new FIR_PAYLOAD();
        Boolean bResult = new Boolean(false);

        textSavedFIR.TextFIR = template1;
        inputFIR.SetTextFIR(textSavedFIR);
        bsp.Verify(inputFIR, bResult, payload);
        if (isVerificarErroSDK()) {
            txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
            return false;
        }

        if (bResult) {
            txtStatus.setText(msgTopo + "Biometria Válida!\n");
        } else {
            txtStatus.setText(msgTopo + "Biometria Inválida!\n");
        }
        return bResult;
    }

    /**
     * Reads the SDK error state after the most recent call and copies it into the shared codErro.
     * A successful call resets codErro to 0.
     */
    public boolean isVerificarErroSDK() {
        /* caso haja erro */
        if (bsp.IsErrorOccured()) {
            /* guarda o numero do erro e retorna "true" */
            codErro = bsp.GetErrorCode();
            return true;
        } else {/* se não houve erro */
            codErro = 0; /* zera o numero do erro */
            return false; /* e retorna "false" */
        }
    }

    /**
     * Read-and-clear: if codErro is 515, the first call returns 515 and a second call returns 0.
     */
    public int getCodErro() {
        int codErroRetorno = codErro;
        codErro = 0;
        return codErroRetorno;
    }

    /**
     * Codes without their own case fall to the generic text. For example, 42 gives "Falha na
     * captura da digital! Erro número 42."
     */
    public String getMensagemErro(int codErroMsg) {
        switch (codErroMsg) {
            case 513: /* erro de cancelamento */
                return "Operação cancelada pelo usuário!";
            case 261: /* erro de Leitor não conectado */
                return "Atenção: dispositivo biométrico não conectado!";
            case 515: /* erro de timeout */
            case 516:
                return "Atenção: erro na captura da digital. Tempo esgotado!";
            default:
                return "Falha na captura da digital! Erro número " + codErroMsg + ".";
        }
    }

    public void carregarBiblioteca() {
        bsp = new NBioBSPJNI();
    }

    /**
     * Opens the first reader the SDK reports. If it fails, it leaves a nonzero codErro and
     * isLeitorAtivado unchanged.
     */
    public void ativarLeitor() {
        /* cria objeto de enumeração de dispositivo */
        NBioBSPJNI.DEVICE_ENUM_INFO deviceEnumInfo = bsp.new DEVICE_ENUM_INFO();
        bsp.EnumerateDevice(deviceEnumInfo); /* enumera os dispositivos */

        if (isVerificarErroSDK()) {
            return; /* se houve erro, o código fica em codErro */
        }

        /* Verifica a quantidade de dispositivos conectados */
        // Reuses the SDK's not-connected code so getMensagemErro shows the same message for an
        // empty device list.
        if (deviceEnumInfo.DeviceCount == 0) { /* se o número de dispositivos é zero */
            codErro = 261; /* armazena o código do erro */
            return;
        }

        // With several readers connected, only index 0 is used.
        bsp.OpenDevice(deviceEnumInfo.DeviceInfo[0].NameID,
                deviceEnumInfo.DeviceInfo[0].Instance); /* abre o primeiro dispositivo encontrado */

        if (!isVerificarErroSDK()) {
            isLeitorAtivado = true;
        }
    }

    /**
     * Closes whichever device the SDK reports as open. An ID of 0 is taken to mean nothing is
     * open, and then nothing changes.
     */
    public void desativarLeitor() {
        short openedDevice = bsp.GetOpenedDeviceID();

        if (openedDevice != 0) {
            bsp.CloseDevice(openedDevice);

            if (!isVerificarErroSDK()) {
                isLeitorAtivado = false;
            }
        }
    }
}
