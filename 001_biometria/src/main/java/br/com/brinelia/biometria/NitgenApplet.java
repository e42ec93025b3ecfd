/*
 * Captures, encodes and matches fingerprints through the Nitgen BSP JNI SDK inside an applet, and
 * shows progress and errors in a status text area. init builds the UI, loads the SDK and opens the
 * first enumerated reader. The capture and verification methods reopen the reader first when it is
 * not marked active. The static fields bsp, codErro and isLeitorAtivado are shared by all methods:
 * codErro is set by isVerificarErroSDK after SDK calls, and getMensagemErro turns it into the text
 * written to txtStatus. destroy closes the reader and disposes the SDK object.
 */
package br.com.brinelia.biometria;

import com.nitgen.SDK.BSP.NBioBSPJNI;

import java.applet.Applet;
import java.awt.EventQueue;
import java.util.Iterator;
import java.util.Map;

import javax.swing.GroupLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.LayoutStyle;

public class NitgenApplet extends Applet {

	/**
	 * These fields are static, so instances loaded by the same class loader share the SDK object,
	 * the last error code and the reader flag; a codErro of 0 means no error.
	 */
	private static NBioBSPJNI	bsp;
	static int					codErro				= 0;
	static boolean				isLeitorAtivado		= false;

	String						msgTopo				= ".::Leitura Biométrica Nitgen::.\n\n";
	String						msgInicial			= "Clique no botão para iniciar a leitura biométrica.\n";

	private JLabel				jLabel1;
	private JPanel				jPanel1;
	private JScrollPane			jScrollPane1;
	private JTextArea			txtStatus;

	@Override
	public void init() {
		try {
			// invokeAndWait blocks init until the UI and reader setup finish on the event dispatch
			// thread; any exception thrown there arrives wrapped and is only printed.
			EventQueue.invokeAndWait(new Runnable() {
				public void run() {
					initComponents();

					// The SDK object has to be created before ativarLeitor, which dereferences bsp
					// immediately.
					carregarBiblioteca();
					ativarLeitor();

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

	public void destroy() {
		desativarLeitor();

		if (codErro != 0) {
			txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
		}

		// The SDK object is released and set to null only after the reader has been closed by ID
		// in desativarLeitor.
		if (bsp != null) {
			bsp.CloseDevice();
			bsp.dispose();
			bsp = null;
		}
	}

	public String getTemplate() {
		txtStatus.setText(msgTopo);

		// ativarLeitor reports failure only through codErro, so codErro is checked right after it
		// to stop before any capture is attempted.
		if (!isLeitorAtivado) {
			ativarLeitor();

			if (codErro != 0) {
				txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
				return null;
			}
		}

		/**
		 * Leitura de Biometria e gravação em HANDLE
		 */
		NBioBSPJNI.FIR_HANDLE hSavedFIR = bsp.new FIR_HANDLE();
		// Enroll, given a null payload, fills the handle with a registration capture. The handle
		// is disposed on every exit path below.
		bsp.Enroll(hSavedFIR, null);

		// On success isVerificarErroSDK also resets codErro to 0.
		if (isVerificarErroSDK()) {
			hSavedFIR.dispose();
			txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
			return null;
		}

		/**
		 * Convertendo o HANDLE gerado na leitura em Template
		 */
		NBioBSPJNI.FIR_TEXTENCODE TextSavedFIR = bsp.new FIR_TEXTENCODE();
		// The handle is turned into its text-encoded form, which is the string returned to the
		// caller for storage.
		bsp.GetTextFIRFromHandle(hSavedFIR, TextSavedFIR);

		if (isVerificarErroSDK()) {
			hSavedFIR.dispose();
			txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
			return null;
		}

		// The capture handle is released once its text form has been taken, and on each error above.
		hSavedFIR.dispose();
		hSavedFIR = null;

		txtStatus.setText(msgTopo + "Leitura biométrica realizada com sucesso.\n");
		return TextSavedFIR.TextFIR;
	}

	public String getBiometria() {
		txtStatus.setText(msgTopo);

		if (!isLeitorAtivado) {
			ativarLeitor();

			if (codErro != 0) {
				txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
				return null;
			}
		}

		/**
		 * Leitura de Biometria e gravação em HANDLE
		 */
		NBioBSPJNI.FIR_HANDLE hCapturedFIR = bsp.new FIR_HANDLE();
		// Unlike getTemplate, this path uses Capture and does not write a success message.
		bsp.Capture(hCapturedFIR);

		if (isVerificarErroSDK()) {
			hCapturedFIR.dispose();
			txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
			return null;
		}

		/**
		 * Convertendo o HANDLE gerado na leitura em Template
		 */
		NBioBSPJNI.FIR_TEXTENCODE TextCapturedFIR = bsp.new FIR_TEXTENCODE();
		bsp.GetTextFIRFromHandle(hCapturedFIR, TextCapturedFIR);

		if (isVerificarErroSDK()) {
			hCapturedFIR.dispose();
			txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
			return null;
		}

		hCapturedFIR.dispose();
		return TextCapturedFIR.TextFIR;

	}

	/**
	 * Compares one text template against each map value and returns the key of the first match, or
	 * null when the map is empty or nothing matches. The reader is not activated here, so bsp must
	 * already be loaded. With duplicate templates, the key that comes first in the map's iteration
	 * order wins.
	 */
	public Integer buscaBiometria(Map<Integer, String> mapaBiometrico, String biometria) {

		NBioBSPJNI.FIR_TEXTENCODE TextCapturedFIR = bsp.new FIR_TEXTENCODE();
		NBioBSPJNI.FIR_TEXTENCODE TextSavedFIR = bsp.new FIR_TEXTENCODE();

		Integer codigoBiometricoValido = null;

		/**
		 * Verificação Biométrica (1:1) contra cada registro do mapa
		 */
		Iterator<Map.Entry<Integer, String>> it = mapaBiometrico.entrySet().iterator();
		while (it.hasNext()) {

			Map.Entry<Integer, String> mapBio = it.next();

			NBioBSPJNI.INPUT_FIR CapturedFIR = bsp.new INPUT_FIR();
			NBioBSPJNI.INPUT_FIR SavedFIR = bsp.new INPUT_FIR();
			NBioBSPJNI.FIR_PAYLOAD Payload = bsp.new FIR_PAYLOAD();

			Boolean bResult = new Boolean(false);

			// Both text holders are reused across iterations, while new INPUT_FIR objects are
			// built for each entry.
			TextCapturedFIR.TextFIR = biometria;
			TextSavedFIR.TextFIR = mapBio.getValue();
			CapturedFIR.SetTextFIR(TextCapturedFIR);
			SavedFIR.SetTextFIR(TextSavedFIR);

			bsp.VerifyMatch(CapturedFIR, SavedFIR, bResult, Payload);

			if (bResult) {
				codigoBiometricoValido = mapBio.getKey();
				break;
			}
		}

		return codigoBiometricoValido;
	}

	public boolean getIsBiometriaValida(String template1) {
		txtStatus.setText(msgTopo);

		if (!isLeitorAtivado) {
			ativarLeitor();

			if (codErro != 0) {
				txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
				return false;
			}
		}

		boolean retorno = false;

		// The blank check runs after reader activation, so an empty or whitespace-only template
		// still opens the reader before false is returned.
		if ((template1 == null) || (template1.trim().equals(""))) {
			txtStatus.setText(msgTopo + "Biometria Inválida!\n");
			return false;
		}

		/**
		 * Verificação Biométrica (1:1)
		 */
		NBioBSPJNI.FIR_TEXTENCODE TextSavedFIR = bsp.new FIR_TEXTENCODE();
		NBioBSPJNI.INPUT_FIR inputFIR = bsp.new INPUT_FIR();
		NBioBSPJNI.FIR_PAYLOAD Payload = bsp.new FIR_PAYLOAD();

		Boolean bResult = new Boolean(false);

		TextSavedFIR.TextFIR = template1;
		inputFIR.SetTextFIR(TextSavedFIR);

		// Verify takes a live reading and compares it with the stored template. true is returned
		// only when no SDK error occurred and bResult is true.
		bsp.Verify(inputFIR, bResult, Payload);

		if (isVerificarErroSDK()) {
			txtStatus.setText(msgTopo + getMensagemErro(codErro) + "\n\n" + msgInicial);
			return false;
		} else if (bResult) {
			txtStatus.setText(msgTopo + "Biometria Válida!\n");
			retorno = true;
		} else {
			txtStatus.setText(msgTopo + "Biometria Inválida!\n");
			retorno = false;
		}

		return retorno;
	}

	/**
	 * Each call overwrites codErro, either with the SDK's current error code or with 0, so an
	 * earlier value is lost unless it was read first.
	 */
	public boolean isVerificarErroSDK() {
		if (bsp.IsErrorOccured()) {
			codErro = bsp.GetErrorCode();
			return true;
		} else {
			codErro = 0;
			return false;
		}
	}

	/**
	 * Returns the pending code and clears it, so a second call without new errors returns 0.
	 */
	public int getCodErro() {
		int codErroRetorno = codErro;
		codErro = 0;
		return codErroRetorno;
	}

	/**
	 * The parameter shadows the static field. Codes 515 and 516 share one message. An unlisted
	 * code such as 999 gives "Falha na captura da digital! Erro número 999.".
	 */
	public String getMensagemErro(int codErro) {
		String msgRetorno = "";
		switch (codErro) {
			case 261:
				msgRetorno = "Atenção: dispositivo biométrico não conectado!";
				break;
			case 515:
				msgRetorno = "Atenção: erro na captura da digital. Tempo esgotado!";
				break;
			case 516:
				msgRetorno = "Atenção: erro na captura da digital. Tempo esgotado!";
				break;
			case 513:
				msgRetorno = "Operação cancelada pelo usuário!";
				break;
			default:
				msgRetorno = "Falha na captura da digital! Erro número " + codErro + ".";
		}
		return msgRetorno;
	}

	public void carregarBiblioteca() {
		bsp = new NBioBSPJNI();
	}

	public void ativarLeitor() {
		/**
		 * Inicializando dispositivo biométrico
		 */
		NBioBSPJNI.DEVICE_ENUM_INFO info = bsp.new DEVICE_ENUM_INFO();
		// An enumeration error returns before DeviceCount is read, leaving the SDK code in
		// codErro.
		bsp.EnumerateDevice(info);

		if (isVerificarErroSDK()) {
			return;
		}

		if (info.DeviceCount == 0) {
			// With no readers found, 261 is stored so that getMensagemErro shows the not-connected
			// message. Otherwise only the first enumerated device is opened.
			codErro = 261;
		} else {
			bsp.OpenDevice(info.DeviceInfo[0].NameID, info.DeviceInfo[0].Instance);

			if (!isVerificarErroSDK()) {
				isLeitorAtivado = true;
			}
		}
	}

	public void desativarLeitor() {
		short device = bsp.GetOpenedDeviceID();

		// An ID of 0 is treated as no reader open, and isLeitorAtivado is left unchanged.
		if (device != 0) {
			bsp.CloseDevice(device);

			if (!isVerificarErroSDK()) {
				isLeitorAtivado = false;
			}
		}
	}

	/**
	 * Builds a white panel holding a "Status" label above a scrolling text area, centred in a
	 * BorderLayout. txtStatus must exist before any method writes status, which is why init calls
	 * this first.
	 */
	private void initComponents() {
		jPanel1 = new javax.swing.JPanel();
		jScrollPane1 = new javax.swing.JScrollPane();
		txtStatus = new javax.swing.JTextArea();
		jLabel1 = new javax.swing.JLabel();

		setLayout(new java.awt.BorderLayout());

		jPanel1.setBackground(new java.awt.Color(255, 255, 255));
		jPanel1.setPreferredSize(new java.awt.Dimension(500, 226));

		txtStatus.setColumns(20);
		txtStatus.setRows(5);
		jScrollPane1.setViewportView(txtStatus);

		jLabel1.setText("Status");

		GroupLayout jPanel1Layout = new GroupLayout(jPanel1);
		jPanel1.setLayout(jPanel1Layout);
		jPanel1Layout.setHorizontalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				jPanel1Layout
					.createSequentialGroup()
					.addContainerGap()
					.addGroup(jPanel1Layout
						.createParallelGroup(GroupLayout.Alignment.LEADING)
						.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 439, Short.MAX_VALUE)
						.addComponent(jLabel1))
					.addContainerGap()));
		jPanel1Layout.setVerticalGroup(jPanel1Layout.createParallelGroup(GroupLayout.Alignment.LEADING).addGroup(
				jPanel1Layout
					.createSequentialGroup()
					.addContainerGap()
					.addComponent(jLabel1)
					.addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
					.addComponent(jScrollPane1, GroupLayout.DEFAULT_SIZE, 263, Short.MAX_VALUE)
					.addContainerGap()));

		add(jPanel1, java.awt.BorderLayout.CENTER);

	}
}
