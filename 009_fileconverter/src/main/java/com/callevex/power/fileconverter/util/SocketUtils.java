/*
 * Finds free local TCP ports by picking random ports in an inclusive range and test-binding a
 * ServerSocket on the loopback address.
 */
package com.callevex.power.fileconverter.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.Random;
import java.util.Set;
import java.util.TreeSet;

/**
 * 查找本机可用的TCP端口
 */
public class SocketUtils {

    private static final Random random = new Random();

    private SocketUtils() {

    }

    /**
     * 在[minPort, maxPort]范围内随机查找count个当前可用的TCP端口
     *
     * @throws IllegalStateException 范围内找不到足够的可用端口
     */
    public static Set<Integer> findAvailableTcpPorts(int count, int minPort, int maxPort) {
        Set<Integer> ports = new TreeSet<>();
        int range = maxPort - minPort + 1;
        // At most twice the range size attempts are made, and the set drops repeated ports; for
        // example count 3 in 10000 to 10009 tries at most 20 picks before giving up and throwing.
        for (int i = 0; ports.size() < count && i < range * 2; i++) {
            int port = minPort + random.nextInt(range);
            if (isTcpPortAvailable(port)) {
                ports.add(port);
            }
        }
        if (ports.size() < count) {
            throw new IllegalStateException("在端口范围[" + minPort + ", " + maxPort + "]内找不到" + count + "个可用端口");
        }
        return ports;
    }

    private static boolean isTcpPortAvailable(int port) {
        // The socket is closed at once, so another process may take the port before the caller
        // uses it.
        try (ServerSocket socket = new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1"))) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
