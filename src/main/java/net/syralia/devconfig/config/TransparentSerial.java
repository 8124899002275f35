/*
 * Keeps a map from port number to TransparentSerialPort, with numbers limited to MIN_PORT through
 * maxPort, and saves or loads each port as its own file named by the prefix plus the port number.
 * The write pass stores one file per mapped port. The read pass clears the map and probes every
 * number in range, so maxPort must be set before reading or higher-numbered files are not loaded.
 * Both setting and reading a port write its number into the port object.
 */
package net.syralia.devconfig.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.StringUtil;

/**
 * Transparent Serial configuration information.
 * 
 */
public class TransparentSerial extends ConfigItem {
    
    
    private static final String FILENAME_PREFIX = "ts-";
    private static final int MIN_PORT = 0;
    private static final int DEFAULT_MAX_PORT = 10;
    
    
    // port num -> transparent serial port
    private Map ports = new HashMap();
    /**
     * Bounds every port-number check and the read loop; lowering it leaves already mapped ports
     * above the new limit in the map, though getPort, setPort and unsetPort then reject their
     * numbers.
     */
    private int maxPort = DEFAULT_MAX_PORT;
    
    
    public TransparentSerial() {
        super("TransparentSerial");
    }
    
    
    public TransparentSerialPort getPort(int portNum) {
        validatePortNumber(portNum);
        return (TransparentSerialPort) ports.get(new Integer(portNum));
    }
    
    
    /**
     * Replaces any port already mapped at this number, then writes the number into tsp so the
     * object's own number matches its key.
     */
    public void setPort(int portNum, TransparentSerialPort tsp) {
        validatePortNumber(portNum);
        if (tsp == null) {
            throw new NullPointerException("TransparentSerialPort is null.");
        }
        ports.put(new Integer(portNum), tsp);
        tsp.setPortNum(portNum);
    }
    
    
    public void unsetPort(int portNum) {
        validatePortNumber(portNum);
        ports.remove(new Integer(portNum));
    }
    
    
    public void setMaxPort(int maxPort) {
        this.maxPort = maxPort;
    }
    
    
    public int getMaxPort() {
        return maxPort;
    }
    
    
    private void validatePortNumber(int portNum) {
        // The range is inclusive: with the default maxPort of 10, numbers 0 through 10 (eleven
        // ports) pass.
        if (portNum < MIN_PORT || portNum > maxPort) {
            throw new IllegalArgumentException("Bad port number.");
        }
    }
    
    
    void addItemsToFileSys(KFileSystem fs) throws Exception {
        // Add each transparent serial port to subsequent files.
        for (Iterator i = ports.entrySet().iterator(); i.hasNext(); ) {
            // Port 3, for example, is written to the file "ts-3" using this item's version.
            Map.Entry entry = (Map.Entry) i.next();
            int portNum = ((Integer) entry.getKey()).intValue();
            TransparentSerialPort tsp = (TransparentSerialPort) entry.getValue();
            // Write out the port configuration info.
            fs.putFile(FILENAME_PREFIX + portNum, tsp.writeFile(version.get()));
        }
    }
    
    
    void readItemsFromFileSys(KFileSystem fs) throws Exception {
        ports.clear();
        
        // A missing file means that port is unset and is skipped, so the map ends up holding only
        // the files found.
        for (int i = MIN_PORT; i <= maxPort; i++) {
            byte[] data = fs.getFile(FILENAME_PREFIX + i);
            if (data != null) {
                TransparentSerialPort port = new TransparentSerialPort();
                // The version is read from the file system being loaded, not from this item's own
                // version.
                port.readFile((new Version(fs)).get(), data);
                ports.put(new Integer(i), port);
                port.setPortNum(i);
            }
        }
    }
    
    
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Max port: ");
        sb.append(maxPort);
        sb.append("\n");
        
        sb.append("Ports: ");
        for (Iterator i = ports.entrySet().iterator(); i.hasNext(); ) {
            Map.Entry entry = (Map.Entry) i.next();
            int portNum = ((Integer) entry.getKey()).intValue();
            TransparentSerialPort port = (TransparentSerialPort) entry.getValue();
            
            sb.append("\n");
            sb.append("Port #");
            sb.append(portNum);
            sb.append("\n");
            sb.append(StringUtil.wrapLines(port.toString(), Integer.MAX_VALUE, "    "));
        }
        return sb.toString();
    }
    
    
    public boolean equals(Object o) {
        if (!(o instanceof TransparentSerial)) {
            return false;
        }
        TransparentSerial rhs = (TransparentSerial) o;
        
        // Two items with the same ports but different maxPort values are not equal.
        if (maxPort != rhs.maxPort) {
            return false;
        }
        if (!ports.equals(rhs.ports)) {
            return false;
        }
        
        return true;
    }

}
