/*
 * Evaluates a condition string to true or false with an operator precedence parser. evaluate scans
 * the characters from left to right. readToken and resolveValue turn each run of operand
 * characters into an int on valueStack. Each operator character is compared, through
 * precedenceTable, with the operator on top of operatorStack to decide whether to push it, drop a
 * matching pair or reduce. Operands count as true when above zero, and every comparison or logic
 * result goes back on the stack as 1 or 0, with a few named operands read from the script context.
 */
package unnamed;

public final class ConditionParser
{
    /**
     * Operators waiting to be reduced, stored as their char codes, with '#' pushed first as the
     * bottom marker.
     */
    private DropList operatorStack;
    /**
     * Operands and intermediate results; a value above zero counts as true.
     */
    private DropList valueStack;
    /**
     * A character's position in this string is both its row and its column in precedenceTable.
     */
    private final String operatorChars;
    public ScriptEngine context;
    // '<' shift, '=' match parenthesis, '>' reduce, 'E' syntax error
    private final byte[][] precedenceTable;
    private String input;
    private int position;
    private int end;
    
    public ConditionParser(ScriptEngine context) {
        this.operatorStack = new DropList(20);
        this.valueStack = new DropList(20);
        this.operatorChars = new String("><=&|!()#");
        this.precedenceTable = new byte[][] { { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, { 62, 62, 62, 62, 62, 60, 60, 62, 62 }, { 60, 60, 60, 62, 62, 60, 60, 62, 62 }, { 60, 60, 60, 62, 62, 60, 60, 62, 62 }, { 62, 62, 62, 62, 62, 62, 60, 62, 62 }, { 60, 60, 60, 60, 60, 60, 60, 61, 69 }, { 62, 62, 62, 62, 62, 62, 69, 62, 62 }, { 60, 60, 60, 60, 60, 60, 60, 69, 61 } };
        this.context = context;
    }
    
    public final boolean evaluate(final String input) {
        this.input = input;
        this.position = 0;
        // end is the last valid index, so an empty string gives -1 and the first pass already sees
        // the input as consumed.
        this.end = input.length() - 1;
        this.valueStack.clear();
        this.operatorStack.clear();
        // 35 is '#', the bottom marker that the virtual end-of-input '#' meets.
        this.operatorStack.push(35);
        while (true) {
            // Finished once every character is read and every operator is reduced down to the
            // marker; the one value left is the answer.
            if (this.position > this.end && this.operatorStack.peek() == 35) {
                if (this.valueStack.pop() > 0) {
                    return true;
                }
                return false;
            }
            // Past the end a virtual '#' is fed in, which forces every operator still on the stack
            // to reduce.
            final char c = (this.position <= this.end) ? this.input.charAt(this.position) : '#';
            final int column;
            // Any character outside operatorChars starts an operand, and readToken moves position
            // past it.
            if ((column = this.operatorChars.indexOf(c)) < 0) {
                this.valueStack.push(this.readToken());
                continue;
            }
            // Trace of "2>1&!0": 2 is pushed; '>' over '#' shifts; 1 is pushed; '&' over '>'
            // reduces 2>1 to 1, then shifts over '#'; '!' over '&' shifts; 0 is pushed; the
            // closing '#' reduces !0 to 1 and then 1&1 to 1, so the result is true.
            switch (this.precedenceTable[this.operatorChars.indexOf(this.operatorStack.peek())][column]) {
                case 60: {
                    // Shift: the operator waits for its right operand.
                    this.operatorStack.push(c);
                    ++this.position;
                    continue;
                }
                case 61: {
                    // Match: a ')' meeting its '(' drops the parenthesis and consumes the ')'
                    // without making a value.
                    this.operatorStack.pop();
                    ++this.position;
                    continue;
                }
                case 62: {
                    // Reduce leaves position alone, so the same incoming character is checked
                    // again against the new top.
                    final int operator = this.operatorStack.pop();
                    int right = 0;
                    // 33 is '!', the only unary operator, so it takes one value; the others take
                    // two, the right one popped first.
                    if (operator != 33) {
                        right = this.valueStack.pop();
                    }
                    int left = this.valueStack.pop();
                    switch (operator) {
                        case 33: {
                            left = (left > 0) ? 0 : 1;
                            break;
                        }
                        case 38: {
                            left = (left > 0 && right > 0) ? 1 : 0;
                            break;
                        }
                        case 60: {
                            left = (left < right) ? 1 : 0;
                            break;
                        }
                        case 61: {
                            left = (left == right) ? 1 : 0;
                            break;
                        }
                        case 62: {
                            left = (left > right) ? 1 : 0;
                            break;
                        }
                        case 124: {
                            // | gives 0 only when both sides are at most zero.
                            left = (left <= 0 && right <= 0) ? 0 : 1;
                            break;
                        }
                        default:
                            break;
                    }
                    this.valueStack.push(left);
                    continue;
                }
                case 69: {
                    // 'E' marks a '(' left open at the end or a ')' with no '(' before it, which
                    // makes the whole condition false.
                    return false;
                }
                default:
                    continue;
            }
        }
    }
    
    private int readToken() {
        // The token runs over letters, digits, brackets and commas. position ends on the first
        // other character, or one past end when the token reaches the end of input.
        final int start = this.position;
        char ch;
        do {
            ch = this.input.charAt(this.position);
        } while (this.position <= this.end && ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || ch == '[' || ch == ']' || ch == ',') && ++this.position <= this.end);
        // finish is exclusive, so in "money>5" the token spans 0 to 5.
        return this.resolveValue(this.input, start, this.position);
    }
    
    private int resolveValue(final String expression, int start, final int finish) {
        // event[n] becomes 1 or 0 from the trigger state, and item[a,b] from the item count check.
        // The names choice, result and money read values from the script context. Anything else is
        // parsed as a number.
        if (expression.indexOf("event[", start) == start) {
            // Skips the six characters of "event[", so the number runs from here up to the next
            // ']'.
            start += 6;
            if (GameData.isTriggerActive(GameUtil.parseIntAt(expression, start, expression.indexOf(93, start)))) {
                return 1;
            }
            return 0;
        }
        else if (expression.indexOf("item[", start) == start) {
            start += 5;
            // For "item[3,2]", the first number is read up to the comma and the second from after
            // the comma up to ']', so 3 and 2 go to hasItemCount.
            final int closeIndex = expression.indexOf(93, start);
            final int commaIndex = expression.indexOf(",", start);
            if (GameData.hasItemCount(GameUtil.parseIntAt(expression, start, commaIndex), GameUtil.parseIntAt(expression, commaIndex + 1, closeIndex))) {
                return 1;
            }
            return 0;
        }
        else {
            // These names are matched only as a prefix at start, and finish is not checked for
            // them.
            if (expression.indexOf("choice", start) == start) {
                return this.context.flags;
            }
            if (expression.indexOf("result", start) == start) {
                return this.context.frameCounter;
            }
            if (expression.indexOf("money", start) == start) {
                return this.context.money;
            }
            // Plain numbers are parsed over the token's own span.
            return GameUtil.parseIntAt(expression, start, finish);
        }
    }
}
