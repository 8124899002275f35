package net.syralia.devconfig.config;

/**
 * The profiles a network profile can refer to by index, as NetworkProfiles holds them.
 */
public interface ProfilePool {
    boolean contains(NetworkProfile profile);

    boolean contains(String name);

    NetworkProfile get(int index);

    int getIndex(NetworkProfile profile);
}
