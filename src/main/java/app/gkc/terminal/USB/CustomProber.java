/*
 * Builds a USB serial prober whose table maps one vendor and product id pair to the FTDI driver,
 * so matching devices are opened as FTDI.
 */
package app.gkc.terminal.USB;

import com.hoho.android.usbserial.driver.FtdiSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

public class CustomProber
{
    public static UsbSerialProber getCustomProber()
    {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(0x1234, 0xabcd, FtdiSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}
