import javax.microedition.lcdui.Image;

/**
 * One list row. kind 0 shows plain labels, kind 2 a number stepped between minValue and maxValue,
 * kind 3 a name picked from valueNames by value.
 */
public class MenuItem {
    public String[] labels;
    public boolean enabled;
    public int key;
    public Object data;
    public int kind;
    public Image icon;
    public boolean highlighted;
    // used by increment/decrement items
    public int minValue;
    public int maxValue;
    public int step;
    // value represents both the currently selected index for spinner items
    // and the currently selected value for increment/decrement items
    public int value;
    /**
     * For spinner items maxValue must be valueNames.length - 1 and minValue 0, or painting can
     * index past the array.
     */
    public String[] valueNames;
    public int color;
    public boolean dirty = false;

    /**
     * Creates a single-label item of any kind; the numeric fields stay 0.
     */
    public MenuItem(String label, boolean enabled, int key, Object data, int kind) {
        this.labels = new String[1];
        this.labels[0] = label;
        this.enabled = enabled;
        this.key = key;
        this.data = data;
        this.kind = kind;
        this.highlighted = false;
    }

    /**
     * Creates an item with an icon and its own text color; a color of 0 uses the default colors.
     *
     * @param icon
     * @param color
     */
    public MenuItem(String[] labels, boolean enabled, int key, Object data, int kind, Image icon, int color) {
        this(labels, enabled, key, data, kind);
        this.icon = icon;
        this.color = color;
    }

    public MenuItem(String[] labels, boolean enabled, int key, Object data, int kind, Image icon) {
        this(labels, enabled, key, data, kind);
        this.icon = icon;
    }

    public MenuItem(String[] labels, boolean enabled, int key, Object data, int kind) {
        this.labels = labels;
        this.enabled = enabled;
        this.key = key;
        this.data = data;
        this.kind = kind;
        this.highlighted = false;
    }

    /**
     * Builds an increment/decrement item. The current value is not clamped into the range here.
     */
    public MenuItem(String label, boolean enabled, int key, Object data,
                    int minValue, int maxValue, int currentValue, int step) {
        this.labels = new String[1];
        this.labels[0] = label;
        this.enabled = enabled;
        this.kind = 2; // increment/decrement item
        this.highlighted = false;
        this.key = key;
        this.data = data;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.value = currentValue;
        this.step = step;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }
}
