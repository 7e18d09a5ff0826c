/*
 * Finds attached HID devices that match a fixed vendor id, usage and usage page, opens each one
 * and reads its input reports in a loop. This work runs on a background thread. Each report goes
 * through parse, which reads the first byte as the report kind and the following little-endian
 * byte pairs as signed axis values. The decoded values go to the window given through
 * setADSWindow, and reports that arrive before a window is set are decoded but dropped. Because
 * watch2 joins its reader thread, devices are handled one after another, and the HID services shut
 * down only once every reader has stopped.
 */
package brinetro;

import brinetro.math.Vec3;

import org.hid4java.HidDevice;
import org.hid4java.HidManager;
import org.hid4java.HidServices;
import org.hid4java.HidServicesSpecification;

/**
 * Experimental reader for input from a SpaceMouse peripheral device, using the
 * hid4java library. Translation, rotation and button reports are forwarded to
 * the attached ADSWindow.
 */
public class SpaceMouse {

    /**
     * Receives the decoded input; it may be set at any time, since parse checks it for null on
     * each report.
     */
    private ADSWindow window;

    public SpaceMouse() {
        // Device discovery starts as soon as the object is built, but the constructor returns at
        // once because the search runs on its own thread.
        init();
    }

    public void setADSWindow(ADSWindow window) {
        this.window = window;
    }

    public void init() {
        Thread thread = new Thread(() -> {
            try {
                HidServicesSpecification spec = new HidServicesSpecification();
                // Auto start is turned off so that the services are started explicitly below,
                // before the list of attached devices is read.
                spec.setAutoStart(false);
                final HidServices hidServices = HidManager.getHidServices(spec);
                hidServices.start();
                for (HidDevice device : hidServices.getAttachedHidDevices()) {
                    // A device is opened only when all three ids match, and a device that fails to
                    // open is skipped.
                    if (device.getVendorId() == 0x256F && device.getUsage() == 0x08 && device.getUsagePage() == 0x01) {
                        boolean success = device.open();
                        if (success) {
                            System.out.println("Found SpaceMouse: " + device.getProduct());
                            watch2(device);
                        }
                    }
                }
                hidServices.shutdown();
            } catch (Exception e) {
                System.out.println("Fail: ");
                e.printStackTrace();
            }
        });
        thread.start();
    }

    public void watch2(HidDevice device) {
        Thread thread2 = new Thread(() -> {
            byte[] data = new byte[1000];
            while (true) {
                // Waits up to 1000 ms for a report. A positive count is decoded, zero repeats the
                // wait, and a negative value ends the loop so the device is closed.
                int val = device.read(data, 1000);

               if (val > 0) {
                   parse(data);
                } else if (val < 0) {
                    break;
                }
            }
            device.close();
        });
        thread2.start();

        // If the waiting thread is interrupted, its interrupt flag is restored and watch2 returns
        // while the reader thread keeps running.
        try {
            thread2.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * An alternative way to do this ... uses HID services
     * @param hidServices
     * @param vendorId
     * @param productId
     * @param serialNumber
     */
    public void watch(HidServices hidServices, int vendorId, int productId, String serialNumber) {
        boolean running = true;
        Thread thread = new Thread(() -> {
            final HidDevice spaceMouse = hidServices.getHidDevice(vendorId, productId, null);
            if (spaceMouse == null) {
                System.out.println("Device is null.");
                return;
            }

            // Open the device

            if (spaceMouse.open()) {
                // Prepare to read some data
                final byte[] data = new byte[64];
                while (running) {
                    final int val = spaceMouse.read(data, 500);
                    if (val > 0) {
                        for (int i = 0; i < val; i++) {}
                    }
                }
            } else {
                System.err.println("Device in use. Failed to open SpaceMouse. ");
            }
        });
        thread.start();

        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }


    }

    /**
     * Decodes a report and forwards it to the window.
     * @param data
     */
    public void parse(byte[] data) {
        if (data.length > 0) {
            // The first byte is read as unsigned and selects the report kind; any other id is
            // ignored.
            int reportId = data[0] & 0xFF;

            if (reportId == 1) { // Translation
                // Each axis is a little-endian pair after the id byte, so x, y and z come from
                // bytes 1-2, 3-4 and 5-6.
                int tx = toSigned16(data[1], data[2]);
                int ty = toSigned16(data[3], data[4]);
                int tz = toSigned16(data[5], data[6]);
                // Device y and z are swapped and x is negated before forwarding, so raw (10, 20,
                // 30) becomes (-10, 30, 20).
                if (window != null)
                    window.mouseInputMove(new Vec3(-tx, tz, ty));
            } else if (reportId == 2) { // Rotation
                // Rotation uses the same byte layout and y/z swap as translation, but x keeps its
                // sign.
                int rx = toSigned16(data[1], data[2]);
                int ry = toSigned16(data[3], data[4]);
                int rz = toSigned16(data[5], data[6]);
                if (window != null)
                    window.mouseInputRotate(new Vec3(rx, rz, ry));
            } else if (reportId == 3) { // Buttons
                // Byte 1 holds the button state and is forwarded as a raw signed byte.
                if (window != null)
                    window.mouseInputClick(data[1]);
            }
        }
    }

    // Combines a little-endian byte pair into a signed 16-bit value
    public static int toSigned16(byte low, byte high) {
        // Masking low with 0xFF stops its sign extension from filling the upper bits, the high
        // byte supplies the sign, and the short cast keeps the result in -32768..32767. For
        // example, low 0x10 and high 0xFF give 0xFFFFFF10, which is -240.
        return (short) (((high << 8) | (low & 0xFF)));
    }
}
