package unnamed;

/**
 * Conditions of the script's "if": terms joined by '&', each a value, optionally compared with a
 * number by ==, !=, >=, <=, > or <; a bare value is true when it is not 0. Values: fN event N has
 * run, iN count of item N, pN actor N in the party, sN SMS purchase N paid, m money, r the last
 * choice or outcome. For example "i3>=2&r==0".
 */
public final class ConditionEvaluator {
    private GameCanvas canvas;

    public ConditionEvaluator(GameCanvas canvas) {
        this.canvas = canvas;
    }

    /**
     * Terms are tested left to right and the first false one ends the test, so later terms are not
     * read. For "a&b", "a" is tested, then "b", and start passes the length.
     */
    public final boolean evaluate(String condition) {
        int start = 0;
        while (start <= condition.length()) {
            int end = condition.indexOf('&', start);
            if (end < 0) {
                end = condition.length();
            }
            if (!this.test(condition.substring(start, end))) {
                return false;
            }
            start = end + 1;
        }
        return true;
    }

    /**
     * The operator is the first of = ! < >. A following '=' makes it two characters, so "=" and
     * "==" both test equality. For "i3>=2", op is 2 and the number is read from index 4.
     */
    private boolean test(String term) {
        int op = 0;
        while (op < term.length() && "=!<>".indexOf(term.charAt(op)) < 0) {
            ++op;
        }
        int value = this.valueOf(term.substring(0, op));
        if (op == term.length()) {
            return value != 0;
        }
        int digits = op + (term.charAt(op + 1) == '=' ? 2 : 1);
        int number = Integer.parseInt(term.substring(digits));
        switch (term.charAt(op)) {
            case '=':
                return value == number;
            case '!':
                return value != number;
            case '<':
                return digits == op + 2 ? value <= number : value < number;
            default:
                return digits == op + 2 ? value >= number : value > number;
        }
    }

    private int valueOf(String name) {
        ScriptEngine world = this.canvas.world;
        char kind = name.charAt(0);
        // One-letter names such as "m" use n 0.
        int n = name.length() > 1 ? Integer.parseInt(name.substring(1)) : 0;
        switch (kind) {
            case 'f':
                return Assets.flags[n];
            case 'i':
                return Assets.getItem(n) == null ? 0 : Assets.getItem(n).count;
            case 'p':
                for (int i = 0; i < world.actors.size(); ++i) {
                    if (((Label) world.actors.elementAt(i)).id == n) {
                        return 1;
                    }
                }
                return 0;
            case 's':
                return GameUtils.saveBuffer[n];
            case 'm':
                return world.money;
            // Any other letter, "r" included, reads mapY.
            default:
                return world.mapY;
        }
    }
}
