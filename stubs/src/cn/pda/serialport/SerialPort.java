/*
 * Stand-in for the handheld PDA vendor's serial-port and power library (a device, served by no
 * registry): the members that the app calls. Port n is the device file /dev/ttyMT<n>; the device file
 * that the setting "zhly.sam.port" names is the SAM reader stand-in (SamReader). The power switches do
 * nothing here.
 */
package cn.pda.serialport;

import com.meltavan.stubs.idcard.SamReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class SerialPort {
    private InputStream in;
    private OutputStream out;

    public SerialPort() {
    }

    public SerialPort(int port, int baudrate, int flags) throws IOException {
        this(new File("/dev/ttyMT" + port));
    }

    protected SerialPort(File device) throws IOException {
        if (SamReader.serves(device.getPath())) { // the SAM reader stand-in
            in = SamReader.get().input();
            out = SamReader.get().output();
            return;
        }
        in = new FileInputStream(device);
        out = new FileOutputStream(device);
    }

    public InputStream getInputStream() {
        return in;
    }

    public OutputStream getOutputStream() {
        return out;
    }

    public void close(int port) {
        try {
            if (in != null) in.close();
            if (out != null) out.close();
        } catch (IOException ignored) {
        }
    }

    public void rfid_poweron() {
    }

    public void rfid_poweroff() {
    }

    public void power3v3off() {
    }

    public void power_5Voff() {
    }

    public void scaner_poweroff() {
    }

    public void psam_poweroff() {
    }

    public void setGPIOlow(int gpio) {
    }
}
