/*
 * Records each call as a line of text instead of driving a printer, and returns fixed values where
 * the device's service reports the printer's own state; tests read the lines through takeRecord.
 */
package com.sunmi.peripheral.printer;

import android.graphics.Bitmap;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the built-in printer's service, a device that is not here: it keeps a readable
 * record of each call it gets, so a run can show what would have been printed. The callback
 * parameters of the real service are not used by this project (it passes null).
 */
public class SunmiPrinterService {
    private final List<String> record = new ArrayList<>();

    synchronized void record(String line) {
        record.add(line);
    }

    /** Returns and clears what the service was asked to do since the last call. */
    public synchronized List<String> takeRecord() {
        List<String> lines = new ArrayList<>(record);
        record.clear();
        return lines;
    }

    /**
     * This is always 1 here, where the device's service reports the printer's current state.
     */
    public int updatePrinterState() throws RemoteException {
        return 1;
    }

    public int getPrinterMode() throws RemoteException {
        return 0;
    }

    public void printerInit(Object callback) throws RemoteException {
        record("printerInit");
    }

    public void printerSelfChecking(Object callback) throws RemoteException {
        record("printerSelfChecking");
    }

    public void sendRAWData(byte[] data, Object callback) throws RemoteException {
        StringBuilder hex = new StringBuilder();
        for (byte b : data) {
            hex.append(String.format("%02X", b));
        }
        record("sendRAWData " + hex);
    }

    public void setPrinterStyle(int key, int value) throws RemoteException {
        record("setPrinterStyle " + key + " " + value);
    }

    public void setFontSize(float size, Object callback) throws RemoteException {
        record("setFontSize " + size);
    }

    public void setAlignment(int alignment, Object callback) throws RemoteException {
        record("setAlignment " + alignment);
    }

    public void printText(String text, Object callback) throws RemoteException {
        record("printText " + text.replace("\n", "\\n"));
    }

    public void printBarCode(String data, int symbology, int height, int width, int textPosition,
            Object callback) throws RemoteException {
        record("printBarCode " + data + " " + symbology + " " + height + " " + width + " "
                + textPosition);
    }

    public void printQRCode(String data, int moduleSize, int errorLevel, Object callback)
            throws RemoteException {
        record("printQRCode " + data + " " + moduleSize + " " + errorLevel);
    }

    public void printBitmap(Bitmap bitmap, Object callback) throws RemoteException {
        record("printBitmap " + bitmap.getWidth() + "x" + bitmap.getHeight());
    }

    public void printColumnsText(String[] texts, int[] widths, int[] aligns, Object callback)
            throws RemoteException {
        record("printColumnsText " + Arrays.toString(texts) + " " + Arrays.toString(widths) + " "
                + Arrays.toString(aligns));
    }

    public void lineWrap(int lines, Object callback) throws RemoteException {
        record("lineWrap " + lines);
    }

    public void cutPaper(Object callback) throws RemoteException {
        record("cutPaper");
    }

    public void labelLocate() throws RemoteException {
        record("labelLocate");
    }

    public void labelOutput() throws RemoteException {
        record("labelOutput");
    }
}
