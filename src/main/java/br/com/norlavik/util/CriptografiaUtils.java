/*
 * Encrypts and decrypts a text with AES-GCM, placing the random IV in front of the ciphertext and
 * Base64-encoding both. cifra derives the key again on every call from the operating-system user
 * name, so only that same user name decrypts what it encrypted. Both directions report failures
 * and answer "" instead of throwing.
 */
package br.com.norlavik.util;

import br.com.norlavik.infra.BugsnagManager;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of the saved password: AES-GCM under a key made from the computer's user
 * name, text out as Base64 of IV + ciphertext.
 */
public final class CriptografiaUtils {
    private static final int TAMANHO_IV = 12;

    private CriptografiaUtils() {
    }

    private static Cipher cifra(int modo, byte[] iv) throws GeneralSecurityException {
        // SHA-256 gives 32 bytes, so the cipher runs AES with a 256-bit key.
        byte[] chave = MessageDigest.getInstance("SHA-256")
                .digest(("PhotoKiosk:" + System.getProperty("user.name")).getBytes(StandardCharsets.UTF_8));
        Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
        c.init(modo, new SecretKeySpec(chave, "AES"), new GCMParameterSpec(128, iv));
        return c;
    }

    public static String criptografar(String texto) {
        try {
            byte[] iv = new byte[TAMANHO_IV];
            // A fresh IV on each call makes the same password encrypt to different text every
            // time.
            new SecureRandom().nextBytes(iv);
            byte[] dados = cifra(Cipher.ENCRYPT_MODE, iv).doFinal(texto.getBytes(StandardCharsets.UTF_8));
            // doFinal appends the 16-byte tag: an 8-byte password gives 12 + 8 + 16 = 36 bytes,
            // which is 48 Base64 characters.
            return Base64.getEncoder().encodeToString(ByteBuffer.allocate(TAMANHO_IV + dados.length).put(iv).put(dados).array());
        } catch (GeneralSecurityException e) {
            BugsnagManager.notify(e);
            return "";
        }
    }

    /** The plain text, or "" when the text cannot be decrypted (the password must be typed again). */
    public static String descriptografar(String cifrado) {
        try {
            byte[] b = Base64.getDecoder().decode(cifrado);
            // The first 12 bytes are the IV and the rest are ciphertext plus tag. Altered text, or
            // another user name, fails the tag check and yields "".
            return new String(cifra(Cipher.DECRYPT_MODE, Arrays.copyOf(b, TAMANHO_IV)).doFinal(b, TAMANHO_IV, b.length - TAMANHO_IV),
                    StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            BugsnagManager.notify(e);
            return "";
        }
    }
}
