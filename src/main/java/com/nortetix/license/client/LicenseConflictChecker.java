/*
 * Announces this node on a multicast group and listens for other nodes announcing the same byte
 * pattern, throwing once enough distinct ones are heard. The constructor trims the node name and
 * opens and joins the socket. checkForConflicts then starts a sender thread that multicasts the
 * pattern plus the UTF-8 node name every checkFrequency ms, while the calling thread receives.
 * Both threads share one socket and synchronize on it. checkForConflicts blocks until a conflict
 * or an interrupt and closes the socket in its finally block, so each instance supports a single
 * call.
 */
package com.nortetix.license.client;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Detects other nodes on the multicast group that announce the same byte pattern.
 */
public class LicenseConflictChecker {
    private static final Logger log = Logger.getLogger(LicenseConflictChecker.class.getName());
    private final byte[] bytePattern;
    private final InetAddress groupAddress;
    private final int port;
    /**
     * Milliseconds used both as the send interval and as the receive timeout that ends a listening
     * window.
     */
    private final int checkFrequency;
    /**
     * Count of distinct other node names within one window that triggers LicenseConflictException.
     */
    private final int conflictCountThreshold;
    /**
     * Names heard in the current window mapped to the address they last came from; only the
     * receiving loop touches it.
     */
    private final HashMap<String, InetAddress> conflicts;
    private final MulticastSocket socket;
    /**
     * At most 40 UTF-8 bytes, which the receive buffer size relies on.
     */
    private final String nodeName;

    public LicenseConflictChecker(byte[] bytePattern, int checkFrequency, InetAddress groupAddress, int port,
                                  int conflictCountThreshold,
                                  String nodeName) throws IOException {
        this.bytePattern = bytePattern;
        this.groupAddress = groupAddress;
        this.port = port;
        this.checkFrequency = checkFrequency;
        this.conflictCountThreshold = conflictCountThreshold;
        conflicts = new HashMap<>(conflictCountThreshold);
        // Without a name, a random UUID is used so the node still has a name of its own.
        if(nodeName == null) {
            nodeName = UUID.randomUUID().toString();
        }

        if(nodeName.length() > 40) {
            nodeName = nodeName.substring(0, 40);
        }
        // Drops one character at a time until the UTF-8 form fits, e.g. 40 two-byte characters (80
        // bytes) end up as 20 characters.
        while(nodeName.getBytes("utf-8").length > 40) {
            //Multi-byte characters may make this longer than 40 bytes... strip it out if it is.
            nodeName = nodeName.substring(0, nodeName.length() - 1);
        }
        this.nodeName = nodeName;
        //noinspection Resource - socket must be closed later
        socket = new MulticastSocket(port);
        //If we don't see a message within 'frequency' milliseconds, assume that we're in the clear
        socket.setSoTimeout(checkFrequency);
        // Joining is needed before packets sent to the group are received.
        socket.joinGroup(groupAddress);
    }

    public void checkForConflicts() throws LicenseConflictException {
        Thread licenseCheckSend = new Thread(new Runnable() {
            @Override
            public void run() {
                // Packet layout is the pattern bytes immediately followed by the name bytes, with
                // no separator or length field.
                byte[] nodeBytes = nodeName.getBytes(StandardCharsets.UTF_8);
                byte[] bytesToSend = new byte[bytePattern.length + nodeBytes.length];
                System.arraycopy(bytePattern, 0, bytesToSend, 0, bytePattern.length);
                System.arraycopy(nodeBytes, 0, bytesToSend, bytePattern.length, nodeBytes.length);
                DatagramPacket packetOut = new DatagramPacket(bytesToSend, 0, bytesToSend.length, groupAddress, port);
                try {
                    while(true) {
                        synchronized(socket) {
                            try {
                                // Leaves the group for the send and rejoins in finally, so
                                // membership is restored even when send throws.
                                socket.leaveGroup(groupAddress);
                                try {
                                    log.finer("Sending packet...");
                                    socket.send(packetOut);
                                } finally {
                                    socket.joinGroup(groupAddress);
                                }
                            } catch(IOException e) {
                                log.log(Level.WARNING, "Unable to send license check packet; ignoring and continuing: " + e.toString(), e);
                            }
                        }
                        // Sleeps outside the lock so the receiver can use the socket in the
                        // meantime.
                        Thread.sleep(checkFrequency);
                    }
                } catch(InterruptedException e) {
                    Thread.currentThread().interrupt(); //Reset interrupted status since we consume it
                    log.log(Level.INFO, "LicenseCheckSend thread was interrupted; exiting");
                }
            }
        }, "LicenseCheckSend");
        licenseCheckSend.start();

        try {
            // Room for the pattern plus the 40-byte maximum name; longer packets are cut to this
            // size.
            byte[] bufferIn = new byte[bytePattern.length + 40];
            DatagramPacket packetIn = new DatagramPacket(bufferIn, bufferIn.length);
            while(true) {
                try {
                    log.finer("Waiting to receive packets...");
                    try {
                        // A window lasts until no packet arrives for checkFrequency ms, since each
                        // receive starts a fresh timeout; conflicts only accumulate within one
                        // window.
                        conflicts.clear();
                        while(true) {
                            synchronized(socket) {
                                // The lock is held while blocked here, so the sender may wait up
                                // to checkFrequency ms for each send.
                                socket.receive(packetIn);
                            }
                            // Short packets or a different prefix are skipped; the length check
                            // keeps byteArrayEquals inside the received data.
                            if(packetIn.getLength() >= bytePattern.length &&
                                    byteArrayEquals(packetIn.getData(), packetIn.getOffset(), bytePattern.length, bytePattern, 0)) {
                                int nameOffset = packetIn.getOffset() + bytePattern.length;
                                int nameLength = packetIn.getLength() - nameOffset;

                                String whichNode = new String(packetIn.getData(), nameOffset, nameLength, "utf-8");
                                // Our own announcements are recognized by name alone.
                                if(whichNode.equals(nodeName)) {
                                    log.finer("We're seeing ourselves, ignore");
                                    continue;
                                }
                                InetAddress conflictingAddress = packetIn.getAddress();
                                // Keyed by name, so repeats from one node don't raise the count;
                                // with threshold 2, hearing A three times and then B throws on B's
                                // packet.
                                if(conflicts.put(whichNode, conflictingAddress) == null) {
                                    log.fine("Found a conflict with " + whichNode + " " + conflictingAddress);
                                }

                                if(conflicts.size() >= conflictCountThreshold) {
                                    List<LicenseConflictNode> result = new ArrayList<>(conflicts.size());
                                    for(Map.Entry<String, InetAddress> entry : conflicts.entrySet()) {
                                        result.add(new LicenseConflictNode(entry.getKey(), entry.getValue()));
                                    }
                                    log.warning("Found " + conflicts.size() + " other conflicting license keys in use, only " + conflictCountThreshold + " keys are allowed");
                                    throw new LicenseConflictException(result);
                                } else {
                                    log.fine("Found " + conflicts.size() + " conflicts; less than threshold of " + conflictCountThreshold);
                                }
                            }
                        }
                    } catch(SocketTimeoutException e) {
                        //Didn't have a conflict in checkFrequency ms, cool
                        log.finer("No other nodes found");
                    }
                } catch(IOException e) {
                    log.log(Level.WARNING, "Error while checking for license conflicts. Will ignore error and keep trying. " + e.toString(), e);
                    // Extra pause after an I/O error before the next window.
                    Thread.sleep(checkFrequency); //Reduce the chance of tight loops
                }
                // Gives the sender thread a chance to take the socket lock between windows.
                Thread.sleep(1);
            }
        } catch(LicenseConflictException e) {
            log.log(Level.INFO, "LicenseConflict detected: " + e, e);
            // Rethrown to the caller after the finally block has cleaned up.
            throw e;
        } catch(InterruptedException e) {
            Thread.currentThread().interrupt(); //Reset interrupted status since we consume it
            log.info("LicenseCheckReceive thread was interrupted; exiting");
        } finally {
            log.log(Level.INFO, "Will now interrupt licenseCheckSend thread");
            // Stops the sender loop before the socket it uses is closed.
            licenseCheckSend.interrupt();
            synchronized(socket) {
                try {
                    socket.leaveGroup(groupAddress);
                } catch(IOException e) {
                    log.log(Level.WARNING, "Error when trying to leave multicast group: " + e, e);
                } finally {
                    socket.close();
                }
            }
        }
    }

    /**
     * Compares length bytes of bytes1 from offset1 with bytes2 from offset2, returning false at
     * the first mismatch and true when length is zero; callers must keep both ranges in bounds.
     */
    private boolean byteArrayEquals(final byte[] bytes1, final int offset1, final int length,
                                    final byte[] bytes2, final int offset2) {
        int in1array = offset1 - 1;
        int in2array = offset2 - 1;
        for(int n = 0; n < length; n++) {
            in1array++;
            in2array++;
            if(bytes1[in1array] != bytes2[in2array]) {
                return false;
            }
        }
        return true;
    }

    /**
     * Demo that runs a checker with threshold 2, a 5000 ms interval and a random node name on its
     * own thread, logging any conflicting nodes it reports.
     */
    public static void main(String[] args) throws IOException {
        byte[] bytesToCheck = "HiThere".getBytes("utf-8");
        final LicenseConflictChecker conflictChecker = new LicenseConflictChecker(bytesToCheck, 5000,
                InetAddress.getByName("230.0.10.78"), 4345, 2, null);

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    conflictChecker.checkForConflicts();
                } catch(LicenseConflictException e) {
                    String message = "Found " + e.getConflictingAddresses().size() + " conflicting nodes";
                    for(LicenseConflictNode node : e.getConflictingAddresses()) {
                        message += "\n" + node.toString();
                    }
                    log.info(message);

                }
            }
        }, LicenseConflictChecker.class.getName()).start();
    }
}
