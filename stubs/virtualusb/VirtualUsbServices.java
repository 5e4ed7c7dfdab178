/*
 * Stand-in for a USB receipt printer, for tests and runs on machines without one:
 * javax.usb services whose root hub holds a device with no active interface and one
 * printer (vendor 0x04b8, product 0x0e15, interface class 7). What is sent to the printer's
 * OUT endpoint is written to the paper, the file named by the system property
 * virtualprinter.file (default target/virtual-printer.bin).
 * Only the members that ReceiptUsbDevice calls exist; any other call throws.
 */
package virtualusb;

import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.usb.UsbConfiguration;
import javax.usb.UsbConst;
import javax.usb.UsbDevice;
import javax.usb.UsbDeviceDescriptor;
import javax.usb.UsbEndpoint;
import javax.usb.UsbEndpointDescriptor;
import javax.usb.UsbHub;
import javax.usb.UsbInterface;
import javax.usb.UsbInterfaceDescriptor;
import javax.usb.UsbNotClaimedException;
import javax.usb.UsbNotOpenException;
import javax.usb.UsbPipe;
import javax.usb.UsbServices;
import javax.usb.event.UsbPipeDataEvent;
import javax.usb.event.UsbPipeListener;
import javax.usb.event.UsbServicesListener;

public class VirtualUsbServices implements UsbServices {

	private interface Member {
		Object call(Object[] args) throws Exception;
	}

	private final Path paper = Path.of(System.getProperty("virtualprinter.file", "target/virtual-printer.bin"));
	private final List<UsbPipeListener> listeners = new ArrayList<UsbPipeListener>();
	private boolean claimed = false;
	private boolean open = false;
	private UsbPipe pipe;
	private final UsbHub rootHub;

	public VirtualUsbServices() {
		pipe = proxy(UsbPipe.class, Map.of(
				"addUsbPipeListener", args -> listeners.add((UsbPipeListener) args[0]),
				"removeUsbPipeListener", args -> listeners.remove(args[0]),
				"open", args -> {
					// Open also empties the paper file, which the javax.usb pipe open does not do,
					// so each print starts on blank paper.
					Files.write(paper, new byte[0]);
					return open = true;
				},
				"syncSubmit", args -> write((byte[]) args[0]),
				"asyncSubmit", args -> {
					byte[] data = (byte[]) args[0];
					int length = write(data);
					for (UsbPipeListener listener : List.copyOf(listeners)) {
						listener.dataEventOccurred(new UsbPipeDataEvent(pipe, data, length));
					}
					return null;
				},
				"close", args -> open = false));
		List<UsbEndpoint> endpoints = List.of(endpoint((byte) 0x81, UsbConst.ENDPOINT_DIRECTION_IN, null),
				endpoint((byte) 0x01, UsbConst.ENDPOINT_DIRECTION_OUT, pipe));
		UsbInterfaceDescriptor interfaceDescriptor = proxy(UsbInterfaceDescriptor.class,
				Map.of("bInterfaceClass", args -> (byte) 7));
		UsbInterface usbInterface = proxy(UsbInterface.class, Map.of(
				"isActive", args -> true,
				"getUsbInterfaceDescriptor", args -> interfaceDescriptor,
				"getUsbEndpoints", args -> endpoints,
				"getUsbEndpoint", args -> endpoints.stream()
						.filter(e -> e.getUsbEndpointDescriptor().bEndpointAddress() == (byte) args[0]).findFirst().orElse(null),
				"claim", args -> claimed = true,
				"release", args -> {
					if (!claimed)
						throw new UsbNotClaimedException();
					return claimed = false;
				}));
		UsbConfiguration configuration = proxy(UsbConfiguration.class,
				Map.of("getUsbInterfaces", args -> List.of(usbInterface)));
		UsbDeviceDescriptor deviceDescriptor = proxy(UsbDeviceDescriptor.class, Map.of(
				"idVendor", args -> (short) 0x04b8,
				"idProduct", args -> (short) 0x0e15));
		UsbDevice printer = proxy(UsbDevice.class, Map.of(
				"isUsbHub", args -> false,
				"getUsbDeviceDescriptor", args -> deviceDescriptor,
				"getActiveUsbConfiguration", args -> configuration));
		UsbInterface idleInterface = proxy(UsbInterface.class, Map.of("isActive", args -> false));
		UsbDevice idle = proxy(UsbDevice.class, Map.of(
				"isUsbHub", args -> false,
				"getUsbDeviceDescriptor", args -> proxy(UsbDeviceDescriptor.class, Map.of(
						"idVendor", none -> (short) 0x1d6b,
						"idProduct", none -> (short) 0x0002)),
				"getActiveUsbConfiguration", args -> proxy(UsbConfiguration.class,
						Map.of("getUsbInterfaces", none -> List.of(idleInterface)))));
		rootHub = proxy(UsbHub.class, Map.of(
				"isUsbHub", args -> true,
				"getAttachedUsbDevices", args -> List.of(idle, printer)));
	}

	private int write(byte[] data) throws Exception {
		if (!open)
			throw new UsbNotOpenException();
		Files.write(paper, data, StandardOpenOption.APPEND);
		return data.length;
	}

	private static UsbEndpoint endpoint(byte address, byte direction, UsbPipe pipe) {
		UsbEndpointDescriptor descriptor = proxy(UsbEndpointDescriptor.class,
				Map.of("bEndpointAddress", args -> address));
		return proxy(UsbEndpoint.class, Map.of(
				"getDirection", args -> direction,
				"getUsbEndpointDescriptor", args -> descriptor,
				"getUsbPipe", args -> pipe));
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, Map<String, Member> members) {
		return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, (self, method, args) -> {
			Member member = members.get(method.getName());
			if (member == null)
				throw new UnsupportedOperationException("stand-in printer has no " + type.getSimpleName() + "." + method.getName());
			return member.call(args);
		});
	}

	@Override
	public UsbHub getRootUsbHub() {
		return rootHub;
	}

	@Override
	public void addUsbServicesListener(UsbServicesListener listener) {
		// Throws here, unlike javax.usb, where this registers a listener for device attach and
		// detach events.
		throw new UnsupportedOperationException();
	}

	@Override
	public void removeUsbServicesListener(UsbServicesListener listener) {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getApiVersion() {
		return "1.0.2 (stand-in)";
	}

	@Override
	public String getImpVersion() {
		return "stand-in 1.0";
	}

	@Override
	public String getImpDescription() {
		return "lanrarex stand-in USB receipt printer (virtualusb)";
	}
}
