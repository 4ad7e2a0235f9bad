package com.belbelio;

import java.io.IOException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** Tests whether given ports are used. */
public class CheckPorts {

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("CheckPorts: need at least 1 port as argument");
            System.exit(1);
        }
        else if ("-h".equals(args[0])) {
            usage();
        }
        else {

            List<Integer> usedPorts = new CheckPorts().checkPorts(parsePorts(args));
            printUsedPorts(usedPorts);
            // Exit status is the number of ports found in use, so 0 means every port could be
            // bound; a status above 255 is truncated by most shells.
            System.exit(usedPorts.size());
        }
    }

    private static void printUsedPorts(List<Integer> usedPorts) {
        if(!usedPorts.isEmpty()) {
            if(usedPorts.size() == 1) {
                System.err.println("The port " + usedPorts.get(0) + " is already in use.");
            }
            else {
                // The list prints in argument order, duplicates included.
                System.err.println("The ports " + usedPorts + " are already in use.");
            }
        }
    }

    private static List<Integer> parsePorts(String[] args) {
        List<Integer> ports;
        ports = new ArrayList<Integer>(args.length);
        for (int i = 0; i < args.length; i++) {
            // A non-numeric argument throws NumberFormatException and ends the run before any port
            // is checked.
            ports.add(new Integer(args[i]));
        }
        return ports;
    }

    private static void usage() {
        System.out.println("CheckPorts:\nSynopsis: CheckPorts port ...\n"
            + "Tests whether a server socket can be created on the given ports.");
    }

    /**
     * Check, whether the TCP ports given as argument can be bound.
     *
     * @param ports a list of TCP ports to be tested
     * @return list of all ports which are unable to be bound because they are already in use
     */
    public List<Integer> checkPorts(List ports) {
        List<Integer> usedPorts = new ArrayList<Integer>();
        for (Iterator i = ports.iterator(); i.hasNext();) {
            Integer port = (Integer) i.next();
            try {
                ServerSocket socket = new ServerSocket(port.intValue());
                if (!socket.isBound()) {
                    usedPorts.add(port);
                }
                // The socket is closed right after the test so the port is freed again for the
                // service that will later bind it.
                socket.close();
            }
            catch (IOException e) {
                // Any IOException while binding counts the port as used, including errors not
                // caused by another listener, such as a permission refusal on a privileged port.
                usedPorts.add(port);
            }
        }
        return usedPorts;
    }
}
