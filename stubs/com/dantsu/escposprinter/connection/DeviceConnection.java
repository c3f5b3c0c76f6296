// Stand-in for the DantSu ESC/POS printer library (com.dantsu.escposprinter), which no registry
// serves: a byte channel to a printer. Subclasses open the streams; USB overrides the transfers.
package com.dantsu.escposprinter.connection;

import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class DeviceConnection {
    protected InputStream inputStream;
    protected OutputStream outputStream;

    public abstract void connect() throws EscPosConnectionException;

    public abstract void disconnect();

    public boolean isConnected() {
        return outputStream != null;
    }

    public void write(byte[] bytes) throws EscPosConnectionException {
        if (!isConnected()) {
            throw new EscPosConnectionException("Printer is not connected.");
        }
        try {
            outputStream.write(bytes);
            outputStream.flush();
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to send data to the printer: " + e.getMessage());
        }
    }

    /**
     * Waits up to timeoutMs for the printer to answer. Returns the number of bytes read, 0 when
     * nothing came in time.
     */
    public int read(byte[] buffer, int timeoutMs) throws EscPosConnectionException {
        if (inputStream == null) {
            throw new EscPosConnectionException("Printer is not connected.");
        }
        try {
            long deadline = System.currentTimeMillis() + timeoutMs;
            while (inputStream.available() <= 0) {
                if (System.currentTimeMillis() >= deadline) {
                    return 0;
                }
                Thread.sleep(10);
            }
            return Math.max(0, inputStream.read(buffer, 0, Math.min(buffer.length, inputStream.available())));
        } catch (IOException e) {
            throw new EscPosConnectionException("Unable to read from the printer: " + e.getMessage());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return 0;
        }
    }
}
