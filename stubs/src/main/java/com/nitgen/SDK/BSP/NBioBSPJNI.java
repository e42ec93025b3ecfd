/*
 * Stand-in for the Nitgen NBioBSP SDK and its fingerprint reader, a device that can't be had here.
 * It holds only the members that NitgenApplet calls.
 *
 * The reader is the file named by the system property nitgen.leitor. No property or no such file:
 * no reader is connected. An empty file: a reader with no finger on it, so a capture times out
 * (515). Otherwise the file's bytes are the finger on the reader, read afresh at each capture. The
 * text form of a finger is PREFIXO followed by its bytes in Base64; any other text is a template
 * error (ERRO_FIR_INVALIDO).
 */
package com.nitgen.SDK.BSP;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import sun.misc.Unsafe;

public class NBioBSPJNI {
    static final int ERRO_NAO_CONECTADO = 261;
    static final int ERRO_TEMPO_ESGOTADO = 515;
    static final int ERRO_FIR_INVALIDO = 1;
    static final short LEITOR = 1;
    static final String PREFIXO = "FIR:";

    private int erro = 0;
    private short aberto = 0;

    public class FIR_HANDLE {
        byte[] dedo;

        public void dispose() {
            dedo = null;
        }
    }

    public class FIR_TEXTENCODE {
        public String TextFIR;
    }

    public class INPUT_FIR {
        String texto;

        public void SetTextFIR(FIR_TEXTENCODE fir) {
            texto = fir.TextFIR;
        }
    }

    public class FIR_PAYLOAD {
    }

    public class DEVICE_INFO {
        public short NameID;
        public short Instance;
    }

    public class DEVICE_ENUM_INFO {
        public int DeviceCount;
        public DEVICE_INFO[] DeviceInfo;
    }

    private static Path leitor() {
        String nome = System.getProperty("nitgen.leitor");
        return nome == null ? null : Paths.get(nome);
    }

    private static boolean conectado() {
        return leitor() != null && Files.isRegularFile(leitor());
    }

    public void EnumerateDevice(DEVICE_ENUM_INFO info) {
        erro = 0;
        info.DeviceCount = conectado() ? 1 : 0;
        info.DeviceInfo = new DEVICE_INFO[info.DeviceCount];
        if (info.DeviceCount == 1) {
            info.DeviceInfo[0] = new DEVICE_INFO();
            info.DeviceInfo[0].NameID = LEITOR;
        }
    }

    public void OpenDevice(short nameID, short instance) {
        erro = conectado() && nameID == LEITOR ? 0 : ERRO_NAO_CONECTADO;
        if (erro == 0) {
            aberto = nameID;
        }
    }

    public short GetOpenedDeviceID() {
        erro = 0;
        return aberto;
    }

    public void CloseDevice() {
        CloseDevice(aberto);
    }

    public void CloseDevice(short device) {
        erro = 0;
        if (device == aberto) {
            aberto = 0;
        }
    }

    public void dispose() {
        CloseDevice();
    }

    /** Reads the finger now on the open reader, or sets erro and gives null. */
    private byte[] lerDedo() {
        byte[] dedo = null;
        try {
            dedo = aberto != 0 && conectado() ? Files.readAllBytes(leitor()) : null;
        } catch (IOException e) {
        }
        erro = dedo == null ? ERRO_NAO_CONECTADO : dedo.length == 0 ? ERRO_TEMPO_ESGOTADO : 0;
        return erro == 0 ? dedo : null;
    }

    public void Capture(FIR_HANDLE fir) {
        fir.dedo = lerDedo();
    }

    public void Enroll(FIR_HANDLE fir, FIR_PAYLOAD payload) {
        Capture(fir);
    }

    public void GetTextFIRFromHandle(FIR_HANDLE fir, FIR_TEXTENCODE texto) {
        erro = fir.dedo == null ? ERRO_FIR_INVALIDO : 0;
        if (fir.dedo != null) {
            texto.TextFIR = PREFIXO + Base64.getEncoder().encodeToString(fir.dedo);
        }
    }

    /** The finger of a text form, or null with erro set. */
    private byte[] lerTexto(INPUT_FIR fir) {
        try {
            if (fir.texto != null && fir.texto.startsWith(PREFIXO)) {
                return Base64.getDecoder().decode(fir.texto.substring(PREFIXO.length()));
            }
        } catch (IllegalArgumentException e) {
        }
        erro = ERRO_FIR_INVALIDO;
        return null;
    }

    public void Verify(INPUT_FIR fir, Boolean resultado, FIR_PAYLOAD payload) {
        erro = 0;
        byte[] guardado = lerTexto(fir);
        byte[] dedo = guardado == null ? null : lerDedo();
        escrever(resultado, dedo != null && Arrays.equals(guardado, dedo));
    }

    public void VerifyMatch(INPUT_FIR capturado, INPUT_FIR guardado, Boolean resultado, FIR_PAYLOAD payload) {
        erro = 0;
        byte[] a = lerTexto(capturado);
        byte[] b = lerTexto(guardado);
        escrever(resultado, a != null && b != null && Arrays.equals(a, b));
    }

    /** Like the SDK's native code, writes the result into the caller's Boolean object. */
    private static void escrever(Boolean resultado, boolean valor) {
        try {
            Field campo = Unsafe.class.getDeclaredField("theUnsafe");
            campo.setAccessible(true);
            Unsafe unsafe = (Unsafe) campo.get(null);
            unsafe.putBoolean(resultado, unsafe.objectFieldOffset(Boolean.class.getDeclaredField("value")), valor);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean IsErrorOccured() {
        return erro != 0;
    }

    public int GetErrorCode() {
        return erro;
    }
}
