/*
 * Static helpers for local network addresses: checking whether a string is a numeric IP literal
 * and finding an IPv6 address on this machine that is neither link-local nor loopback.
 */
package com.nortetix.net;

import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;
import java.util.Optional;

public class IpAddressUtils {

	public static boolean isInetAddressNumeric(String address) throws UnknownHostException {
		return address.equals(InetAddress.getByName(address).getHostAddress());
	}

	/**
	 * Retrieves the first IPv6 address of this machine's network interfaces.
	 * Ignores link-local and loopback addresses.
	 */
	public static Optional<Inet6Address> getPublicIPv6Address() throws SocketException {
		Enumeration<NetworkInterface> en1 = NetworkInterface.getNetworkInterfaces();
		// The first matching address in interface enumeration order is returned, so the result
		// depends on the order the platform lists interfaces.
		while(en1.hasMoreElements())
		{
			NetworkInterface anInterface = en1.nextElement();
			Enumeration<InetAddress> en2 = anInterface.getInetAddresses();
			while(en2.hasMoreElements())
			{
				final InetAddress address = en2.nextElement();
				if(!(address instanceof Inet6Address))
				{
					continue;
				}
				Inet6Address inet6 = (Inet6Address) address;
				if(!inet6.isLinkLocalAddress() && !inet6.isLoopbackAddress()){
					return Optional.of(inet6);
				}
			}
		}
		return Optional.empty();
	}
}
