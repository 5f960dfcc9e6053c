import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Vector;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;

/** Starts the real JavaBook MIDlet headless with the shipped JAD and drives its screens. */
final class B
{
    static JavaBook midlet;

    static void start() throws Exception
    {
        // MicroEmulator answers this for MIDlet classes it loads itself; the system loader used
        // here reads the JVM's properties, so the device's profile is set there.
        System.setProperty("microedition.profiles", "MIDP-2.0");
        // Record stores are kept in memory, and the shipped JAD supplies the MIDlet's properties.
        org.microemu.app.Headless.main(new String[] { "--rms", "memory", "--usesystemclassloader",
            "--propertiesjad", "JavaBook.jad", "JavaBook" });
        // The MIDlet starts on its own; wait until it is the current one.
        waitFor(() -> MIDletBridge.getCurrentMIDlet() instanceof JavaBook);
        midlet = (JavaBook) MIDletBridge.getCurrentMIDlet();
    }

    /** Start, wait for the main form and pass the initial password from the JAD. */
    static void startUnlocked() throws Exception
    {
        start();
        waitFor(() -> JavaBook.mainForm != null && current() == JavaBook.mainForm);
        // Field 0 of the main form takes the password.
        type(JavaBook.mainForm, 0, "2468");
    }

    static Displayable current()
    {
        return MIDletBridge.getMIDletAccess().getDisplayAccess().getCurrent();
    }

    static Displayable waitCurrent(Callable<Boolean> c) throws Exception
    {
        waitFor(c);
        return current();
    }

    /** Enters text into a form's field as the user would: the form's item listener hears of it. */
    static void type(Form f, int index, String text)
    {
        TextField t = (TextField) f.get(index);
        t.setString(text);
        t.notifyStateChanged();
    }

    static void notify(Item i)
    {
        i.notifyStateChanged();
    }

    static Command cmd(Displayable d, String label) throws Exception
    {
        // getCommands is not public, so it is reached by reflection.
        Method m = Displayable.class.getDeclaredMethod("getCommands");
        m.setAccessible(true);
        Vector v = (Vector) m.invoke(d);
        for (int i = 0; i < v.size(); i++)
            if (((Command) v.elementAt(i)).getLabel().equals(label))
                return (Command) v.elementAt(i);
        // No match gives null; fire turns that into an AssertionError.
        return null;
    }

    static void fire(Displayable d, String label) throws Exception
    {
        Command c = cmd(d, label);
        if (c == null)
            throw new AssertionError("no command " + label + " on " + d);
        // The command goes through the display access, as a soft key press would.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(c, d);
    }

    static void select(List l, int index)
    {
        l.setSelectedIndex(index, true);
        // A selection in an IMPLICIT list arrives as List.SELECT_COMMAND.
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(List.SELECT_COMMAND, l);
    }

    static Object get(Object o, String name) throws Exception
    {
        // getDeclaredField finds only fields declared on the object's own class, not inherited
        // ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    static String record(String store, int id) throws Exception
    {
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] b = rs.getRecord(id);
        rs.closeRecordStore();
        // A null record reads as an empty string.
        return b == null ? "" : new String(b);
    }

    /** Polls c for up to 90 s: a busy machine may run the MIDlet slowly. */
    static void waitFor(Callable<Boolean> c) throws Exception
    {
        // At the timeout it returns quietly and leaves failure to the caller's next assertion;
        // exceptions from c propagate.
        for (long end = System.currentTimeMillis() + 90000; !c.call().booleanValue() && System.currentTimeMillis() < end; )
            Thread.sleep(20);
    }
}
