/*
 * Builds a machine applet around a slot-machine canvas and then overrides its accent color.
 */
import machine.engine.applet.base.MachineApplet;

public class FruitMachine2 extends MachineApplet {
	
	public FruitMachine2() {
		super(new SlotMachineCanvas(), true, true, new int[]{0xffffff, 0});
		accentColor = 0xffff00;
	}
}
