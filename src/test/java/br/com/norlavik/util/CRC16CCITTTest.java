package br.com.norlavik.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CRC16CCITTTest {

    @Test
    void crcDoExemploDoBrCode() {
        // Pix example payload of the Banco Central's BR Code manual, whose field 63 is 1D3D
        assertEquals("1D3D", CRC16CCITT.crc16("00020126580014br.gov.bcb.pix0136123e4567-e12b-12d1-a456-42665544000052040000"
                + "53039865802BR5913Fulano de Tal6008BRASILIA62070503***6304"));
    }
}
