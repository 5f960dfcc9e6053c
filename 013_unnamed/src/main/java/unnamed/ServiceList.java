package unnamed;

/**
 * The paid services offered by the server (state 77); PacketHandler fills entries from the reply.
 */
public final class ServiceList {
    /**
     * Null until the first service reply; each reply replaces it whole.
     */
    public static PlayerInfo[] entries;
}
