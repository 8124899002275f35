package net.syralia.util.net;

/**
 * A host given by name or address text, such as an HTTP proxy host.
 */
public class Host {
    private final String name;

    private Host(String name) {
        this.name = name;
    }

    public static Host create(String name) {
        return new Host(name);
    }

    public String toString() {
        return name;
    }
}
