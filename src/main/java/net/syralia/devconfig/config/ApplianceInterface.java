/*
 * Holds the PIO and parallel-port settings of the device interface and moves them to and from the
 * configuration file system. PIO assignments go to one file through PioObj, and two 8-bit parallel
 * IRQ masks go to a second, two-byte file. On read, whether each file is present is what turns its
 * feature on or off. Both transfer methods act only when the shared version reads zero or below.
 */
package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;

public class ApplianceInterface extends ConfigItem {

    /**
     * Single-bit masks, highest bit first, for the device and host parallel IRQ fields; they can
     * be ORed together and passed as the mask argument of the bit helpers.
     */
    public final static int PARA_BIT_ATTN = 0x80;
    public final static int PARA_BIT_MAIL = 0x40;
    public final static int PARA_BIT_RRDY = 0x20;
    public final static int PARA_BIT_WRDY = 0x10;
    public final static int PARA_BIT_WEMT = 0x08;
    public final static int PARA_BIT_RUND = 0x04;
    public final static int PARA_BIT_WOVR = 0x02;
    public final static int PARA_BIT_ROVR = 0x01;
    
	private final static String PIO_FILENAME 		= "devpiodata";
	private final static String PARA_FILENAME		= "devparadata";

    private PioObj[] pioAssigns;
    private boolean  pioEnable;
    private boolean  paraEnable;
    private int      paraDevIrq;
    private int      paraHostIrq;
    
    public ApplianceInterface() {
        super("ApplianceInterface");
        pioEnable = false;
        paraEnable = false;
        paraDevIrq = 0;
        paraHostIrq = 0;        
    }
    
	public boolean isPIOEnabled() {
        return pioEnable;
    }

    public void setPIOEnabled(boolean pioEnable) {
        this.pioEnable = pioEnable;
    }

    public PioObj[] getPIOAssigns() {
        return pioAssigns;
    }
    
    public void setPIOAssigns(PioObj[] pioAssigns) {
        this.pioAssigns = pioAssigns;
    }
 
    public boolean isParallelEnabled() {
        return paraEnable;
    }

    public void setParallelEnabled(boolean paraEnable) {
        this.paraEnable = paraEnable;
    }
 
    public int getDeviceParallelIRQBits() {
        return paraDevIrq;
    }
    
    
    
    public void setDeviceParallelIRQBits(int paraDevIrq) {
        this.paraDevIrq = paraDevIrq;
    }
    
    public int getHostParallelIRQBits() {
        return paraHostIrq;
    }
    
    public void setHostParallelIRQBits(int paraHostIrq) {
        this.paraHostIrq = paraHostIrq;
    }
    
    public boolean isDeviceParallelBitSet(int mask) {
        return((paraDevIrq & mask) != 0);
    }
    
    /**
     * Sets or clears every bit in mask and leaves the others alone; for example 0x24 with
     * PARA_BIT_ATTN set becomes 0xA4, and 0x24 with PARA_BIT_RUND cleared becomes 0x20.
     */
    public void setDeviceParallelBit(int mask, boolean val) {
        if(val) {
            paraDevIrq |= mask;
        }
        else {
            paraDevIrq &= ~mask;
        }
    }
    
    public boolean isHostParallelBitSet(int mask) {
        return((paraHostIrq & mask) != 0);
    }
    
    public void setHostParallelBit(int mask, boolean val) {
        if(val) {
            paraHostIrq |= mask;
        }
        else {
            paraHostIrq &= ~mask;
        }
    }
    
	void addItemsToFileSys(KFileSystem fileSystem) throws Exception {
		// Any version above zero writes nothing here, so these settings are stored only in version
		// 0 images.
		if(version.get() > 0){
			return;
		}
		if(pioEnable && (pioAssigns != null)) {
			fileSystem.putFile(PIO_FILENAME, PioObj.buildPioData(pioAssigns));
		}
		// Only the low 8 bits of each IRQ field are stored, one byte each, device first and then
		// host.
		if(paraEnable) {
			byte [] data = new byte[2];
			data[0] = (byte)paraDevIrq;
			data[1] = (byte)paraHostIrq;
			fileSystem.putFile(PARA_FILENAME, data);
		}
	}

	void readItemsFromFileSys(KFileSystem fileSystem) {
		if(version.get() > 0){
			return;
		}
		// Read PIO file system items
		byte[] data = fileSystem.getFile(PIO_FILENAME);
		// A missing PIO file means PIO is off, and the assignments are reset so that none from an
		// earlier read survive.
		if(data != null) {
			pioAssigns = PioObj.getPioObjs(data);
			pioEnable = true;
		}
		else{
			pioAssigns = null;
			pioEnable = false;
		}
		
		// Read Parallel file system items
		data = fileSystem.getFile(PARA_FILENAME);
		if(data != null) {
			// Bytes are read as unsigned values, so a stored 0x80 reads back as 128.
			paraDevIrq = data[0] & 0xff;
			paraHostIrq = data[1] & 0xff;
			paraEnable = true;
		}
		else{
			paraDevIrq = 0;
			paraHostIrq = 0;
			paraEnable = false;
		}
	}
    
    public String toString() {
		return "";
    }    
    
}
