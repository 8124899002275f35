/*
 * Keeps named application parameters as raw byte arrays and stores each one as its own file, named
 * by the prefix plus the parameter name. Reading rebuilds the whole map from every file that
 * carries that prefix, so it fully replaces whatever was held before.
 */
package net.syralia.devconfig.config;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.syralia.devconfig.fs.KFileSystem;

public class Application extends ConfigItem {
	
	private final static String FILENAME_PREFIX = "asp:";

	/**
	 * Maps each parameter name to a Value wrapping its bytes; the array is stored as given and not
	 * copied, so getParam returns the very array that was passed to putParam.
	 */
	private Map params;
	
	public Application() {
        super("Application");
		params = new HashMap();
	}

	protected Application(KFileSystem fileSystem) throws Exception {
        super("Application");
		params = new HashMap();
		readItemsFromFileSys(fileSystem);
	}

	public byte[] getParam(String name) {
		Value paramValue = (Value) params.get(name);
		if(paramValue == null)
			return null;
		else{
			return paramValue.getBytes();
		}
	}

	/**
	 * Entries yield String keys and Value objects rather than byte arrays, so callers have to go
	 * through Value.getBytes.
	 */
	public Iterator iterator() {
		return params.entrySet().iterator();
	}

	public void putParam(String name, byte[] value) {
		if(name == null)
			throw new IllegalArgumentException("Name must not be null.");
		if(value == null)
			throw new IllegalArgumentException("Value must not be null.");
		Value paramValue = new Value(value);
		params.put(name, paramValue);
	}

	public void removeParam(String name) {
		try{
			params.remove(name);
		}catch(Exception e){
			throw new IllegalArgumentException("Name must not be null.");
		}
	}

	public void addItemsToFileSys(KFileSystem fileSystem) throws Exception {
		Set entries = params.entrySet();
		String entryKey, filename;
		byte[] entryValue;
		Value paramValue;
		Map.Entry entry;
		Iterator i = entries.iterator();

		while(i.hasNext()) {
			entry =(Map.Entry) i.next();
			entryKey =(String) entry.getKey();
			paramValue =(Value) entry.getValue();

			// generate the filename that represents this asp param and put it in the file system
			entryValue= paramValue.getBytes();
			filename = FILENAME_PREFIX + entryKey;
			fileSystem.putFile(filename, entryValue);
		}
	}

	public void readItemsFromFileSys(KFileSystem fileSystem) throws Exception {
		String name;
		byte[][] filenames = fileSystem.getFileNames();
		// Cleared first so that parameters absent from this image do not linger from an earlier
		// read.
		params.clear();
		for(int i = 0; i < filenames.length; i++) {
			// File names are decoded with the platform default charset; for example, a file named
			// asp:baud becomes the parameter baud.
			name = new String(filenames[i]);
			if (name.startsWith(FILENAME_PREFIX)) {
				params.put(name.substring(FILENAME_PREFIX.length()), new Value(fileSystem.getFile(name)));
			}
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		Set entries = params.entrySet();
		String entryKey, entryValue;
		Value paramValue;
		Map.Entry entry;

		// Writes one name: value line per parameter, decoding the bytes with the default charset;
		// the order follows HashMap iteration and is not fixed.
		for(Iterator i = entries.iterator(); i.hasNext(); ){
			entry = (Map.Entry) i.next();
			entryKey = (String) entry.getKey();
			paramValue =(Value) entry.getValue();
			entryValue = new String(paramValue.getBytes());


			sb.append(entryKey).append(": ").append(entryValue).append("\n");
		}
		return sb.toString();
	}
	
	public String getASPnames() {
		StringBuilder sb = new StringBuilder();
		Set entries = params.entrySet();
		String entryKey;
		Map.Entry entry;
		sb.append("\n");
		// The result starts with a newline and then lists one parameter name per line.
		for(Iterator i = entries.iterator(); i.hasNext(); ){
			entry = (Map.Entry) i.next();
			entryKey = (String) entry.getKey();
			sb.append(entryKey).append("\n");
		}
		return sb.toString();
	}
	
	class Value{
		public byte[] data;
		public Value(byte[] d) {
			data=d;
		}
		public byte[] getBytes() {
			return data;
		}
	}
}
