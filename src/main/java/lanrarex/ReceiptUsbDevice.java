/*
 * Finds a USB receipt printer and writes raw bytes to it through javax.usb, or echoes printable
 * text to the console. printDevice locates the device by configured hex vendor and product ids, or
 * by the printer interface class. It then claims the device's first active interface and hands it
 * to sendToUsb, which picks the first OUT endpoint and submits the bytes synchronously or
 * asynchronously. Interface release happens in printDevice for synchronous sends, and in the pipe
 * listener once an asynchronous transfer reports data or an error.
 */
package lanrarex;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import lanrarex.json.Config;

import javax.usb.UsbClaimException;
import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbDisconnectedException;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbException;
import javax.usb.UsbHostManager;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfacePolicy;
import javax.usb.UsbNotActiveException;
import javax.usb.UsbNotOpenException;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeErrorEvent;
import javax.usb.event.UsbPipeListener;

public class ReceiptUsbDevice {

	/**
	 * Prints the javax.usb implementation description and its versions, followed by a blank line.
	 */
	public static void dump() throws UsbException {
		UsbServices services = UsbHostManager.getUsbServices();

		System.out.println("USB Service Implementation: " + services.getImpDescription());
		System.out.println("Implementation version: " + services.getImpVersion());
		System.out.println("Service API version: " + services.getApiVersion());

		System.out.println();

	}


	/**
	 * Bytes are signed, so only 32 through 127 pass the printable test. CR and LF each add a
	 * newline, so a CR LF pair prints two line breaks. The result is always false.
	 */
	static boolean simulatePrint(byte[] content) {

		String out = "";
		for (int i = 0; i < content.length; i++) {
			int aCharVal = content[i];
			if (aCharVal >=32 && aCharVal<= 127) {
				out += (char) aCharVal;
			}
			if (aCharVal ==13 || aCharVal == 10) {
				out += "\n";
			}
		}
		System.out.println(out);

		return false;
	}

	public static boolean printDevice(Config config, byte[] content, boolean asyncUsb,boolean allowBigPackets)
			throws UsbClaimException, UsbNotActiveException, UsbDisconnectedException, UsbException {
		short vendorid;
		short productid;
		boolean ok = true;
		String vendorIdHex = config.vendorid;
		String productIdHex = config.productid;
		UsbServices services = UsbHostManager.getUsbServices();
		UsbHub rootHub = services.getRootUsbHub();

		// Parses the hex text and narrows it to short so it compares with the short descriptor
		// fields. For example, "04b8" gives 0x04B8, and ids above 7fff wrap to negative shorts.
		// Text that is not hex throws NumberFormatException.
		vendorid = (short) Integer.parseInt(vendorIdHex, 16);
		productid = (short) Integer.parseInt(productIdHex, 16);

		UsbDevice usbDev = null;

		// A value of 1 ignores the configured ids and takes the first printer-class device found
		// in the tree.
		if(config.useeveryprintdevice==1){
			usbDev = findPrintDevice(rootHub);
		}
		else{
		// we'll get at USBDevice using vendor id & product ID
			usbDev = findDevice(rootHub, vendorid, productid);
		}
		if (usbDev == null) {
			System.err.println("Cannot find a receipt printer - cannot print");
			return false;
		}

		final UsbInterface iface = getUsbInterface(usbDev);

		if (iface == null) {
			System.err.println("Cannot find a receipt printer - cannot print");
			return false;
		}

		// The policy returns true, so the claim is forced even if the interface is held elsewhere.
		iface.claim(new UsbInterfacePolicy() {
			@Override
			public boolean forceClaim(UsbInterface usbInterface) {
				return true;
			}
		});

		// Stays false if sendToUsb throws, so the finally block still releases the interface in
		// async mode.
		boolean sent = false;
		try {
			sendToUsb(iface, content, asyncUsb,allowBigPackets);
			sent = true;
		} catch (UsbNotOpenException e) {
			e.printStackTrace();
			ok = false;
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			ok = false;
		} finally {
			// an async print that failed before its submit gets no pipe event to release the interface
			if (!asyncUsb || !sent) {

				iface.release();
			}
		}

		return ok;
	}

	/**
	 * Depth-first search from this hub. Each device's own ids are checked before descending into
	 * it as a hub, and the first match wins. Returns null when nothing matches.
	 */
	public static UsbDevice findDevice(UsbHub hub, short vendorId, short productId) {
		for (UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
			UsbDeviceDescriptor desc = device.getUsbDeviceDescriptor();

			if (desc.idVendor() == vendorId && desc.idProduct() == productId) {
				return device;
			}

			if (device.isUsbHub()) {
				device = findDevice((UsbHub) device, vendorId, productId);
				if (device != null) {
					return device;
				}
			}
		}
		return null;
	}

	
	
 	/**
 	 * Judges each device only by the class of its first active interface, with 0 meaning none.
 	 * Hubs that are not printers are searched recursively.
 	 */
 	public static UsbDevice findPrintDevice(UsbHub hub) {
		for (UsbDevice device : (List<UsbDevice>) hub.getAttachedUsbDevices()) {
			if(device!=null){
				UsbInterface usbInterf = getUsbInterface(device);
				byte usbClass=usbInterf==null ? 0 : usbInterf.getUsbInterfaceDescriptor().bInterfaceClass();

				// 7 is the USB printer interface class
				if(usbClass==7)
				{
					return device;
				}
	
				if (device.isUsbHub()) {
					device = findPrintDevice((UsbHub) device);
					if (device != null) {
						return device;
					}
				}
			}
		}
		return null;
	}


	/**
	 * Returns the first active interface of the active configuration, or null if none is active.
	 */
	private static UsbInterface getUsbInterface(UsbDevice usbDev) {

		UsbConfiguration configuration = usbDev.getActiveUsbConfiguration();
		@SuppressWarnings("unchecked")
		List<UsbInterface> usbInterfaces = configuration.getUsbInterfaces();
		for (UsbInterface aUsbInterface : usbInterfaces) {
			if (aUsbInterface.isActive()) {
				return aUsbInterface;
			}

		}
		return null;
	}

	/**
	 * Sync mode logs the byte count and blocks until each submit returns. Async mode only queues
	 * the transfer, and the listener reports the result later.
	 */
	private static void sendToUsb(final UsbInterface iface,byte[] content, boolean asyncUsb,boolean allowBigPackets)
			throws UsbNotActiveException, UsbNotOpenException, UsbDisconnectedException, UsbException,
			UnsupportedEncodingException {

		byte outEndPointAddr = getOutEndpoint(iface);
		System.out.println("Endpoint: " +outEndPointAddr);
		UsbEndpoint endpoint = iface.getUsbEndpoint(outEndPointAddr);
		UsbPipe pipe = endpoint.getUsbPipe();

		if (asyncUsb) {
			// The listener is added before the pipe opens. Each callback removes itself and
			// releases the interface, so a second print starts without a stale listener.
			pipe.addUsbPipeListener(new UsbPipeListener() {

				public void errorEventOccurred(UsbPipeErrorEvent event) {
					UsbException error = event.getUsbException();
					System.err.println("An error occured with asynchronous transfer" + error.getMessage());
					pipe.removeUsbPipeListener(this);
					try {
						iface.release();
					} catch (UsbNotActiveException | UsbDisconnectedException | UsbException e) {
						e.printStackTrace();
					}
				}

				public void dataEventOccurred(UsbPipeDataEvent event) {
					System.out.println("Bytes sent: " + event.getActualLength());
					pipe.removeUsbPipeListener(this);
					try {
						iface.release();
					} catch (UsbNotActiveException | UsbDisconnectedException | UsbException e) {
						e.printStackTrace();
					}
				}
			});
		}

		pipe.open();
		int sent=0;
		try {
			if (!asyncUsb) {
				if (!allowBigPackets) {
					// Splits the data into 4-byte submits: 10 bytes go as 4, 4 and 2. The sent
					// total sums what each submit reports.
					int packageSize = 4;
					int written = 0;
					int len = content.length;

					while (written < len) {
						int size = Math.min(len - written, packageSize);
						byte[] contentToSend = Arrays.copyOfRange(content, written, written + size);
						sent += pipe.syncSubmit(contentToSend);
						written += contentToSend.length;
						if (written > len) {
							break;
						}
					}

				}else {
					sent = pipe.syncSubmit(content);
				}
				System.out.println(sent + " bytes sent");
			}else {
				pipe.asyncSubmit(content);
			}
		} finally {
			// Pause before closing the pipe
			try {
				// The one-second wait runs before the pipe closes in both modes, including after
				// an exception.
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			pipe.close();
		}
	}

	/**
	 * Returns the address of the first OUT endpoint in descriptor order, or 0 if the interface has
	 * none.
	 */
	private static byte getOutEndpoint(UsbInterface iface) {

		for (UsbEndpoint endpoint : (List<UsbEndpoint>) iface.getUsbEndpoints()) {
			if(endpoint.getDirection()==UsbConst.ENDPOINT_DIRECTION_OUT){
				UsbEndpointDescriptor descr = endpoint.getUsbEndpointDescriptor();
				return descr.bEndpointAddress();
			}
		}

		return 0;
	}

	/**
	 * Copies one then two into a new array: lengths 3 and 2 give 5 bytes, with two starting at
	 * index 3.
	 */
	private static byte[] arraymerge(byte[] one, byte[] two) {
		byte[] combined = new byte[one.length + two.length];

		System.arraycopy(one, 0, combined, 0, one.length);
		System.arraycopy(two, 0, combined, one.length, two.length);
		return combined;
	}
	
}
