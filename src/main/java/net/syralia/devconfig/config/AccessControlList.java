package net.syralia.devconfig.config;

import java.util.Objects;

import net.syralia.devconfig.fs.KFileSystem;
import net.syralia.util.lang.ByteUtil;
import net.syralia.util.net.IPAddress;

/**
 * Holds the ACL settings: an enable flag, a local-subnet flag, up to MAX_ENTRIES single addresses
 * and up to MAX_ENTRIES net/mask pairs. Each list is kept packed at the front of its arrays.
 */
public class AccessControlList extends ConfigItem {

    private final static String ACL_FILENAME = "acl";
    private final static int VERSION_4 = 4;
    /**
     * Kept at 255 because each count is written to the acl file as a single byte.
     */
    private final static int	MAX_ENTRIES		= 255;
    /**
     * This is the size of the scratch buffer the file is assembled in: the 4 header bytes plus
     * MAX_ENTRIES addresses of 4 bytes and MAX_ENTRIES subnets of 8. The buffer is trimmed to its
     * used length before it is stored.
     */
    private final static int    ACL_MAX_SIZE    = 4 + MAX_ENTRIES * (4 + 8);
    
        private boolean enable_acl = false;
        private boolean allow_local_subnets = false;
        private int addr_index = 0;
        /**
         * nets_index counts pairs, and acl_nets[i] always goes with acl_masks[i].
         */
        private int nets_index = 0;
        private IPAddress[] acl_addrs = new IPAddress[MAX_ENTRIES];
        private IPAddress[] acl_nets = new IPAddress[MAX_ENTRIES];
        private IPAddress[] acl_masks = new IPAddress[MAX_ENTRIES];

	public AccessControlList() {
            super("AccessControlList");
	}

        /**
         * Loads all fields from the file system as part of construction.
         */
        protected AccessControlList(KFileSystem fileSystem) throws Exception {
            super("AccessControlList");
            readItemsFromFileSys(fileSystem);
        }

        /**
         * Returns true if ACL is enabled, and false otherwise
         * @return boolean
         */
        public boolean getACLEnable() {
            return enable_acl;
        }

        /**
         * Sets whether ACL is enabled
         * @param enable - boolean
         */
        public void setACLEnable(boolean enable) {
            enable_acl = enable;
        }

        /**
         * Returns true if local subnet alllowed, false otherwise
         * @return boolean
         */
        public boolean getAllowLocalSubnets() {
            return allow_local_subnets;
        }

        /**
         * Sets whether to allow local subnets
         * @param allowLocal boolean
         */
        public void setAllowLocalSubnets(boolean allowLocal) {
            allow_local_subnets = allowLocal;
        }

        /**
         * Returns the number of address entries
         * @return int
         */
        public int getAddrCount() {
            return addr_index;
        }

        /**
         * Sets the number of address entries
         * @param count int
         */
        public void setAddrCount(int count) {
            // Only the count changes; slots below the new count keep whatever the arrays already
            // hold.
            addr_index = count;
        }

        /**
         * Returns number of subnet entries
         * @return int
         */
        public int getNetCount() {
            return nets_index;
        }

        /**
         * Sets number of subnet entries
         * @param count int
         */
        public void setNetCount(int count) {
            nets_index = count;
        }

        /**
         * Returns the address at index
         * @param index int
         * @return IpAddress
         */
        public IPAddress getAddrAt(int index) {
            return acl_addrs[index];
        }

        /**
         * Returns network info if index is a subnet
         * @param index int
         * @return IPAddress
         */
        public IPAddress getNetAt(int index) {
            return acl_nets[index];
        }

        /**
         * Returns subnet mask info if index is a subnet
         * @param index int
         * @return IPAddress
         */
        public IPAddress getMaskAt(int index) {
            return acl_masks[index];
        }

        /**
         * Adds address entry to list of IP addresses
         * @param addAddr IPAddress
         */
        public void addIpAddr(IPAddress addAddr) {
            // Appends after the last entry; an add beyond MAX_ENTRIES throws
            // ArrayIndexOutOfBoundsException.
            acl_addrs[addr_index++] = addAddr;
        }

        /**
         * Deletes an IP address in spot index, if possible
         * @param index int
         */
        public void delIpAddr(int index) {
            if((index >= addr_index)||(index < 0)) {
                throw new IllegalArgumentException("Address index out of range");
            } else {
                // Shifts every later entry down one place, so the list stays packed and in
                // insertion order.
                for(int i=index; i<addr_index-1; i++) {
                    acl_addrs[i] = acl_addrs[i+1];
                }
                addr_index--;
                if(addr_index < 0) {
                    addr_index = 0;
                }
            }
        }

        /**
         * Deletes the IP address addAddr if it is present, returns true
         * if successfully deleted, false if addr not found
         * @param addAddr IPAddress
         * @return boolean
         */
        public boolean delIpAddr(IPAddress addAddr) {
            // Removes only the first match; later duplicates stay in the list.
            for(int i=0; i< addr_index; i++) {
                if(acl_addrs[i].equals(addAddr)) {
                    delIpAddr(i);
                    return true;
                }
            }
            return false;
        }

        /**
         * Adds subnet address entry to list of subnets
         * @param add_net IPAddress
         * @param add_mask IPAddress
         */
        public void addSubnet(IPAddress add_net, IPAddress add_mask) {
            acl_nets[nets_index] = add_net;
            acl_masks[nets_index] = add_mask;
            nets_index++;
        }

        /**
         * Deletes subnet entry in spot at index, if possible
         * @param index int
         */
        public void delSubnet(int index) {
            if((index >= nets_index)||(index < 0)) {
                throw new IllegalArgumentException("Subnet index out of range");
            } else {
                // Nets and masks are shifted together so that each pair stays aligned.
                for(int i=index; i<nets_index-1; i++) {
                    acl_nets[i] = acl_nets[i+1];
                    acl_masks[i] = acl_masks[i+1];
                }
                nets_index--;
                if(nets_index < 0) {
                    nets_index = 0;
                }
            }
        }

        /**
         * Removes first instance of subnet specified by add_net, add_mask
         * if it is present, returns true is subnet deleted properly, false
         * if subnet not found
         * @param add_net IPAddress
         * @param add_mask IPAddress
         * @return boolean
         */
        public boolean delSubnet(IPAddress add_net, IPAddress add_mask) {
            for(int i=0; i< nets_index; i++) {
                // A pair is removed only when both the net and the mask match.
                if((acl_nets[i].equals(add_net))&&(acl_masks[i].equals(add_mask))) {
                    delSubnet(i);
                    return true;
                }
            }
            return false;
        }

	public void addItemsToFileSys(KFileSystem fileSystem) throws Exception {
            // Configurations older than version 4 get no acl file at all.
            if(version.get() >= VERSION_4) {
                byte[] data = new byte[ACL_MAX_SIZE];
                int offset = 0;
                // Layout: byte 0 enable, byte 1 address count, byte 2 subnet count, byte 3
                // local-subnet flag, then 4 bytes per address, then 8 bytes per subnet (net, then
                // mask). For example, 2 addresses and 1 subnet give 4 + 8 + 8 = 20 bytes.
                Util.setBoolean(data, offset++, enable_acl);
                ByteUtil.setMultiByte(data,  offset++, 1, addr_index);
                ByteUtil.setMultiByte(data,  offset++, 1, nets_index);
                Util.setBoolean(data, offset++, allow_local_subnets);
                if(addr_index > 0) {
                    for(int i=0; i<addr_index; i++) {
                        acl_addrs[i].getBytes(data, offset);
                        offset+=4;
                    }
                }
                if(nets_index > 0) {
                    for(int i=0; i<nets_index; i++) {
                        acl_nets[i].getBytes(data, offset);
                        offset+=4;
                        acl_masks[i].getBytes(data, offset);
                        offset+=4;
                    }
                }
                // Only the used bytes are copied, so the stored file carries no trailing zeros.
                byte[] newData = new byte[offset];
                for(int i=0; i<offset; i++) {
                    newData[i] = data[i];
                }
                fileSystem.putFile(ACL_FILENAME, newData);
            }
        }

	/**
	 * Mirrors the layout written by addItemsToFileSys, and the counts are taken from the file.
	 * With no acl file, every field keeps its current value.
	 */
	public void readItemsFromFileSys(KFileSystem fileSystem) throws Exception {
            int i, offset;

            byte[] data = fileSystem.getFile(ACL_FILENAME);
            new Version(fileSystem);

            if(data != null) {
                offset = 0;
                enable_acl = Util.getBoolean(data, offset++);
                addr_index = ByteUtil.getMultiByte(data, offset++, 1);
                nets_index = ByteUtil.getMultiByte(data, offset++, 1);
                allow_local_subnets = Util.getBoolean(data, offset++);
                for(i=0; i<addr_index; i++) {
                    acl_addrs[i] = new IPAddress(data, offset);
                    offset += 4;
                }
                for(i=0; i<nets_index; i++) {
                    acl_nets[i] = new IPAddress(data, offset);
                    offset += 4;
                    acl_masks[i] = new IPAddress(data, offset);
                    offset += 4;
                }
            }
	}

	/**
	 * Compares the flags, the counts, and only the entries below each count; slots past the counts
	 * are ignored.
	 */
	public boolean equals(Object o) {
            if (!(o instanceof AccessControlList)) {
                return false;
            }
            AccessControlList other = (AccessControlList)o;
            boolean result;
            result = ((this.enable_acl == other.enable_acl) &&
                            (this.allow_local_subnets == other.allow_local_subnets) &&
                            (this.addr_index == other.addr_index) &&
                            (this.nets_index == other.nets_index));
            if(!result) {
                return false;
            }
            for(int i=0; i<addr_index; i++) {
                if(!Objects.equals(acl_addrs[i], other.acl_addrs[i])) {
                    return false;
                }
            }
            for(int i=0; i<nets_index; i++) {
                if(!Objects.equals(acl_nets[i], other.acl_nets[i]) ||
                   !Objects.equals(acl_masks[i], other.acl_masks[i])) {
                   return false;
                }
            }
            return true;
        }

        /**
         * Each subnet is printed as "net mask" on one line, and an empty list prints "None".
         */
        public String toString() {
            StringBuilder sb = new StringBuilder();

            sb.append("Access Control List Info\n");
            sb.append("ACL Enabled:          ");
            sb.append(enable_acl).append("\n");
            sb.append("Allow Local Subnets:  ");
            sb.append(allow_local_subnets).append("\n");
            sb.append("Number of ACL addresses: ");
            sb.append(addr_index).append("\n");
            sb.append("Number of ACL Subnets:   ");
            sb.append(nets_index).append("\n");
            sb.append("\nACL Addresses:\n");
            if(addr_index > 0) {
                for(int i=0; i<addr_index; i++) {
                    sb.append(acl_addrs[i].toString()).append("\n");
                }
            }
            else {
                sb.append("None\n");
            }
            sb.append("\nACL Subnets:\n");
            if(nets_index > 0) {
                for(int i=0; i<nets_index; i++) {
                    sb.append(acl_nets[i].toString()).append(" ");
                    sb.append(acl_masks[i].toString()).append("\n");
                }
            }
            else {
                sb.append("None\n");
            }
            sb.append("\n");
            return sb.toString();
        }
}
