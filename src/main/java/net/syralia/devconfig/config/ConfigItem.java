package net.syralia.devconfig.config;

import net.syralia.devconfig.fs.KFileSystem;

/**
 * Base type for each configuration section. Config assigns the shared Version through setVersion.
 */
public abstract class ConfigItem {
	private String name;
	protected Version version;

        protected ConfigItem() {
        }

	protected ConfigItem(String name) {
		this.name = name;
	}

	String getName() {
		return name;
	}

	public void setVersion(Version version){
		this.version = version;
	}

	// This is called when we are building the file system.  Add anything you want in the fs here.
	abstract void addItemsToFileSys(KFileSystem fileSystem) throws Exception;

	// Whenever someone wants to get the details of the config item set in its member vars, it's done here.
	abstract void readItemsFromFileSys(KFileSystem fileSystem) throws Exception;
	
	/**
	 * Any two ConfigItems compare equal here. A section that needs content comparison overrides
	 * this, as AccessControlList does.
	 */
	public boolean equals(Object obj){
		if(!(obj instanceof ConfigItem))
			return false;
		return true;
	}

}
