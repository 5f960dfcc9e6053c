package unnamed;

public class GameCharacter {
}
