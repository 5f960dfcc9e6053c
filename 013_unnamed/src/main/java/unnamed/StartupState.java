/*
 * A GameCharacter subclass whose constructor only sets the inherited kind to 0.
 */
package unnamed;

public final class StartupState extends GameCharacter{
    public StartupState(){
        kind = 0;
    }
}
