/*
 * Plain mutable holder for a player's name, alias, message, type byte and a two-slot argument
 * array.
 */
package unnamed;

public final class PlayerInfo{
    public String name;
    public String alias;
    public String[] args = new String[2];
    public String message;
    public byte type;
}
