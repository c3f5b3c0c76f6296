// Stand-in for the DantSu ESC/POS printer library (com.dantsu.escposprinter), which no registry
// serves: a network printer reached by a TCP socket to ip:port.
package com.dantsu.escposprinter.connection.tcp;

import com.dantsu.escposprinter.connection.DeviceConnection;
import com.dantsu.escposprinter.exceptions.EscPosConnectionException;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpConnection extends DeviceConnection {
    private static final int CONNECT_TIMEOUT_MILLIS = 10000;

    private final String ip;
    private final int port;
    private Socket socket;

    public TcpConnection(String ip, int port) {
        this.ip = ip;
        this.port = port;
    }

    @Override
    public void connect() throws EscPosConnectionException {
        if (isConnected()) {
            return;
        }
        try {
            socket = new Socket();
            socket.connect(new InetSocketAddress(ip, port), CONNECT_TIMEOUT_MILLIS);
            inputStream = socket.getInputStream();
            outputStream = socket.getOutputStream();
        } catch (IOException | IllegalArgumentException e) {
            disconnect();
            throw new EscPosConnectionException("Unable to connect to " + ip + ":" + port + ": " + e.getMessage());
        }
    }

    @Override
    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
            // Closing a broken socket has nothing left to report.
        }
        socket = null;
        inputStream = null;
        outputStream = null;
    }
}
